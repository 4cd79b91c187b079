/*
 * Drives the immunisation list and revalidate endpoints over HTTP with data seeded before each
 * test through JdbcTemplate: a location chain, a family and member with two given doses, a
 * base-date entry pointing at imt_member.dob, and six vaccine rows under a recipient type unique
 * to the test. Each request names the member, that recipient and base-date code and the evaluation
 * date, optionally with doses selected in the request and a triggering code. Responses are read as
 * JsonNode and indexed by vaccine code or kept in order to check windows, overdue flags, dropped
 * vaccines and history.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J1 and J2 over HTTP: a member born 2025-01-01 (BCG dose 1 and OPV dose 1 given), evaluated on 2025-03-20.
 * Each test seeds its own recipient type, base-date code, member and locations.
 */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImmunisationEvaluationControllerTest {

    private static final String BASE = "/api/medplatform/v2/immunisation";
    /**
     * JSON fragment shared by flexible doses: eligible from 6 weeks to 1 year after the base date,
     * which for a birth date of 2025-01-01 is 2025-02-12 to 2026-01-01.
     */
    private static final String FIRST_YEAR = "\"eligible_from\":6,\"eligible_from_unit\":\"weeks\",\"eligible_to\":1,\"eligible_to_unit\":\"years\"";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    private String recipient;
    private String baseDateCode;
    private long memberId;

    @BeforeEach
    void seed() {
        // One random id seeds every key this test inserts, so runs against the same database do
        // not collide and lookups by recipient only see this test's vaccines.
        long id = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
        memberId = id;
        recipient = "R" + id;
        baseDateCode = "DOB_" + id;
        // District id, its block id + 1, the member's village id + 2; id + 3 is another district.
        jdbc.update("INSERT INTO location_master (id, parent) VALUES (?, NULL), (?, ?), (?, ?), (?, NULL)", id, id + 1, id, id + 2, id + 1, id + 3);
        // The family sits in the village, which ties the member to the district through the parent
        // chain.
        jdbc.update("INSERT INTO imt_family (family_id, location_id) VALUES (?, ?)", "F" + id, id + 2);
        // Given doses are written as code$dose#date joined by commas: BCG dose 1 on 2025-01-02 and
        // OPV dose 1 on 2025-02-15.
        jdbc.update("INSERT INTO imt_member (id, unique_health_id, family_id, dob, immunisation_given_v2) VALUES (?, ?, ?, DATE '2025-01-01', ?)",
                id, "UH" + id, "F" + id, "BCG$1#2025-01-02,OPV$1#2025-02-15");
        // The base-date row tells the engine to take the base date from imt_member.dob.
        jdbc.update("INSERT INTO medplat_immunization_base_date_master (code, rel_table, rel_column, is_active) VALUES (?, 'imt_member', 'dob', true)", baseDateCode);

        // BCG has one dose from birth up to one year, and that dose is already given.
        vaccine("BCG", "BCG vaccine", "FLEXIBLE", 1, "[{\"dose\":\"1\",\"eligible_from\":0,\"eligible_to\":1,\"eligible_to_unit\":\"years\"}]", null, null);
        // PENTA dose 1 uses the first-year window and becomes overdue 8 weeks after birth, on
        // 2025-02-26; dose 2 opens at 10 weeks, on 2025-03-12.
        vaccine("PENTA", "Pentavalent", "FLEXIBLE", 2, "[{\"dose\":\"1\"," + FIRST_YEAR + ",\"overdue\":8,\"overdue_unit\":\"weeks\"},"
                + "{\"dose\":\"2\",\"eligible_from\":10,\"eligible_from_unit\":\"weeks\",\"eligible_to\":1,\"eligible_to_unit\":\"years\"}]", null, null);
        // OPV uses the FIXED columns instead of dose JSON: three doses eligible from week 6 to
        // week 52 with a gap of 4 between doses, units given in the jsonb.
        jdbc.update("INSERT INTO medplat_immunization_master (vaccine_code, vaccine_name, base_date_code, no_of_doses, dose_type, dose_eligible_from, "
                + "dose_eligible_to, min_gap, duration_units, recipient_type, is_active) VALUES ('OPV', 'Oral polio vaccine', ?, 3, 'FIXED', 6, 52, 4, "
                + "CAST('{\"eligibleFrom\":\"weeks\",\"eligibleTo\":\"weeks\",\"interval\":\"weeks\"}' AS jsonb), ?, true)", baseDateCode, recipient);
        String oneDose = "[{\"dose\":\"1\"," + FIRST_YEAR + "}]";
        // ROTA requires PENTA given, with a minimum gap of 28 days after it.
        vaccine("ROTA", "Rotavirus", "FLEXIBLE", 1, oneDose, null, "[{\"vaccine\":\"PENTA\",\"requirement\":\"Should be given\",\"minGap\":28}]");
        // IPV is limited to the member's district id and JE to the other district id + 3, so only
        // IPV should pass location filtering.
        vaccine("IPV", "Inactivated polio", "FLEXIBLE", 1, oneDose, "[{\"locationId\":" + id + "}]", null);
        vaccine("JE", "Japanese encephalitis", "FLEXIBLE", 1, oneDose, "[{\"locationId\":" + (id + 3) + "}]", null);
    }

    /**
     * A null location or validations goes through CAST(? AS jsonb) and leaves that column SQL
     * null.
     */
    private void vaccine(String code, String name, String type, int doses, String dose, String location, String validations) {
        jdbc.update("INSERT INTO medplat_immunization_master (vaccine_code, vaccine_name, base_date_code, no_of_doses, dose_type, dose, location, "
                + "validations, recipient_type, is_active) VALUES (?, ?, ?, ?, ?, CAST(? AS jsonb), CAST(? AS jsonb), CAST(? AS jsonb), ?, true)",
                code, name, baseDateCode, doses, type, dose, location, validations, recipient);
    }

    /**
     * HashMap rather than Map.of because triggerCode and selected may be null; every request
     * evaluates on 2025-03-20 with past entries not allowed.
     */
    private JsonNode post(String path, String triggerCode, List<Map<String, Object>> selected) {
        Map<String, Object> body = new HashMap<>();
        body.put("data_point", "MEMBER_ID");
        body.put("data_point_value", String.valueOf(memberId));
        body.put("recipient", recipient);
        body.put("base_date_categories", List.of(baseDateCode));
        body.put("base_date_value", "2025-03-20");
        body.put("allow_past_entries", false);
        body.put("trigger_immunisation_code", triggerCode);
        body.put("selected_immunisations", selected);
        return rest.postForObject(BASE + path, body, JsonNode.class);
    }

    /**
     * Keys entries by vaccine code for lookups that do not depend on list order.
     */
    private static Map<String, JsonNode> byCode(JsonNode response) {
        Map<String, JsonNode> result = new HashMap<>();
        response.get("immunisation_list").forEach(vaccine -> result.put(vaccine.get("code").asText(), vaccine));
        return result;
    }

    /**
     * Keeps the response order, so assertions on this list also check ordering.
     */
    private static List<String> codes(JsonNode response) {
        List<String> result = new ArrayList<>();
        response.get("immunisation_list").forEach(vaccine -> result.add(vaccine.get("code").asText()));
        return result;
    }

    @Test
    void listGivesDueDosesWithWindowsOverdueFlagAndHistory() {
        JsonNode response = post("/list", null, null);

        JsonNode penta = byCode(response).get("PENTA");
        assertEquals(1, penta.get("dose_config").size(), "flexible mode offers only the first eligible dose");
        JsonNode dose = penta.get("dose_config").get(0);
        assertEquals("1", dose.get("dose_label").asText());
        // 6 weeks after 2025-01-01 is 2025-02-12 and one year is 2026-01-01; overdue holds because
        // 2025-03-20 is past the 8-week point 2025-02-26.
        assertEquals("2025-02-12", dose.get("min_date").asText());
        assertEquals("2026-01-01", dose.get("max_date").asText());
        assertEquals(true, dose.get("overdue").asBoolean());
        assertEquals(2, penta.get("total_dose_count").asInt());
        // ROTA's validations are the only seeded rule naming another vaccine, and they name PENTA.
        assertEquals(true, penta.get("affects_others").asBoolean());

        // History is expected newest first, with given dates formatted as dd/MM/yyyy.
        JsonNode history = response.get("immunisation_history");
        assertEquals(2, history.size());
        assertEquals("Oral polio vaccine", history.get(0).get("immunisation_name").asText());
        assertEquals("15/02/2025", history.get(0).get("immunisation_given_date").asText());
        assertEquals("BCG vaccine", history.get(1).get("immunisation_name").asText());
        assertEquals("1", history.get(1).get("dose_no").asText());
        assertEquals("02/01/2025", history.get(1).get("immunisation_given_date").asText());
    }

    @Test
    void givenDosesAreRemoved() {
        Map<String, JsonNode> list = byCode(post("/list", null, null));

        // BCG's only dose is given, so BCG is gone; fixed OPV keeps dose 2 (dose 3 opens on 2025-04-09).
        assertEquals(false, list.containsKey("BCG"));
        JsonNode opv = list.get("OPV").get("dose_config");
        assertEquals(1, opv.size());
        assertEquals("2", opv.get(0).get("dose_label").asText());
        // Fixed windows move by the 4-week gap per dose: dose 2 runs from week 10 (2025-03-12) to
        // week 56 (2026-01-28).
        assertEquals("2025-03-12", opv.get(0).get("min_date").asText());
        assertEquals("2026-01-28", opv.get(0).get("max_date").asText());

        // A given flexible dose gives way to the next open one: PENTA dose 1 given, dose 2 (from week 10) is due.
        jdbc.update("UPDATE imt_member SET immunisation_given_v2 = 'PENTA$1#2025-02-15' WHERE id = ?", memberId);
        JsonNode penta = byCode(post("/list", null, null)).get("PENTA").get("dose_config");
        assertEquals(1, penta.size());
        assertEquals("2", penta.get(0).get("dose_label").asText());
        // Dose 2 opens 10 weeks after birth: 2025-01-01 plus 70 days is 2025-03-12.
        assertEquals("2025-03-12", penta.get(0).get("min_date").asText());
    }

    @Test
    void dependencyAndLocationRulesDropVaccines() {
        // ROTA needs PENTA given; IPV is for the member's district (an ancestor location), JE for another district.
        assertEquals(List.of("PENTA", "OPV", "IPV"), codes(post("/list", null, null)));

        // A selected PENTA dose satisfies the rule and its minGap moves ROTA's window start.
        JsonNode withPenta = post("/list", null, List.of(Map.of("code", "PENTA", "dose_index", "1", "date", "2025-03-20")));
        // The selected PENTA date 2025-03-20 plus 28 days gives 2025-04-17, later than ROTA's own
        // 6-week start of 2025-02-12.
        assertEquals("2025-04-17", byCode(withPenta).get("ROTA").get("dose_config").get(0).get("min_date").asText());
    }

    @Test
    void revalidateGivesAffectedCodesAndOnlyTheirDoses() {
        // Same PENTA selection as the list test, now with PENTA as the triggering code.
        JsonNode response = post("/revalidate", "PENTA", List.of(Map.of("code", "PENTA", "dose_index", "1", "date", "2025-03-20")));

        // Compared as JSON text, so the order PENTA then ROTA is checked as well as the members.
        assertEquals("[\"PENTA\",\"ROTA\"]", response.get("affected_codes").toString());
        assertEquals(List.of("PENTA", "ROTA"), codes(response));
        JsonNode rota = byCode(response).get("ROTA").get("dose_config").get(0);
        assertEquals("2025-04-17", rota.get("min_date").asText());
        // ROTA's window still ends one year after birth; only its start moved.
        assertEquals("2026-01-01", rota.get("max_date").asText());
        // A selection in the request does not enter the history, which still holds the two seeded
        // doses.
        assertEquals(2, response.get("immunisation_history").size());
    }
}
