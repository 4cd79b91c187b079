/*
 * Drives the MedplatFormDataService bean through form-data intake, SUBMIT flows and form actions
 * against the real database. Each scenario saves a version history row whose query_config JSON
 * maps flow UUIDs to button configs, plus query master rows holding the SQL or validation that
 * nodes name by code. dump stores a data master row and moves it into processing. save then runs
 * the chosen flow and returns a response DTO with sync status, traceable id and per-node response
 * data. Results are read back from two scratch tables created before each test, from the data
 * master row and from tables that the flow writes to. The API-node test starts its own loopback
 * HTTP server and sets request attributes, undoing both in a finally block.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;
import com.fendator.medplat_workflow_engine.exception.MedplatFormSubmissionException;
import com.fendator.medplat_workflow_engine.exception.MedplatFormSystemException;
import com.fendator.medplat_workflow_engine.external.query.dto.QueryWithSQLDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataMasterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormDataResponseDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatPreValidationParameterDto;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataState;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.SubmissionSource;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormDataMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionHistory;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormDataMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormQueryMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormVersionHistoryRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.service.MedplatFormDataService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * J16 intake of form data, J17 a submission through its version's SUBMIT flow, J18 form actions,
 * through the MedplatFormDataService bean. Rows go to two scratch tables made here.
 */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class)
class MedplatFormDataServiceTest {

    @Autowired
    private MedplatFormDataService service;

    /**
     * Reads row states and the protected-field key and IV that the service encrypts with.
     */
    @Autowired
    private MedplatFormDataMasterRepository dataRepository;

    @Autowired
    private MedplatFormVersionHistoryRepository versionRepository;

    @Autowired
    private MedplatFormQueryMasterRepository queryRepository;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * "if not exists" lets every test and every run reuse the same tables. Rows are told apart by
     * random names and ids instead of being deleted.
     */
    @BeforeEach
    void scratchTables() {
        // Columns line up with the fd_ins_person placeholders; aadhaar_ref receives the reference
        // key that the service stores in place of the number.
        jdbc.execute("create table if not exists fd_test_person (id serial primary key, name text, mobile text, phones text, "
                + "aadhaar_ref text, member_id integer, immunisations text)");
        jdbc.execute("create table if not exists fd_test_child (id serial primary key, person_id integer, name text, parent_name text)");
    }

    /**
     * Saves version "1" under a fresh random form master and returns the history uuid that
     * queries, dumps and saves refer to.
     */
    private UUID version(String queryConfig) {
        MedplatFormVersionHistory history = new MedplatFormVersionHistory();
        history.setUuid(UUID.randomUUID());
        history.setFormMasterUuid(UUID.randomUUID());
        history.setVersion("1");
        history.setQueryConfig(queryConfig);
        versionRepository.save(history);
        return history.getUuid();
    }

    /**
     * code is what flow nodes and pre-validation entries reference. params, when given, is a
     * comma-separated list of the placeholder names that the SQL uses.
     */
    private void query(UUID versionUUID, String code, FormQueryType type, String sql, String params, String preValidationConfig) {
        MedplatFormQueryMaster query = new MedplatFormQueryMaster();
        query.setUuid(UUID.randomUUID());
        query.setFormVersionHistoryUuid(versionUUID);
        query.setVersion("1");
        query.setQueryCode(code);
        query.setQueryType(type);
        query.setQuery(sql);
        query.setParams(params);
        query.setPreValidationConfig(preValidationConfig);
        queryRepository.save(query);
    }

    /** A query_config whose flow has a CANCEL button and a SUBMIT button ending in SUBMIT_FORM. */
    private static String flowConfig(UUID flow, String submitForm) {
        // submitForm is spliced in as raw JSON members of the SUBMIT_FORM action object, so
        // callers pass text such as "webQueryConfig": [...] without braces. The flow uuid becomes
        // the key that save selects by.
        return """
                {"%s": {"buttonConfig": [
                  {"type": "CANCEL", "actionConfig": [{"action": "CLOSE"}]},
                  {"type": "SUBMIT", "actionConfig": [{"action": "VALIDATE"}, {"action": "SUBMIT_FORM", %s}]}]}}
                """.formatted(flow, submitForm);
    }

    /**
     * Follows the intake order: the row is stored as a WEB FORM_SUBMIT in PENDING and then moved
     * to PROCESSING before the caller saves it.
     */
    private UUID dump(String formCode, UUID versionUUID, UUID flow, String data) {
        UUID master = UUID.randomUUID();
        service.dumpFormData(formCode, versionUUID, flow, master, data, FormDataType.FORM_SUBMIT, SubmissionSource.WEB);
        service.processFormData(master);
        return master;
    }

