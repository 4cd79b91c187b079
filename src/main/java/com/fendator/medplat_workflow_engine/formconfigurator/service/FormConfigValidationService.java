package com.fendator.medplat_workflow_engine.formconfigurator.service;

import com.fendator.medplat_workflow_engine.formconfigurator.dto.MedplatFormConfigurationDto;
import com.fendator.medplat_workflow_engine.formconfigurator.validation.result.ValidationResponse;

public interface FormConfigValidationService {

    /**
     * Runs every validator on the configuration of a stored form version and returns all errors.
     */
    ValidationResponse validateFormConfig(MedplatFormConfigurationDto formConfig);

    /**
     * Returns normally for a clean configuration; otherwise throws ImtechoUserException with code
     * 400 whose message is the ValidationResponse as JSON.
     */
    void validateAndSave(MedplatFormConfigurationDto formConfig);

    /**
     * Sets or clears the route error for the destination form on every version routing to it, and
     * on up the route graph. Must run inside the caller's transaction.
     */
    void propagateErrorsToParentForms(String destinationFormCode, boolean destinationHasErrors);
}
