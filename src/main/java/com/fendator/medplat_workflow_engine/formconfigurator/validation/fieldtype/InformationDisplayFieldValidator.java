/*
 * Validates an INFORMATION_DISPLAY field. The shared bindTo, condition, event and label media
 * helpers run first against the same response. Then, when the field draws its content from a
 * variable, the named infoVariable must be one of the form's variable names. A failed lookup adds
 * a FieldError coded infoVariable under the field id, alongside anything the helpers reported.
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
 * Validator for INFORMATION_DISPLAY field type.
 *
 */
@Component
@AllArgsConstructor
public class InformationDisplayFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("INFORMATION_DISPLAY");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // A missing id gives an empty field id; there is no fieldKey fallback here.
        String fieldId = config.has("id") ? config.get("id").asText() : "";

        // Shared validations
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // If the config has no events key, get returns null and that null is what the helper
        // receives.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // 1. Info variable reference check
        if ("VARIABLE".equals(config.path("sourceType").asText())) {
            // A missing infoVariable reads as an empty string and is looked up like any other
            // name.
            String infoVar = config.path("infoVariable").asText();
            if (!context.getFormVariableNames().contains(infoVar)) {
                addError(response, fieldId, "infoVariable");
            }
        }
    }

    /**
     * Builds a new FieldError whose code set holds only the given code and adds it to the
     * response, one error per call.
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
