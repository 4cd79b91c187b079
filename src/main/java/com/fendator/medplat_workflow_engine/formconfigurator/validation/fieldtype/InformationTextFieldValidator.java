/*
 * Validates an INFORMATION_TEXT field by running the bindTo, condition and event helpers. Then,
 * for dynamic content, it checks that the variable names the config refers to exist in the form
 * context. infoDropdown is checked whenever isStaticOrDynamic is DYNAMIC, and
 * alertSubtitleDropdown is checked in addition only when sourceValueType is alert. No label media
 * helper runs for this type, unlike the display validator.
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
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Validator for INFORMATION_TEXT field type.
 *
 */
@Component
@AllArgsConstructor
public class InformationTextFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("INFORMATION_TEXT");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Without an id the field id is empty, so any error for this field carries an empty
        // identifier.
        String fieldId = config.has("id") ? config.get("id").asText() : "";

        // Shared validations
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);


        // The match is exact and case-sensitive, so Dynamic or dynamic leave the field unchecked.
        if ("DYNAMIC".equals(config.path("isStaticOrDynamic").asText())) {
            String infoDropdown = config.path("infoDropdown").asText();
            if (!context.getFormVariableNames().contains(infoDropdown)) {
                addError(response, fieldId, "infoDropdown");
            }
            // This check does not depend on the infoDropdown result. A dynamic alert field with
            // both names unknown therefore gets two separate errors, coded infoDropdown and
            // alertSubtitleDropdown.
            if ("alert".equals(config.path("sourceValueType").asText())) {
                String alertSubtitleDropdown = config.path("alertSubtitleDropdown").asText();
                if (!context.getFormVariableNames().contains(alertSubtitleDropdown)) {
                    addError(response, fieldId, "alertSubtitleDropdown");
                }
            }
        }

    }

    /**
     * Wraps one code in a fresh set on a new FieldError for the field and adds it to the response;
     * repeated calls add separate errors.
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
