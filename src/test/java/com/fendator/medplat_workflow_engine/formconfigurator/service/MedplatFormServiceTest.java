/*
 * Integration tests that drive MedplatFormService inside a full Spring Boot context and check its
 * effects through its own read methods and through direct SQL on the tables behind it. The helpers
 * form a pipeline: createForm saves a master and returns its UUID, draftUuid reads back the draft
 * version history UUID, saveQuery and routes attach queries and route graphs to that draft, and
 * publish turns the draft into a numbered version. Form codes and menu ids are random, so data
 * from earlier runs or other tests does not match the lookups. Some setup bypasses the service and
 * writes through repositories, such as global variables and sync version maps.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import static com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType.FORM_ACTION_QUERY;
import static com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType.FORM_QUERY;
import static com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType.FORM_VALIDATION;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;
import com.fendator.medplat_workflow_engine.exception.MedplatFormSystemException;
import com.fendator.medplat_workflow_engine.exception.MedplatFormUserException;
import com.fendator.medplat_workflow_engine.exception.MedplatMigrationException;
import com.fendator.medplat_workflow_engine.external.query.dto.QueryWithSQLDto;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.*;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormQueryType;
import com.fendator.medplat_workflow_engine.formconfigurator.enums.State;
import com.fendator.medplat_workflow_engine.formconfigurator.models.*;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.GlobalVariableMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.GlobalVariablesMappingRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormServerSyncVersionMapMasterRepository;

import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/** J4-J8, J12 and J13 through the MedplatFormService bean; each test makes its own forms. */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class)
class MedplatFormServiceTest {

    /**
     * Used only to parse JSON strings returned by the service, to build ObjectNodes, and to copy
     * JSON properties onto a DTO with readerForUpdating. It holds no per-test state.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private MedplatFormService service;

    /**
     * Reads columns the service does not return, such as upload logs, error flags, attached tables
     * and migration errors, and also reads the migration test's table.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Saves a global variable master row directly so the draft edit test can reference an existing
     * UUID.
     */
    @Autowired
    private GlobalVariableMasterRepository globalVariableRepository;

    /**
     * Read through mapped() to see which global variables the service linked to a version history.
     */
    @Autowired
    private GlobalVariablesMappingRepository mappingRepository;

    /**
     * Saves a sync version map directly so the service lookup by form code and server code has a
     * row to find.
     */
    @Autowired
    private MedplatFormServerSyncVersionMapMasterRepository syncVersionMapRepository;

    /**
     * Appends the first 8 characters of a random UUID, for example "PLAIN_3f2a9c1b". This keeps
     * each form code unique, so availability checks and lookups by code only meet this test's
     * forms.
     */
    private static String code(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * The result lies between 1,000,000 inclusive and 2,000,000,000 exclusive. Such a wide range
     * makes it unlikely that two tests share a menu, so per-menu listings return only the forms
     * created here.
     */
    private static int menuId() {
        return ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000_000);
    }

    /**
     * Builds the minimal master DTO. The "{}" field config is what the first test later reads back
     * as version 1 of a form made without a sheet.
     */
    private MedplatFormConfigurationDto newForm(String formCode, Integer menuConfigId) {
        MedplatFormConfigurationDto dto = new MedplatFormConfigurationDto();
        dto.setFormCode(formCode);
        dto.setFormName("Form " + formCode);
        dto.setFormType("FORM");
        dto.setMenuConfigId(menuConfigId);
        dto.setFieldConfig("{}");
        return dto;
    }

    /**
     * Passing a null file takes the path without a sheet, and 1 is the success result. The UUID is
     * read from the DTO after the save, so the service is expected to write the generated master
     * UUID back into it.
     */
    private UUID createForm(String formCode, Integer menuConfigId) {
        MedplatFormConfigurationDto dto = newForm(formCode, menuConfigId);
        assertEquals(1, service.saveMedplatFormConfiguration(dto, null));
        return dto.getFormMasterUuid();
    }

    /**
     * The order of the queries is kept, so assertions against List.of also check the order the
     * service returned them in.
     */
    private static List<String> codes(List<MedplatFormQueryMaster> queries) {
        return queries.stream().map(MedplatFormQueryMaster::getQueryCode).toList();
    }

    /**
     * Lists the global variable UUIDs the mapping table holds for one version history.
     */
    private List<UUID> mapped(UUID versionHistoryUuid) {
        return mappingRepository.findByFormVersionUUID(versionHistoryUuid).stream()
                .map(MedplatFormVersionGlobalVariableMapping::getGlobalVariableUuid).toList();
    }

