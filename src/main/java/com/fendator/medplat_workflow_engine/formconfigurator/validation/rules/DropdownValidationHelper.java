package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Options of selection fields (dropdown, radio): options built by a query, and static options.
 */
@Component
@RequiredArgsConstructor
public class DropdownValidationHelper {

    private final TableValidationHelper tableValidationHelper;

    /**
     * Options from a query follow the rule of a table loaded by QUERY: queryConfig.code must be
     * the code of one of the form's queries ("queryConfig"), and queryConfig.parameters must have
     * exactly that query's parameters ("queryParameters").
     */
    public void validateQueryConfig(JsonNode config, FormValidationContext context, ValidationResponse response, String fieldId) {
        ObjectNode queryLoad = JsonNodeFactory.instance.objectNode();
        queryLoad.put("loadBy", "QUERY");
        queryLoad.set("queryConfig", config.get("queryConfig"));
        tableValidationHelper.validateTableLoadBy(queryLoad, context, fieldId, response);
    }

    /**
     * Options of type staticOptions, and query options with additionalStaticOptionsRequired, need
     * at least one static option ("staticOptions:EMPTY"). Every static option needs a non-blank key
     * and value ("staticOptions:KEY_VALUE").
     */
    public void validateStaticOptions(JsonNode config, ValidationResponse response, String fieldId, String optionsType) {
        JsonNode options = config.path("staticOptions");
        boolean required = "staticOptions".equals(optionsType)
                || ("queryBuilder".equals(optionsType) && config.path("additionalStaticOptionsRequired").asBoolean(false));
        if (required && (!options.isArray() || options.isEmpty())) {
            response.addError(new FieldError(fieldId, Set.of("staticOptions:EMPTY")));
        }
        if (options.isArray()) {
            for (JsonNode option : options) {
                if (option.path("key").asText("").isBlank() || option.path("value").asText("").isBlank()) {
                    response.addError(new FieldError(fieldId, Set.of("staticOptions:KEY_VALUE")));
                    return;
                }
            }
        }
    }
}
