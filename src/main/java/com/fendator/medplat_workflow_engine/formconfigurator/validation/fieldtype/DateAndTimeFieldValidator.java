/*
 * Validates a date-and-time field's JSON config through the shared bind-to, condition, event and
 * label-media helpers alone, run in that order against one ValidationResponse. The field id handed
 * to each helper comes from id, or else fieldKey, or else the literal unknown. No minimum or
 * maximum bound is examined for this type.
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
 * Spring bean wired with four helpers.
 */
@Component
public class DateAndTimeFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // Returns an immutable list holding only DATE_AND_TIME.
        return Collections.singletonList("DATE_AND_TIME");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Falls back from id to fieldKey to unknown, so every error carries some non-empty
        // identifier.
        String fieldId = config.has("id") ? config.get("id").asText() : (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // Jackson's get gives null for a missing events key, and that null is forwarded to the
        // helper.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);
    }

    /**
     * Records a single code in a freshly built FieldError; codes from separate calls are never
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

    /**
     * Spring injects the four helpers through this only constructor.
     */
    public DateAndTimeFieldValidator(final EventValidatorHelper eventValidatorHelper,
                                     final ConditionValidatorHelper conditionValidatorHelper,
                                     final BindToValidatorHelper bindToValidatorHelper,
                                     final LabelMediaValidationHelper labelMediaValidationHelper) {
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
        this.labelMediaValidationHelper = labelMediaValidationHelper;
    }
}
