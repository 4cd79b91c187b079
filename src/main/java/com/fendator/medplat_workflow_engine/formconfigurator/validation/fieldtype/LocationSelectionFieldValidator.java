/*
 * Checks a location-selection field's configuration. It works out an identifier for the field,
 * then passes the raw JSON config, the shared validation context and the response through four
 * shared helpers in a fixed order: bind-to, condition, events and label media. Every helper
 * receives the same identifier, so any error one of them records is attached to this field. The
 * method holds no branches or early returns, so all four helpers run on every call that does not
 * throw.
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
 * Validator for LOCATION_SELECTION field type.
 *
 * <p>Validations include:
 * <ul>
 *   <li>BIND_TO validation</li>
 *   <li>Condition validation</li>
 *   <li>Event validation</li>
 *   <li>Label media validation</li>
 * </ul>
 *
 * @see FieldTypeValidator
 */
@Component
public class LocationSelectionFieldValidator implements FieldTypeValidator {

    //<editor-fold defaultstate="collapsed" desc="dependencies">
    private final EventValidatorHelper eventValidatorHelper;
    private final ConditionValidatorHelper conditionValidatorHelper;
    private final BindToValidatorHelper bindToValidatorHelper;
    private final LabelMediaValidationHelper labelMediaValidationHelper;
    //</editor-fold>

    /**
     * Constructor with dependency injection
     */
    public LocationSelectionFieldValidator(final EventValidatorHelper eventValidatorHelper,
                                           final ConditionValidatorHelper conditionValidatorHelper,
                                           final BindToValidatorHelper bindToValidatorHelper,
                                           final LabelMediaValidationHelper labelMediaValidationHelper) {
        // Spring supplies all four helpers through this constructor, so each must be available as
        // a bean when this component is created.
        this.eventValidatorHelper = eventValidatorHelper;
        this.conditionValidatorHelper = conditionValidatorHelper;
        this.bindToValidatorHelper = bindToValidatorHelper;
        this.labelMediaValidationHelper = labelMediaValidationHelper;
    }

    //<editor-fold defaultstate="collapsed" desc="implemented methods">
    @Override
    public List<String> getSupportedFieldTypes() {
        // This is the only field type key this validator reports as supported.
        return Collections.singletonList("LOCATION_SELECTION");
    }

    /**
     * The event helper receives only the "events" sub-node, while the other helpers get the whole
     * config. When the config has no "events" key, Jackson's get returns null, and that null is
     * passed to the helper unchanged.
     */
    @Override
    public void validate(JsonNode config, FormValidationContext context, ValidationResponse response) {
        // The identifier comes from "id" if present, otherwise "fieldKey", otherwise the literal
        // "unknown". For example, a config with only fieldKey "village" reports its errors under
        // "village".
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
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="private methods">
    private void addError(ValidationResponse response, String fieldId, String code) {
        // Wraps the single error code in a new one-element set on a new FieldError for the given
        // field and hands it to the response. Each call therefore contributes its own error object
        // carrying exactly one code.
        FieldError error = new FieldError();
        error.setFieldId(fieldId);
        Set<String> codes = new HashSet<>();
        codes.add(code);
        error.setErrorCodes(codes);
        response.addError(error);
    }
    //</editor-fold>
}
