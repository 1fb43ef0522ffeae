/*
 * Drives the retention module end to end over HTTP, using a fresh Node that is built before each
 * test and closed after it, so no config, bundles or audit rows carry over between tests. Each
 * test sends JSON through node.call and then checks the status, reason or body. Where the effect
 * lands in the database, the test reads it back with node.count queries. Most tests first switch
 * the feature on with enable(), because the report and audit jobs answer 405 while it is off. BASE
 * and the json and ids helpers are static so that ValidationRulesTest can reuse them.
 */
package com.jalrenor.retention;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.retention.service.CleanupSchedulerService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The REST jobs, through the served resources.
 */
class RestJobsTest {
    static final String BASE = "v1/bundle/retention/";
    static final ObjectMapper JSON = new ObjectMapper();
    private Node node;

    @BeforeEach
    void start() throws Exception {
        node = new Node();
    }

    @AfterEach
    void stop() throws Exception {
        node.close();
    }

    static JsonNode json(Node.Reply reply) throws Exception {
        return JSON.readTree(reply.body());
    }

    /**
     * Joins each item's bundle_name and bundle_version as name/version, separated by single
     * spaces, with the trailing space trimmed off; for example, items a 1 and b 1 give "a/1 b/1".
     */
    static String ids(JsonNode items) {
        StringBuilder ids = new StringBuilder();
        items.forEach(item -> ids.append(item.get("bundle_name").asText()).append('/')
                .append(item.get("bundle_version").asText()).append(' '));
        return ids.toString().trim();
    }

    /**
     * Fails the test at once unless the reply is 200, so a later failure points at the job under
     * test and not at the enable step.
     */
    private void enable() throws Exception {
        assertEquals(200, node.call("POST", BASE + "config/enable", "{\"enable\": true}").status());
    }

    @Test
    void readsDefaultConfig() throws Exception {
        Node.Reply reply = node.call("GET", BASE + "config", null);
        assertEquals(200, reply.status());
        // The body is compared as an exact string, so the snake_case keys must also come in this
        // field order.
        assertEquals("{\"automatic\":false,\"num_of_versions_to_keep_per_release_bundle\":10,\"max_days_to_keep\":365,"
                + "\"cron_pattern\":\"0 0 0 1 1 ? 2099\",\"max_deletions_per_background_run\":100}", reply.body());
    }

    @Test
    void updatesConfigByMergeAndRejectsInvalidInput() throws Exception {
        assertEquals(200, node.call("POST", BASE + "config", "{\"automatic\": true, \"max_days_to_keep\": 30}").status());
        // Reading through the ui/ path checks that it serves the same stored config. The two
        // fields that were sent replace their values, and the other three keep their defaults.
        String merged = node.call("GET", "ui/bundle/retention/config", null).body();
        assertEquals("{\"automatic\":true,\"num_of_versions_to_keep_per_release_bundle\":10,\"max_days_to_keep\":30,"
                + "\"cron_pattern\":\"0 0 0 1 1 ? 2099\",\"max_deletions_per_background_run\":100}", merged);

        // Zero days is refused, with the field name and the value put in the status reason.
        Node.Reply zero = node.call("POST", BASE + "config", "{\"max_days_to_keep\": 0}");
        assertEquals(400, zero.status());
        assertEquals("Invalid configuration for max_days_to_keep: 0", zero.reason());
        assertEquals(400, node.call("POST", BASE + "config", "{\"cron_pattern\": \"every day\"}").status());
        // The number sent as the string "5" is refused, so numeric fields are not coerced from
        // text.
        assertEquals(400, node.call("POST", BASE + "config", "{\"max_deletions_per_background_run\": \"5\"}").status());
        assertEquals(400, node.call("POST", BASE + "config", "{\"automatic\": tru").status());
        // None of the four rejected updates changed the stored config, not even in part.
        assertEquals(merged, node.call("GET", BASE + "config", null).body());
    }

    @Test
    void readsEnableFlag() throws Exception {
        assertEquals("{\"enable\":false}", node.call("GET", BASE + "config/enable", null).body());
    }

    @Test
    void enableFlagSchedulesAndCancelsTheCleanupJob() throws Exception {
        // Setting automatic and a cron is not enough on its own; the job is scheduled only once
        // the enable flag is also set on the next line.
        node.call("POST", BASE + "config", "{\"automatic\": true, \"cron_pattern\": \"0 0 2 * * ?\"}");
        enable();
        assertEquals("{\"enable\":true}", node.call("GET", BASE + "config/enable", null).body());
        assertTrue(node.bean(CleanupSchedulerService.class).isScheduled());
        // node.host.scheduled holds the cron of each job started, so index 0 is the job just
        // scheduled.
        assertEquals("0 0 2 * * ?", node.host.scheduled.get(0));

        // Turning the flag off cancels the job once, even though automatic stays true in the
        // config.
        assertEquals(200, node.call("POST", BASE + "config/enable", "{\"enable\": false}").status());
        assertFalse(node.bean(CleanupSchedulerService.class).isScheduled());
        assertEquals(1, node.host.cancelled.size());
    }

