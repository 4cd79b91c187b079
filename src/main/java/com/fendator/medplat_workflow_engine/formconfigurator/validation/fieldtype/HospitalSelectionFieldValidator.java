/*
 * Validates the JSON configuration of one HOSPITAL_SELECTION form field by passing it, together
 * with the shared form context and the response, to four reusable rule helpers in turn: bindTo,
 * conditions, events and label media. Spring registers the class as a component, and Lombok's
 * generated constructor receives the helpers. getSupportedFieldTypes reports the single type
 * string this validator handles. validate adds no checks of its own, so every problem reported for
 * this field type comes from one of the helpers.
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

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Validator for HOSPITAL_SELECTION field type.
 *
 */
@Component
@AllArgsConstructor
public class HospitalSelectionFieldValidator implements FieldTypeValidator {

    /**
     * The helpers are assigned once through the constructor and only read afterwards, so this
     * class keeps no per-call state between validate calls.
     */
    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("HOSPITAL_SELECTION");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // The field identity falls back from id to fieldKey and then to the literal unknown, so
        // helper errors for a field with neither key are filed under unknown.
        String fieldId = config.has("id") ? config.get("id").asText() : (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");

        // Validate bindTo
        bindToValidatorHelper.validate(config, context, response, fieldId);

        // Shared validations
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // get returns null when the config has no events key, and that null is passed to the
        // helper unchanged.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);

    }

    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
}