    /**
     * The null check fails the test at a clear assertion instead of inside the parser when a read
     * method returns nothing.
     */
    private JsonNode config(String json) throws Exception {
        assertNotNull(json);
        return MAPPER.readTree(json);
    }

    /**
     * The edit view of a form is its draft. The draft's versionHistoryUuid is the key that
     * queries, routes and field edits attach to.
     */
    private UUID draftUuid(UUID formMasterUuid) throws Exception {
        return UUID.fromString(config(service.getMedplatFormConfigByUuidForEdit(formMasterUuid)).get("versionHistoryUuid").asText());
    }

    /**
     * The version is always "DRAFT" and the type is stored as the enum name. The deletion step
     * reuses this builder with a null SQL, because only the code and type matter there.
     */
    private MedplatFormQueryMasterDto query(UUID formMasterUuid, UUID versionHistoryUuid, String queryCode, String sql,
                                            String params, FormQueryType type) {
        MedplatFormQueryMasterDto dto = new MedplatFormQueryMasterDto();
        dto.setFormMasterUuid(formMasterUuid);
        dto.setFormVersionHistoryUuid(versionHistoryUuid);
        dto.setVersion("DRAFT");
        dto.setQueryCode(queryCode);
        dto.setQuery(sql);
        dto.setParams(params);
        dto.setQueryType(type.name());
        return dto;
    }

    /**
     * The single query is saved together with its type. The query test shows that a save of one
     * type replaces that type's earlier queries, so two calls with the same type leave only the
     * second.
     */
    private void saveQuery(UUID formMasterUuid, UUID versionHistoryUuid, String queryCode, String sql, String params, FormQueryType type) {
        service.saveFormQueries(List.of(query(formMasterUuid, versionHistoryUuid, queryCode, sql, params, type)), versionHistoryUuid, type);
    }

    /**
     * Only the ids and a description are sent, and the service copies the draft's contents itself.
     * The result is the new version number: creation already makes version 1, so the first publish
     * returns 2 and the next returns 3.
     */
    private int publish(UUID formMasterUuid, UUID draftUuid, String description) {
        MedplatFormConfigurationDto dto = new MedplatFormConfigurationDto();
        dto.setFormMasterUuid(formMasterUuid);
        dto.setVersionHistoryUuid(draftUuid);
        dto.setVersionDescription(description);
        return service.saveMedplatFormConfigurationStable(dto);
    }

    /**
     * With no destinations, the DTO serves only as a lookup key for a source code and version.
     */
    private static MedplatFormRouteGraphMasterDto routes(String sourceFormCode, UUID sourceVersionHistoryUuid, String... destinations) {
        MedplatFormRouteGraphMasterDto dto = new MedplatFormRouteGraphMasterDto();
        dto.setSourceFormCode(sourceFormCode);
        dto.setSourceVersionHistoryUUID(sourceVersionHistoryUuid);
        dto.setDestinationFormCodes(List.of(destinations));
        return dto;
    }

    /**
     * The parameters are copied into a LinkedHashMap, so the DTO holds its own mutable map. The
     * sequence number, not the list position, decides the execution order.
     */
    private static QueryWithSQLDto run(String queryCode, int sequence, UUID versionHistoryUuid, Map<String, Object> parameters) {
        QueryWithSQLDto dto = new QueryWithSQLDto();
        dto.setCode(queryCode);
        dto.setSequence(sequence);
        dto.setVersionHistoryUUID(versionHistoryUuid);
        dto.setParameters(new LinkedHashMap<>(parameters));
        return dto;
    }

    /**
     * Builds an .xlsx file in memory. The first row holds the headers, and the fixed rows below it
     * are questions. A row with an empty Id carries another key and value option for the question
     * above it.
     */
    private static byte[] sheet(String... headers) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("questions");
            Object[][] rows = {
                    headers,
                    {"1", "Age", "AB", "T", "3", "", ""},
                    {"2", "Gender", "RB", "F", "", "M", "Male"},
                    {"", "", "", "", "", "F", "Female"},
                    {"3", "Hidden note", "RB", "", "", "Y", "Yes"},
                    {"", "", "", "", "", "N", "Extra"},
                    {"4", "Odd", "XYZ", "", "", "", ""}};
            // Every cell, including ids and lengths, is written as a text value.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
            // The bytes are taken before try-with-resources closes the workbook and the stream.
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /**
     * The column titles a valid sheet carries. The refused sheet keeps only the first three and
     * leaves the rest blank.
     */
    private static final String[] HEADERS = {"Id", "Question", "Type", "Is Mandatory", "Length", "Key", "Value"};

