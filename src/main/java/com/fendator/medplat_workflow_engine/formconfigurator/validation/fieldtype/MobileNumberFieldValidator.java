/*
 * Checks a mobile-number field's configuration. It derives an identifier for the field, then runs
 * five shared helpers in order: bind-to, condition, events, label media and async validation. All
 * five receive the same identifier and the same response, so every recorded error lands on this
 * field. Apart from the final async step, the sequence matches the other simple field validators,
 * and none of the steps is conditional.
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

import org.springframework.stereotype.Component;

/**
 * Validator for MOBILE_NUMBER field type.
 *
 * <p>Validations include:
 * <ul>
 *   <li>BIND_TO validation</li>
 *   <li>Condition validation</li>
 *   <li>Event validation</li>
 *   <li>Label media validation</li>
 *   <li>Async validation</li>
 * </ul>
 *
 * @see FieldTypeValidator
 */
@Component
public class MobileNumberFieldValidator implements FieldTypeValidator {

    //<editor-fold defaultstate="collapsed" desc="dependencies">
    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;
    private final AsyncValidationHelper asyncValidationHelper;
    //</editor-fold>

    /**
     * Constructor with dependency injection
     */
    public MobileNumberFieldValidator(final EventValidatorHelper eventValidatorHelper,
                                      final ConditionValidatorHelper conditionValidatorHelper,
                                      final BindToValidatorHelper bindToValidatorHelper,
                                      final LabelMediaValidationHelper labelMediaValidationHelper,
                                      final AsyncValidationHelper asyncValidationHelper) {
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
        this.labelMediaValidationHelper = labelMediaValidationHelper;
        // Spring must be able to provide all five helpers as beans for this constructor; the async
        // helper is the only one beyond the common four.
        this.asyncValidationHelper = asyncValidationHelper;
    }

    //<editor-fold defaultstate="collapsed" desc="implemented methods">
    @Override
    public List<String> getSupportedFieldTypes() {
        // This is the single field type key this validator reports as supported.
        return Collections.singletonList("MOBILE_NUMBER");
    }

    /**
     * Only the "events" sub-node goes to the event helper. If the key is absent, Jackson's get
     * yields null, and that null is passed on unchanged. Async validation runs last and gets the
     * whole config.
     */
    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // The lookup tries "id", then "fieldKey", then falls back to the literal "unknown". For
        // example, a config holding both id "m1" and fieldKey "phone" reports under "m1".
        String fieldId = config.has("id") ? config.get("id").asText()
                : config.has("fieldKey") ? config.get("fieldKey").asText()
                : "unknown";

        // BIND_TO validation
        bindToValidatorHelper.validate(config, context, response, fieldId);

        // Condition validation
        conditionValidatorHelper.validate(config, context, response, fieldId);

        // Event validation
        eventValidatorHelper.validate(config.get("events"), context, response, fieldId);

        // Label media validation
        labelMediaValidationHelper.validate(config, context, response, fieldId);

        // Async validation
        asyncValidationHelper.validate(config, context, response, fieldId);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="private methods">
    private void addError(ValidationResponse response, String fieldId, String code) {
        // Builds a fresh one-code set on a new FieldError for the field and passes it to the
        // response.
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
    //</editor-fold>
}
