/*
 * Validates a checkbox field's JSON config purely by delegating to the shared bind-to, condition,
 * event and label-media helpers, in that order, all writing into the same ValidationResponse. The
 * field id given to each helper comes from id, else fieldKey, else the literal unknown. No
 * checkbox-specific rule is applied.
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

import org.springframework.stereotype.Component;

/**
 * Spring bean built from four injected helpers.
 */
@Component
public class CheckboxFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // Returns an immutable list holding only CHECKBOX.
        return Collections.singletonList("CHECKBOX");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Example: {fieldKey: "agree"} with no id yields agree, and a config with neither yields
        // unknown, so errors are still attributed to a non-empty id.
        String fieldId = config.has("id") ? config.get("id").asText() : (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // Jackson's get returns null for an absent events key, so the helper then receives null.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);
    }

    /**
     * Wraps one code in a new FieldError for the given field and appends it to the response.
     */
    private void addError(ValidationResponse response, String fieldId, String code) {
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }

    /**
     * The only constructor, through which Spring injects the four helpers.
     */
    public CheckboxFieldValidator(final EventValidatorHelper eventValidatorHelper,
                                  final ConditionValidatorHelper conditionValidatorHelper,
                                  final BindToValidatorHelper bindToValidatorHelper,
                                  final LabelMediaValidationHelper labelMediaValidationHelper) {
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
        this.labelMediaValidationHelper = labelMediaValidationHelper;
    }
}
