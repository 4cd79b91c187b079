/*
 * Validates a blood-pressure field's JSON config, first running the shared bind-to, condition,
 * event and label-media helpers. It then checks the systolic and diastolic limits whose mode is
 * DYNAMIC. In that mode the Min and Max values are treated as paths and checked against the
 * context: utility-data paths against the form variable names, and form-data paths against the
 * names of fields that have a bind-to. Each failed lookup appends its own FieldError with a
 * Dynamic: code naming the reading.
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spring bean; its four helpers are injected through its only constructor.
 */
@Component
public class BloodPressureFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // Immutable single-entry list with the BLOOD_PRESSURE type code.
        return Collections.singletonList("BLOOD_PRESSURE");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // A missing id gives an empty field id; this validator has no fieldKey fallback.
        String fieldId = config.has("id") ? config.get("id").asText() : "";
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // get yields null for an absent events key, and that null goes to the helper unchanged.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // Key names are built by concatenation; for example, systolic gives systolicMinMaxMode,
        // systolicMin and systolicMax.
        List<String> prefixes = Arrays.asList("systolic", "diastolic");

        for (String prefix : prefixes) {
            // A missing mode reads as an empty string, so only the exact text DYNAMIC triggers the
            // bound checks, and any other mode skips both limits.
            String mode = config.path(prefix + "MinMaxMode").asText();

            if ("DYNAMIC".equals(mode)) {
                String minPath = config.path(prefix + "Min").asText("");
                String maxPath = config.path(prefix + "Max").asText("");

                // Min and max share one error code per prefix, so a bad min and a bad max produce
                // two FieldErrors with the same code.
                validateBound(minPath, context, response, fieldId, prefix);
                validateBound(maxPath, context, response, fieldId, prefix);
            }
        }
    }

    /**
     * Checks one dynamic limit path; an empty path means no limit was set and is accepted without
     * error.
     */
    private void validateBound(String path, FormValidationContext context, ValidationResponse response, String fieldId, String prefix) {
        if (path.isEmpty()) return;

        // Check Utility Variables
        if (path.startsWith("__utilityData__.") && !context.getFormVariableNames().contains(path)) {
            addError(response, fieldId, "Dynamic:" + prefix.toUpperCase() + ":VARIABLE");
        }

        // Check Form Data Fields
        if (path.startsWith("__formData__.")) {
            boolean exists = context.getAllFieldsWithBindTo().stream()
                    .anyMatch(f -> f.getName().equals(path));
            if (!exists) {
                addError(response, fieldId, "Dynamic:" + prefix.toUpperCase() + ":FIELD");
            }
        }
    }

    /**
     * Creates one FieldError per call with a single code; entries for the same field are never
     * merged.
     */
    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }

    public BloodPressureFieldValidator(final EventValidatorHelper eventValidatorHelper,
                                       final ConditionValidatorHelper conditionValidatorHelper,
                                       final BindToValidatorHelper bindToValidatorHelper,
                                       final LabelMediaValidationHelper labelMediaValidationHelper) {
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
        this.labelMediaValidationHelper = labelMediaValidationHelper;
    }
}
