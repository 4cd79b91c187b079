package com.fendator.medplat_workflow_engine.formconfigurator.enums;

/**
 * Type of a form, from the configuration's formType string; stored by name.
 */
public enum FormType {
    FORM,
    SEARCH,
    WRAPPER
}
