/*
 * Checks a SCHOOL_SELECTION field's JSON configuration by passing it through the bindTo,
 * condition, event and label/media helpers in turn, all sharing one FormValidationContext and one
 * ValidationResponse. No check specific to school selection is made here. The field identifier
 * resolved at the start is what ties every helper's errors to this field.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.BindToValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.ConditionValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.EventValidatorHelper;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.LabelMediaValidationHelper;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.RequiredArgsConstructor;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

// Validator for SCHOOL_SELECTION fields
// Validates school selection field configuration including label/media
@Component
@RequiredArgsConstructor
public class SchoolSelectionFieldValidator implements FieldTypeValidator {

    /**
     * Four final helpers, injected through the Lombok constructor; no other state is kept.
     */
    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("SCHOOL_SELECTION");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Falls back from id to fieldKey to "unknown", so the identifier is never Java null.
        // Events is passed as null when the key is absent, because JsonNode.get returns null for a
        // missing property.
        String fieldId = config.has("id") ? config.get("id").asText() :
                (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");

        // Validate bindTo
        bindToValidatorHelper.validate(config, context, response, fieldId);

        // Validate conditions
        conditionValidatorHelper.validate(config, context, response, fieldId);

        // Validate events
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // Validate label and media
        labelMediaValidationHelper.validate(config, context, response, fieldId);
    }

    // Adds an error to the response
    private void addError(ValidationResponse response, String fieldId, String code) {
        // Each call builds its own FieldError holding its own one-element code set; whether
        // entries for the same field are combined is left to ValidationResponse.addError.
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
}
