/*
 * Checks a form's backend flow JSON against the catalogs held in the validation context: field
 * config, form variables, routes, protected fields, annotation categories, events, page params and
 * the web and mobile layouts. It adds one backend error for each reference it cannot resolve.
 * validate builds two field lookup lists from the field config, and processBackend walks each
 * flow, its buttons and their actions, passing SUBMIT_FORM, MODAL and RELOAD_FORM actions to their
 * handlers before it checks the flow's run-condition config. A list created fresh for each flow is
 * shared by most of the key checks, so a missing key found there is reported once per flow, not
 * once per use. Condition trees are flattened by flattenConditions before their operands are
 * looked up.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.global;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ValidationRule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean; Lombok generates a constructor that takes the final ObjectMapper
 * field, which Spring supplies when it builds the bean.
 */
@Component
@RequiredArgsConstructor
public class BackendFlowValidator implements ValidationRule<Object> {

    private static final Logger log = LoggerFactory.getLogger(BackendFlowValidator.class);

    private final ObjectMapper objectMapper;

    @Override
    public void validate(Object target, FormValidationContext context, ValidationResponse response) {
        JsonNode formBackend = context.getBackendFlowJsonNode();
        if (formBackend == null || formBackend.isNull()) return;

        // The first list holds bare fieldKeys and the second holds bindTo + "." + fieldKey. For
        // example, bindTo "__formData__" with fieldKey "age" adds "age" to the first list and
        // "__formData__.age" to the second.
        List<String> fieldConfigList = new ArrayList<>();
        List<String> fieldConfigListWithBindToAndFieldKey = new ArrayList<>();

        JsonNode fieldConfigNode = context.getFieldConfigNode();
        // A field config that is missing or is not a JSON object leaves both lists empty, so every
        // field reference in the flows will then be reported as missing.
        if (fieldConfigNode != null && fieldConfigNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = fieldConfigNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode config = entry.getValue();
                // Only entries that carry both bindTo and fieldKey are indexed. An entry with just
                // one of them cannot be matched by any later check.
                if (config.has("bindTo") && config.has("fieldKey")) {
                    String fieldKey = config.path("fieldKey").asText();
                    String bindTo = config.path("bindTo").asText();
                    fieldConfigList.add(fieldKey);
                    fieldConfigListWithBindToAndFieldKey.add(bindTo + "." + fieldKey);
                }
            }
        }