    @Test
    void reportsBundlesByAgeAndByVersionCount() throws Exception {
        String byDays = "{\"include_keep\": false, \"type\": \"MAX_DAYS_TO_KEEP\"}";
        // The report is refused with 405 while the feature is still disabled.
        assertEquals(405, node.call("POST", BASE + "report", byDays).status());
        enable();
        // By the expected results, the third argument of node.bundle acts as the age in days and
        // the fourth as the keep flag. With max_days_to_keep at 30, a/1 (100) and b/1 (40) are too
        // old, a/2 (50) is too old but kept, and a/3 (1) is young enough.
        node.call("POST", BASE + "config", "{\"num_of_versions_to_keep_per_release_bundle\": 1, \"max_days_to_keep\": 30}");
        node.bundle("a", "1", 100, false);
        node.bundle("a", "2", 50, true);
        node.bundle("a", "3", 1, false);
        node.bundle("b", "1", 40, false);

        JsonNode report = json(node.call("POST", BASE + "report", byDays));
        assertEquals(2, report.get("total").asInt());
        assertEquals("a/1 b/1", ids(report.get("items")));
        JsonNode item = report.get("items").get(1);
        assertEquals(item.get("creation_time"), item.get("distribution_time"));
        assertFalse(item.get("keep").asBoolean());

        String withKeep = "{\"include_keep\": true, \"type\": \"MAX_DAYS_TO_KEEP\"}";
        // Sorted by distribution time with the newest first: b/1 at 40 days, a/2 at 50, then a/1
        // at 100. The kept a/2 appears here because include_keep is true.
        assertEquals("b/1 a/2 a/1", ids(json(node.call("POST", BASE + "report?order_by=distribution_time&direction=desc", withKeep)).get("items")));
        // Skipping one row and taking one gives the middle of the default order a/1 a/2 b/1.
        assertEquals("a/2", ids(json(node.call("POST", BASE + "report?offset=1&limit=1", withKeep)).get("items")));
        assertEquals("b/1", ids(json(node.call("POST", BASE + "report?pattern=b*", withKeep)).get("items")));

        // With one version kept per bundle, the newest a/3 stays. a/2 exceeds the count but is
        // kept, so it is excluded and only a/1 is listed. b has a single version.
        JsonNode byVersions = json(node.call("POST", BASE + "report",
                "{\"include_keep\": false, \"type\": \"MAX_VERSIONS_PER_RELEASE_BUNDLE\"}"));
        assertEquals(1, byVersions.get("total").asInt());
        assertEquals("a/1", ids(byVersions.get("items")));

        // An unknown sort field, an unknown direction and a negative limit are each rejected.
        assertEquals(400, node.call("POST", BASE + "report?order_by=name", byDays).status());
        assertEquals(400, node.call("POST", BASE + "report?direction=up", byDays).status());
        assertEquals(400, node.call("POST", BASE + "report?limit=-1", byDays).status());
    }