    /**
     * forEach on an object node visits its field values. path() returns a missing node instead of
     * null, so a field without fieldType adds an empty string rather than throwing.
     */
    private static Set<String> fieldTypes(JsonNode fieldConfig) {
        Set<String> types = new HashSet<>();
        fieldConfig.forEach(field -> types.add(field.path("fieldType").asText()));
        return types;
    }

    // J4
    @Test
    void formIsCreatedWithAndWithoutSheetCopiedAndUpdated() throws Exception {
        // One menu is shared by the plain form and its later update, so the per-menu listings at
        // the end see exactly this form.
        int menu = menuId();
        String plainCode = code("PLAIN");
        UUID plain = createForm(plainCode, menu);
        // The lowercase form of a taken code is reported as unavailable, so the availability check
        // is expected to ignore case.
        assertFalse(service.checkFormCodeAvailability(plainCode.toLowerCase()));
        assertTrue(service.checkFormCodeAvailability(code("FREE")));
        MedplatFormMasterDto master = service.getMedplatFormByUuid(plain);
        // A new form starts on the DRAFT version with the SIMPLE builder type.
        assertEquals(List.of("DRAFT", "FORM", "SIMPLE"), List.of(master.getCurrentVersion(), master.getFormType(), master.getBuilderType()));
        // Creation also writes a version 1 that holds the submitted field config unchanged.
        assertEquals("{}", config(service.getMedplatFormConfigByUuidAndVersion(plain, "1")).get("fieldConfig").asText());

        // The sheet: two fields (one with two options), a hidden one whose options go nowhere and an unknown type skipped
        MedplatFormConfigurationDto sheetDto = newForm(code("SHEET"), menuId());
        MockMultipartFile file = new MockMultipartFile("file", "questions.xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", sheet(HEADERS));
        assertEquals(1, service.saveMedplatFormConfiguration(sheetDto, file));
        UUID sheetForm = sheetDto.getFormMasterUuid();
        // The parsed sheet fields are expected in both version 1 and the draft.
        for (String version : List.of("1", "DRAFT")) {
            JsonNode fieldConfig = MAPPER.readTree(config(service.getMedplatFormConfigByUuidAndVersion(sheetForm, version)).get("fieldConfig").asText());
            assertEquals(Set.of("NUMBER", "RADIO"), fieldTypes(fieldConfig));
            // The option from the continuation row ("Female") is kept. The option attached to the
            // hidden question ("Extra") appears nowhere.
            assertTrue(fieldConfig.toString().contains("\"value\":\"Female\""));
            assertFalse(fieldConfig.toString().contains("Extra"));
        }
        // The upload is logged per form with the file name and the service's counts of total and
        // skipped fields for the sheet above.
        Map<String, Object> log = jdbc.queryForMap("select file_name, total_fields, skipped_fields from upload_excel_logs where form_uuid = ?", sheetForm);
        assertEquals("questions.xlsx", log.get("file_name"));
        assertEquals(5, log.get("total_fields"));
        assertEquals(3, log.get("skipped_fields"));

        // A sheet without the required headers is refused and no form is written
        String badCode = code("BAD");
        MockMultipartFile badFile = new MockMultipartFile("file", "bad.xlsx", null, sheet("Id", "Question", "Type", "", "", "", ""));
        // 9999 is the result for a refused sheet. Because the code is still available afterwards,
        // no master row was written.
        assertEquals(9999, service.saveMedplatFormConfiguration(newForm(badCode, menuId()), badFile));
        assertTrue(service.checkFormCodeAvailability(badCode));

        // The copy carries the configuration and queries of the copied version
        UUID sheetDraft = draftUuid(sheetForm);
        saveQuery(sheetForm, sheetDraft, "q1", "select 1", null, FORM_QUERY);
        String copyCode = code("COPY");
        // The copy is taken from the source's DRAFT version and is then found by its own new code
        // at version 1.
        service.duplicateMedplatFormConfiguration(newForm(copyCode, menuId()), sheetForm, "DRAFT");
        JsonNode copy = config(service.getMedplatFormConfigByFormCode(copyCode, "1"));
        UUID copyForm = UUID.fromString(copy.get("formMasterUuid").asText());
        assertEquals(Set.of("NUMBER", "RADIO"), fieldTypes(MAPPER.readTree(copy.get("fieldConfig").asText())));
        // The copied query appears under the new form's draft.
        assertEquals(List.of("q1"), codes(service.getAllFormQueries(draftUuid(copyForm), null)));

        // Updates of the master
        MedplatFormConfigurationDto update = newForm(plainCode, menu);
        update.setFormMasterUuid(plain);
        update.setFormName("Renamed");
        update.setState(State.INACTIVE);
        update.setFormType("SEARCH");
        service.updateMedplatFormConfiguration(update);
        // The builder type and the current version are changed by their own calls, after the
        // general update.
        service.updateFormBuilderTypeToAdvanced(plain);
        update.setVersion("1");
        service.updateMedplatFormVersion(update);
        master = service.getMedplatFormByUuid(plain);
        assertEquals(List.of("Renamed", "INACTIVE", "SEARCH", "ADVANCED", "1"),
                List.of(master.getFormName(), master.getState(), master.getFormType(), master.getBuilderType(), master.getCurrentVersion()));
        // The boolean decides whether inactive forms are listed: the form is hidden with false and
        // shown with true.
        assertTrue(service.getMedplatForms(menu, false).isEmpty());
        assertEquals(List.of(plainCode), service.getMedplatForms(menu, true).stream().map(MedplatFormMasterDto::getFormCode).toList());

        MedplatFormConfigurationDto unknown = newForm(code("NONE"), menu);
        unknown.setFormMasterUuid(UUID.randomUUID());
        // An update for a master UUID that does not exist is rejected as a user error.
        assertThrows(MedplatFormUserException.class, () -> service.updateMedplatFormConfiguration(unknown));
    }

