/*
 * Builds form configurations over version rows saved through the repositories and runs them
 * through FormConfigValidationService, reading back field, variable and layout errors keyed by
 * element id. storedConfig saves a version holding the shared form object, view-model variables
 * and API definition and points a DTO at it; tests then change the DTO or the stored row with
 * JdbcTemplate before validating. One test saves a parent form and a route to a child form code
 * and checks that propagating errors sets and then clears has_error and error_description on the
 * parent's version.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.service;

import com.fendator.medplat_shared.exception.ImtechoUserException;
import com.fendator.medplat_workflow_engine.config.MedplatWorkflowEngineApplication;
import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormRouteGraphMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormVersionHistory;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormRouteGraphMasterRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.repository.MedplatFormVersionHistoryRepository;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J14 and J15 through the FormConfigValidationService bean, on stored version rows.
 */
@SpringBootTest(classes = MedplatWorkflowEngineApplication.class)
class FormConfigValidationServiceTest {

    /**
     * Form object tree: a __formData__ root with a details node and an empty __utilityData__ root;
     * field bindTo paths point under these.
     */
    private static final String FORM_OBJECT = "[{\"title\":\"__formData__\",\"nodes\":[{\"title\":\"details\",\"nodes\":[]}]},"
            + "{\"title\":\"__utilityData__\",\"nodes\":[]}]";
    /**
     * One view-model variable, age, under __utilityData__; references to any other __utilityData__
     * name are unknown.
     */
    private static final String FORM_VM = "[{\"value\":\"age\",\"bindTo\":\"__utilityData__\",\"type\":\"NUMBER\"}]";
    /**
     * Defines the internal API saveApi and no external ones, so button actions naming saveApi
     * pass.
     */
    private static final String FORM_API = "{\"internal\":[{\"value\":\"saveApi\"}],\"external\":[]}";
    /**
     * A valid short text field; tests splice it into field JSON and copy it with string
     * replacements, so its literal "name" key, SHORT_TEXT type and pattern text must stay as
     * written.
     */
    private static final String NAME_FIELD = "\"name\":{\"id\":\"name\",\"fieldName\":\"Name\",\"fieldType\":\"SHORT_TEXT\","
            + "\"bindTo\":\"__formData__.details\",\"fieldKey\":\"name\",\"pattern\":\"^[a-z]+$\"}";

    @Autowired
    private FormConfigValidationService service;

    @Autowired
    private MedplatFormVersionHistoryRepository versionRepository;

    @Autowired
    private MedplatFormMasterRepository formMasterRepository;

    @Autowired
    private MedplatFormRouteGraphMasterRepository routeRepository;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void cleanConfigurationPassesAndInvalidRegexIsRefused() {
        MedplatFormConfigurationDto config = storedConfig("{" + NAME_FIELD + "}");
        ValidationResponse clean = service.validateFormConfig(config);
        // The message supplier serialises the response only when the assertion fails.
        assertFalse(clean.isHasErrors(), () -> "unexpected errors: " + json(clean));
        // A configuration without errors must save without throwing.
        service.validateAndSave(config);

        // the field's regex is held under "pattern", as fields are generated and described
        config.setFieldConfig("{" + NAME_FIELD.replace("^[a-z]+$", "([a-z") + ","
                + NAME_FIELD.replace("\"name\"", "\"note\"").replace("SHORT_TEXT", "LONG_TEXT").replace("^[a-z]+$", "[a-z") + "}");
        ValidationResponse invalid = service.validateFormConfig(config);
        // Neither "([a-z" nor "[a-z" compiles as a regex; one sits on a SHORT_TEXT field and one
        // on a LONG_TEXT field, and each reports regex:INVALID on its own id.
        assertEquals(Set.of("regex:INVALID"), codesOf(invalid, "name"));
        assertEquals(Set.of("regex:INVALID"), codesOf(invalid, "note"));

        // Saving the same invalid configuration is refused with error code 400, and the message
        // carries the field's error code.
        ImtechoUserException refused = assertThrows(ImtechoUserException.class, () -> service.validateAndSave(config));
        assertEquals(400, refused.getResponse().getErrorcode());
        assertTrue(refused.getMessage().contains("regex:INVALID"));
    }