    /**
     * Fresh empty DTOs are passed for the service to fill; the returned response is what the
     * assertions inspect.
     */
    private MedplatFormDataResponseDto save(String formCode, UUID versionUUID, UUID flow, String data, UUID master) {
        return service.saveFormData(new MedplatFormDataDto(), new MedplatFormDataResponseDto(), formCode, versionUUID, flow, data, master);
    }

    private FormDataState state(UUID master) {
        // orElseThrow fails the test outright if the master row is gone.
        return dataRepository.findById(master).orElseThrow().getState();
    }

    @Test
    void intakeMovesRowsThroughTheirStatesAndListsFailedOnes() {
        // A random form code keeps getFilteredFormData from counting rows of other tests or runs.
        String formCode = "fd_intake_" + UUID.randomUUID();
        UUID versionUUID = version("{}");
        UUID master = UUID.randomUUID();
        String data = "{\"__formData__\": {\"name\": \"Asha\"}, \"__protectedFields__\": {\"x\": 1}}";

        assertEquals(master, service.dumpFormData(formCode, versionUUID, null, master, data, FormDataType.FORM_SUBMIT, SubmissionSource.MOBILE));
        MedplatFormDataMaster row = dataRepository.findById(master).orElseThrow();
        assertEquals(FormDataState.PENDING, row.getState());
        // Protected fields are stripped before the raw data is stored.
        assertFalse(row.getData().contains("__protectedFields__"));
        // a second dump of a pending row changes nothing
        service.dumpFormData(formCode, versionUUID, null, master, "{}", FormDataType.FORM_SUBMIT, SubmissionSource.MOBILE);
        assertTrue(dataRepository.findById(master).orElseThrow().getData().contains("Asha"));

        service.processFormData(master);
        // processFormData moves a pending row to PROCESSING, and changeInProcessingToPendingState
        // moves it back.
        assertEquals(FormDataState.PROCESSING, state(master));
        service.changeInProcessingToPendingState(List.of(master));
        assertEquals(FormDataState.PENDING, state(master));

        // a version without query config completes at once; a completed row cannot come again
        MedplatFormDataResponseDto response = save(formCode, versionUUID, null, data, master);
        assertEquals(FormDataState.COMPLETED, response.getSyncStatus());
        assertEquals(FormDataState.COMPLETED, state(master));
        assertThrows(MedplatFormSystemException.class,
                () -> service.dumpFormData(formCode, versionUUID, null, master, data, FormDataType.FORM_SUBMIT, SubmissionSource.MOBILE));

        // failed rows: ERROR is listed and cannot be resubmitted, INVALID_VALIDATION can
        UUID failed = dump(formCode, versionUUID, null, data);
        // BAD_REQUEST without an explicit state leaves the row in ERROR, as the listing below
        // shows.
        service.saveMedplatFormSubmissionException(new MedplatFormSubmissionException(failed, "boom", HttpStatus.BAD_REQUEST));
        UUID invalid = dump(formCode, versionUUID, null, data);
        service.saveMedplatFormSubmissionException(
                new MedplatFormSubmissionException(invalid, "no", HttpStatus.UNPROCESSABLE_ENTITY, FormDataState.INVALID_VALIDATION));
        // The completed row is left out, so only the two failed rows are listed.
        List<MedplatFormDataMasterDto> listed = service.getFilteredFormData(formCode, "ALL", null, null, 10, 0);
        assertEquals(2, listed.size());
        MedplatFormDataMasterDto error = listed.stream().filter(d -> d.getUuid().equals(failed)).findFirst().orElseThrow();
        assertEquals("ERROR", error.getState());
        assertEquals("1", error.getVersion());
        assertTrue(error.getError().contains("boom"));
        assertEquals("standin<br>(standin)", error.getUser());
        assertThrows(MedplatFormSystemException.class,
                () -> service.dumpFormData(formCode, versionUUID, null, failed, data, FormDataType.FORM_SUBMIT, SubmissionSource.MOBILE));
        // An INVALID_VALIDATION row accepts new data and returns to PENDING, which drops it from
        // the failed list and leaves one row.
        service.dumpFormData(formCode, versionUUID, null, invalid, "{\"again\": true}", FormDataType.FORM_SUBMIT, SubmissionSource.MOBILE);
        assertEquals(FormDataState.PENDING, state(invalid));
        assertEquals(1, service.getFilteredFormData(formCode, "ALL", null, null, 10, 0).size());
    }