    // J5
    @Test
    void draftEditIsValidatedStoredAndMapsGlobalVariablesAndTables() throws Exception {
        UUID form = createForm(code("DRAFT"), menuId());
        UUID draft = draftUuid(form);

        // The variable gets a random UUID and a unique name and is saved outside the service.
        MedplatMasterGlobalVariables variable = new MedplatMasterGlobalVariables();
        variable.setUuid(UUID.randomUUID());
        variable.setVariableName(code("gv"));
        variable.setVariableType("TEXT");
        variable.setSetterMethod("return 1;");
        variable.setParams(new ArrayList<>());
        globalVariableRepository.save(variable);

        MedplatFormConfigurationDto edit = new MedplatFormConfigurationDto();
        edit.setFormMasterUuid(form);
        edit.setVersionHistoryUuid(draft);
        // The form view model is a JSON array. The entry marked isGlobal points at the variable's
        // UUID, which is what the mapping step picks up.
        edit.setFormVm("[{\"value\":\"gv\",\"type\":\"TEXT\",\"bindTo\":\"__variables__\",\"isGlobal\":true,"
                + "\"globalVariableUuid\":\"" + variable.getUuid() + "\",\"globalVariableParams\":[]}]");
        // The string names the column the edit writes, and the same method handles each field
        // switch below.
        service.updateMedplatFormVersionHistoryByField(edit, "FORM_VM");
        Map<String, Object> row = jdbc.queryForMap("select form_vm, has_error from medplat_form_version_history where uuid = ?", draft);
        assertEquals(edit.getFormVm(), row.get("form_vm"));
        // After an edit the error flag is always set. Only the missing-variable case below checks
        // its value.
        assertNotNull(row.get("has_error"));
        assertEquals(List.of(variable.getUuid()), mapped(draft));

        // A global variable that does not exist is reported and stored as an error
        UUID missing = UUID.randomUUID();
        // A UUID with no master row is still mapped, as the next assertions show, and it is also
        // named in error_description with has_error true.
        edit.setFormVm("[{\"value\":\"gv\",\"isGlobal\":true,\"globalVariableUuid\":\"" + missing + "\"}]");
        service.updateMedplatFormVersionHistoryByField(edit, "FORM_VM");
        row = jdbc.queryForMap("select has_error, error_description from medplat_form_version_history where uuid = ?", draft);
        assertEquals(true, row.get("has_error"));
        assertTrue(((String) row.get("error_description")).contains(missing.toString()));
        assertEquals(List.of(missing), mapped(draft));

        // No global variable: no mapping, and the error is gone
        edit.setFormVm("[]");
        service.updateMedplatFormVersionHistoryByField(edit, "FORM_VM");
        assertTrue(mapped(draft).isEmpty());
        String errors = jdbc.queryForObject("select error_description from medplat_form_version_history where uuid = ?", String.class, draft);
        assertTrue(errors == null || !errors.contains(missing.toString()));

        // A hospital field adds its list value key; the tables of the version's queries are recorded
        saveQuery(form, draft, "members",
                "with m as (select * from medplat_form_master) select m.form_code from m join medplat_form_version_history h "
                        + "on h.form_master_uuid = m.uuid where extract(year from h.created_on) > 2000", null, FORM_QUERY);
        // The field is nested under the "f1" key. Saving FIELD_CONFIG also stores the list value
        // keys and records the tables of the draft's queries.
        edit.setFieldConfig("{\"f1\":{\"fieldType\":\"HOSPITAL_SELECTION\",\"fieldKey\":\"hospital\",\"bindTo\":\"__formData__.details\"}}");
        edit.setListValueFieldKeys("gender");
        service.updateMedplatFormVersionHistoryByField(edit, "FIELD_CONFIG");
        // The hospital field adds "infra_type" after the submitted "gender".
        assertEquals("gender,infra_type", jdbc.queryForObject("select list_value_field_keys from medplat_form_version_history where uuid = ?", String.class, draft));
        assertEquals(List.of("medplat_form_master", "medplat_form_version_history"), jdbc.queryForList(
                "select table_name from medplat_form_version_attached_tables where form_version_history_uuid = ? order by table_name", String.class, draft));

        // The other fields of the switch, each stored in its column
        Map<String, String> fields = Map.of("FORM_OBJECT", "formObject", "FORM_TEMPLATE_CONFIG", "templateConfig",
                "EXECUTION_SEQUENCE", "executionSequence", "FORM_QUERY_CONFIG", "queryConfig", "MOBILE_TEMPLATE_CONFIG",
                "mobileTemplateConfig", "PAGE_PARAMS", "pageParams", "RETURN_OBJECT", "returnObject", "FORM_API", "formApi",
                "OFFLINE_SETTINGS", "offlineSettings");
        // templateCss is not in the switch list, yet its read-back is checked below, so one of
        // these switches is expected to store it as well.
        ObjectNode values = MAPPER.createObjectNode().put("templateCss", "[]");
        fields.values().forEach(key -> values.put(key, "[]"));
        // readerForUpdating sets each DTO property whose name matches a JSON key to "[]".
        MAPPER.readerForUpdating(edit).readValue(values);
        // Map.of gives no fixed order, but each switch writes its own column, so the order does
        // not matter.
        for (String field : fields.keySet()) {
            service.updateMedplatFormVersionHistoryByField(edit, field);
        }
        JsonNode stored = config(service.getMedplatFormConfigByUuidForEdit(form));
        // Every key, including templateCss, must read back as "[]" from the edit view. The key is
        // passed as the failure message.
        values.fieldNames().forEachRemaining(key -> assertEquals("[]", stored.get(key).asText(), key));

        // Reset takes the draft back to version 1 with its queries
        service.resetDraftConfig(form, "1");
        JsonNode reset = config(service.getMedplatFormConfigByUuidForEdit(form));
        assertEquals(config(service.getMedplatFormConfigByUuidAndVersion(form, "1")).get("formVm"), reset.get("formVm"));
        assertTrue(service.getAllFormQueries(draft, null).isEmpty());
        // Resetting to a version that does not exist is a user error.
        assertThrows(MedplatFormUserException.class, () -> service.resetDraftConfig(form, "7"));
    }

