/*
 * Validates the configuration of a NUMBER form field by running five shared rule helpers and then,
 * only when its bounds are dynamic, checking that each min and max reference resolves within the
 * form. All helpers and bound checks write into the same ValidationResponse, and none of them
 * stops the others, so one call can record several errors for one field. The field id is worked
 * out once and handed to every step, so all errors carry the same identifier.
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

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class NumberFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;
    private final AsyncValidationHelper asyncValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        return Collections.singletonList("NUMBER");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Uses "id" if present, else "fieldKey", else the literal "unknown", so errors are still
        // attributed when the config has neither key.
        String fieldId = config.has("id") ? config.get("id").asText() :
                (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");

        bindToValidatorHelper.validate(config, context, response, fieldId);

        conditionValidatorHelper.validate(config, context, response, fieldId);

        // Only the "events" subnode is passed, and get returns null when it is absent, so the
        // helper can receive null here.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        labelMediaValidationHelper.validate(config, context, response, fieldId);

        asyncValidationHelper.validate(config, context, response, fieldId);

        // Optional: Min / Max value variable validation
        if ("DYNAMIC".equals(config.path("isStaticOrDynamic").asText())) {

            String min = config.path("min").asText();
            String max = config.path("max").asText();

            validateBound(min, context, fieldId, response);
            validateBound(max, context, fieldId, response);
        }
    }

    /**
     * An empty bound is skipped, and a path that starts with neither prefix is accepted without
     * error. For example "__formData__.age" passes only if some field with a bindTo is named
     * exactly "__formData__.age".
     */
    private void validateBound(String path, FormValidationContext context, String fieldId, ValidationResponse response) {

        if (path == null || path.isEmpty()) {
            return;
        }

        Set<String> formVars = context.getFormVariableNames();

        // The full prefixed path is looked up in the form variable names, so the match is on the
        // whole string, prefix included.
        if (path.startsWith("__utilityData__.") && !formVars.contains(path)) {
            addError(response, fieldId, "Dynamic:VARIABLE");
        }

        if (path.startsWith("__formData__.")) {

            boolean exists = context.getAllFieldsWithBindTo()
                    .stream()
                    .anyMatch(f -> f.getName().equals(path));

            if (!exists) {
                addError(response, fieldId, "Dynamic:FIELD");
            }
        }
    }

    /**
     * Each call adds a separate FieldError holding one code, so a min and a max that both fail
     * produce two errors with the same field id.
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
