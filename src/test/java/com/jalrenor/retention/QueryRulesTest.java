/*
 * Checks the SQL text produced by BaseQueryFactory and DerbyQueryFactory, their paging clauses and
 * their optional name pattern and keep filters, by comparing strings without running them. A
 * Derby-backed node then checks TargetBundlesDao's count of versions over a per-bundle limit and
 * that both DAOs throw IllegalArgumentException for negative paging values, unsupported sort
 * columns and unknown sort directions.
 */
package com.jalrenor.retention;

import com.jalrenor.retention.storage.RetentionAuditDao;
import com.jalrenor.retention.storage.TargetBundlesDao;
import com.jalrenor.retention.storage.queries.BaseQueryFactory;
import com.jalrenor.retention.storage.queries.QueryFactory;
import com.jalrenor.retention.storage.queries.derby.DerbyQueryFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryRulesTest {

    @Test
    void offsetAndLimitClausesOfBothFactories() {
        QueryFactory base = new BaseQueryFactory();
        QueryFactory derby = new DerbyQueryFactory();
        String audit = "SELECT * FROM tb_retention_audit ORDER BY created desc";
        // The base form is "OFFSET n LIMIT m"; with offset 0 and limit Integer.MAX_VALUE, or with
        // offset Integer.MAX_VALUE and limit 0, no paging clause is added at all.
        assertEquals(audit + " OFFSET 5 LIMIT 10", base.getFromRetentionAudit(5, 10, "created", "desc"));
        assertEquals(audit, base.getFromRetentionAudit(0, Integer.MAX_VALUE, "created", "desc"));
        assertEquals(audit, base.getFromRetentionAudit(Integer.MAX_VALUE, 0, "created", "desc"));
        // Derby uses "OFFSET n ROWS FETCH NEXT m ROWS ONLY" with the spaces shown, and drops both
        // parts at offset 0 and limit Integer.MAX_VALUE.
        assertEquals(audit + " OFFSET 5 ROWS  FETCH NEXT 10 ROWS ONLY ", derby.getFromRetentionAudit(5, 10, "created", "desc"));
        assertEquals(audit, derby.getFromRetentionAudit(0, Integer.MAX_VALUE, "created", "desc"));
        // Each part is dropped on its own: offset 0 leaves only LIMIT 10 in the base form, and
        // limit Integer.MAX_VALUE leaves only OFFSET 3 ROWS in the Derby form.
        assertTrue(base.selectTargetBundlesOlderThanDays(10, 0, "name", "asc", false, true).endsWith("ORDER BY name asc LIMIT 10"));
        assertTrue(derby.selectTargetBundlesOlderThanDays(Integer.MAX_VALUE, 3, "name", "asc", false, true)
                .endsWith("ORDER BY name asc OFFSET 3 ROWS "));
    }

    @Test
    void patternAndKeepFiltersAreAddedOnlyWhenAsked() {
        for (QueryFactory factory : new QueryFactory[]{new BaseQueryFactory(), new DerbyQueryFactory()}) {
            // With the fifth argument true and the sixth false both filters appear; the LIKE
            // matches name or version case-insensitively through LOWER, and a NULL keep counts as
            // not kept.
            String filtered = factory.selectTargetBundlesOlderThanDays(1, 0, "name", "asc", true, false);
            assertTrue(filtered.contains("LOWER(name) LIKE LOWER(?) OR LOWER(version) LIKE LOWER(?)"));
            assertTrue(filtered.contains("(keep = 0 OR keep IS NULL)"));
            // With the fifth argument false and the sixth true, neither filter appears, for either
            // factory.
            String all = factory.selectTargetBundlesOlderThanDays(1, 0, "name", "asc", false, true);
            assertFalse(all.contains("LIKE") || all.contains("keep = 0"));
        }
    }

    @Test
    void countsVersionsOverTheLimitAndRefusesBadPaging() throws Exception {
        try (Node node = new Node()) {
            // Bundle x gets versions 1 to 5 with version 5 kept, y gets 1 to 3 and z one version,
            // each version made that many days old.
            for (int version = 1; version <= 5; version++) {
                node.bundle("x", String.valueOf(version), version, version == 5);
            }
            for (int version = 1; version <= 3; version++) {
                node.bundle("y", String.valueOf(version), version, false);
            }
            node.bundle("z", "1", 1, false);
            TargetBundlesDao dao = node.bean(TargetBundlesDao.class);
            // With a limit of 2, x has 3 versions over and y 1, z none, so 4; leaving out kept
            // bundles gives 3, and the pattern x alone gives 3.
            assertEquals(4, dao.countTargetBundlesVersionsExceedingMaxVersions(2, true, "*"));
            assertEquals(3, dao.countTargetBundlesVersionsExceedingMaxVersions(2, false, "*"));
            assertEquals(3, dao.countTargetBundlesVersionsExceedingMaxVersions(2, true, "x"));

            // Refused: a negative paging value, sorting the versions query by name, and a
            // direction other than asc or desc.
            assertThrows(IllegalArgumentException.class, () -> dao.findTargetBundleOlderThanDays(1, 10, -1, "keep", "asc", "*", true));
            assertThrows(IllegalArgumentException.class, () -> dao.findTargetBundlesVersionsExceedingMaxVersions(1, -1, 0, "keep", "asc", "*", true));
            assertThrows(IllegalArgumentException.class, () -> dao.findTargetBundlesVersionsExceedingMaxVersions(1, 1, 0, "name", "asc", "*", true));
            assertThrows(IllegalArgumentException.class, () -> dao.findTargetBundleOlderThanDays(1, 1, 0, "keep", "upward", "*", true));
            RetentionAuditDao auditDao = node.bean(RetentionAuditDao.class);
            // The audit refuses sorting by id and the direction up.
            assertThrows(IllegalArgumentException.class, () -> auditDao.getAudit(0, 1, "id", "asc"));
            assertThrows(IllegalArgumentException.class, () -> auditDao.getAudit(0, 1, "created", "up"));
        }
    }
}