    // J6 and J12
    @Test
    void publishedVersionCarriesQueriesAndRoutes() throws Exception {
        String formCode = code("PUB");
        UUID form = createForm(formCode, menuId());
        UUID draft = draftUuid(form);
        // One query of each of two types, so the published copy must carry both.
        saveQuery(form, draft, "q1", "select 1", null, FORM_QUERY);
        saveQuery(form, draft, "a1", "select 2", null, FORM_ACTION_QUERY);
        MedplatFormConfigurationDto edit = new MedplatFormConfigurationDto();
        edit.setFormMasterUuid(form);
        edit.setVersionHistoryUuid(draft);
        edit.setReturnObject("{\"id\": \"__formData__.id\"}");
        service.updateMedplatFormVersionHistoryByField(edit, "RETURN_OBJECT");
        String destA = code("DEST");
        String destB = code("DEST");
        // The second route save replaces the first, so "stale" is dropped and destB is added.
        service.saveRouteGraphs(routes(formCode, draft, destA, "stale"));
        service.saveRouteGraphs(routes(formCode, draft, destA, destB));

        // The same draft can be published twice and stays usable, giving versions 2 and 3.
        assertEquals(2, publish(form, draft, "first release"));
        assertEquals(3, publish(form, draft, "first release"));

        JsonNode published = config(service.getMedplatFormConfigByUuidAndVersion(form, "2"));
        assertEquals("first release", published.get("versionDescription").asText());
        assertEquals(edit.getReturnObject(), published.get("returnObject").asText());
        UUID version2 = UUID.fromString(published.get("versionHistoryUuid").asText());
        assertEquals(Set.of("q1", "a1"), new HashSet<>(codes(service.getAllFormQueries(version2, null))));
        // The copied queries take the published version's number as their version label.
        assertEquals("2", service.getAllFormQueries(version2, FORM_QUERY).get(0).getVersion());
        // Routes are copied to the published version under its own version history UUID.
        Set<String> destinations = service.getRouteGraphsBySourceFormCodeAndSourceVersionHistoryUUID(routes(formCode, version2))
                .stream().map(MedplatFormRouteGraphMaster::getDestinationFormCode).collect(Collectors.toSet());
        assertEquals(Set.of(destA, destB), destinations);
        // After two publishes of one draft, destB is expected as the destination of three routes.
        assertEquals(3, service.getAllParentRouteGraphs(destB).size());
        // Only routes from this form are checked, because other tests or runs may also route to
        // "stale".
        assertTrue(service.getAllParentRouteGraphs("stale").stream().noneMatch(r -> formCode.equals(r.getSourceFormCode())));

        // Saved straight to the repository. The service then finds it by form code and destination
        // server code.
        MedplatFormServerSyncVersionMapMaster map = new MedplatFormServerSyncVersionMapMaster();
        map.setUuid(UUID.randomUUID());
        map.setFormCode(formCode);
        map.setDestinationServerCode("SERVER_B");
        syncVersionMapRepository.save(map);
        assertEquals(List.of(map.getUuid()), service.getVersionMappingsByFormCodeAndDestinationServerCode(formCode, "SERVER_B")
                .stream().map(MedplatFormServerSyncVersionMapMaster::getUuid).toList());
    }

