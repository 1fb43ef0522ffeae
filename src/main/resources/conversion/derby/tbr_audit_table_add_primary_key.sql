ALTER TABLE tb_retention_audit ADD COLUMN id BIGINT GENERATED ALWAYS AS IDENTITY;
ALTER TABLE tb_retention_audit ADD CONSTRAINT tb_retention_audit_pk PRIMARY KEY (id);
