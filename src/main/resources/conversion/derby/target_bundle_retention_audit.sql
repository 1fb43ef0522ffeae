CREATE TABLE tb_retention_audit (
    bundle_name VARCHAR(255) NOT NULL,
    bundle_version VARCHAR(255) NOT NULL,
    operation VARCHAR(32) NOT NULL,
    created BIGINT NOT NULL,
    created_by VARCHAR(255)
);
CREATE INDEX tbr_bundle_idx ON tb_retention_audit (bundle_name, bundle_version);