    @Test
    void routeErrorIsSetAndClearedOnParentVersion() {
        // Eight characters of a random UUID keep the form codes unique between runs.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String childCode = "CHILD_" + suffix;
        MedplatFormMaster parentMaster = new MedplatFormMaster();
        parentMaster.setUuid(UUID.randomUUID());
        parentMaster.setFormCode("PARENT_" + suffix);
        parentMaster.setFormName("Parent " + suffix);
        parentMaster.setCurrentVersion("1");
        formMasterRepository.save(parentMaster);
        // The parent's version is stored under the parent master's UUID, and the route names that
        // version as the source leading to the child code.
        UUID parentVersion = saveVersion(parentMaster.getUuid()).getUuid();
        MedplatFormRouteGraphMaster route = new MedplatFormRouteGraphMaster();
        route.setUuid(UUID.randomUUID());
        route.setSourceFormCode(parentMaster.getFormCode());
        route.setSourceVersionHistoryUUID(parentVersion);
        route.setDestinationFormCode(childCode);
        routeRepository.save(route);

        // Each propagation runs in its own transaction through TransactionTemplate and completes
        // before the row is read back with JdbcTemplate.
        transactionTemplate.executeWithoutResult(s -> service.propagateErrorsToParentForms(childCode, true));
        Map<String, Object> row = errorColumns(parentVersion);
        assertEquals(Boolean.TRUE, row.get("has_error"));
        JsonNode stored = readTree((String) row.get("error_description"));
        // error_description is JSON whose routeErrors object is keyed by child form code, each
        // holding a list of messages.
        assertEquals("Form with formCode '" + childCode + "' has errors", stored.path("routeErrors").path(childCode).path(0).asText());

        // Propagating false for the same child clears both columns: has_error becomes false and
        // error_description null.
        transactionTemplate.executeWithoutResult(s -> service.propagateErrorsToParentForms(childCode, false));
        row = errorColumns(parentVersion);
        assertEquals(Boolean.FALSE, row.get("has_error"));
        assertNull(row.get("error_description"));
    }

    @Test
    void helperRulesReportUnknownReferences() {
        // Each field mixes failing and passing references so that every helper's codes can be
        // checked on their own field id.
        String fields = "{" + NAME_FIELD + ","
                // condition operands: unknown field, variable and route; a known route passes
                + "\"cond\":{\"id\":\"cond\",\"fieldType\":\"SHORT_TEXT\",\"bindTo\":\"__formData__.details\",\"fieldKey\":\"c\","
                + "\"visibility\":{\"conditions\":{\"options\":[{\"operand\":\"__formData__.details.gone\"},"
                + "{\"operand\":\"__utilityData__.gone\"},{\"operand\":\"__routeData__.gone\"},{\"operand\":\"__routeData__.memberId\"}]}}},"
                // dropdown options from a query the form does not have, and from one it has
                + "\"dd1\":{\"id\":\"dd1\",\"fieldType\":\"DROPDOWN\",\"optionsType\":\"queryBuilder\",\"queryConfig\":{\"code\":\"no_such_query\"}},"
                + "\"dd2\":{\"id\":\"dd2\",\"fieldType\":\"DROPDOWN\",\"optionsType\":\"queryBuilder\","
                + "\"queryConfig\":{\"code\":\"member_list\",\"parameters\":{\"memberId\":\"__routeData__.memberId\"}}},"
                // date bound naming an unknown variable; the other bound names a known one
                + "\"dt\":{\"id\":\"dt\",\"fieldType\":\"DATE\",\"isStaticOrDynamic\":\"DYNAMIC\","
                + "\"minDate\":\"__utilityData__.gone\",\"maxDate\":\"__utilityData__.age\"},"
                // buttons calling an API the form does not define, and one it defines
                + "\"b1\":{\"id\":\"b1\",\"fieldType\":\"BUTTON\",\"clickConfig\":[{\"action\":\"FORM_API\",\"value\":\"noSuchApi\"}]},"
                + "\"b2\":{\"id\":\"b2\",\"fieldType\":\"BUTTON\",\"clickConfig\":[{\"action\":\"FORM_API\",\"value\":\"saveApi\"}]},"
                // relation targets naming the bare variable prefix and a known variable
                + "\"rel\":{\"id\":\"rel\",\"fieldType\":\"RELATION\",\"relationConfig\":{"
                + "\"relationFor\":{\"sourceType\":\"VARIABLE\",\"variableName\":\"__utilityData__\"},"
                + "\"relationWith\":{\"sourceType\":\"VARIABLE\",\"variableName\":\"__utilityData__.age\"}}}}";
        MedplatFormConfigurationDto config = storedConfig(fields);
        MedplatFormQueryMaster query = new MedplatFormQueryMaster();
        query.setQueryCode("member_list");
        // The query takes memberId, which dd2 supplies from __routeData__.memberId.
        query.setParams("memberId");
        config.setFormQueries(List.of(query));

        ValidationResponse response = service.validateFormConfig(config);

        // Operands under visibility are reported with the isVisible prefix; the route operand
        // memberId matches the version's page parameter and adds nothing.
        assertEquals(Set.of("isVisible:FIELD", "isVisible:VARIABLE", "isVisible:ROUTE"), codesOf(response, "cond"));
        assertEquals(Set.of("queryConfig"), codesOf(response, "dd1"));
        // Only minDate names an unknown variable, and it yields the single code dateVariable.
        assertEquals(Set.of("dateVariable"), codesOf(response, "dt"));
        assertEquals(Set.of("clickConfig:apiNotFound"), codesOf(response, "b1"));
        // The bare __utilityData__ prefix is not a variable, so only relationFor fails;
        // relationWith names age and passes.
        assertEquals(Set.of("relation:relationFor:variableNotFound"), codesOf(response, "rel"));
        // Fields whose references all resolve get no codes, which codesOf returns as an empty set.
        assertEquals(Set.of(), codesOf(response, "dd2"));
        assertEquals(Set.of(), codesOf(response, "b2"));
        assertEquals(Set.of(), codesOf(response, "name"));
    }