    // J7
    @Test
    void configurationsAreReadBack() throws Exception {
        // Only the parent is placed on this menu. The child has its own menu and is reached
        // through the parent's route.
        int menu = menuId();
        String parentCode = code("PARENT");
        String childCode = code("CHILD");
        UUID parent = createForm(parentCode, menu);
        UUID child = createForm(childCode, menuId());
        UUID parentDraft = draftUuid(parent);
        saveQuery(parent, parentDraft, "list", "select 1", null, FORM_QUERY);
        service.saveRouteGraphs(routes(parentCode, parentDraft, childCode));
        // A null description is accepted, and the publish produces version 2.
        publish(parent, parentDraft, null);

        JsonNode byVersion = config(service.getMedplatFormConfigByUuidAndVersion(parent, "2"));
        // The version config nests the master's data, including a boolean hasError.
        assertEquals("FORM", byVersion.get("medplatFormMasterDto").get("formType").asText());
        assertTrue(byVersion.get("medplatFormMasterDto").get("hasError").isBoolean());
        // Lookup by UUID alone returns the draft, even after a publish.
        assertEquals(parentDraft.toString(), config(service.getMedplatFormConfigByUuid(parent)).get("versionHistoryUuid").asText());
        // A null version also means the draft, which carries a standardFields array.
        JsonNode byCode = config(service.getMedplatFormConfigByFormCode(parentCode, null));
        assertEquals("DRAFT", byCode.get("version").asText());
        assertTrue(byCode.get("standardFields").isArray());
        assertEquals("2", config(service.getMedplatFormConfigByFormCode(parentCode, "2")).get("version").asText());
        // An unknown version returns null rather than throwing.
        assertNull(service.getMedplatFormConfigByUuidAndVersion(parent, "9"));
        JsonNode byMenu = config(service.getMedplatConfigsByMenuConfigId(menu));
        assertEquals(1, byMenu.size());
        assertEquals(parentCode, byMenu.get(0).get("formCode").asText());
        assertEquals(List.of(parentCode), service.getMedplatForms(menu, false).stream().map(MedplatFormMasterDto::getFormCode).toList());
        assertEquals(parentCode, service.getMedplatFormByUuid(parent).getFormCode());
        MedplatFormConfigurationDto ids = service.getMedplatFormUUIDByVersionHistoryUUID(parentDraft);
        assertEquals(List.of(parent, parentCode), List.of(ids.getFormMasterUuid(), ids.getFormCode()));

        // The child appears for the parent's menu because the route graph links it to the parent.
        assertEquals(Set.of(parentCode, childCode), service.getAssignedFormsToUser(List.of(menu)).stream()
                .map(MedplatFormConfigurationDto::getFormCode).collect(Collectors.toSet()));
        // Queries are assigned by version history UUID, so only the draft's query is returned.
        assertEquals(List.of("list"), service.getAssignedQueriesToUser(List.of(parentDraft)).stream()
                .map(MedplatFormQueryMasterDto::getQueryCode).toList());
        List<MedplatFormLinkedFormsDto> linked = service.getAllLinkedFormsByMenuConfigId(menu);
        // Linked forms come back with the parent first and the child second. The uuid is a string.
        assertEquals(List.of(parentCode, childCode), linked.stream().map(MedplatFormLinkedFormsDto::getFormCode).toList());
        assertEquals(child.toString(), linked.get(1).getUuid());
        // After one publish, the parent's versions JSON holds three entries.
        assertEquals(3, MAPPER.readTree(linked.get(0).getVersions()).size());
    }

