/*
 * Runs only when the test.pg.url system property names a PostgreSQL server, and exercises the
 * LIMIT and OFFSET query forms there through the REST report and audit endpoints. Both tables are
 * dropped first so every run starts from empty tables that the node's start-up creates again. It
 * stores a limit of 2 versions and 30 days, adds five bundles, one of them kept, then checks
 * report pages by age and by version count, and a page of the keep audit.
 */
package com.jalrenor.retention;

import com.fasterxml.jackson.databind.JsonNode;

import org.jfrog.storage.JdbcHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

import static com.jalrenor.retention.RestJobsTest.BASE;
import static com.jalrenor.retention.RestJobsTest.ids;
import static com.jalrenor.retention.RestJobsTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The LIMIT and OFFSET forms of BaseQueryFactory, which Derby never runs, on the PostgreSQL server
 * that test.pg.url names.
 */
@EnabledIfSystemProperty(named = "test.pg.url", matches = ".+")
class PostgresQueriesTest {

    @Test
    void reportsAndAuditPagesOnPostgres() throws Exception {
        String url = System.getProperty("test.pg.url");
        JdbcHelper jdbcHelper = new JdbcHelper(url, null, null);
        jdbcHelper.executeUpdate("DROP TABLE IF EXISTS tb_retention_audit");
        jdbcHelper.executeUpdate("DROP TABLE IF EXISTS artifact_bundles");
        // A null shared client gives this host its own access client.
        try (Node node = new Node(new Node.Host(url, null))) {
            node.call("POST", BASE + "config/enable", "{\"enable\": true}");
            node.call("POST", BASE + "config", "{\"num_of_versions_to_keep_per_release_bundle\": 2, \"max_days_to_keep\": 30}");
            node.bundle("a", "1", 300, false);
            node.bundle("a", "2", 200, false);
            node.bundle("a", "3", 100, true);
            node.bundle("a", "4", 1, false);
            node.bundle("b", "1", 50, false);

            // Without kept bundles, a/1 at 300, a/2 at 200 and b/1 at 50 days are older than 30,
            // so total is 3; the order is oldest first, and offset 1 with limit 1 returns a/2.
            String byDays = "{\"include_keep\": false, \"type\": \"MAX_DAYS_TO_KEEP\"}";
            JsonNode page = json(node.call("POST", BASE + "report?offset=1&limit=1", byDays));
            assertEquals(3, page.get("total").asInt());
            assertEquals("a/2", ids(page.get("items")));
            // Descending order puts the newest first: b/1 then a/2.
            assertEquals("b/1 a/2", ids(json(node.call("POST", BASE + "report?limit=2&direction=desc", byDays)).get("items")));

            // Bundle a has 4 versions against a limit of 2; without kept bundles only a/1 is
            // reported, with them a/1 and a/2.
            JsonNode byVersions = json(node.call("POST", BASE + "report",
                    "{\"include_keep\": false, \"type\": \"MAX_VERSIONS_PER_RELEASE_BUNDLE\"}"));
            assertEquals(1, byVersions.get("total").asInt());
            assertEquals("a/1", ids(byVersions.get("items")));
            assertEquals("a/1 a/2", ids(json(node.call("POST", BASE + "report",
                    "{\"include_keep\": true, \"type\": \"MAX_VERSIONS_PER_RELEASE_BUNDLE\"}")).get("items")));

            // Each keep request writes one audit row, giving 3 rows; sorted by bundle_version
            // ascending they are 1, 2, 4, so offset 1 with limit 1 returns a/2.
            for (String version : new String[]{"1", "2", "4"}) {
                node.call("POST", BASE + "keep", "{\"keep\": [{\"bundle_name\": \"a\", \"bundle_version\": \"" + version + "\"}]}");
            }
            JsonNode audit = json(node.call("GET", BASE + "audit?offset=1&limit=1&order_by=bundle_version&direction=asc", null));
            assertEquals(3, audit.get("total").asInt());
            assertEquals("a/2", ids(audit.get("items")));
        }
    }
}
