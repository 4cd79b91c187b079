/*
 * Validates the configuration of a PASSWORD form field by running four shared rule helpers in
 * turn: bind-to, condition, events, and label media. Every helper appends to the same
 * ValidationResponse and none stops the later ones, so a single call can report problems from all
 * four. No password-specific rule is checked beyond these helpers.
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

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PasswordFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("PASSWORD");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Takes "id" when present, otherwise "fieldKey", otherwise "unknown", so every helper
        // reports against the same identifier.
        String fieldId = config.has("id") ? config.get("id").asText() :
                (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");

        bindToValidatorHelper.validate(config, context, response, fieldId);

        conditionValidatorHelper.validate(config, context, response, fieldId);

        // get yields null if "events" is missing, so the helper may be handed null rather than an
        // empty node.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // Label media is checked last and against the whole config, after the event rules.
        labelMediaValidationHelper.validate(config, context, response, fieldId);
    }

    /**
     * Each code goes into its own FieldError with a one-element code set.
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
