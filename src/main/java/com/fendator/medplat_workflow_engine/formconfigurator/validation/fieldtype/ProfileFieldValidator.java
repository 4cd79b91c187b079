/*
 * Validates the configuration of a PROFILE form field by passing it through the shared bind-to,
 * condition and event rule helpers, in that order. The helpers all append to the same
 * ValidationResponse and none prevents the next from running, so every error found is reported
 * together. No profile-specific rules are checked beyond these three helpers.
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
public class ProfileFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("PROFILE");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Chooses "id", then "fieldKey", then the literal "unknown", giving each helper a non-null
        // identifier to tag its errors with.
        String fieldId = config.has("id") ? config.get("id").asText() :
                (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");

        bindToValidatorHelper.validate(config, context, response, fieldId);

        conditionValidatorHelper.validate(config, context, response, fieldId);

        // Passes just the "events" subnode, which is null when the config has no such key.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
    }

    /**
     * Creates a FieldError holding a single code and adds it to the shared response.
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
