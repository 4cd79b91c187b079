package com.fendator.medplat_workflow_engine.formconfigurator.enums;

/**
 * Client a form data row came from; stored by name in medplat_form_data_master.submission_source.
 */
public enum SubmissionSource {
    WEB,
    MOBILE
}