    @Test
    void apiCodesComeFromTheConfigurationUnderCheck() {
        String button = "{\"b\":{\"id\":\"b\",\"fieldType\":\"BUTTON\",\"clickConfig\":[{\"action\":\"FORM_API\",\"value\":\"saveApi\"}]}}";
        MedplatFormConfigurationDto config = storedConfig(button);
        // With form_api cleared in the stored row, saveApi is known only from the DTO's FORM_API,
        // and the button must still pass.
        jdbcTemplate.update("UPDATE medplat_form_version_history SET form_api = NULL WHERE uuid = ?", config.getVersionHistoryUuid());
        assertEquals(Set.of(), codesOf(service.validateFormConfig(config), "b"));
    }

    @Test
    void absentAndNullPartsAreLeftOutOfTheChecks() {
        MedplatFormConfigurationDto config = storedConfig("{" + NAME_FIELD + "}");
        // A flow whose buttonConfig is null must be skipped rather than fail the validation.
        jdbcTemplate.update("UPDATE medplat_form_version_history SET query_config = ? WHERE uuid = ?",
                "{\"flow1\":{\"flowName\":\"Save\",\"buttonConfig\":null}}", config.getVersionHistoryUuid());
        config.setFormObject(null);
        // global variables: one without a UUID, one whose params are null, one with a null param
        UUID nullParams = UUID.randomUUID();
        UUID nullParam = UUID.randomUUID();
        // Template for an extra global variable; the second placeholder appends an optional UUID
        // and params.
        String global = ",{\"value\":\"%s\",\"bindTo\":\"__utilityData__\",\"type\":\"NUMBER\",\"isGlobal\":true%s}";
        // Drops FORM_VM's closing bracket, appends three globals and closes the array again,
        // keeping age as the first variable.
        config.setFormVm(FORM_VM.replace("]", "") + global.formatted("g1", "")
                + global.formatted("g2", ",\"globalVariableUuid\":\"" + nullParams + "\",\"globalVariableParams\":null")
                + global.formatted("g3", ",\"globalVariableUuid\":\"" + nullParam + "\",\"globalVariableParams\":[null]") + "]");

        ValidationResponse response = service.validateFormConfig(config);

        // Variable errors are keyed by global variable UUID; g1 has none and so no entry, while g2
        // with null params and g3 with a null param are both reported.
        assertEquals(Set.of(nullParams.toString(), nullParam.toString()), response.getVariableErrors().keySet());
    }

