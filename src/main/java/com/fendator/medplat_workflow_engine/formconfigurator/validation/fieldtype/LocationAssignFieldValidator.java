/*
 * Validates the JSON configuration of one LOCATION_ASSIGN form field by delegating, in order, to
 * the bindTo, condition, event and label media helpers. Each helper gets the same config, context,
 * response and field id. The class is a Spring component built by a Lombok constructor from those
 * helpers, and getSupportedFieldTypes returns the one type string it covers. validate applies no
 * extra rule of its own, so its results are exactly what the helpers add.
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
 * Validator for LOCATION_ASSIGN field type.
 *
 */
@Component
@AllArgsConstructor
public class LocationAssignFieldValidator implements FieldTypeValidator {

    /**
     * The helpers are injected once and only read afterwards, so the validator itself carries
     * nothing from one validate call to the next.
     */
    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("LOCATION_ASSIGN");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // The field identity is taken from id, else from fieldKey, else the literal unknown, so
        // helper errors always name some field even when both keys are missing.
        String fieldId = config.has("id") ? config.get("id").asText() : (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");

        // Shared validations
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // With no events key in the config, get returns null and the helper is called with that
        // null.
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
