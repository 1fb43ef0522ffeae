/*
 * Checks how failed checks map to HTTP statuses: first on RetentionBundleDeleteValidationModel
 * alone, then through the keep job on a live Node whose host is made to fail for bundle a. The
 * second test closes its own Node through try-with-resources, because the class has no setup or
 * teardown methods.
 */
package com.jalrenor.retention;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.retention.model.RetentionBundleDeleteValidationModel;
import com.jalrenor.retention.model.RetentionBundleV1IdentifierModel;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.jalrenor.retention.RestJobsTest.BASE;
import static com.jalrenor.retention.RestJobsTest.ids;
import static com.jalrenor.retention.RestJobsTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValidationRulesTest {

    @Test
    void errorsGo500BeforeMissingOrKept400BeforeAccepted202() {
        List<RetentionBundleV1IdentifierModel> one = List.of(new RetentionBundleV1IdentifierModel("a", "1"));
        // By position, a non-empty third list gives 500 even when the first list is also filled. A
        // non-empty first or second list alone gives 400. Only all three empty give 202, the one
        // case where validation succeeds.
        RetentionBundleDeleteValidationModel errorAndMissing = new RetentionBundleDeleteValidationModel(one, List.of(), one);
        assertEquals(500, errorAndMissing.httpStatus());
        assertFalse(errorAndMissing.validationSucceeded());
        assertEquals(400, new RetentionBundleDeleteValidationModel(one, one, List.of()).httpStatus());
        RetentionBundleDeleteValidationModel kept = new RetentionBundleDeleteValidationModel(List.of(), one, List.of());
        assertEquals(400, kept.httpStatus());
        assertFalse(kept.validationSucceeded());
        RetentionBundleDeleteValidationModel valid = new RetentionBundleDeleteValidationModel(List.of(), List.of(), List.of());
        assertEquals(202, valid.httpStatus());
        assertTrue(valid.validationSucceeded());
    }

    @Test
    void keepChangesThatFailInPartStay200AndAllFailedGo500() throws Exception {
        try (Node node = new Node()) {
            node.call("POST", BASE + "config/enable", "{\"enable\": true}");
            node.bundle("a", "1", 1, false);
            node.bundle("b", "1", 1, false);
            // From here, host operations on bundle name a fail, while b still works.
            node.host.failingBundleNames.add("a");
            String a1 = "{\"bundle_name\": \"a\", \"bundle_version\": \"1\"}";

            // One of the two changes fails, yet the reply stays 200, and b is still kept.
            Node.Reply partial = node.call("POST", BASE + "keep",
                    "{\"keep\": [" + a1 + ", {\"bundle_name\": \"b\", \"bundle_version\": \"1\"}]}");
            assertEquals(200, partial.status());
            assertEquals("Some of keep forever operations were failed due to some reason.", partial.reason());
            JsonNode result = json(partial);
            assertEquals("PARTIAL_SUCCESS", result.get("status").asText());
            assertEquals("a/1", ids(result.get("encountered_error_bundles")));
            assertEquals(1, node.count("SELECT keep FROM artifact_bundles WHERE name = 'b'"));

            // When the only change in a request fails, the reply is 500.
            Node.Reply failed = node.call("POST", BASE + "keep", "{\"unkeep\": [" + a1 + "]}");
            assertEquals(500, failed.status());
            assertEquals("FAILURE", json(failed).get("status").asText());
        }
    }
}
