package com.fendator.medplat_workflow_engine.formconfigurator.enums;

/**
 * Processing state of a form data row; stored by name in medplat_form_data_master.state.
 */
public enum FormDataState {
    PENDING,
    PROCESSING,
    COMPLETED,
    ERROR,
    ERROR_HANDLED,
    INVALID_VALIDATION
}