    @Test
    void pagesTheAudit() throws Exception {
        // The audit also answers 405 until the feature is enabled.
        assertEquals(405, node.call("GET", BASE + "audit", null).status());
        enable();
        node.bundle("a", "1", 1, false);
        // A keep followed by an unkeep of the same bundle writes two audit rows.
        node.call("POST", BASE + "keep", "{\"keep\": [{\"bundle_name\": \"a\", \"bundle_version\": \"1\"}]}");
        node.call("POST", BASE + "keep", "{\"unkeep\": [{\"bundle_name\": \"a\", \"bundle_version\": \"1\"}]}");

        // As the expected rows show, the default order puts the UNKEEP row, written second, first.
        // This matches direction=desc, where offset 1 then gives KEEP.
        JsonNode audit = json(node.call("GET", BASE + "audit?limit=1", null));
        assertEquals(2, audit.get("total").asInt());
        JsonNode row = audit.get("items").get(0);
        assertEquals("UNKEEP", row.get("operation").asText());
        assertEquals("admin", row.get("created_by").asText());
        // Timestamps carry milliseconds and a numeric zone offset.
        assertTrue(row.get("created").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
        assertEquals("KEEP", json(node.call("GET", BASE + "audit?offset=1&direction=desc", null))
                .get("items").get(0).get("operation").asText());
        assertEquals(400, node.call("GET", BASE + "audit?order_by=id", null).status());
    }

    @Test
    void deletesValidBundlesInTheBackground() throws Exception {
        enable();
        node.bundle("a", "1", 1, false);
        node.bundle("k", "1", 1, true);
        String a1 = "{\"bundle_name\": \"a\", \"bundle_version\": \"1\"}";

        // An empty list is refused with a plain-text body instead of a JSON result.
        Node.Reply empty = node.call("POST", BASE + "delete", "[]");
        assertEquals(400, empty.status());
        assertEquals("No target bundles sent as part of the request's body", empty.body());
        // A request mixing a valid, a missing and a kept bundle fails as a whole, and the reply
        // lists the missing and the kept bundles separately.
        Node.Reply invalid = node.call("POST", BASE + "delete", "[" + a1 + ", {\"bundle_name\": \"x\", \"bundle_version\": \"1\"}, "
                + "{\"bundle_name\": \"k\", \"bundle_version\": \"1\"}]");
        assertEquals(400, invalid.status());
        assertEquals("x/1", ids(json(invalid).get("not_existing_bundles")));
        assertEquals("k/1", ids(json(invalid).get("marked_as_keep_bundles")));
        // A dry run is accepted with 202 but deletes nothing, as the unchanged count of two shows.
        assertEquals(202, node.call("POST", BASE + "delete?dryRun=true", "[" + a1 + "]").status());
        assertEquals(2, node.count("SELECT COUNT(*) FROM artifact_bundles"));

        assertEquals(202, node.call("POST", BASE + "delete", "[" + a1 + "]").status());
        // Polls every 100 ms, for about five seconds at most, until the delete's audit row
        // appears. The 202 reply comes before the background deletion finishes, so checking at
        // once would race it.
        for (int i = 0; i < 50 && node.count("SELECT COUNT(*) FROM tb_retention_audit") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, node.count("SELECT COUNT(*) FROM artifact_bundles WHERE name = 'a'"));
        // The row names admin although it is written off the request thread, so the signed-in user
        // has to reach the background work.
        assertEquals(1, node.count("SELECT COUNT(*) FROM tb_retention_audit WHERE operation = 'DELETE' AND created_by = 'admin'"));
    }

    @Test
    void changesKeepFlags() throws Exception {
        enable();
        node.bundle("a", "1", 1, false);
        node.bundle("a", "2", 1, true);
        String a1 = "{\"bundle_name\": \"a\", \"bundle_version\": \"1\"}";
        String a2 = "{\"bundle_name\": \"a\", \"bundle_version\": \"2\"}";

        // Keep and unkeep can be mixed in one request, and each change is applied and audited.
        Node.Reply done = node.call("POST", BASE + "keep", "{\"keep\": [" + a1 + "], \"unkeep\": [" + a2 + "]}");
        assertEquals(200, done.status());
        assertEquals("SUCCESS", json(done).get("status").asText());
        // The keep column is read as a number: 1 for kept and 0 for not kept.
        assertEquals(1, node.count("SELECT keep FROM artifact_bundles WHERE version = '1'"));
        assertEquals(0, node.count("SELECT keep FROM artifact_bundles WHERE version = '2'"));
        assertEquals(1, node.count("SELECT COUNT(*) FROM tb_retention_audit WHERE operation = 'KEEP' AND bundle_version = '1'"));
        assertEquals(1, node.count("SELECT COUNT(*) FROM tb_retention_audit WHERE operation = 'UNKEEP' AND bundle_version = '2'"));

        // The same bundle listed in both keep and unkeep is refused.
        assertEquals(400, node.call("POST", BASE + "keep", "{\"keep\": [" + a2 + "], \"unkeep\": [" + a2 + "]}").status());
        // A missing bundle fails the whole request: a/2 is not kept either, as the check below
        // shows.
        Node.Reply missing = node.call("POST", BASE + "keep", "{\"keep\": [" + a2 + ", {\"bundle_name\": \"x\", \"bundle_version\": \"9\"}]}");
        assertEquals(400, missing.status());
        assertEquals("FAILURE", json(missing).get("status").asText());
        assertEquals("x/9", ids(json(missing).get("not_existing_bundles")));
        assertEquals(0, node.count("SELECT keep FROM artifact_bundles WHERE version = '2'"));
        // Empty lists succeed and write no audit rows, so the count stays at two.
        assertEquals(200, node.call("POST", BASE + "keep", "{\"keep\": [], \"unkeep\": []}").status());
        assertEquals(2, node.count("SELECT COUNT(*) FROM tb_retention_audit"));
    }

    @Test
    void onlyAdminsAreServed() throws Exception {
        // A user other than admin, and a request with no user at all, are both refused with 403.
        assertEquals(403, node.call("bob", "GET", BASE + "config", null).status());
        assertEquals(403, node.call(null, "GET", BASE + "config", null).status());
        assertEquals(403, node.call("bob", "POST", BASE + "config/enable", "{\"enable\": true}").status());
        // The refused enable left the flag off.
        assertEquals("{\"enable\":false}", node.call("GET", BASE + "config/enable", null).body());
    }
}
