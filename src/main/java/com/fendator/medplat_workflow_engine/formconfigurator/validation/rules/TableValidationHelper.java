/*
 * Checks the table-field parts of a form configuration JSON against a prepared
 * FormValidationContext, adding a FieldError for each failed check to the shared
 * ValidationResponse under the given field id. Four public entry points each read a different
 * branch of the config: row actions under tableConfig.actions, linked header buttons, the loadBy
 * data source, and mobile prefix/suffix display rules. References are resolved against lookups in
 * the context: fields with bindTo, form variable names, route maps, form codes with their page
 * params, the field map and the fetched queries. API action parameters are handed to
 * ApiValidatorHelper, and nested condition trees are walked through ConditionValidatorHelper. Most
 * checks keep going after a failure, so one config can yield several errors, each carrying a
 * single code.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TableValidationHelper {

    /**
     * Receives FORM_API actions, with the action's value as the API code and its config as the
     * parameters.
     */
    private final ApiValidatorHelper apiValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;

    /**
     * Walks each entry of tableConfig.actions and branches on its action text. An entry matching
     * none of FORM_API, NAVIGATE_TO or MODAL is skipped without error. A missing tableConfig or a
     * non-array actions node means nothing is checked, because path() yields a missing node rather
     * than null.
     */
    public void validateTableActions(JsonNode config, FormValidationContext context, String fieldId, ValidationResponse response) {
        JsonNode tableConfig = config.path("tableConfig");
        if (tableConfig.has("actions") && tableConfig.get("actions").isArray()) {
            for (JsonNode action : tableConfig.get("actions")) {
                // asText() on a missing node gives an empty string, so an action without an
                // "action" key matches no branch.
                String actType = action.path("action").asText();

                // Form API action
                if ("FORM_API".equals(actType)) {
                    String apiCode = action.path("value").asText();
                    // The action's config carries the API parameters
                    apiValidatorHelper.validateApiAction(apiCode, action.path("config"), context, response, fieldId, "");
                }

                // Navigate to page
                if ("NAVIGATE_TO".equals(actType)) {
                    JsonNode actConfig = action.get("config");
                    // A state containing a dot is not checked at all. Any other state, including a
                    // missing one defaulted here, is treated as a form code.
                    String state = action.path("state").asText("");

                    // Only form code states (without '.') are validated
                    if (!state.contains(".")) {
                        // validate form code
                        List<String> formCodes = new ArrayList<>(context.getFormCodeToPageParams().keySet());
                        if (!formCodes.contains(state)) {
                            // Checking continues after this error, so an unknown state whose
                            // config has keys also fails the param comparison below, because its
                            // page param list stays empty.
                            addError(response, fieldId, "stateNotFound:NAVIGATE_TO");
                        }

                        // config keys must match destination page params keys
                        List<String> configKeys = new ArrayList<>();
                        // get() returns null when there is no config key. A JSON null node has no
                        // field names, so both cases give an empty key list.
                        if (actConfig != null) {
                            actConfig.fieldNames().forEachRemaining(configKeys::add);
                        }
                        // Sorting both key lists and joining them with commas makes the comparison
                        // exact but order-insensitive. For example, config keys {b, a} and page
                        // params {a, b} both become "a,b".
                        Collections.sort(configKeys);
                        String configString = String.join(",", configKeys);

                        List<String> pageParamKeys = new ArrayList<>();
                        if (context.getFormCodeToPageParams() != null && context.getFormCodeToPageParams().containsKey(state)) {
                            Map<String, Object> params = context.getFormCodeToPageParams().get(state);
                            if (params != null) {
                                params.keySet().forEach(pageParamKeys::add);
                            }
                        }
                        Collections.sort(pageParamKeys);
                        String pageParamString = String.join(",", pageParamKeys);

                        // Example: config keys id and type against page params with only id gives
                        // "id,type" vs "id", which is reported as pageParams.
                        if (!configString.equals(pageParamString)) {
                            addError(response, fieldId, "pageParams");
                        }
                    }
                }

                // Modal action
                if ("MODAL".equals(actType)) {
                    JsonNode actConfig = action.get("config");
                    // A JSON null config counts as absent. The confirmation and custom checks then
                    // do not run, but the pre-validation lookups below can still fall back to keys
                    // on the action itself.
                    boolean isConfigPresent = actConfig != null && !actConfig.isNull();

                    // Confirmation Config
                    String modalType = action.path("modalType").asText("");
                    if (isConfigPresent && "CONFIRMATION".equals(modalType)) {
                        JsonNode params = actConfig.get("parameters");
                        // A parameters value that is not an array is ignored without error.
                        if (params != null && !params.isNull() && params.isArray()) {
                            for (JsonNode param : params) {
                                // Validate the source 'type' and that the referenced valueKey exists
                                String type = param.path("type").asText();
                                String valueKey = param.path("valueKey").asText();

                                // CUSTOM parameters and parameters with an empty valueKey are not
                                // looked up. A type other than FIELD, VARIABLE or ROUTE also
                                // passes with no error.
                                if (!"CUSTOM".equals(type) && !valueKey.isEmpty()) {
                                    if ("FIELD".equals(type)) {
                                        // FIELD needs an exact name match among the fields that
                                        // have bindTo.
                                        boolean exists = context.getAllFieldsWithBindTo().stream().anyMatch(f -> f.getName().equals(valueKey));
                                        if (!exists) addError(response, fieldId, "tableConfig:action:confirmationConfig:FIELD");
                                    } else if ("VARIABLE".equals(type)) {
                                        if (!context.getFormVariableNames().contains(valueKey)) {
                                            addError(response, fieldId, "tableConfig:action:confirmationConfig:VARIABLE");
                                        }
                                    } else if ("ROUTE".equals(type)) {
                                        // ROUTE passes if any route map holds valueKey as any of
                                        // its values, whatever the key.
                                        boolean exists = context.getRouteList().stream().anyMatch(r -> r.containsValue(valueKey));
                                        if (!exists) addError(response, fieldId, "tableConfig:action:confirmationConfig:ROUTE");
                                    }
                                }
                            }
                        }
                    }

                    // Custom Modal
                    if (isConfigPresent && "CUSTOM".equals(modalType)) {
                        // The modal code is checked against the same form code keys used for
                        // NAVIGATE_TO. A missing modalCode becomes an empty string.
                        String modalCode = action.path("modalCode").asText("");
                        List<String> formCodes = new ArrayList<>(context.getFormCodeToPageParams().keySet());
                        if (!formCodes.contains(modalCode)) {
                            addError(response, fieldId, "stateNotFound:MODAL");
                        }
                    }

                    // Pre-Validation Queries, read from config first, then from the action itself
                    JsonNode preQueries = isConfigPresent && actConfig.has("preValidationQueries") ? actConfig.get("preValidationQueries") :
                            (action.has("preValidationQueries") ? action.get("preValidationQueries") : null);

                    // If the config has the key, its value is used even when it is not an array.
                    // In that case nothing is checked and there is no fallback to the action's own
                    // key.
                    if (preQueries != null && preQueries.isArray()) {
                        for (JsonNode query : preQueries) {
                            if (query.has("params") && query.get("params").isArray()) {
                                // Each parameter follows the same type rules as confirmation
                                // parameters, but failures are reported under the preValidation:*
                                // codes.
                                for (JsonNode param : query.get("params")) {
                                    String type = param.path("type").asText();
                                    String valueKey = param.path("valueKey").asText();
                                    if (!"CUSTOM".equals(type) && !valueKey.isEmpty()) {
                                        if ("FIELD".equals(type)) {
                                            boolean exists = context.getAllFieldsWithBindTo().stream().anyMatch(f -> f.getName().equals(valueKey));
                                            if (!exists) addError(response, fieldId, "preValidation:FIELD");
                                        } else if ("VARIABLE".equals(type)) {
                                            if (!context.getFormVariableNames().contains(valueKey)) addError(response, fieldId, "preValidation:VARIABLE");
                                        } else if ("ROUTE".equals(type)) {
                                            boolean exists = context.getRouteList().stream().anyMatch(r -> r.containsValue(valueKey));
                                            if (!exists) addError(response, fieldId, "preValidation:ROUTE");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Pre-Validation Conditions, read from config first, then from the action itself
                    JsonNode preConditions = isConfigPresent && actConfig.has("preValidationConditions") ? actConfig.get("preValidationConditions") :
                            (action.has("preValidationConditions") ? action.get("preValidationConditions") : null);

                    // Each rule gets two independent checks: its targetField must name a bound
                    // field, and every operand found in its config condition tree is resolved by
                    // prefix.
                    if (preConditions != null && preConditions.isArray()) {
                        for (JsonNode rule : preConditions) {
                            String targetField = rule.path("targetField").asText("");
                            if (!targetField.isEmpty()) {
                                boolean exists = context.getAllFieldsWithBindTo().stream().anyMatch(f -> f.getName().equals(targetField));
                                if (!exists) addError(response, fieldId, "tableConfig:action:preValidation:FIELD");
                            }

                            // Operands in config
                            if (rule.has("config") && !rule.get("config").isNull()) {
                                // Each node of the list from flattenConditions is searched for
                                // operands.
                                List<JsonNode> condList = conditionValidatorHelper.flattenConditions(rule.get("config"));
                                for (JsonNode fv : condList) {
                                    // Collect operands from the known nesting levels
                                    List<String> ops = Arrays.asList(
                                        fv.path("operand").asText(null),
                                        fv.path("config").path("operand").asText(null),
                                        fv.path("config").path("operand1").asText(null),
                                        fv.path("config").path("operand2").asText(null),
                                        fv.path("config").path("config").path("operand").asText(null),
                                        fv.path("config").path("config").path("operand1").asText(null),
                                        fv.path("config").path("config").path("operand2").asText(null)
                                    );

                                    // path().asText(null) gives null for absent levels, so unused
                                    // slots are skipped. Operands with no recognised prefix are
                                    // not checked. __formData__ operands must equal a field name
                                    // exactly, unlike the substring match used for mobile config.
                                    for (String op : ops) {
                                        if (op != null && !op.isEmpty() && !"CUSTOM".equals(op)) {
                                            if (op.startsWith("__formData__")) {
                                                boolean exists = context.getAllFieldsWithBindTo().stream().anyMatch(f -> f.getName().equals(op));
                                                if (!exists) addError(response, fieldId, "tableConfig:action:preValidation:FIELD");
                                            } else if (op.startsWith("__utilityData__")) {
                                                if (!context.getFormVariableNames().contains(op)) addError(response, fieldId, "tableConfig:action:preValidation:VARIABLE");
                                            } else if (op.startsWith("__routeData__")) {
                                                boolean exists = context.getRouteList().stream().anyMatch(r -> r.containsValue(op));
                                                if (!exists) addError(response, fieldId, "tableConfig:action:preValidation:ROUTE");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each linked button id must be a key of the field map. When the field map is null, nothing is
     * checked.
     */
    public void validateTableHeaderButtons(JsonNode config, FormValidationContext context, String fieldId, ValidationResponse response) {
        JsonNode tableConfig = config.path("tableConfig");
        if (tableConfig.has("linkedHeaderButtons") && tableConfig.get("linkedHeaderButtons").isArray()) {
            JsonNode linkedButtons = tableConfig.get("linkedHeaderButtons");
            // Every linked button must exist in the field map
             for (JsonNode btnIdNode : linkedButtons) {
                 // asText() gives the text form of non-string ids, so a numeric id is looked up as
                 // its digits.
                 String btnId = btnIdNode.asText();
                 if (context.getFieldMap() != null && !context.getFieldMap().containsKey(btnId)) {
                     addError(response, fieldId, "headerButtons:MISSING");
                     // report only the first missing button
                     return;
                 }
             }
        }
    }

    /**
     * Branches on loadBy. Only QUERY, FILTER and VARIABLE are checked; any other or missing value
     * produces no error.
     */
    public void validateTableLoadBy(JsonNode config, FormValidationContext context, String fieldId, ValidationResponse response) {
        String loadBy = config.path("loadBy").asText();

        // Query
        if ("QUERY".equals(loadBy)) {
            String code = config.path("queryConfig").path("code").asText("");
            // Find query in context
            MedplatFormQueryMaster matchedQuery = null;
            // Takes the first fetched query whose code matches. A null fetched list or an
            // unmatched code, including an empty one, leaves matchedQuery null and reports
            // queryConfig.
            if (context.getFetchedQueries() != null) {
                for (MedplatFormQueryMaster q : context.getFetchedQueries()) {
                    if (code.equals(q.getQueryCode())) {
                        matchedQuery = q;
                        break;
                    }
                }
            }

            if (matchedQuery == null) {
                addError(response, fieldId, "queryConfig");
            } else {
                // Validate parameters
                // Config parameters keys
                Set<String> configParams = new HashSet<>();
                // Parameters count only when they form a JSON object. An array or a missing node
                // contributes no names.
                JsonNode paramsNode = config.path("queryConfig").path("parameters");
                if (paramsNode.isObject()) {
                    paramsNode.fieldNames().forEachRemaining(configParams::add);
                }

                Set<String> queryParams = extractQueryParams(matchedQuery);

                // Config and query parameters must match exactly
                boolean missingInQuery = configParams.stream().anyMatch(p -> !queryParams.contains(p)); // If config has extra param not in query
                // The two one-way checks together require set equality. Example: config {a}
                // against query params "a, b" leaves b unmatched in the config, so queryParameters
                // is reported.
                boolean missingInConfig = queryParams.stream().anyMatch(p -> !configParams.contains(p)); // If query has extra param not in config

                if (missingInQuery || missingInConfig) {
                    addError(response, fieldId, "queryParameters");
                }
            }
        }

        // FILTER
        else if ("FILTER".equals(loadBy)) {
            String filterUUID = config.path("filterUUID").asText("");
            // A FILTER field with id == filterUUID must exist in the field map
            boolean exists = false;
            // Any exception thrown while searching the field map is caught and leaves exists
            // false, so it ends in a filter error rather than propagating.
            if (context.getFormConfig().getFieldConfig() != null) {
                try {
                    if (context.getFieldMap() != null) {
                         // The match needs both a FILTER field type and an id equal to filterUUID.
                         // A field of another type with that id does not count.
                         exists = context.getFieldMap().values().stream().anyMatch(f -> "FILTER".equals(f.getFieldType()) && f.getId().equals(filterUUID));
                    }
                } catch (Exception e) {}
            }
            if (!exists) {
                addError(response, fieldId, "filter");
            }
        }

        // VARIABLE
        else if ("VARIABLE".equals(loadBy)) {
            String tableVar = config.path("tableVariable").asText();
            // The variable must be among the array-typed variable names, not merely any form
            // variable.
            if (!context.getFormVariableArrayNames().contains(tableVar)) {
                addError(response, fieldId, "variable");
            }
        }
    }

    /**
     * Collects the key of every entry in tableConfig.fields (entries without a key are skipped),
     * then checks the prefixConfig and suffixConfig lists against those keys. Only prefixConfig
     * also gets the structural check.
     */
    public void validateTableMobileConfig(JsonNode config, FormValidationContext context, String fieldId, ValidationResponse response) {
        JsonNode mobile = config.path("tableConfig").path("mobileConfig");
        // Valid fields in the table itself
        List<String> validTableKeys = new ArrayList<>();
        JsonNode fields = config.path("tableConfig").path("fields");
        if (fields.isArray()) {
            fields.forEach(f -> {
                if (f.has("key")) validTableKeys.add(f.get("key").asText());
            });
        }

        if (mobile.has("prefixConfig")) {
            validateMobileSubConfig(mobile.get("prefixConfig"), context, fieldId, response, "prefixConfig", validTableKeys);
            validatePrefixConfigStructure(mobile.get("prefixConfig"), fieldId, response);
        }
        if (mobile.has("suffixConfig")) {
            validateMobileSubConfig(mobile.get("suffixConfig"), context, fieldId, response, "suffixConfig", validTableKeys);
        }
    }

    /**
     * For each list item, resolves the operands of its appliedConditions and checks its fieldValue
     * against the table keys. The errorPrefix names the list in every error code, and a non-array
     * list is ignored.
     */
    private void validateMobileSubConfig(JsonNode configList, FormValidationContext context, String fieldId, ValidationResponse response, String errorPrefix, List<String> validTableKeys) {
        if (!configList.isArray()) return;
        for (JsonNode item : configList) {
            // 1. Conditions
            if (item.has("appliedConditions")) {
                List<JsonNode> flattened = conditionValidatorHelper.flattenConditions(item.get("appliedConditions"));
                for (JsonNode fs : flattened) {
                    // Check user operands in conditions
                    List<String> userOperands = conditionValidatorHelper.extractOperands(fs);
                    for (String op : userOperands) {
                         if (op != null && !"CUSTOM".equals(op)) {
                             if (op.startsWith("__formData__")) {
                                 // Matching is by substring, so any field name contained in the
                                 // operand counts. For example, a field named "a" satisfies
                                 // "__formData__.ab"; this is looser than the exact match used in
                                 // action checks.
                                 boolean exists = context.getAllFieldsWithBindTo().stream().anyMatch(f -> op.contains(f.getName()));
                                 if (!exists) addError(response, fieldId, errorPrefix + ":FIELD");
                             } else if (op.startsWith("__utilityData__")) {
                                 boolean exists = context.getFormVariableNames().stream().anyMatch(v -> op.contains(v));
                                 if (!exists) addError(response, fieldId, errorPrefix + ":VARIABLE");
                             } else if (op.startsWith("__routeData__")) {
                                 // A route matches when its "value" entry occurs within the
                                 // operand.
                                 boolean exists = context.getRouteList().stream().anyMatch(r -> op.contains(r.get("value")));
                                 if (!exists) addError(response, fieldId, errorPrefix + ":ROUTE");
                             } else {
                                 // Other operands must be table field keys when a fieldValue is set
                                 if (!op.trim().isEmpty() && item.has("fieldValue") && !validTableKeys.contains(op)) {
                                     addError(response, fieldId, errorPrefix + ":TABLE_FIELD");
                                 }
                             }
                         }
                    }
                }
            }

            // 2. FieldValue (Target Field)
            if (item.hasNonNull("fieldValue")) {
                String val = item.get("fieldValue").asText();
                if (!validTableKeys.contains(val)) {
                    addError(response, fieldId, errorPrefix + ":FIELD");
                }
            }
        }
    }

    /**
     * The entry at index 0 is the default prefix and needs only a non-null type. Every later entry
     * also needs a non-empty appliedConditions.conditions.options.
     */
    private void validatePrefixConfigStructure(JsonNode prefixConfig, String fieldId, ValidationResponse response) {
        if (!prefixConfig.isArray()) return;

        for (int i = 0; i < prefixConfig.size(); i++) {
            JsonNode prefix = prefixConfig.get(i);
            // Requirement: Type cannot be null, AppliedConditions cannot be empty (except at index 0)
            boolean hasType = prefix.has("type") && !prefix.get("type").isNull();
            boolean conditionInvalid = false;

            if (i != 0) {
                JsonNode conds = prefix.path("appliedConditions").path("conditions");
                 // A missing options node, or one of size 0, marks the entry invalid. size() is 0
                 // for non-container nodes, so a scalar options also fails.
                 if (conds.isMissingNode() || !conds.has("options") || conds.path("options").size() == 0) {
                     conditionInvalid = true;
                 }
            }

            // Invalid if !hasType OR (i != 0 && conditionInvalid)
             if (!hasType || conditionInvalid) {
                 // Each entry yields at most one error. Example: [{type: x}, {type: y} with no
                 // conditions] gives one "prefixConfig" error, for index 1.
                 if (i == 0) {
                     addError(response, fieldId, "prefixConfig:default"); // Default prefix value is invalid
                 } else {
                     addError(response, fieldId, "prefixConfig"); // Invalid prefix config
                 }
             }
        }
    }

    /**
     * Builds the query's parameter names from comma-separated lists, trimming each name. With only
     * params or only paramsMobile set, that list is used; with both, only names in both are kept
     * (params "a, b" and paramsMobile "b,c" give {b}). A null query, or one with neither list,
     * gives an empty set.
     */
    private Set<String> extractQueryParams(MedplatFormQueryMaster query) {
        Set<String> availableParams = new HashSet<>();
        if (query == null) return availableParams;
        String params = query.getParams();
        String paramsMobile = query.getParamsMobile();

        boolean hasParams = params != null && !params.trim().isEmpty();
        boolean hasParamsMobile = paramsMobile != null && !paramsMobile.trim().isEmpty();

        if (hasParams && !hasParamsMobile) {
            for (String p : params.split(",")) availableParams.add(p.trim());
        } else if (!hasParams && hasParamsMobile) {
            for (String p : paramsMobile.split(",")) availableParams.add(p.trim());
        } else if (hasParams && hasParamsMobile) {
            // Intersection
            Set<String> mobileParamsSet = new HashSet<>();
            for (String p : paramsMobile.split(",")) mobileParamsSet.add(p.trim());

            for (String p : params.split(",")) {
                String trimmed = p.trim();
                if (mobileParamsSet.contains(trimmed)) {
                    availableParams.add(trimmed);
                }
            }
        }
        return availableParams;
    }

    /**
     * Each call builds a new FieldError holding exactly one code, so repeated failures on the same
     * field become separate entries.
     */
    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }

    public TableValidationHelper(final ApiValidatorHelper apiValidatorHelper,
                                    final ConditionValidatorHelper conditionValidatorHelper) {
        this.apiValidatorHelper = apiValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
    }
}