    // J8
    @Test
    void queriesAreStoredValidatedAndExecuted() throws Exception {
        String formCode = code("QRY");
        UUID form = createForm(formCode, menuId());
        UUID draft = draftUuid(form);
        // "old" and "read" share a type, so saving "read" replaces "old".
        saveQuery(form, draft, "old", "select 0", null, FORM_QUERY);
        saveQuery(form, draft, "read",
                "select form_code as code from medplat_form_master where form_code = #formCode#", "formCode", FORM_QUERY);
        saveQuery(form, draft, "write",
                "update medplat_form_master set description = #desc# where form_code = #formCode#", "desc,formCode", FORM_ACTION_QUERY);
        saveQuery(form, draft, "check", "select true", null, FORM_VALIDATION);

        // A FORM_QUERY save replaces the type's queries; other types are kept
        assertEquals(List.of("read"), codes(service.getAllFormQueries(draft, FORM_QUERY)));
        // Three remain: read, write and check.
        assertEquals(3, service.getAllFormQueries(draft, null).size());
        assertFalse(service.checkQueryCodeAvailability(draft, "read"));
        // A code is free again once its query has been replaced.
        assertTrue(service.checkQueryCodeAvailability(draft, "old"));
        // A list is unavailable as soon as any one code in it is taken.
        assertFalse(service.checkQueryCodesAvailability(draft, List.of("none", "write")));
        assertTrue(service.checkQueryCodesAvailability(draft, List.of("none")));

        QueryWithSQLDto valid = new QueryWithSQLDto();
        valid.setQuery("select form_code from medplat_form_master where form_code = #code#");
        valid.setParameters(new LinkedHashMap<>(Map.of("code", formCode)));
        assertTrue(service.validateWebQuery(valid));
        // Parameters are never set here, and a query without them still validates.
        QueryWithSQLDto withoutParameters = new QueryWithSQLDto();
        withoutParameters.setQuery("select 1");
        assertTrue(service.validateWebQuery(withoutParameters));
        QueryWithSQLDto invalid = new QueryWithSQLDto();
        invalid.setQuery("select * from no_such_table_here");
        invalid.setParameters(new LinkedHashMap<>());
        // Failing SQL, such as a missing table, is reported as a user error with a fixed message.
        assertEquals("Query is not valid", assertThrows(MedplatFormUserException.class, () -> service.validateWebQuery(invalid)).getMessage());

        // Run in sequence order: the action query first, then the read sees its change
        List<QueryWithSQLDto> results = service.executeForFormConfigurator(new ArrayList<>(List.of(
                run("read", 2, draft, Map.of("formCode", formCode)),
                run("write", 1, draft, Map.of("desc", "it's changed", "formCode", formCode)))), true);
        assertEquals(List.of("write", "read"), results.stream().map(QueryWithSQLDto::getCode).toList());
        // The action query has no result. The read returns a list of row maps keyed by column
        // alias.
        assertNull(results.get(0).getResult());
        assertEquals(List.of(Map.of("code", formCode)), results.get(1).getResult());
        // The value holds an apostrophe and is stored intact through the #desc# parameter.
        assertEquals("it's changed", service.getMedplatFormByUuid(form).getDescription());

        // An unknown query code is a system error that names the code.
        assertEquals("The resource with given code not found : nope", assertThrows(MedplatFormSystemException.class,
                () -> service.executeForFormConfigurator(new ArrayList<>(List.of(run("nope", 1, draft, Map.of()))), true)).getMessage());
        // With the final flag false, even an existing query is refused as not authorised.
        assertEquals("You are not authorised to access this resource", assertThrows(MedplatFormSystemException.class,
                () -> service.executeForFormConfigurator(new ArrayList<>(List.of(run("read", 1, draft, Map.of()))), false)).getMessage());

        // Deletion needs only the form, version, code and type, not the SQL.
        MedplatFormQueryMasterDto delete = query(form, draft, "write", null, null, FORM_ACTION_QUERY);
        service.deleteFormQueries(List.of(delete));
        assertTrue(service.getAllFormQueries(draft, FORM_ACTION_QUERY).isEmpty());
    }