        // Both lists are built once here and passed down unchanged to every check for every flow.
        processBackend(context, formBackend, fieldConfigList, fieldConfigListWithBindToAndFieldKey, response);
    }

    /**
     * Treats each top-level entry of the backend JSON as one flow. Input that is not an object
     * produces no errors.
     */
    private void processBackend(FormValidationContext context, JsonNode backendData, List<String> fieldConfigList, List<String> fieldConfigListWithBindToAndFieldKey, ValidationResponse response) {
        if (!backendData.isObject()) {
            return;
        }

        Iterator<Map.Entry<String, JsonNode>> fields = backendData.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode flowNode = entry.getValue();
            // Both the name used in messages and the uuid used as the error key fall back to the
            // flow's map key when the node lacks them. A flow stored under "f1" with no uuid
            // therefore reports under "f1".
            String flowName = flowNode.path("flowName").asText(entry.getKey());
            String currentUUID = flowNode.path("uuid").asText(entry.getKey());
            // Created once per flow and shared by reference with every handler below. Adding a key
            // to it suppresses later reports of the same key within this flow only.
            List<String> missingFieldList = new ArrayList<>();

            if (!flowNode.has("buttonConfig") || flowNode.get("buttonConfig").isNull()) {
                continue;
            }

            // buttonConfig must be a JSON array when present and not null. Any other node type
            // fails this cast, and a flow without buttonConfig is skipped entirely, including its
            // run-condition checks further down.
            ArrayNode buttonConfigs = (ArrayNode) flowNode.get("buttonConfig");
            // The button type only feeds error messages and defaults to an empty string when it is
            // absent.
            for (JsonNode button : buttonConfigs) {
                String buttonType = button.path("type").asText("");
                
                // Like buttonConfig, actionConfig must be an array when it is present and not
                // null, because of the cast below. A button without it contributes nothing.
                if (!button.has("actionConfig") || button.get("actionConfig").isNull()) {
                    continue;
                }

                ArrayNode actionConfigs = (ArrayNode) button.get("actionConfig");
                for (JsonNode action : actionConfigs) {
                    String actionType = action.path("action").asText("");
                    String actionName = action.path("actionName").asText("");

                    // The action type is compared as a literal string, so at most one of the three
                    // handlers runs for each action. Any other action type is not checked.
                    if ("SUBMIT_FORM".equals(actionType)) {
                        handleSubmitFormAction(context, action, flowName, actionName, currentUUID, buttonType, missingFieldList, fieldConfigList, fieldConfigListWithBindToAndFieldKey, response);
                    }

                    if ("MODAL".equals(actionType)) {
                        handleModalAction(context, action, button, flowName, actionName, currentUUID, buttonType, missingFieldList, fieldConfigListWithBindToAndFieldKey, response);
                    }

                    if ("RELOAD_FORM".equals(actionType)) {
                        handleReloadFormAction(context, action, flowName, actionName, currentUUID, buttonType, response);
                    }
                }
            }

            // Counts every top-level key of the backend JSON, including flows skipped above for
            // lacking buttonConfig. The count is the same on every pass of the outer loop.
            int totalFlows = 0;
            Iterator<String> flowKeys = backendData.fieldNames();
            while (flowKeys.hasNext()) {
                flowKeys.next();
                totalFlows++;
            }

            // A run condition is only required when more than one flow exists
            if (totalFlows > 1) {
                // With two or more flows, every flow that reaches this point must carry a non-null
                // config. A lone flow may omit it.
                if (!flowNode.has("config") || flowNode.get("config").isNull()) {
                    addError(response, currentUUID, String.format("[FLOW ⏣ %s] run condition config is empty", flowName));
                }
            }

            // The run-condition operands are checked whenever config exists, whatever the flow
            // count. This runs after the button actions, so a key already reported by an action is
            // not reported again here.
            if (flowNode.has("config") && !flowNode.get("config").isNull()) {
                List<JsonNode> conditionsList = flattenConditions(flowNode.get("config"));
                checkFieldValueErrorForRunCondition(context, conditionsList, missingFieldList, flowName, currentUUID, fieldConfigListWithBindToAndFieldKey, response);
            }
        }
    }

    /**
     * Runs in a fixed order: web query params, then the traceable-id and event-resource links,
     * pre-validation queries and conditions, logger titles and subtitles, mobile query params, and
     * last the check that some query config exists. Because the missing-key list is shared, a key
     * reported for the web queries is not repeated for the mobile ones.
     */
    private void handleSubmitFormAction(FormValidationContext context, JsonNode action, String flowName, String actionName, String currentUUID, String buttonType, List<String> missingFieldList, List<String> fieldConfigList, List<String> fieldConfigListWithBindToAndFieldKey, ValidationResponse response) {
        // Counts a config as present when the key exists and is not JSON null. An empty array
        // still counts, so it does not trigger the both-empty error below.
        boolean hasWebQuery = action.has("webQueryConfig") && !action.get("webQueryConfig").isNull();
        boolean hasMobileQuery = action.has("mobileQueryConfig") && !action.get("mobileQueryConfig").isNull();

        if (hasWebQuery) {
            ArrayNode webQueryConfig = (ArrayNode) action.get("webQueryConfig");
            for (JsonNode topLevelConfig : webQueryConfig) {
                checkFieldValueError(context, topLevelConfig, missingFieldList, flowName, actionName, currentUUID, fieldConfigList, fieldConfigListWithBindToAndFieldKey, response);
            }

            // The traceable-id and event-resource configs are only checked when web queries exist,
            // and they are matched against web query codes only. size() > 0 also passes for an
            // object that has at least one field.
            if (action.has("traceableIdConfig") && !action.get("traceableIdConfig").isNull() && action.get("traceableIdConfig").size() > 0) {
                checkErrorForButtonActions(action.get("traceableIdConfig"), webQueryConfig, flowName, actionName, currentUUID, context.getAllEventsList(), response);
            }
            if (action.has("eventResourceConfig") && !action.get("eventResourceConfig").isNull() && action.get("eventResourceConfig").size() > 0) {
                checkErrorForButtonActions(action.get("eventResourceConfig"), webQueryConfig, flowName, actionName, currentUUID, context.getAllEventsList(), response);
            }
        }

        // The action-level preValidationQueries takes precedence over config.preValidationQueries.
        // If the action-level key exists but is not an array, the config one is never consulted
        // and the check is skipped.
        JsonNode preValQueries = action.has("preValidationQueries") ? action.get("preValidationQueries") :
                (action.path("config").has("preValidationQueries") ? action.path("config").get("preValidationQueries") : null);
        if (preValQueries != null && preValQueries.isArray()) {
            checkPossibleErrorsInPreValidation(context, preValQueries, flowName, actionName, currentUUID, buttonType, fieldConfigListWithBindToAndFieldKey, missingFieldList, response);
        }

        // Uses the same precedence as the queries above: the action-level preValidationConditions
        // wins over the one under config whenever the key exists.
        JsonNode preValConditions = action.has("preValidationConditions") ? action.get("preValidationConditions") :
                (action.path("config").has("preValidationConditions") ? action.path("config").get("preValidationConditions") : null);
        if (preValConditions != null && preValConditions.isArray()) {
            checkPossibleErrorsInPreValidationConditions(context, preValConditions, flowName, actionName, currentUUID, buttonType, fieldConfigListWithBindToAndFieldKey, missingFieldList, response);
        }

        if (action.has("loggerConfig") && !action.get("loggerConfig").isNull()) {
            JsonNode loggerConfig = action.get("loggerConfig");
            // Titles and subtitles are checked independently. The label is 1-based, so the third
            // title is reported as "title 3".
            if (loggerConfig.has("titles") && loggerConfig.get("titles").isArray()) {
                ArrayNode titles = (ArrayNode) loggerConfig.get("titles");
                for (int i = 0; i < titles.size(); i++) {
                    validateLoggerItem(context, titles.get(i), i, "title " + (i + 1), action, flowName, currentUUID, missingFieldList, fieldConfigListWithBindToAndFieldKey, response);
                }
            }
            if (loggerConfig.has("subtitles") && loggerConfig.get("subtitles").isArray()) {
                ArrayNode subtitles = (ArrayNode) loggerConfig.get("subtitles");
                for (int i = 0; i < subtitles.size(); i++) {
                    validateLoggerItem(context, subtitles.get(i), i, "subtitle " + (i + 1), action, flowName, currentUUID, missingFieldList, fieldConfigListWithBindToAndFieldKey, response);
                }
            }
        }

        // Mobile query params go through the same recursive check as the web ones. No traceable-id
        // or event link checks run on the mobile side.
        if (hasMobileQuery) {
            ArrayNode mobileQueryConfig = (ArrayNode) action.get("mobileQueryConfig");
            for (JsonNode topLevelConfig : mobileQueryConfig) {
                checkFieldValueError(context, topLevelConfig, missingFieldList, flowName, actionName, currentUUID, fieldConfigList, fieldConfigListWithBindToAndFieldKey, response);
            }
        }

        // This error is not deduplicated and is emitted after all other checks for the action have
        // run.
        if (!hasWebQuery && !hasMobileQuery) {
            addError(response, currentUUID, String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ SUBMIT] ↳ [ACTION ⏣ %s] web & mobile query configs both are empty", flowName, actionName));
        }
    }

    /**
     * Skips items that lack an operand or operandType, and items whose type is CUSTOM_VALUE or
     * CUSTOM_PATH. The operand selects the catalog: the literal "QUERY" checks a web query code, a
     * "__formData__" prefix checks the bindTo.fieldKey list, and a "__utilityData__" prefix checks
     * the form variable names. Any other operand is accepted unchecked.
     */
    private void validateLoggerItem(FormValidationContext context, JsonNode item, int index, String label, JsonNode action, String flowName, String currentUUID, List<String> missingFieldList, List<String> fieldConfigListWithBindToAndFieldKey, ValidationResponse response) {
        if (!item.has("operand") || item.get("operand").isNull()) return;
        String operand = item.path("operand").asText();
        String operandType = item.path("operandType").asText();
        if (operand == null || operand.isEmpty() || operandType == null || operandType.isEmpty()) return;

        if (operandType.equals("CUSTOM_VALUE") || operandType.equals("CUSTOM_PATH")) return;

        if ("QUERY".equals(operand)) {
            // asText(null) gives null when queryCode is absent, so an item with no usable query
            // code is accepted.
            String queryCode = item.path("query").path("queryCode").asText(null);
            if (queryCode == null || queryCode.isEmpty()) return;

            // Only query codes from this action's webQueryConfig are collected. A code that
            // appears solely in mobileQueryConfig is reported as missing.
            List<String> webQueryCodes = new ArrayList<>();
            if (action.has("webQueryConfig") && action.get("webQueryConfig").isArray()) {
                for (JsonNode q : action.get("webQueryConfig")) {
                    webQueryCodes.add(q.path("queryCode").asText());
                }
            }

            // The query code goes into the shared missing list, so several logger items that cite
            // the same absent code produce one error per flow.
            if (!webQueryCodes.contains(queryCode) && !missingFieldList.contains(queryCode)) {
                addError(response, currentUUID, String.format("[FLOW ⏣ %s] ↳ [%s] query or API code is missing in logger config [%s]", flowName, queryCode, label));
                missingFieldList.add(queryCode);
            }
        } else if (operand.startsWith("__formData__")) {
            // The full operand string, including its prefix, must appear in the bindTo.fieldKey
            // list. No prefix stripping is tried here, unlike the submit param checks.
            if (!fieldConfigListWithBindToAndFieldKey.contains(operand) && !missingFieldList.contains(operand)) {
                addError(response, currentUUID, String.format("[FLOW ⏣ %s] ↳ [%s] field is missing in logger config [%s]", flowName, operand, label));
                missingFieldList.add(operand);
            }
        } else if (operand.startsWith("__utilityData__")) {
            Set<String> variableSet = context.getFormVariableNames();
            if ((variableSet == null || !variableSet.contains(operand)) && !missingFieldList.contains(operand)) {
                addError(response, currentUUID, String.format("[FLOW ⏣ %s] ↳ [%s] variable is missing in logger config [%s]", flowName, operand, label));
                missingFieldList.add(operand);
            }
        }
    }

    /**
     * Makes two checks on one traceable-id or event-resource config. Its queryCode must equal the
     * queryCode of some web query, and when an eventUUID is present, it must equal the uuid of an
     * event in the context's event list. These errors bypass the missing-key list, so each failing
     * config is reported every time it is seen.
     */
    private void checkErrorForButtonActions(JsonNode config, ArrayNode webQueries, String flowName, String actionName, String uuid, List<LinkedHashMap<String, Object>> allEventsList, ValidationResponse response) {
        // The presence of a non-null eventUUID decides which label appears in the message. Configs
        // without one are labelled as traceable ids.
        String configType = (config.has("eventUUID") && !config.get("eventUUID").isNull()) ? "Select Event Resource" : "Select Traceable Id";
        String queryCode = config.path("queryCode").asText("");

        boolean isQueryAvailable = false;
        for (JsonNode query : webQueries) {
            // Compares codes exactly, so case or whitespace differences count as a missing query.
            if (queryCode.equals(query.path("queryCode").asText())) {
                isQueryAvailable = true;
                break;
            }
        }

        if (!isQueryAvailable) {
            addError(response, uuid, String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ SUBMIT] ↳ [ACTION ⏣ %s] ↳ [%s] query/API used in button action (%s) is not available", flowName, actionName, queryCode, configType));
        }

        if (config.has("eventUUID") && !config.get("eventUUID").isNull()) {
            String eventUUID = config.path("eventUUID").asText();
            boolean isAvailable = false;
            // A null event list leaves isAvailable false, so any config that carries an eventUUID
            // is then reported.
            if (allEventsList != null) {
                for (LinkedHashMap<String, Object> event : allEventsList) {
                    Object eventId = event.get("uuid");
                    // String.valueOf lets a non-string uuid match by its text form. For example, a
                    // stored Integer 7 matches eventUUID "7".
                    if (eventId != null && eventUUID.equals(String.valueOf(eventId))) {
                        isAvailable = true;
                        break;
                    }
                }
            }
            if (!isAvailable) {
                String eventResourceIdKey = config.path("eventResourceIdKey").asText("");
                // The message names the config's eventResourceIdKey and its queryCode rather than
                // the eventUUID that failed to match.
                addError(response, uuid, String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ SUBMIT] ↳ [ACTION ⏣ %s] ↳ [%s] valueKey event which is used in (%s) config is not available", flowName, actionName, eventResourceIdKey, queryCode));
            }
        }
    }

    /**
     * Returns early when the action has no non-null config, which skips the CUSTOM branch as well,
     * even though that branch reads only action fields. CONFIRMATION modals check their parameter
     * maps and pre-validation; CUSTOM modals check that the modal code exists and check their
     * params.
     */
    private void handleModalAction(FormValidationContext context, JsonNode action, JsonNode button, String flowName, String actionName, String currentUUID, String buttonType, List<String> missingFieldList, List<String> fieldConfigListWithBindToAndFieldKey, ValidationResponse response) {
        if (!action.has("config") || action.get("config").isNull()) return;
        JsonNode config = action.get("config");
        String modalType = action.path("modalType").asText("");

        if ("CONFIRMATION".equals(modalType)) {
            if (config.has("parameters") && config.has("parametersType") && !config.get("parameters").isNull()) {
                // Parameters are checked only when parametersType also exists. The config's value
                // text is shown in the message where a query name would appear.
                checkFieldValueErrorForModal(context, config.get("parameters"), config.get("parametersType"), missingFieldList, 
                        flowName, actionName, config.path("value").asText(""), currentUUID, buttonType, fieldConfigListWithBindToAndFieldKey, response);
            }

            // Unlike the submit handler, an action-level list that is empty or not an array falls
            // back to the one under config, and the check is skipped when neither is a non-empty
            // array.
            JsonNode preValQueries = (action.has("preValidationQueries") && action.get("preValidationQueries").isArray() && action.get("preValidationQueries").size() > 0) ?
                    action.get("preValidationQueries") :
                    ((config.has("preValidationQueries") && config.get("preValidationQueries").isArray() && config.get("preValidationQueries").size() > 0) ? config.get("preValidationQueries") : null);
            if (preValQueries != null) {
                checkPossibleErrorsInPreValidation(context, preValQueries, flowName, actionName, currentUUID, buttonType, fieldConfigListWithBindToAndFieldKey, missingFieldList, response);
            }

            JsonNode preValConditions = (action.has("preValidationConditions") && action.get("preValidationConditions").isArray() && action.get("preValidationConditions").size() > 0) ?
                    action.get("preValidationConditions") :
                    ((config.has("preValidationConditions") && config.get("preValidationConditions").isArray() && config.get("preValidationConditions").size() > 0) ? config.get("preValidationConditions") : null);
            if (preValConditions != null) {
                checkPossibleErrorsInPreValidationConditions(context, preValConditions, flowName, actionName, currentUUID, buttonType, fieldConfigListWithBindToAndFieldKey, missingFieldList, response);
            }

            // Mobile parameters use their own type map but share the message label and the
            // missing-key list with the web parameters above.
            if (config.has("mobileParameters") && config.has("mobileParametersType") && !config.get("mobileParameters").isNull()) {
                checkFieldValueErrorForModal(context, config.get("mobileParameters"), config.get("mobileParametersType"), missingFieldList, 
                        flowName, actionName, config.path("value").asText(""), currentUUID, buttonType, fieldConfigListWithBindToAndFieldKey, response);
            }
        }

        if ("CUSTOM".equals(modalType)) {
            String modalCode = action.path("modalCode").asText("");
            Map<String, Map<String, Object>> formCodeToPageParams = context.getFormCodeToPageParams();
            // The modal code must be a key of the form-code-to-page-params map. When the map
            // itself is null, modal existence is not checked at all.
            if (formCodeToPageParams != null && !formCodeToPageParams.containsKey(modalCode)) {
                addError(response, currentUUID, String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ %s] ↳ [ACTION ⏣ %s] ↳ [%s] modal is not available", flowName, buttonType, actionName, modalCode));
            }

            if (action.has("modalParams") && !action.get("modalParams").isNull()) {
                // modalParamsType may be absent, in which case get returns null and the check
                // returns without doing anything.
                checkFieldValueErrorForModal(context, action.get("modalParams"), action.get("modalParamsType"), missingFieldList, 
                        flowName, actionName, action.path("title").asText(""), currentUUID, buttonType, fieldConfigListWithBindToAndFieldKey, response);
            }
        }
    }

    /**
     * Treats state as the code of the form to reload. An empty state, or one containing a dot, is
     * not checked. Otherwise the code must exist in the page-params map, and the action's config
     * keys must equal that form's page-param keys. These errors bypass the missing-key list.
     */
    private void handleReloadFormAction(FormValidationContext context, JsonNode action, String flowName, String actionName, String currentUUID, String buttonType, ValidationResponse response) {
        // May be null when the action has no config key; the comparison below is then skipped.
        JsonNode actConfig = action.get("config");
        String state = action.path("state").asText("");
        if (state.isEmpty() || state.contains(".")) return;

        Map<String, Map<String, Object>> formCodeToPageParams = context.getFormCodeToPageParams();
        // Without the page-params map, no RELOAD_FORM target can be checked.
        if (formCodeToPageParams == null) return;

        if (!formCodeToPageParams.containsKey(state)) {
            addError(response, currentUUID, String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ %s] ↳ [ACTION ⏣ %s] ↳ RELOAD_FORM target form [%s] is not available", flowName, buttonType, actionName, state));
            // Returns after an unknown target so that a page-param mismatch is not reported for a
            // form that does not exist.
            return;
        }

        // The action's config keys must match the target form's page params exactly
        if (actConfig != null && !actConfig.isNull()) {
            List<String> configKeys = new ArrayList<>();
            actConfig.fieldNames().forEachRemaining(configKeys::add);
            // Both key lists are sorted and joined so that order does not matter. Config
            // {"b":1,"a":2} gives "a,b", which equals page params with keys a and b; a missing or
            // extra key gives a different string. Values are never compared.
            Collections.sort(configKeys);
            String configString = String.join(",", configKeys);

            List<String> pageParamKeys = new ArrayList<>();
            Map<String, Object> params = formCodeToPageParams.get(state);
            // A null page-params entry counts as having no params, so only an empty config object
            // matches it.
            if (params != null) {
                pageParamKeys.addAll(params.keySet());
            }
            Collections.sort(pageParamKeys);
            String pageParamString = String.join(",", pageParamKeys);

            if (!configString.equals(pageParamString)) {
                addError(response, currentUUID, String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ %s] ↳ [ACTION ⏣ %s] ↳ RELOAD_FORM page params mismatch for [%s]", flowName, buttonType, actionName, state));
            }
        }
    }

    /**
     * Checks the params and requestBody of one query config, then recurses into each subQuery with
     * the same lists, so nested queries of any depth are checked with the same flow-wide
     * deduplication.
     */
    private void checkFieldValueError(FormValidationContext context, JsonNode config, List<String> missingFieldList, String flowName, String actionName, String uuid, List<String> fieldConfigList, List<String> fieldConfigListWithBindToAndFieldKey, ValidationResponse response) {
        validateParamsList(context, config, config.get("params"), missingFieldList, flowName, actionName, uuid, fieldConfigList, fieldConfigListWithBindToAndFieldKey, response);
        validateParamsList(context, config, config.get("requestBody"), missingFieldList, flowName, actionName, uuid, fieldConfigList, fieldConfigListWithBindToAndFieldKey, response);

        if (config.has("subQueries") && config.get("subQueries").isArray()) {
            for (JsonNode subQuery : config.get("subQueries")) {
                checkFieldValueError(context, subQuery, missingFieldList, flowName, actionName, uuid, fieldConfigList, fieldConfigListWithBindToAndFieldKey, response);
            }
        }
    }

    /**
     * Dispatches on each param's type: FIELD, PROTECTED_FIELD, IMAGE_ANNOTATE_KEY, ROUTE, VARIABLE
     * and LOOP_INIT. Other types pass unchecked. The enclosing query's queryName is used only in
     * messages, which always name the button as SUBMIT.
     */
    private void validateParamsList(FormValidationContext context, JsonNode config, JsonNode paramsList, List<String> missingFieldList, String flowName, String actionName, String uuid, List<String> fieldConfigList, List<String> fieldConfigListWithBindToAndFieldKey, ValidationResponse response) {
        if (paramsList == null || !paramsList.isArray()) return;

        for (JsonNode cp : paramsList) {
            String type = cp.path("type").asText("");
            String valueKey = cp.path("valueKey").asText("");
            String queryName = config.path("queryName").asText("");

            if ("FIELD".equals(type)) {
                // Matches either a bare fieldKey or a bindTo.fieldKey pair.
                // "__formData__.patient.age" fails directly but strips to "patient.age", which
                // matches bindTo "patient" with fieldKey "age"; "__formData__.age" strips to
                // "age", which matches the bare fieldKey list.
                boolean isFound = (fieldConfigList.contains(valueKey) || fieldConfigListWithBindToAndFieldKey.contains(valueKey));
                if (!isFound && valueKey.startsWith("__formData__")) {
                    // replace removes every occurrence, not only the leading one. The second form
                    // handles a prefix without a dot, so "__formData__age" becomes "age".
                    String strippedKey = valueKey.startsWith("__formData__.") ? valueKey.replace("__formData__.", "") : valueKey.replace("__formData__", "");
                    isFound = fieldConfigListWithBindToAndFieldKey.contains(strippedKey) || fieldConfigList.contains(strippedKey);
                }
                if (!isFound && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, formatError(flowName, actionName, valueKey, queryName, "SUBMIT"));
                    missingFieldList.add(valueKey);
                }
            }

            // Each protected field entry matches either as bindTo.value or as the bare value. The
            // same two comparisons are then retried with the "__formData__" prefix stripped.
            if ("PROTECTED_FIELD".equals(type)) {
                boolean matched = false;
                List<Map<String, String>> protectedFieldList = context.getProtectedFieldList();
                if (protectedFieldList != null) {
                    for (Map<String, String> pf : protectedFieldList) {
                        String bindTo = pf.get("bindTo");
                        String value = pf.get("value");
                        String combined = bindTo + "." + value;
                        if (combined.equals(valueKey) || value.equals(valueKey)) {
                            matched = true;
                            break;
                        }
                    }
                }
                if (!matched && valueKey.startsWith("__formData__")) {
                    String strippedKey = valueKey.startsWith("__formData__.") ? valueKey.replace("__formData__.", "") : valueKey.replace("__formData__", "");
                    if (protectedFieldList != null) {
                        for (Map<String, String> pf : protectedFieldList) {
                            String bindTo = pf.get("bindTo");
                            String value = pf.get("value");
                            String combined = bindTo + "." + value;
                            if (combined.equals(strippedKey) || value.equals(strippedKey)) {
                                matched = true;
                                break;
                            }
                        }
                    }
                }
                if (!matched && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, formatError(flowName, actionName, valueKey, queryName, "SUBMIT"));
                    missingFieldList.add(valueKey);
                }
            }

            if ("IMAGE_ANNOTATE_KEY".equals(type)) {
                // Requires an exact entry in the annotation category list. A null list makes every
                // key of this type missing.
                List<String> annotationCategorySet = context.getAnnotationCategoryListStatic();
                if ((annotationCategorySet == null || !annotationCategorySet.contains(valueKey)) && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, formatError(flowName, actionName, valueKey, queryName, "SUBMIT"));
                    missingFieldList.add(valueKey);
                }
            }

            if ("ROUTE".equals(type)) {
                List<Map<String, String>> routeList = context.getRouteList();
                boolean routeFound = false;
                if (routeList != null) {
                    for (Map<String, String> routeMap : routeList) {
                        // A route counts as found when any route map holds valueKey among its
                        // values, under any key. The second pass below retries with the
                        // "__routeData__" prefix stripped.
                        if (routeMap.containsValue(valueKey)) {
                            routeFound = true;
                            break;
                        }
                    }
                }
                if (!routeFound && valueKey.startsWith("__routeData__")) {
                    String strippedKey = valueKey.startsWith("__routeData__.") ? valueKey.replace("__routeData__.", "") : valueKey.replace("__routeData__", "");
                    if (routeList != null) {
                        for (Map<String, String> routeMap : routeList) {
                            if (routeMap.containsValue(strippedKey)) {
                                routeFound = true;
                                break;
                            }
                        }
                    }
                }
                if (!routeFound && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, formatError(flowName, actionName, valueKey, queryName, "SUBMIT"));
                    missingFieldList.add(valueKey);
                }
            }

            if ("VARIABLE".equals(type)) {
                Set<String> variableSet = context.getFormVariableNames();
                // Looks up the full key first and then, when it carries the "__utilityData__"
                // prefix, the key with that prefix stripped. A null variable set makes every key
                // of this type missing.
                boolean isFound = variableSet != null && variableSet.contains(valueKey);
                if (!isFound && valueKey.startsWith("__utilityData__")) {
                    String strippedKey = valueKey.startsWith("__utilityData__.") ? valueKey.replace("__utilityData__.", "") : valueKey.replace("__utilityData__", "");
                    isFound = variableSet != null && variableSet.contains(strippedKey);
                }
                if (!isFound && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, formatError(flowName, actionName, valueKey, queryName, "SUBMIT"));
                    missingFieldList.add(valueKey);
                }
            }

            if ("LOOP_INIT".equals(type)) {
                // Any exception from the loop check is printed to standard error and swallowed.
                // That param then yields no error and the remaining params are still checked.
                try {
                    checkLoopInitType(context, config, valueKey, missingFieldList, flowName, actionName, queryName, uuid, response);
                } catch (Exception e) {
                    System.err.println("Error in loop: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Finds the card whose bindTo equals the query's queryPathFull with its indices removed, in
     * both the web and mobile layouts. The key is valid if either card lists it as an initObject
     * key or, for FIXED iteration, in propToBind. A key found on one platform is enough.
     */
    private void checkLoopInitType(FormValidationContext context, JsonNode config, String valueKey, List<String> missingFieldList, String flowName, String actionName, String queryName, String uuid, ValidationResponse response) {
        ArrayNode webTemplateConfig = context.getWebTemplateConfig();
        JsonNode mobileConfigNode = context.getMobileTemplateConfig();
        ArrayNode mobileTemplateConfig = null;
        
        // The mobile layout may be stored either as a bare array or as an object that holds the
        // array under formLayout. Any other shape leaves it null, and the mobile search then finds
        // nothing.
        if (mobileConfigNode != null) {
            if (mobileConfigNode.isArray()) {
                mobileTemplateConfig = (ArrayNode) mobileConfigNode;
            } else if (mobileConfigNode.isObject() && mobileConfigNode.has("formLayout") && mobileConfigNode.get("formLayout").isArray()) {
                mobileTemplateConfig = (ArrayNode) mobileConfigNode.get("formLayout");
            }
        }

        // Indices are removed so that a path taken from one loop row finds the card. For example,
        // "__formData__.items[0].rows[2]" becomes "__formData__.items.rows".
        String normalizedPath = normalizePath(config.path("queryPathFull").asText(""));
        JsonNode matchingCardWeb = findCardByBindTo(webTemplateConfig, normalizedPath);
        JsonNode matchingCardMobile = findCardByBindTo(mobileTemplateConfig, normalizedPath);

        boolean foundWeb = false;
        // A matching card without config is treated as not defining the key on that platform.
        if (matchingCardWeb != null && matchingCardWeb.has("config")) {
            JsonNode cardConfig = matchingCardWeb.get("config");
            if (cardConfig.has("initObject") && cardConfig.get("initObject").isArray()) {
                for (JsonNode obj : cardConfig.get("initObject")) {
                    if (valueKey.equals(obj.path("key").asText())) {
                        foundWeb = true;
                        break;
                    }
                }
            }
            // propToBind is read only when initObject did not match and the card's iterationType
            // is exactly FIXED. Its entries are compared as plain text values.
            if (!foundWeb && "FIXED".equals(cardConfig.path("iterationType").asText())) {
                if (cardConfig.has("propToBind") && cardConfig.get("propToBind").isArray()) {
                    for (JsonNode prop : cardConfig.get("propToBind")) {
                        if (valueKey.equals(prop.asText())) {
                            foundWeb = true;
                            break;
                        }
                    }
                }
            }
        }

        boolean foundMobile = false;
        if (matchingCardMobile != null && matchingCardMobile.has("config")) {
            JsonNode cardConfig = matchingCardMobile.get("config");
            if (cardConfig.has("initObject") && cardConfig.get("initObject").isArray()) {
                for (JsonNode obj : cardConfig.get("initObject")) {
                    if (valueKey.equals(obj.path("key").asText())) {
                        foundMobile = true;
                        break;
                    }
                }
            }
            if (!foundMobile && "FIXED".equals(cardConfig.path("iterationType").asText())) {
                if (cardConfig.has("propToBind") && cardConfig.get("propToBind").isArray()) {
                    for (JsonNode prop : cardConfig.get("propToBind")) {
                        if (valueKey.equals(prop.asText())) {
                            foundMobile = true;
                            break;
                        }
                    }
                }
            }
        }

        boolean found = foundWeb || foundMobile;
        // The error goes through the shared missing list, so a loop key reported once is not
        // reported again in this flow.
        if (!found && !missingFieldList.contains(valueKey)) {
            addError(response, uuid, formatError(flowName, actionName, valueKey, queryName, "SUBMIT"));
            missingFieldList.add(valueKey);
        }
    }

    // Removes bracketed index segments such as "[0]" from a path
    private String normalizePath(String path) {
        if (path == null) return "";
        // The lazy match removes each bracket pair separately: "a[0].b[1]" becomes "a.b", rather
        // than losing everything between the first "[" and the last "]".
        return path.replaceAll("\\[.*?\\]", "");
    }

    /**
     * Depth-first search that tests a card's own config.bindTo before descending into its
     * elements, and returns the first match. Both sides are normalized, so indices on either path
     * are ignored.
     */
    private JsonNode findCardByBindTo(ArrayNode cards, String targetPath) {
        if (cards == null || !cards.isArray()) return null;
        for (JsonNode card : cards) {
            String cardBindTo = card.path("config").path("bindTo").asText("");
            if (normalizePath(cardBindTo).equals(normalizePath(targetPath))) {
                return card;
            }
            JsonNode elementsNode = card.get("elements");
            if (elementsNode != null && elementsNode.isArray()) {
                JsonNode found = findCardByBindTo((ArrayNode) elementsNode, targetPath);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * parameters maps each parameter name to a valueKey, and parametersType maps the same name to
     * its type. For example, {"pid": "__formData__.patient.id"} with {"pid": "FIELD"} checks
     * "__formData__.patient.id". No prefix stripping is done, PROTECTED_FIELD and LOOP_INIT are
     * not handled, and the button type and configName appear in messages.
     */
    private void checkFieldValueErrorForModal(FormValidationContext context, JsonNode parameters, JsonNode parametersType, List<String> missingFieldList, String flowName, String actionName, String configName, String uuid, String btnType, List<String> fieldConfigListWithBindToAndFieldKey, ValidationResponse response) {
        if (parameters == null || parametersType == null) return;

        // Jackson's fields() yields nothing for a node that is not an object, so non-object
        // parameters add no errors.
        Iterator<Map.Entry<String, JsonNode>> fields = parameters.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String key = entry.getKey();
            String valueKey = entry.getValue().asText("");
            // A parameter with no entry in the type map gets an empty type and is not checked.
            String type = parametersType.path(key).asText("");

            if ("FIELD".equals(type)) {
                // Only the bindTo.fieldKey list is consulted, so a bare fieldKey that the submit
                // checks would accept is reported here.
                if (!fieldConfigListWithBindToAndFieldKey.contains(valueKey) && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, formatError(flowName, actionName, valueKey, configName, btnType));
                    missingFieldList.add(valueKey);
                }
            }

            if ("IMAGE_ANNOTATE_KEY".equals(type)) {
                List<String> annotationCategorySet = context.getAnnotationCategoryListStatic();
                if ((annotationCategorySet == null || !annotationCategorySet.contains(valueKey)) && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, formatError(flowName, actionName, valueKey, configName, btnType));
                    missingFieldList.add(valueKey);
                }
            }

            if ("ROUTE".equals(type)) {
                List<Map<String, String>> routeList = context.getRouteList();
                boolean routeFound = false;
                if (routeList != null) {
                    for (Map<String, String> routeMap : routeList) {
                        if (routeMap.containsValue(valueKey)) {
                            routeFound = true;
                            break;
                        }
                    }
                }
                if (!routeFound && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, formatError(flowName, actionName, valueKey, configName, btnType));
                    missingFieldList.add(valueKey);
                }
            }

            if ("VARIABLE".equals(type)) {
                Set<String> variableSet = context.getFormVariableNames();
                if ((variableSet == null || !variableSet.contains(valueKey)) && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, formatError(flowName, actionName, valueKey, configName, btnType));
                    missingFieldList.add(valueKey);
                }
            }
        }
    }

    /**
     * Checks up to seven operand positions on each flattened node: its own operand, and operand,
     * operand1 and operand2 under config and under config.config. The prefix picks the catalog:
     * "__formData__" uses the bindTo.fieldKey list, "__utilityData__" the variable names, and
     * "__routeData__" the route map values. Other operands, and the literal "CUSTOM", are skipped.
     */
    private void checkFieldValueErrorForRunCondition(FormValidationContext context, List<JsonNode> conditionsList, List<String> missingFieldList, String flowName, String uuid, List<String> fieldConfigListWithBindToAndFieldKey, ValidationResponse response) {
        for (JsonNode fv : conditionsList) {
            // asText(null) yields null for absent positions, and Arrays.asList keeps those nulls
            // so the loop below can skip them. Because flattening also lists config nodes, one
            // operand can be seen twice; the missing list keeps it to one error.
            List<String> operandsToCheck = Arrays.asList(
                    fv.path("operand").asText(null),
                    fv.path("config").path("operand").asText(null),
                    fv.path("config").path("operand1").asText(null),
                    fv.path("config").path("operand2").asText(null),
                    fv.path("config").path("config").path("operand").asText(null),
                    fv.path("config").path("config").path("operand1").asText(null),
                    fv.path("config").path("config").path("operand2").asText(null)
            );

            for (String op : operandsToCheck) {
                if (op == null || op.isEmpty() || "CUSTOM".equals(op)) continue;

                // The full operand, prefix included, must be present. No stripped form is tried,
                // unlike the submit param checks.
                if (op.startsWith("__formData__")) {
                    if (!fieldConfigListWithBindToAndFieldKey.contains(op) && !missingFieldList.contains(op)) {
                        addError(response, uuid, String.format("[FLOW ⏣ %s] ↳ [%s] field is missing in run condition config", flowName, op));
                        missingFieldList.add(op);
                    }
                } else if (op.startsWith("__utilityData__")) {
                    Set<String> variableSet = context.getFormVariableNames();
                    if ((variableSet == null || !variableSet.contains(op)) && !missingFieldList.contains(op)) {
                        addError(response, uuid, String.format("[FLOW ⏣ %s] ↳ [%s] variable is missing in run condition config", flowName, op));
                        missingFieldList.add(op);
                    }
                } else if (op.startsWith("__routeData__")) {
                    List<Map<String, String>> routeList = context.getRouteList();
                    boolean routeFound = false;
                    if (routeList != null) {
                        for (Map<String, String> routeMap : routeList) {
                            if (routeMap.containsValue(op)) {
                                routeFound = true;
                                break;
                            }
                        }
                    }
                    if (!routeFound && !missingFieldList.contains(op)) {
                        addError(response, uuid, String.format("[FLOW ⏣ %s] ↳ [%s] route is missing in run condition config", flowName, op));
                        missingFieldList.add(op);
                    }
                }
            }
        }
    }

    /**
     * Each pre-validation query must name both a queryName and a queryCode. Otherwise an error is
     * added that bypasses the missing-key list, and the query's params are skipped. Params typed
     * FIELD, VARIABLE or ROUTE are looked up exactly, without prefix stripping; other types, the
     * CUSTOM type and empty valueKeys are ignored.
     */
    private void checkPossibleErrorsInPreValidation(FormValidationContext context, JsonNode preValidationQueries, String flowName, String actionName, String uuid, String buttonType, List<String> fieldConfigListWithBindToAndFieldKey, List<String> missingFieldList, ValidationResponse response) {
        if (preValidationQueries == null || !preValidationQueries.isArray()) return;

        for (JsonNode query : preValidationQueries) {
            String qName = query.path("queryName").asText("");
            String qCode = query.path("queryCode").asText("");
            if (qName.isEmpty() || qCode.isEmpty()) {
                addError(response, uuid, String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ %s] ↳ [ACTION ⏣ %s] ↳ preValidation query is missing queryName or queryCode", flowName, buttonType, actionName));
                continue;
            }

            // A query whose params is missing or not an array passes once its name and code are
            // present.
            if (!query.has("params") || !query.get("params").isArray()) continue;
            ArrayNode params = (ArrayNode) query.get("params");
            String queryName = query.path("queryName").asText("");

            for (JsonNode param : params) {
                String type = param.path("type").asText("");
                String valueKey = param.path("valueKey").asText("");

                if (valueKey == null || valueKey.isEmpty() || "CUSTOM".equals(type)) continue;

                boolean hasError = false;
                String errorKey = "";

                if ("FIELD".equals(type)) {
                    if (!fieldConfigListWithBindToAndFieldKey.contains(valueKey)) {
                        hasError = true;
                        errorKey = "preValidation:FIELD";
                    }
                } else if ("VARIABLE".equals(type)) {
                    Set<String> variableSet = context.getFormVariableNames();
                    if (variableSet == null || !variableSet.contains(valueKey)) {
                        hasError = true;
                        errorKey = "preValidation:VARIABLE";
                    }
                } else if ("ROUTE".equals(type)) {
                    List<Map<String, String>> routeList = context.getRouteList();
                    boolean routeFound = false;
                    if (routeList != null) {
                        for (Map<String, String> routeMap : routeList) {
                            if (routeMap.containsValue(valueKey)) {
                                routeFound = true;
                                break;
                            }
                        }
                    }
                    if (!routeFound) {
                        hasError = true;
                        errorKey = "preValidation:ROUTE";
                    }
                }

                // Only the first failure of each valueKey in a flow is reported, through the
                // shared missing list.
                if (hasError && !missingFieldList.contains(valueKey)) {
                    addError(response, uuid, String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ %s] ↳ [ACTION ⏣ %s] ↳ [%s] valueKey used in preValidation (%s) config is not available", flowName, buttonType, actionName, valueKey, queryName));
                    missingFieldList.add(valueKey);
                }
            }
        }
    }

    /**
     * For each rule, checks that a non-empty targetField is in the bindTo.fieldKey list, then
     * flattens the rule's config and checks the same seven operand positions used by the
     * run-condition check. Messages carry the flow, button and action breadcrumb.
     */
    private void checkPossibleErrorsInPreValidationConditions(FormValidationContext context, JsonNode preValidationConditions, String flowName, String actionName, String uuid, String buttonType, List<String> fieldConfigListWithBindToAndFieldKey, List<String> missingFieldList, ValidationResponse response) {
        if (preValidationConditions == null || !preValidationConditions.isArray()) return;

        // Built once per call, because flow, button and action are the same for every rule in the
        // list.
        String breadcrumb = String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ %s] ↳ [ACTION ⏣ %s] ↳ preValidation:Condition", flowName, buttonType, actionName);

        for (JsonNode rule : preValidationConditions) {
            String targetField = rule.path("targetField").asText("");
            if (!targetField.isEmpty() && !fieldConfigListWithBindToAndFieldKey.contains(targetField) && !missingFieldList.contains(targetField)) {
                addError(response, uuid, breadcrumb + " targetField [" + targetField + "] is not available");
                missingFieldList.add(targetField);
            }

            JsonNode conditionConfig = rule.has("config") ? rule.get("config") : null;
            // A rule without a non-null config is checked only for its targetField.
            if (conditionConfig == null || conditionConfig.isNull()) continue;

            List<JsonNode> condList = flattenConditions(conditionConfig);

            for (JsonNode fv : condList) {
                List<String> operandsToCheck = Arrays.asList(
                        fv.path("operand").asText(null),
                        fv.path("config").path("operand").asText(null),
                        fv.path("config").path("operand1").asText(null),
                        fv.path("config").path("operand2").asText(null),
                        fv.path("config").path("config").path("operand").asText(null),
                        fv.path("config").path("config").path("operand1").asText(null),
                        fv.path("config").path("config").path("operand2").asText(null)
                );

                for (String op : operandsToCheck) {
                    if (op == null || op.isEmpty() || "CUSTOM".equals(op)) continue;

                    if (op.startsWith("__formData__")) {
                        // As in the run-condition check, the full prefixed operand must appear
                        // verbatim in the bindTo.fieldKey list.
                        boolean isFound = fieldConfigListWithBindToAndFieldKey.contains(op);
                        if (!isFound && !missingFieldList.contains(op)) {
                            addError(response, uuid, breadcrumb + " Field [" + op + "] is not available");
                            missingFieldList.add(op);
                        }
                    } else if (op.startsWith("__utilityData__")) {
                        Set<String> variableSet = context.getFormVariableNames();
                        boolean isFound = variableSet != null && variableSet.contains(op);
                        if (!isFound && !missingFieldList.contains(op)) {
                            addError(response, uuid, breadcrumb + " Variable [" + op + "] is not available");
                            missingFieldList.add(op);
                        }
                    } else if (op.startsWith("__routeData__")) {
                        List<Map<String, String>> routeList = context.getRouteList();
                        boolean routeFound = false;
                        if (routeList != null) {
                            for (Map<String, String> routeMap : routeList) {
                                if (routeMap.containsValue(op)) {
                                    routeFound = true;
                                    break;
                                }
                            }
                        }
                        if (!routeFound && !missingFieldList.contains(op)) {
                            addError(response, uuid, breadcrumb + " Route [" + op + "] is not available");
                            missingFieldList.add(op);
                        }
                    }
                }
            }
        }
    }

    /**
     * The shared message for unresolved valueKeys. The submit checks pass the literal "SUBMIT" as
     * the button type and the query name as the label in parentheses, while the modal checks pass
     * the real button type and the modal's title or value.
     */
    private String formatError(String flowName, String actionName, String valueKey, String queryName, String btnType) {
        return String.format("[FLOW ⏣ %s] ↳ [BUTTON ⏣ %s] ↳ [ACTION ⏣ %s] ↳ [%s] valueKey which is used in (%s) config is not available", flowName, btnType, actionName, valueKey, queryName);
    }

    /**
     * Returns the condition tree as a pre-order list: the node itself, then its config subtree,
     * then its conditions, then its options. For example,
     * {conditions:[{operand:"x"},{config:{operand1:"y"}}]} gives the root, the first condition,
     * the second condition and that condition's config.
     */
    public List<JsonNode> flattenConditions(JsonNode config) {
        List<JsonNode> result = new ArrayList<>();
        flattenConditionsRecursive(config, result);
        return result;
    }

    // Collects the node and every nested config, condition and option node into result
    private void flattenConditionsRecursive(JsonNode node, List<JsonNode> result) {
        // Missing children and JSON null entries, including nulls inside arrays, are dropped here
        // rather than added.
        if (node == null || node.isNull()) return;
        result.add(node);

        if (node.has("config") && !node.get("config").isNull()) {
            flattenConditionsRecursive(node.get("config"), result);
        }

        if (node.has("conditions") && !node.get("conditions").isNull()) {
            // conditions may be an array of nodes or a single object. Any other node type under
            // conditions is ignored.
            if (node.get("conditions").isArray()) {
                for (JsonNode condition : node.get("conditions")) {
                    flattenConditionsRecursive(condition, result);
                }
            } else if (node.get("conditions").isObject()) {
                flattenConditionsRecursive(node.get("conditions"), result);
            }
        }

        // Unlike conditions, options is followed only when it is an array.
        if (node.has("options") && node.get("options").isArray()) {
            for (JsonNode option : node.get("options")) {
                flattenConditionsRecursive(option, result);
            }
        }
    }

    /**
     * Records the message under the flow's uuid, or under its map key when it has no uuid; the
     * message string is passed as the code argument.
     */
    private void addError(ValidationResponse response, String fieldId, String code) {
        response.addBackendError(fieldId, code);
    }


}
