/*
 * Mutable holder built with a builder, carrying an error message and a numeric status.
 */
package com.fendator.medplat_workflow_engine.exception;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class MedplatFormSubmissionError {
    private String message;
    private int status;

}
