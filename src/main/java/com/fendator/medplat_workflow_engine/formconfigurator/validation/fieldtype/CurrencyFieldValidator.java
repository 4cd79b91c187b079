/*
 * Validates a currency field's JSON config by passing it, in order, to the shared bind-to,
 * condition, event and label-media helpers, each appending any findings to one ValidationResponse.
 * The id those helpers record falls back from id to fieldKey to the literal unknown. No
 * currency-specific rule such as symbol or precision is checked.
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
 * Spring bean; four helpers are injected through its constructor.
 */
@Component
public class CurrencyFieldValidator implements FieldTypeValidator {

    private final EventValidatorHelper eventValidatorHelper;

    private final ConditionValidatorHelper conditionValidatorHelper;

    private final BindToValidatorHelper bindToValidatorHelper;

    private final LabelMediaValidationHelper labelMediaValidationHelper;

    @Override
    public List<String> getSupportedFieldTypes() {
        // Immutable single-entry list with the CURRENCY type code.
        return Collections.singletonList("CURRENCY");
    }

    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // Chooses id first, then fieldKey, then unknown; for example, a config with only fieldKey
        // "fee" reports errors under fee.
        String fieldId = config.has("id") ? config.get("id").asText() : (config.has("fieldKey") ? config.get("fieldKey").asText() : "unknown");
        bindToValidatorHelper.validate(config, context, response, fieldId);
        conditionValidatorHelper.validate(config, context, response, fieldId);
        // An absent events key makes get return null, which is what the helper receives.
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);
        labelMediaValidationHelper.validate(config, context, response, fieldId);
    }

    /**
     * Adds a FieldError carrying exactly one code; each call creates a separate entry.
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
     * Spring calls this sole constructor with the four helpers.
     */
    public CurrencyFieldValidator(final EventValidatorHelper eventValidatorHelper,
                                  final ConditionValidatorHelper conditionValidatorHelper,
                                  final BindToValidatorHelper bindToValidatorHelper,
                                  final LabelMediaValidationHelper labelMediaValidationHelper) {
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
        this.labelMediaValidationHelper = labelMediaValidationHelper;
    }
}
