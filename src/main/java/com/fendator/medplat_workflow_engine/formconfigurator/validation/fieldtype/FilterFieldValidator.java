/*
 * Validates a FILTER field's configuration against what the form defines. After the common
 * binding, condition and event checks, it walks each filter query. Parameters typed FIELD,
 * VARIABLE or ROUTE must point at an existing bound field name, form variable or route value, and
 * each run condition's operands go through the condition helper. The same parameter checks run on
 * the mobile query config with MOBILE-tagged codes. Finally, every id in the fields array must
 * match a bound field's id, and each failure becomes its own FieldError in the shared response.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FilterFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("FILTER");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // There is no fieldKey fallback here; a missing id yields path's missing node, whose
        // asText is "".
        String fieldId = config.path("id").asText();

        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // A filterQueries value that is not an array is ignored without any error.
        if (config.has("filterQueries") && config.get("filterQueries").isArray()) {
            for (JsonNode query : config.get("filterQueries")) {
                // Parameter checks need an object, but queries without one still reach the
                // runCondition check below.
                if (query.has("parameters") && query.get("parameters").isObject()) {
                    JsonNode params = query.get("parameters");
                    // path never returns null, so a missing parametersType map makes every type
                    // read as "" and then no parameter is checked.
                    JsonNode parametersType = query.path("parametersType");

                    Iterator<String> keys = params.fieldNames();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Reserved parameter names are skipped and never checked against fields,
                        // variables or routes.
                        if (isSpecialParam(key)) continue;

                        String paramValue = params.path(key).asText("");
                        String paramType = parametersType.path(key).asText("");

                        // Parameters of any other type, including an empty one, pass unchecked.
                        // Example: parameters {"p1":"age"} with types {"p1":"FIELD"} pass only if
                        // some bound field is named "age".
                        if ("FIELD".equals(paramType)) {
                            // FIELD parameters are matched by field name, while the fields array
                            // further down is matched by field id.
                            if (context.getAllFieldsWithBindTo().stream().noneMatch(f -> f.getName().equals(paramValue))) {
                                addError(response, fieldId, "query:FIELD");
                            }
                        } else if ("VARIABLE".equals(paramType)) {
                            if (!context.getFormVariableNames().contains(paramValue)) {
                                addError(response, fieldId, "query:VARIABLE");
                            }
                        } else if ("ROUTE".equals(paramType)) {
                            // Routes are maps compared on their "value" entry; calling equals on
                            // paramValue means a route lacking that entry simply does not match.
                            boolean exists = context.getRouteList().stream().anyMatch(r -> paramValue.equals(r.get("value")));
                            if (!exists) {
                                addError(response, fieldId, "query:ROUTE");
                            }
                        }
                    }
                }
                if (query.has("runCondition") && !query.get("runCondition").isNull()) {
                    // The helper flattens the run condition into a list of nodes, and each node's
                    // operands are checked under the label "runCondition".
                    List<JsonNode> flattened = conditionValidatorHelper.flattenConditions(query.get("runCondition"));
                    for (JsonNode fv : flattened) {
                        conditionValidatorHelper.checkOperands(fv, context, response, fieldId, "runCondition");
                    }
                }
            }
        }

        //mobile config query params
        if (config.has("mobileConfig") && config.get("mobileConfig").isObject()) {
            JsonNode mobileConfig = config.get("mobileConfig");
            // Mobile config holds one queryConfig object rather than a list; if any level is not
            // an object, the whole mobile block is skipped.
            if (mobileConfig.has("queryConfig") && mobileConfig.get("queryConfig").isObject()) {
                JsonNode mobileQueryConfig = mobileConfig.get("queryConfig");
                if (mobileQueryConfig.has("parameters") && mobileQueryConfig.get("parameters").isObject()) {
                    JsonNode mobileParams = mobileQueryConfig.get("parameters");
                    JsonNode mobileParametersType = mobileQueryConfig.path("parametersType");

                    Iterator<String> mobileKeys = mobileParams.fieldNames();
                    while (mobileKeys.hasNext()) {
                        String key = mobileKeys.next();
                        if (isSpecialParam(key)) continue;

                        String paramValue = mobileParams.path(key).asText("");
                        String paramType = mobileParametersType.path(key).asText("");

                        // Same rules as the web query parameters, but the codes carry a MOBILE
                        // segment so callers can tell the two sources apart.
                        if ("FIELD".equals(paramType)) {
                            if (context.getAllFieldsWithBindTo().stream().noneMatch(f -> f.getName().equals(paramValue))) {
                                addError(response, fieldId, "query:MOBILE:FIELD");
                            }
                        } else if ("VARIABLE".equals(paramType)) {
                            if (!context.getFormVariableNames().contains(paramValue)) {
                                addError(response, fieldId, "query:MOBILE:VARIABLE");
                            }
                        } else if ("ROUTE".equals(paramType)) {
                            boolean exists = context.getRouteList().stream().anyMatch(r -> paramValue.equals(r.get("value")));
                            if (!exists) {
                                addError(response, fieldId, "query:MOBILE:ROUTE");
                            }
                        }
                    }
                }
            }
        }

        if (config.has("fields") && config.get("fields").isArray()) {
            for (JsonNode fieldNode : config.get("fields")) {
                // Each entry's text must equal the id of a bound field; one error is added per
                // unmatched entry.
                String refFieldId = fieldNode.asText();
                boolean exists = context.getAllFieldsWithBindTo().stream().anyMatch(f -> f.getId().equals(refFieldId));
                if (!exists) {
                    addError(response, fieldId, "filter:FIELD");
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match against four reserved names; any other key is validated by its
     * declared type.
     */
    private boolean isSpecialParam(String key) {
        return "limit_offset".equals(key) || "searchString".equals(key) ||
                "loggedInUserId".equals(key) || "__fieldValue__".equals(key);
    }

    /**
     * Builds a FieldError holding exactly one code for this field and appends it, so repeated
     * failures add repeated entries.
     */
    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
}
