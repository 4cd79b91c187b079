package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.models.MedplatFormQueryMaster;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.RequiredArgsConstructor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

// Validator for RELATION fields
// Validates relation-specific configuration including relationFor and relationWith
@Component
@RequiredArgsConstructor
@SuppressWarnings("java:S1871") // Ignore duplicate branches sonar error
public class RelationFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("RELATION");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Unlike most field validators, there is no fieldKey fallback here. A missing or null id
        // becomes "", so those errors carry an empty field id.
        String fieldId = config.path("id").asText("");

        // Validate bindTo
        bindToValidatorHelper.validate(config, context, response, fieldId);

        // Validate conditions
        conditionValidatorHelper.validate(config, context, response, fieldId);

        // Validate events
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // Validate relationFor and relationWith
        JsonNode relationConfig = config.path("relationConfig");
        // Relation targets are checked only when relationConfig is a JSON object. A missing or
        // non-object relationConfig produces no relation errors at all.
        if (relationConfig.isObject()) {
            validateRelationTarget(relationConfig.path("relationFor"), context, response, fieldId, "relationFor");
            validateRelationTarget(relationConfig.path("relationWith"), context, response, fieldId, "relationWith");
        }
    }

    // Validates a relation target (relationFor or relationWith)
    // Checks query references, parameter types, and query parameters match query requirements
    private void validateRelationTarget(JsonNode targetConfig, FormValidationContext context,
                                        ValidationResponse response, String fieldId, String targetName) {
        // path() never returns null, so a missing target arrives as a missing node. Any non-object
        // target is skipped without an error.
        if (targetConfig == null || targetConfig.isNull() || !targetConfig.isObject()) {
            return;
        }

        String sourceType = targetConfig.path("sourceType").asText("");

        // A sourceType other than QUERY or VARIABLE skips the source checks. It still goes through
        // the param-type and appliedConditions checks further down.
        if ("QUERY".equals(sourceType)) {
            // Validate query exists
            String queryCode = targetConfig.path("queryCode").asText("");
            if (!queryCode.isEmpty()) {
                List<MedplatFormQueryMaster> fetchedQueries = context.getFetchedQueries();
                Optional<MedplatFormQueryMaster> matchedQueryOpt = Optional.empty();
                if (fetchedQueries != null) {
                    // The first query whose code matches is used. A null query list makes every
                    // queryCode report queryNotFound.
                    matchedQueryOpt = fetchedQueries.stream()
                            .filter(q -> queryCode.equals(q.getQueryCode()))
                            .findFirst();
                }

                if (matchedQueryOpt.isEmpty()) {
                    addError(response, fieldId, "relation:" + targetName + ":queryNotFound");
                } else {
                    // Validate query params match the query's expected params
                    MedplatFormQueryMaster matchedQuery = matchedQueryOpt.get();
                    Set<String> availableParams = extractQueryParams(matchedQuery);

                    // Get the params provided in the field config
                    Set<String> parameters = new HashSet<>();
                    JsonNode paramsNode = targetConfig.path("queryParams");
                    if (paramsNode.isObject()) {
                        paramsNode.fieldNames().forEachRemaining(parameters::add);
                    }

                    // Check all provided params are available in the query
                    boolean missingInQuery = parameters.stream().anyMatch(p -> !availableParams.contains(p));

                    // Check if config is missing any query param (loggedInUserId is optional)
                    boolean missingInConfig = availableParams.stream().anyMatch(p -> !parameters.contains(p) && !"loggedInUserId".equals(p));

                    // Both checks must pass - if either fails, add error
                    if (missingInQuery || missingInConfig) {
                        // Both mismatch directions report the same single code,
                        // "relation:<target>:queryParams".
                        addError(response, fieldId, "relation:" + targetName + ":queryParams");
                    }
                }
            } else {
                addError(response, fieldId, "relation:" + targetName + ":queryCodeRequired");
            }
        } else if ("VARIABLE".equals(sourceType)) {
            // Validate variable exists (only variables with the __utilityData__ prefix are checked)
            String variableName = targetConfig.path("variableName").asText("");
            if (variableName.isEmpty()) {
                addError(response, fieldId, "relation:" + targetName + ":variableNameRequired");
            } else if (variableName.startsWith("__utilityData__")) {
                // The prefix plus its dot is stripped. For example, "__utilityData__.age" is
                // looked up as "age", and the bare prefix as "".
                String varName = variableName.replaceFirst("^__utilityData__\\.?", "");
                boolean exists = false;
                // A null variable list counts as "not found", so every prefixed variable gets an
                // error.
                if (context.getFormVmVariablesWithoutObject() != null) {
                    exists = context.getFormVmVariablesWithoutObject().contains(varName);
                }

                if (!exists) {
                    addError(response, fieldId, "relation:" + targetName + ":variableNotFound");
                }
            }
            // Non-__utilityData__ variables are skipped for validation
        }

        // Validate query params types
        JsonNode queryParamsNode = targetConfig.path("queryParams");
        JsonNode queryParamsTypeNode = targetConfig.path("queryParamsType");

        // This runs for every sourceType, after the source checks above. Each non-special key is
        // checked against its declared type.
        if (queryParamsNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = queryParamsNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String key = entry.getKey();

                // Skip special params
                if (isSpecialParam(key)) {
                    continue;
                }

                String paramValue = entry.getValue().asText("");
                // A key with no entry in queryParamsType gets type "". checkParam ignores that
                // type, so the key is not checked.
                String paramType = queryParamsTypeNode.path(key).asText("");

                checkParam(paramValue, paramType, context, response, fieldId, targetName);
            }
        }

        // Validate applied conditions using ConditionValidatorHelper
        JsonNode appliedConditions = targetConfig.path("appliedConditions");
        // Conditions are checked only when "conditions" is present and not JSON null. Each
        // flattened condition is checked with a target-specific error prefix.
        if (appliedConditions.isObject() && appliedConditions.has("conditions") && !appliedConditions.get("conditions").isNull()) {
            List<JsonNode> flattened = conditionValidatorHelper.flattenConditions(appliedConditions.get("conditions"));

            for (JsonNode fv : flattened) {
                conditionValidatorHelper.checkOperands(fv, context, response, fieldId, "relation:" + targetName + ":appliedConditions");
            }
        }
    }

    // Checks query parameter value against its type
    // FIELD: validates field exists; VARIABLE: validates variable exists; ROUTE: validates route exists
    private void checkParam(String paramValue, String paramType, FormValidationContext context,
                            ValidationResponse response, String fieldId, String targetName) {
        // Empty values are accepted for every type.
        if (paramValue == null || paramValue.isEmpty()) {
            return;
        }

        // Only FIELD, VARIABLE and ROUTE are checked. Any other type passes without an error.
        if ("FIELD".equals(paramType)) {
            // FIELD param: check if field exists
            boolean exists = false;
            if (context.getAllFieldsWithBindTo() != null) {
                // Values are matched against field names. A null field list means the check always
                // fails.
                exists = context.getAllFieldsWithBindTo().stream()
                        .anyMatch(f -> paramValue.equals(f.getName()));
            }

            if (!exists) {
                // There is no colon between the target and "Param". For example, the code reads
                // "relation:relationForParam:FIELD".
                addError(response, fieldId, "relation:" + targetName + "Param:FIELD");
            }

        } else if ("VARIABLE".equals(paramType)) {
            // VARIABLE param: check if variable exists
            boolean exists = false;
            if (context.getFormVariableNames() != null) {
                exists = context.getFormVariableNames().contains(paramValue);
            }

            if (!exists) {
                addError(response, fieldId, "relation:" + targetName + "Param:VARIABLE");
            }
        } else if ("ROUTE".equals(paramType)) {
            // ROUTE param: check if route exists in routeList
            boolean exists = false;
            if (context.getRouteList() != null) {
                // Routes are matched on their "value" entry. A null route list means the check
                // always fails.
                exists = context.getRouteList().stream()
                        .anyMatch(r -> paramValue.equals(r.get("value")));
            }

            if (!exists) {
                addError(response, fieldId, "relation:" + targetName + "Param:ROUTE");
            }
        }
    }

    // Extracts query parameters from a query
    // If both params and paramsMobile are provided, return those in both (intersection)
    // If only one is provided, return from that one
    // If neither is provided, return an empty set
    private Set<String> extractQueryParams(MedplatFormQueryMaster query) {
        // Blank strings count as absent. Example: params "a, b" with paramsMobile "b,c" gives {b}.
        // Params "a" with a blank paramsMobile gives {a}. Two blanks give an empty set, which the
        // config must then also match.
        if (query == null) {
            return new HashSet<>();
        }

        Set<String> availableParams = new HashSet<>();
        String params = query.getParams();
        String paramsMobile = query.getParamsMobile();
        boolean hasParams = params != null && !params.trim().isEmpty();
        boolean hasParamsMobile = paramsMobile != null && !paramsMobile.trim().isEmpty();

        if (hasParams && !hasParamsMobile) {
            for (String p : params.split(",")) {
                availableParams.add(p.trim());
            }
        } else if (!hasParams && hasParamsMobile) {
            for (String p : paramsMobile.split(",")) {
                availableParams.add(p.trim());
            }
        } else if (hasParams) {
            // Both provided, return intersection (params that exist in both)
            Set<String> mobileParams = new HashSet<>();
            for (String p : paramsMobile.split(",")) {
                mobileParams.add(p.trim());
            }

            for (String p : params.split(",")) {
                if (mobileParams.contains(p.trim())) {
                    availableParams.add(p.trim());
                }
            }
        }

        return availableParams;
    }

    // Checks if a query parameter is a special system parameter
    private boolean isSpecialParam(String key) {
        // These keys skip the param-type check. Only loggedInUserId is also excused from the
        // "missing in config" check.
        return "limit_offset".equals(key) ||
                "searchString".equals(key) ||
                "loggedInUserId".equals(key) ||
                "__fieldValue__".equals(key);
    }

    // Adds an error to the response
    private void addError(ValidationResponse response, String fieldId, String code) {
        // Each call adds its own FieldError holding one code. The same field can therefore appear
        // in several errors.
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
}
