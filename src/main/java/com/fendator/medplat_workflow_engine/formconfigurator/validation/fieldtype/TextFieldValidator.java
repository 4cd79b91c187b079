/*
 * Checks one SHORT_TEXT field's JSON configuration by passing the config, its resolved field id,
 * the shared context and the response through five injected rule helpers in a fixed order. It then
 * adds its own check that an optional "pattern" compiles as a Java regular expression. Nothing is
 * returned: every helper and the local check append errors to the same ValidationResponse, so
 * callers read that response after validate finishes.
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

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Validator for SHORT_TEXT (Text Field) components.
 *
 * <p>Checks: events, conditions, bindTo, label/media binding,
 * async validation, regex validity (if specified).</p>
 */
@Component
@RequiredArgsConstructor
public class TextFieldValidator implements FieldTypeValidator {

    /**
     * The Lombok-generated constructor injects all five helpers, and validate calls each one once
     * per field with the same arguments.
     */
    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;
    private final AsyncValidationHelper asyncValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // Registers this validator for the single exact type key "SHORT_TEXT".
        return Collections.singletonList("SHORT_TEXT");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // The id falls back from "id" to "fieldKey" to the literal "unknown", so every error still
        // carries an id. For example, {"fieldKey":"age"} yields "age". A key present with JSON
        // null yields the text "null", because has() is true and asText() on a null node returns
        // "null".
        String fieldId = config.has("id") ? config.get("id").asText()
                : config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown";

        // 1. bindTo exact binding
        bindToValidatorHelper.validate(config, context, response, fieldId);

        // 2. conditions & targetVariables
        conditionValidatorHelper.validate(config, context, response, fieldId);

        // 3. Events validation
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // 4. Label media exact binding
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // 5. async validation configuration
        asyncValidationHelper.validate(config, context, response, fieldId);

        // 6. regex must compile if user specified one
        if (config.has("pattern")) {
            // asText() means a non-string pattern is compiled in text form, so 5 is compiled as
            // "5".
            String regex = config.get("pattern").asText();
            try {
                // The compiled Pattern is discarded because only syntax is tested. Any exception,
                // such as a PatternSyntaxException for "[a-", becomes the single code
                // "regex:INVALID" and does not stop validation.
                Pattern.compile(regex);
            } catch (Exception e) {
                addError(response, fieldId, "regex:INVALID");
            }
        }
    }

    /**
     * Builds a new FieldError holding one code in a fresh mutable set. Each call adds a separate
     * FieldError, so two codes for one field are not merged here.
     */
    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError err = new FieldError();
        err.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        err.setErrorCodes(codes);
        response.addError(err);
    }
}
