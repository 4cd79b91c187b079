/*
 * Mutable holder built with a builder, carrying an error message, a numeric status and an
 * exception id.
 */
package com.fendator.medplat_workflow_engine.exception;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class MedplatFormError {
    private String message;
    private int status;
    private int exceptionId;

}
