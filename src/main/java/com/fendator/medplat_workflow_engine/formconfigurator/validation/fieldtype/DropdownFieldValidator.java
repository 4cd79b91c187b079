/*
 * Validates a DROPDOWN field's configuration and adds errors to the shared ValidationResponse.
 * After the common binding, condition, event and label-media checks, it validates the query config
 * only when options come from a query builder. It validates static options for every options type.
 * Finally it checks that each image referenced by a static option is among the form's known media
 * UUIDs.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.DropdownValidationHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.LabelMediaValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DropdownFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    private final DropdownValidationHelper dropdownValidationHelper;

    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("DROPDOWN");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {

        String fieldId = config.has("id") ? config.get("id").asText()
                : config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown";
        // Read once up front because it both selects the query check and is passed to the
        // static-option helper; a missing optionsType becomes "".
        String optionsType = config.path("optionsType").asText("");

        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // Only the exact, case-sensitive value "queryBuilder" triggers query validation.
        if ("queryBuilder".equals(optionsType)) {
            dropdownValidationHelper.validateQueryConfig(config, context, response, fieldId);
        }

        // Runs for every options type, including "", with the type passed along so the helper can
        // decide what applies.
        dropdownValidationHelper.validateStaticOptions(config, response, fieldId, optionsType);

        if (config.has("staticOptions")) {
            for (JsonNode option : config.path("staticOptions")) {
                // asText(null) yields null for a missing imageMediaUUID, and the next check also
                // skips empty strings, so only options that actually name an image are looked up.
                String uuid = option.path("imageMediaUUID").asText(null);
                if (uuid != null && !uuid.isEmpty()) {
                    if (!context.getMediaUuids().contains(uuid)) {
                        // One error is added per unknown image, so two options with unknown images
                        // produce two separate FieldError entries carrying the same code.
                        addError(response, fieldId, "staticOptions:MEDIA");
                    }
                }
            }
        }
    }

    /**
     * Wraps a single error code in a new FieldError for this field and appends it to the response.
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
