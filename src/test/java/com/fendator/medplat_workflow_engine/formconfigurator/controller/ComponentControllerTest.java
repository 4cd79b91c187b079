/*
 * Posts lists of chips, each a name, a SQL query and optional params, to the chip-queries endpoint
 * and compares the returned map of chip name to boolean. One test seeds an imt_member row with a
 * random id and checks that #memberId# and #uhid# placeholders are filled from params; the other
 * checks that a blank query gets no entry and that a writing query answers false and leaves no
 * row.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J3 over HTTP: chip queries with #key# values filled in, run against a seeded member row.
 */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ComponentControllerTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * A null params map stays a null entry here, which HashMap allows and Map.of would not.
     */
    private static Map<String, Object> chip(String name, String query, Map<String, Object> params) {
        Map<String, Object> chip = new HashMap<>();
        chip.put("chipName", name);
        chip.put("query", query);
        chip.put("params", params);
        return chip;
    }

    private Map<?, ?> post(List<Map<String, Object>> chips) {
        // Read as a raw Map so the result can be compared directly with a Map.of of names to
        // Booleans.
        return rest.postForObject("/api/medplatform/v2/component/chip-queries", Map.of("chips", chips), Map.class);
    }

    @Test
    void chipQueriesAnswerTrueOrFalseWithParamsFilled() {
        // A random ten-digit id keeps repeated runs from colliding on the member key in the same
        // database.
        long id = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
        // The health id contains a single quote, so the registered chip only matches if the filled
        // value is quoted correctly.
        jdbc.update("INSERT INTO imt_member (id, unique_health_id, dob) VALUES (?, ?, DATE '2024-05-01')", id, "UH'" + id);
        String query = "select count(*) from imt_member where id = #memberId# and unique_health_id = #uhid#";

        // A failing query is expected to answer false rather than fail the call; a mismatched uhid
        // answers false; under5 passes the id as a String and still matches the 2024-05-01 birth
        // date.
        Map<?, ?> result = post(List.of(
                chip("broken", "select x from no_such_table", null),
                chip("registered", query, Map.of("memberId", id, "uhid", "UH'" + id)),
                chip("unknown", query, Map.of("memberId", id, "uhid", "other")),
                chip("under5", "select dob > DATE '2020-01-01' from imt_member where id = #memberId#", Map.of("memberId", String.valueOf(id)))));

        assertEquals(Map.of("broken", false, "registered", true, "unknown", false, "under5", true), result);
    }

    @Test
    void blankChipQueryIsLeftOutAndAChipOnlyReads() {
        // A random family id means the later count can only see a row this test could have
        // written.
        String family = "CHIP" + ThreadLocalRandom.current().nextInt(1_000_000);
        Map<?, ?> result = post(List.of(chip("blank", "   ", null), chip("always", "select true", null),
                chip("writer", "insert into imt_family (family_id) values (#family#) returning true", Map.of("family", family))));

        // The whitespace-only chip has no key; the insert returning true still answers false, and
        // the count of 0 shows its row was not kept.
        assertEquals(Map.of("always", true, "writer", false), result);
        assertEquals(0, jdbc.queryForObject("select count(*) from imt_family where family_id = ?", Integer.class, family));
    }
}
