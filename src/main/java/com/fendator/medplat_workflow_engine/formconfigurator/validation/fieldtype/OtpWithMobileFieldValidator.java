/*
 * Validates the configuration of an OTP_WITH_MOBILE form field using only the shared bind-to,
 * condition and event rule helpers, run in that order. All three write into one ValidationResponse
 * and none short-circuits the others, so errors from every helper are collected in a single pass.
 * Nothing specific to the mobile part of the field is checked here.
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

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class OtpWithMobileFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("OTP_WITH_MOBILE");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // The identifier comes from "id", then "fieldKey", and is "unknown" when neither exists,
        // so errors are never left without a field id.
        String fieldId = config.has("id") ? config.get("id").asText() :
                (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");

        bindToValidatorHelper.validate(config, context, response, fieldId);

        conditionValidatorHelper.validate(config, context, response, fieldId);

        // The helper receives only the "events" subnode, which is null when the key is missing.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
    }

    /**
     * Builds one FieldError carrying exactly one error code and appends it to the response.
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
