/*
 * Checks a LONG_TEXT field's JSON configuration. The bindTo, condition, event, label/media and
 * async-validation helpers run in that order against one shared FormValidationContext and
 * ValidationResponse. The optional pattern string is then compiled to confirm it is a valid Java
 * regular expression. Only the regex check is done in this class itself, and its failure is
 * recorded through the local addError.
 */
package com.fendator.medplat_workflow_engine.formconfigurator.validation.fieldtype;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.FieldError;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.rules.AsyncValidationHelper;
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
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

// Validator for LONG_TEXT fields (TEXTAREA)
// Validates long text area-specific configuration including regex, asyncValidation, and other common properties
@Component
@RequiredArgsConstructor
public class TextAreaFieldValidator implements FieldTypeValidator {

    /**
     * Five final helpers injected through the Lombok constructor; the class keeps no other state.
     */
    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;
    private final AsyncValidationHelper asyncValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("LONG_TEXT");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Resolves id, then fieldKey, then "unknown"; for example, a config holding only fieldKey
        // "notes" files its errors under "notes".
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

        // Validate asyncValidation if present
        asyncValidationHelper.validate(config, context, response, fieldId);

        // Validate regex pattern if present
        if (config.has("pattern")) {
            String regex = config.get("pattern").asText();
            try {
                // Compiles only to test the syntax and discards the result; for example, "[0-9"
                // fails as an unclosed character class while "^[0-9]{6}$" passes. The regex is
                // never matched against any value here.
                Pattern.compile(regex);
            } catch (Exception e) {
                // Any exception from compiling becomes the single code regex:INVALID, and the
                // exception detail is not kept.
                addError(response, fieldId, "regex:INVALID");
            }
        }
    }

    // Adds an error to the response
    private void addError(ValidationResponse response, String fieldId, String code) {
        // Builds a fresh FieldError holding a one-element code set; combining it with other errors
        // for the same field is up to ValidationResponse.addError.
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
}
