package com.fendator.medplat_workflow_engine.formconfigurator.enums;

/**
 * State of a form master; stored by name.
 */
public enum State {
    ACTIVE,
    INACTIVE
}