    /**
     * Members spliced into SUBMIT_FORM; the single %s takes the event uuid. FIELD reads the node's
     * data path, PROTECTED_FIELD reads the same path under __protectedFields__, VARIABLE reads
     * __metaData__ and IMMUNIZATION reads the immunisation list. The child sub-query loops over
     * children and takes the parent's returned id and its bound name. The pre-validation passes
     * age to fd_pv_age, and its failureMessage becomes the exception message when the check
     * answers false.
     */
    private static final String PERSON_FLOW = """
            "preValidationQueries": [{"queryCode": "fd_pv_age", "failureMessage": "Member is too young",
              "params": [{"key": "age", "valueKey": "age"}]}],
            "webQueryConfig": [{"queryCode": "fd_ins_person", "nodeType": "QUERY", "queryPath": "__formData__", "hasLoop": false,
              "params": [{"type": "FIELD", "key": "name", "valueKey": "name"},
                {"type": "PROTECTED_FIELD", "key": "mobile", "valueKey": "mobile"},
                {"type": "PROTECTED_FIELD", "key": "phones", "valueKey": "phones"},
                {"type": "PROTECTED_FIELD", "key": "aadhaar", "valueKey": "aadhaar"},
                {"type": "VARIABLE", "key": "memberId", "valueKey": "memberId"},
                {"type": "IMMUNIZATION", "key": "immunisations", "valueKey": "immunisations"}],
              "subQueries": [{"queryCode": "fd_ins_child", "nodeType": "QUERY", "queryPath": "children", "hasLoop": true,
                "params": [{"type": "FIELD", "key": "childName", "valueKey": "name"},
                  {"type": "REFERENCE_QUERY_RESPONSE", "key": "personId", "referenceQuery": "fd_ins_person", "referenceParam": "id"},
                  {"type": "REFERENCE_QUERY_PARAM", "key": "parentName", "referenceQuery": "fd_ins_person", "referenceParam": "name"}]}]}],
            "traceableIdConfig": {"queryCode": "fd_ins_person", "traceableIdKey": "id", "traceableIdType": "NUMBER"},
            "eventResourceConfig": {"queryCode": "fd_ins_person", "eventUUID": "%s", "eventResourceIdKey": "id"}
            """;

    /**
     * %1$s is the person name, also used to build child names; %2$d is the age checked by
     * pre-validation; %3$s is a product id that is looked up afterwards in inventory_command.
     */
    private static String personData(String name, int age, String productId) {
        return """
                {"__formData__": {"name": "%1$s", "children": [{"name": "%1$s-c1"}, {"name": "%1$s-c2"}],
                   "immunisations": [{"vaccineGivenDate": 1735776000000, "pmDetails": {"productId": "%3$s", "ownerType": "FACILITY", "volumeMl": 0.5}},
                     {"noNeedToAdminister": true}]},
                 "__metaData__": {"memberId": 4242},
                 "__protectedFields__": {"__formData__": {"mobile": {"type": "text", "value": "9876543210"},
                   "phones": {"type": "text", "value": ["111", "222"]}, "aadhaar": {"type": "aadhar", "value": "123412341234"}}},
                 "__preValidationData__": [{"queryCode": "fd_pv_age", "parameters": {"age": %2$d}}]}
                """.formatted(name, age, productId);
    }

    /**
     * Registers the three queries that PERSON_FLOW names against a fresh version.
     */
    private UUID personVersion(UUID flow, UUID event) {
        UUID versionUUID = version(flowConfig(flow, PERSON_FLOW.formatted(event)));
        // The check answers ok true only for ages of 18 and over; for example 30 passes and 3
        // fails.
        query(versionUUID, "fd_pv_age", FormQueryType.FORM_VALIDATION, "select #age# >= 18 as ok", "age", null);
        query(versionUUID, "fd_ins_person", FormQueryType.FORM_BACKEND,
                "insert into fd_test_person (name, mobile, phones, aadhaar_ref, member_id, immunisations) "
                        + "values (#name#, #mobile#, #phones#, #aadhaar#, #memberId#, #immunisations#) returning id, name", null, null);
        query(versionUUID, "fd_ins_child", FormQueryType.FORM_BACKEND,
                "insert into fd_test_child (person_id, name, parent_name) values (#personId#, #childName#, #parentName#) returning id", null, null);
        return versionUUID;
    }

