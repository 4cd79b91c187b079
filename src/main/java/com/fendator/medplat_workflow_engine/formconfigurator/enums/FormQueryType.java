package com.fendator.medplat_workflow_engine.formconfigurator.enums;

/**
 * Kind of a stored form query; stored by name in medplat_form_query_master.query_type.
 */
public enum FormQueryType {
    FORM_QUERY,
    FORM_BACKEND,
    FORM_MOBILE_QUERY,
    FORM_ACTION_QUERY,
    FORM_VALIDATION
}
