package com.fendator.medplat_workflow_engine.formconfigurator.validation.rules;

import com.fendator.medplat_workflow_engine.formconfigurator.validation.context.FormValidationContext;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;

/**
 * Defines the contract for a single validation rule within the validation engine.
 * Implementations of this interface are responsible for performing a targeted
 * validation on a specific piece of data from the schema.
 *
 * @param <T> The type of the data element this rule is designed to validate.
 */
public interface ValidationRule<T> {

    /**
     * Executes the validation logic for the target data element.
     *
     * @param target    The data element to validate (e.g., a field, a section).
     * @param context   The shared context containing all sets of validation data.
     * @param response  The response object where validation errors will be recorded.
     */
    void validate(T target, FormValidationContext context, ValidationResponse response);
}
