package com.fendator.medplat_workflow_engine.formconfigurator.enums;

/**
 * Where the value of a query parameter of a submission flow comes from.
 */
public enum FormDataQueryParamType {
    FIELD,
    LOOP_INIT,
    PROTECTED_FIELD,
    REFERENCE_QUERY_PARAM,
    REFERENCE_QUERY_RESPONSE,
    IMAGE_ANNOTATE_KEY,
    VARIABLE,
    ROUTE,
    CUSTOM,
    IMMUNIZATION
}
