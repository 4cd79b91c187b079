package com.fendator.medplat_workflow_engine.formconfigurator.enums;

/**
 * How a form is built; stored by name in medplat_form_master.builder_type.
 */
public enum FormBuilderType {
    SIMPLE,
    ADVANCED
}