    @Test
    void layoutErrorsStayOnTheirElement() {
        MedplatFormConfigurationDto config = storedConfig("{" + NAME_FIELD + "}");
        // a repeatable element bound to a missing array, once without delete actions and once with
        // a failing delete action before a passing one of the same kind
        String actions = "\"deleteConfig\":{\"actions\":[{\"type\":\"FORM_VARIABLE_SETTER\",\"value\":\"gone\"},"
                + "{\"type\":\"FORM_VARIABLE_SETTER\",\"value\":\"age\"}]}";
        // Template for a repeatable element bound to __formData__.gone, which the form object
        // lacks; the third placeholder appends extra config such as delete actions.
        String loop = "{\"id\":\"%s\",\"type\":\"%s\",\"config\":{\"isRepeatable\":true,\"listTitleType\":\"CUSTOM\","
                + "\"bindTo\":\"__formData__.gone\",\"iterationType\":\"RUNTIME\"%s}}";
        // A single-mode tabset whose first tab holds a FORM_SUBMISSION element and whose second
        // tab is empty.
        String tabset = "{\"id\":\"ts\",\"type\":\"TABSET\",\"config\":{\"mode\":\"single\"},\"elements\":["
                + "{\"id\":\"t1\",\"type\":\"TAB\",\"elements\":[{\"id\":\"sub\",\"type\":\"FORM_SUBMISSION\"}]},"
                + "{\"id\":\"t2\",\"type\":\"TAB\",\"elements\":[]}]}";
        // The web layout is stored as a JSON array of elements and the mobile layout as an object
        // holding them under formLayout.
        jdbcTemplate.update("UPDATE medplat_form_version_history SET template_config = ?, mobile_template_config = ? WHERE uuid = ?",
                "[" + loop.formatted("card1", "CARD", "") + "," + loop.formatted("card2", "CARD", "," + actions) + "," + tabset + "]",
                "{\"formLayout\":[" + loop.formatted("loop1", "LOOP", "") + "," + loop.formatted("loop2", "LOOP", "," + actions) + "]}",
                config.getVersionHistoryUuid());

        ValidationResponse response = service.validateFormConfig(config);

        assertEquals(List.of("bindTo"), response.getWebLayoutErrors().get("card1"));
        // The failing delete action is reported once after bindTo, even though a passing action of
        // the same type follows it.
        assertEquals(List.of("bindTo", "Delete-Config:Variable"), response.getWebLayoutErrors().get("card2"));
        // contains rather than equals, so the tabset may carry other codes besides this one.
        assertTrue(response.getWebLayoutErrors().get("ts").contains("Tab:mode_single"));
        assertEquals(List.of("bindTo"), response.getMobileLayoutErrors().get("loop1"));
        assertEquals(List.of("bindTo", "Delete-Config:Variable"), response.getMobileLayoutErrors().get("loop2"));
    }

    /**
     * Each call saves a fresh version under a random master UUID with no form master row behind
     * it, and copies its ids into the DTO.
     */
    private MedplatFormConfigurationDto storedConfig(String fieldConfig) {
        MedplatFormVersionHistory version = saveVersion(UUID.randomUUID());
        MedplatFormConfigurationDto config = new MedplatFormConfigurationDto();
        config.setFormMasterUuid(version.getFormMasterUuid());
        config.setVersionHistoryUuid(version.getUuid());
        config.setVersion(version.getVersion());
        config.setFieldConfig(fieldConfig);
        config.setFormObject(FORM_OBJECT);
        config.setFormVm(FORM_VM);
        config.setFormApi(FORM_API);
        return config;
    }

    private MedplatFormVersionHistory saveVersion(UUID formMasterUuid) {
        MedplatFormVersionHistory version = new MedplatFormVersionHistory();
        version.setUuid(UUID.randomUUID());
        version.setFormMasterUuid(formMasterUuid);
        version.setVersion("1");
        version.setTemplateConfig("[]");
        version.setMobileTemplateConfig("{}");
        version.setFormObject(FORM_OBJECT);
        version.setFormVm(FORM_VM);
        version.setFormAPI(FORM_API);
        // memberId as page parameter is what lets the __routeData__.memberId references in the
        // tests resolve.
        version.setPageParams("memberId");
        return versionRepository.save(version);
    }

    /**
     * Merges codes from every FieldError with this id; an id with no errors gives an empty set.
     */
    private Set<String> codesOf(ValidationResponse response, String fieldId) {
        return response.getFieldErrors().stream()
                .filter(e -> fieldId.equals(e.getFieldId()))
                .flatMap(e -> e.getErrorCodes().stream())
                .collect(Collectors.toSet());
    }

    /**
     * Reads the two columns straight from the table rather than through the entity.
     */
    private Map<String, Object> errorColumns(UUID versionUuid) {
        return jdbcTemplate.queryForMap(
                "SELECT has_error, error_description FROM medplat_form_version_history WHERE uuid = ?", versionUuid);
    }

    /**
     * Wraps Jackson's checked exception so the call can sit inside a test without a throws clause.
     */
    private JsonNode readTree(String json) {
        try {
            return objectMapper.readTree(json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Falls back to toString so a failure message is still built when serialisation fails.
     */
    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }
}
