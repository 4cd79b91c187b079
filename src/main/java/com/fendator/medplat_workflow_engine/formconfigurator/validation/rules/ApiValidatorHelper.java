package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Checks a FORM_API action (button or icon click, table action) against the form's APIs, as the
 * FORM_API source of a map field is checked.
 */
@Component
public class ApiValidatorHelper {

    /**
     * An unset code passes. A code that is neither an internal nor an external API of the form
     * gives prefix + "clickConfig:apiNotFound". With a stored definition, the action's
     * pathParameters and queryParameters keys must match the definition's both ways
     * (loggedInUserId need not be configured), else prefix + "clickConfig:pathParameters" or
     * "clickConfig:queryParameters".
     */
    public void validateApiAction(String apiCode, JsonNode actionConfig, FormValidationContext context,
                                  ValidationResponse response, String fieldId, String prefix) {
        if (apiCode == null || apiCode.isEmpty()) {
            return;
        }
        if (!context.getInternalApiCodes().contains(apiCode) && !context.getExternalApiCodes().contains(apiCode)) {
            addError(response, fieldId, prefix + "clickConfig:apiNotFound");
            return;
        }
        JsonNode definition = context.getApiDefinitions().get(apiCode);
        if (definition == null) {
            return;
        }
        for (String kind : new String[]{"pathParameters", "queryParameters"}) {
            Set<String> defined = definedParams(definition.path(kind));
            Set<String> configured = new HashSet<>();
            actionConfig.path(kind).fieldNames().forEachRemaining(configured::add);
            boolean extra = !defined.containsAll(configured);
            boolean missing = defined.stream().anyMatch(p -> !configured.contains(p) && !"loggedInUserId".equals(p));
            if (extra || missing) {
                addError(response, fieldId, prefix + "clickConfig:" + kind);
            }
        }
    }

    /**
     * A definition lists parameters as object keys or as comma-separated text ("id, name").
     */
    private Set<String> definedParams(JsonNode params) {
        Set<String> names = new HashSet<>();
        if (params.isObject()) {
            params.fieldNames().forEachRemaining(names::add);
        } else if (params.isTextual()) {
            for (String name : params.asText().split(",")) {
                if (!name.isBlank()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    private void addError(ValidationResponse response, String fieldId, String code) {
        response.addError(new FieldError(fieldId, Set.of(code)));
    }
}