    // J13
    @Test
    void migrationChainRunsAndAFailingScriptIsRecorded() {
        UUID form = createForm(code("MIG"), menuId());
        // The unique name keeps create table from clashing with tables left by earlier runs.
        String table = code("mig_t").toLowerCase();
        // Each saved migration links to the form's previous one, so the two form a chain from
        // first to second.
        MedplatMigrationQueryMaster first = service.saveMigrationQueryByFormMasterUUID(migration(form, "create table " + table + " (id int)"));
        MedplatMigrationQueryMaster second = service.saveMigrationQueryByFormMasterUUID(migration(form, "insert into " + table + " values (1)"));
        assertEquals(first.getUuid(), second.getPreviousMigrationUUID());
        // The update changes the second migration's SQL before anything runs.
        MedplatMigrationQueryMasterDto change = migration(form, "insert into " + table + " values (2)");
        change.setUuid(second.getUuid());
        service.updateMigrationQueryByUUID(change);
        assertEquals(2, service.getMigrationQueriesByFormMasterUUID(form, false).size());

        // The chain runs from its start UUID through to its end UUID. No SQL is needed on this
        // DTO.
        MedplatMigrationQueryMasterDto chain = migration(form, null);
        chain.setStartUUID(first.getUuid());
        chain.setEndUUID(second.getUuid());
        service.executeMigrationsByForm(chain, false);
        // Only the row with value 2 exists, so the updated SQL ran instead of the original insert.
        assertEquals(List.of(2), jdbc.queryForList("select id from " + table, Integer.class));
        assertEquals(2, service.getMigrationQueriesByFormMasterUUID(form, true).size());
        // Running migrations switches the form's builder type to ADVANCED.
        assertEquals("ADVANCED", service.getMedplatFormByUuid(form).getBuilderType());
        // An executed migration can no longer be updated.
        assertThrows(MedplatFormUserException.class, () -> service.updateMigrationQueryByUUID(change));

        // The insert targets a table that does not exist, so running it fails.
        MedplatMigrationQueryMaster failing = service.saveMigrationQueryByFormMasterUUID(migration(form, "insert into " + table + "_none values (1)"));
        MedplatMigrationQueryMasterDto broken = migration(form, null);
        broken.setStartUUID(failing.getUuid());
        // An end UUID outside the chain is detected before anything runs.
        broken.setEndUUID(UUID.randomUUID());
        assertEquals("Migration chain is broken or endUUID unreachable",
                assertThrows(MedplatMigrationException.class, () -> service.executeMigrationsByForm(broken, false)).getMessage());
        broken.setEndUUID(failing.getUuid());
        // The exception lists the UUIDs of the batch that was running when the failure occurred.
        MedplatMigrationException error = assertThrows(MedplatMigrationException.class, () -> service.executeMigrationsByForm(broken, false));
        assertEquals(List.of(failing.getUuid()), error.getCurrentMigrationUUIDBatch());
        // Recording the exception marks the migration as both executed and failed, and the stored
        // message names the missing table.
        service.saveMigrationException(error);
        Map<String, Object> row = jdbc.queryForMap("select is_error, is_executed, error_message from medplat_migration_query_master where uuid = ?", failing.getUuid());
        assertEquals(true, row.get("is_error"));
        assertEquals(true, row.get("is_executed"));
        assertTrue(((String) row.get("error_message")).contains(table + "_none"));
        // All three migrations of the form are listed.
        assertEquals(3, service.getMigrationUUIDsByListOfFormMasterUUID(List.of(form)).size());
        // A migration for an unknown form is a user error.
        assertThrows(MedplatFormUserException.class, () -> service.saveMigrationQueryByFormMasterUUID(migration(UUID.randomUUID(), "select 1")));
    }

    /**
     * Sets only the form and the SQL. Callers add the uuid and the start and end UUIDs where they
     * need them.
     */
    private static MedplatMigrationQueryMasterDto migration(UUID form, String sql) {
        MedplatMigrationQueryMasterDto dto = new MedplatMigrationQueryMasterDto();
        dto.setFormMasterUUID(form);
        dto.setQuery(sql);
        return dto;
    }
}
