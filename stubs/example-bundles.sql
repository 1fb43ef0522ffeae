-- Example target bundles for the host stand-in, loaded by host.sql.file, with times in epoch milliseconds
INSERT INTO artifact_bundles (name, version, status, type, date_created, date_distributed, storing_repo, keep) VALUES ('app', '1.0', 'COMPLETE', 'TARGET', 1704844800000, 1704844800000, 'release-bundles', 0);
INSERT INTO artifact_bundles (name, version, status, type, date_created, date_distributed, storing_repo, keep) VALUES ('app', '1.1', 'COMPLETE', 'TARGET', 1709251200000, 1709251200000, 'release-bundles', 0);
INSERT INTO artifact_bundles (name, version, status, type, date_created, date_distributed, storing_repo, keep) VALUES ('app', '1.2', 'COMPLETE', 'TARGET', 1793491200000, 1793491200000, 'release-bundles', 0);
INSERT INTO artifact_bundles (name, version, status, type, date_created, date_distributed, storing_repo, keep) VALUES ('app', '2.0', 'COMPLETE', 'TARGET', 1796860800000, 1796860800000, 'release-bundles', 0);
INSERT INTO artifact_bundles (name, version, status, type, date_created, date_distributed, storing_repo, keep) VALUES ('lib', '1', 'COMPLETE', 'TARGET', 1706745600000, 1706745600000, 'release-bundles', 1);
INSERT INTO artifact_bundles (name, version, status, type, date_created, date_distributed, storing_repo, keep) VALUES ('lib', '2', 'COMPLETE', 'TARGET', 1796083200000, 1796083200000, 'release-bundles', 0);
INSERT INTO artifact_bundles (name, version, status, type, date_created, date_distributed, storing_repo, keep) VALUES ('app', '0.9', 'COMPLETE', 'SOURCE', 1685577600000, 1685577600000, 'release-bundles', 0);