    /**
     * Reverses the protected-field encryption: AES/CBC/PKCS5Padding, with the key and IV taken as
     * the UTF-8 bytes of the configured strings. A 16-character key gives AES-128.
     */
    private static String decrypt(Map<String, String> keys, String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys.get("PROTECTED_FIELD_KEY").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(keys.get("PROTECTED_FIELD_IV").getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }

    @Test
    void submissionRunsItsFlow() throws Exception {
        // Rows are inserted only when the key is missing, so existing values are kept. The test
        // later reads the keys back through the repository instead of assuming these values.
        for (String[] entry : new String[][]{{"PROTECTED_FIELD_KEY", "0123456789abcdef"}, {"PROTECTED_FIELD_IV", "fedcba9876543210"}}) {
            jdbc.update("insert into system_configuration (system_key, key_value, is_active) select ?, ?, true "
                    + "where not exists (select 1 from system_configuration where system_key = ?)", entry[0], entry[1], entry[0]);
        }
        String formCode = "fd_person_" + UUID.randomUUID();
        String name = "P-" + UUID.randomUUID();
        String productId = UUID.randomUUID().toString();
        UUID flow = UUID.randomUUID();
        UUID event = UUID.randomUUID();
        UUID versionUUID = personVersion(flow, event);
        String data = personData(name, 30, productId);
        UUID master = dump(formCode, versionUUID, flow, data);

        MedplatFormDataResponseDto response = save(formCode, versionUUID, flow, data, master);

        assertEquals(FormDataState.COMPLETED, response.getSyncStatus());
        Map<String, Object> person = jdbc.queryForMap("select * from fd_test_person where name = ?", name);
        Integer personId = (Integer) person.get("id");
        // 4242 comes from __metaData__ through the VARIABLE param.
        assertEquals(4242, person.get("member_id"));
        Map<String, String> keys = dataRepository.getProtectedFieldKeyAndIV();
        assertEquals("9876543210", decrypt(keys, (String) person.get("mobile")));
        // A protected array is stored as comma-joined ciphertexts, one per element, in order.
        String[] phones = ((String) person.get("phones")).split(",");
        assertEquals(List.of("111", "222"), List.of(decrypt(keys, phones[0]), decrypt(keys, phones[1])));
        // The aadhaar-typed field is kept in aadhaar_vault, and the person row holds only its
        // reference key.
        assertEquals("123412341234", jdbc.queryForObject("select aadhaar_number from aadhaar_vault where reference_key = cast(? as uuid)",
                String.class, person.get("aadhaar_ref")));
        // Exactly one inventory command carries this run's product id.
        assertEquals(1, jdbc.queryForObject("select count(*) from inventory_command where command->>'productId' = ?", Integer.class, productId));
        // the loop ran its sub-query once per child, with the parent's response and param passed on
        assertEquals(List.of(name + "-c1", name + "-c2"), jdbc.queryForList(
                "select name from fd_test_child where person_id = ? and parent_name = ? order by name", String.class, personId, name));
        // event_handler_log ties the event uuid and the master row to the id named by
        // eventResourceIdKey.
        assertEquals(personId, jdbc.queryForObject("select resource_id from event_handler_log where event_uuid = ? and form_data_master_uuid = ?",
                Integer.class, event, master));
        assertEquals(personId, response.getTraceableId());
        assertEquals(personId, response.getResponseData().get("fd_ins_person").get("id"));
        MedplatFormDataMaster row = dataRepository.findById(master).orElseThrow();
        assertEquals(FormDataState.COMPLETED, row.getState());
        assertEquals(personId, row.getTraceableId());
        // The stored traceable object records the child sub-query's results too.
        assertTrue(row.getTraceableObject().contains("fd_ins_child"));
    }

    @Test
    void immunisationParamWithoutItsKeyStaysEmpty() {
        String formCode = "fd_novax_" + UUID.randomUUID();
        String name = "N-" + UUID.randomUUID();
        UUID flow = UUID.randomUUID();
        UUID versionUUID = version(flowConfig(flow, """
                "webQueryConfig": [{"queryCode": "fd_ins_novax", "nodeType": "QUERY", "queryPath": "__formData__", "hasLoop": false,
                  "params": [{"type": "FIELD", "key": "name", "valueKey": "name"},
                    {"type": "IMMUNIZATION", "key": "immunisations", "valueKey": "immunisations"}]},
                  {"queryCode": "fd_ins_household", "nodeType": "QUERY", "queryPath": "__formData__.household.members", "hasLoop": true,
                    "params": []}]"""));
        query(versionUUID, "fd_ins_novax", FormQueryType.FORM_BACKEND,
                "insert into fd_test_person (name, immunisations) values (#name#, #immunisations#) returning id", null, null);
        String data = "{\"__formData__\": {\"name\": \"" + name + "\"}}";
        UUID master = dump(formCode, versionUUID, flow, data);

        assertEquals(FormDataState.COMPLETED, save(formCode, versionUUID, flow, data, master).getSyncStatus());
        assertNull(jdbc.queryForObject("select immunisations from fd_test_person where name = ?", String.class, name));
    }

    @Test
    void preValidationAnsweringFalseStopsTheSubmission() {
        String formCode = "fd_young_" + UUID.randomUUID();
        String name = "Y-" + UUID.randomUUID();
        UUID flow = UUID.randomUUID();
        UUID versionUUID = personVersion(flow, UUID.randomUUID());
        // Age 3 makes fd_pv_age answer false.
        String data = personData(name, 3, UUID.randomUUID().toString());
        UUID master = dump(formCode, versionUUID, flow, data);

        MedplatFormSubmissionException e = assertThrows(MedplatFormSubmissionException.class,
                () -> save(formCode, versionUUID, flow, data, master));

        assertEquals(FormDataState.INVALID_VALIDATION, e.getFormState());
        assertEquals("Member is too young", e.getMessage());
        // Pre-validation fails before the person insert runs.
        assertEquals(0, jdbc.queryForObject("select count(*) from fd_test_person where name = ?", Integer.class, name));
    }

    @Test
    void unknownFlowIsRefusedAndTheDefaultFlowCompletes() {
        String formCode = "fd_flow_" + UUID.randomUUID();
        // query_config holds only one random flow, so a save under any other random uuid is
        // refused.
        UUID versionUUID = version(flowConfig(UUID.randomUUID(), "\"webQueryConfig\": []"));
        String data = "{\"__formData__\": {}}";
        UUID master = dump(formCode, versionUUID, null, data);

        MedplatFormSubmissionException e = assertThrows(MedplatFormSubmissionException.class,
                () -> save(formCode, versionUUID, UUID.randomUUID(), data, master));
        assertEquals("Could not extract flow", e.getMessage());
        assertEquals(HttpStatus.BAD_REQUEST, e.getStatus());

        // This fixed uuid is expected to complete although query_config has no entry for it.
        UUID defaultFlow = UUID.fromString("ee1727b0-891d-8275-ca1b-d88a4820e492");
        assertEquals(FormDataState.COMPLETED, save(formCode, versionUUID, defaultFlow, data, master).getSyncStatus());
    }

    @Test
    void apiNodeWithOnlyAnApiCodeCallsItsEndpoint() throws Exception {
        // A server per test, stopped in the finally block.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread while the test reads the list, hence a
        // thread-safe list.
        List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
        server.createContext("/fd/members", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"result\": {\"memberId\": 91, \"status\": \"OK\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String formCode = "fd_api_" + UUID.randomUUID();
            UUID flow = UUID.randomUUID();
            // The first node's absolute URL gets #memberId# filled from member.id. The second URL
            // is relative. traceableIdKey is a dotted path into the first node's JSON response.
            String node = """
                    "webQueryConfig": [{"apiCode": "fd_member_api", "nodeType": "API", "apiMethod": "POST",
                      "apiUrl": "http://127.0.0.1:%d/fd/members/#memberId#",
                      "params": [{"type": "FIELD", "key": "memberId", "valueKey": "member.id"},
                        {"type": "VARIABLE", "key": "channel", "valueKey": "channel"}]},
                      {"apiCode": "fd_member_relative", "nodeType": "API", "apiMethod": "GET", "apiUrl": "/fd/members/#memberId#",
                      "params": [{"type": "FIELD", "key": "memberId", "valueKey": "member.id"}]}],
                    "traceableIdConfig": {"queryCode": "fd_member_api", "traceableIdKey": "result.memberId", "traceableIdType": "NUMBER"}
                    """.formatted(server.getAddress().getPort());
            UUID versionUUID = version(flowConfig(flow, node));
            // member.id 91 gives both calls the path /fd/members/91.
            String data = "{\"__formData__\": {\"member\": {\"id\": 91}}, \"__metaData__\": {\"channel\": \"WEB\"}}";
            UUID master = dump(formCode, versionUUID, flow, data);
            // The submission came in under a public name; the relative URL goes to this server's own address and port
            MockHttpServletRequest request = new MockHttpServletRequest("POST", "/forms/submit");
            request.setServerName("forms.example.org");
            request.setServerPort(443);
            // The local port is the test server's, so the relative URL resolves to it instead of
            // to the public port 443.
            request.setLocalPort(server.getAddress().getPort());
            // Bound to the current thread; it is reset in the finally block so that later tests on
            // this thread do not inherit it.
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

            MedplatFormDataResponseDto response = save(formCode, versionUUID, flow, data, master);

            assertEquals(2, received.size());
            assertTrue(received.get(0).startsWith("POST /fd/members/91 "), received.get(0));
            assertTrue(received.get(1).startsWith("GET /fd/members/91 "), received.get(1));
            // The VARIABLE from __metaData__ travels in the POST body.
            assertTrue(received.get(0).contains("\"channel\":\"WEB\""), received.get(0));
            assertEquals("OK", ((Map<?, ?>) response.getResponseData().get("fd_member_api").get("result")).get("status"));
            // The traceable id is read through result.memberId in the first call's response.
            assertEquals(91, response.getTraceableId());
            assertEquals(FormDataState.COMPLETED, state(master));
        } finally {
            RequestContextHolder.resetRequestAttributes();
            server.stop(0);
        }
    }

    /**
     * Builds a request for fd_act_add_child with one pre-validation entry for fd_act_pv; allowed
     * decides whether that check answers true.
     */
    private QueryWithSQLDto actionQuery(UUID versionUUID, int personId, String childName, boolean allowed) {
        QueryWithSQLDto dto = new QueryWithSQLDto();
        dto.setCode("fd_act_add_child");
        dto.setVersionHistoryUUID(versionUUID);
        dto.setParameters(new LinkedHashMap<>(Map.of("personId", personId, "childName", childName)));
        MedplatPreValidationParameterDto pv = new MedplatPreValidationParameterDto();
        pv.setQueryCode("fd_act_pv");
        pv.setParameters(new LinkedHashMap<>(Map.of("allowed", allowed)));
        dto.setPreValidationParameters(List.of(pv));
        return dto;
    }

    @Test
    void actionQueryRunsAfterItsPreValidationAndConfiguratorQueryReturnsRows() throws Exception {
        UUID versionUUID = version("{}");
        // The action query is guarded by fd_act_pv, whose failure message is "Not allowed".
        query(versionUUID, "fd_act_add_child", FormQueryType.FORM_ACTION_QUERY,
                "insert into fd_test_child (person_id, name) values (#personId#, #childName#)", "personId,childName",
                "[{\"queryCode\": \"fd_act_pv\", \"failureMessage\": \"Not allowed\"}]");
        query(versionUUID, "fd_act_pv", FormQueryType.FORM_VALIDATION, "select #allowed# as ok", "allowed", null);
        query(versionUUID, "fd_children", FormQueryType.FORM_QUERY,
                "select name from fd_test_child where person_id = #personId# order by name", "personId", null);
        // The id is always negative: hashCode % 1000000 lies between -999999 and 999999, so the
        // result lies between -1 and -1000000. A hash of 12345678 gives -345679. No serial id
        // matches it, so this run's children are isolated.
        int personId = -Math.abs(UUID.randomUUID().hashCode() % 1000000) - 1;
        UUID master = UUID.randomUUID();
        // The action needs a FORM_ACTION master row, which a successful action moves to COMPLETED.
        service.dumpFormData("fd_act", versionUUID, null, master, "{}", FormDataType.FORM_ACTION, SubmissionSource.WEB);

        MedplatFormSubmissionException e = assertThrows(MedplatFormSubmissionException.class,
                () -> service.executeFormActionQuery(master, actionQuery(versionUUID, personId, "refused", false)));
        assertEquals("Not allowed", e.getMessage());
        assertEquals(FormDataState.INVALID_VALIDATION, e.getFormState());

        // The insert returns no rows, so the result is null.
        assertNull(service.executeFormActionQuery(master, actionQuery(versionUUID, personId, "accepted", true)).getResult());
        assertEquals(FormDataState.COMPLETED, state(master));

        QueryWithSQLDto select = new QueryWithSQLDto();
        select.setCode("fd_children");
        select.setVersionHistoryUUID(versionUUID);
        select.setParameters(new LinkedHashMap<>(Map.of("personId", personId)));
        // Only the accepted child was inserted, so the select returns that single row.
        assertEquals(List.of(Map.of("name", "accepted")), service.executeFormConfiguratorQuery(select).getResult());
    }
}
