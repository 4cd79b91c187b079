package com.fendator.medplat_workflow_engine.formconfigurator.enums;

/**
 * Kind of a stored form data row; stored by name in medplat_form_data_master.type.
 */
public enum FormDataType {
    FORM_SUBMIT,
    FORM_ACTION
}
