/*
 * Checks the SQL text that MigrationQueryGenerator.getMigrationQueryForMobile builds from a table
 * name, a JSON map of column name to type, a primary key column, the earlier map and key, and a
 * final boolean. The tests cover a fresh CREATE TABLE, an ADD COLUMN-only change or null when
 * nothing differs, and a full rebuild through a copy table when a column type changes.
 */
package com.fendator.medplat_workflow_engine.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MigrationQueryGeneratorTest {

    /**
     * Earlier layout shared by all tests: columns id and name, as JSON mapping column name to SQL
     * type.
     */
    private static final String OLD = "{\"id\":\"INTEGER\",\"name\":\"TEXT\"}";

    @Test
    void createsTableWhenThereIsNoEarlierLayoutOrCreateOnly() {
        // The key column gets PRIMARY KEY and the columns follow the JSON order, one per line.
        String expected = "CREATE TABLE member (\nid INTEGER PRIMARY KEY,\nname TEXT\n);";
        assertEquals(expected, MigrationQueryGenerator.getMigrationQueryForMobile("member", OLD, "id", null, null, false));
        // With true as the last argument, an identical earlier layout still yields the full CREATE
        // TABLE rather than null.
        assertEquals(expected, MigrationQueryGenerator.getMigrationQueryForMobile("member", OLD, "id", OLD, "id", true));
    }

    @Test
    void addsNewColumnsOnlyAndGivesNullWhenNothingChanged() {
        String source = "{\"id\":\"INTEGER\",\"name\":\"TEXT\",\"age\":\"INTEGER\"}";
        // Only age is new, so a single ALTER statement ending in a newline is expected and id and
        // name are left alone.
        assertEquals("ALTER TABLE member ADD COLUMN age INTEGER;\n",
                MigrationQueryGenerator.getMigrationQueryForMobile("member", source, "id", OLD, "id", false));
        // Types are compared ignoring case
        assertNull(MigrationQueryGenerator.getMigrationQueryForMobile("member", OLD, "id",
                "{\"id\":\"integer\",\"name\":\"text\"}", "id", false));
    }

    @Test
    void rebuildsTableWhenAColumnTypeChanges() {
        // name changes from TEXT to VARCHAR while age is added, so plain ALTER statements cannot
        // express the change.
        String source = "{\"id\":\"INTEGER\",\"name\":\"VARCHAR\",\"age\":\"INTEGER\"}";
        // Only the earlier columns id and name are copied into member_dummy and back; member is
        // dropped and recreated with the new layout, so age starts empty.
        String expected = "\n-- Begin table rebuild due to schema conflict\n"
                + "CREATE TABLE member_dummy (\nid INTEGER PRIMARY KEY,\nname VARCHAR,\nage INTEGER\n);\n"
                + "INSERT INTO member_dummy (id, name)\nSELECT id, name FROM member;\n"
                + "DROP TABLE member;\n"
                + "CREATE TABLE member (\nid INTEGER PRIMARY KEY,\nname VARCHAR,\nage INTEGER\n);\n"
                + "INSERT INTO member (id, name)\nSELECT id, name FROM member_dummy;\n"
                + "DROP TABLE member_dummy;\n"
                + "-- End table rebuild\n";
        assertEquals(expected, MigrationQueryGenerator.getMigrationQueryForMobile("member", source, "id", OLD, "id", false));
    }
}
