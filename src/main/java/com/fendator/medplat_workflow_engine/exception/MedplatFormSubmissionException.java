/*
 * Unchecked exception for a failed form submission. It carries the form data master UUID, an HTTP
 * status, the form state to record, and a stack trace turned into text at construction. The two
 * shorter constructors pass FormDataState.ERROR to the full ones, so callers name a state only
 * when it differs.
 */
package com.fendator.medplat_workflow_engine.exception;

import com.fendator.medplat_workflow_engine.formconfigurator.enums.FormDataState;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import org.springframework.http.HttpStatus;

public class MedplatFormSubmissionException extends RuntimeException {
    private final UUID medplatFormDataMasterUUID;
    private final HttpStatus status;
    /**
     * Captured once by a constructor: this exception's own trace when no cause is given, otherwise
     * the cause's trace, which leaves out this wrapper's frames.
     */
    private final String stackTraceString;
    private final FormDataState formState;

    public MedplatFormSubmissionException(UUID medplatFormDataMasterUUID, String message, HttpStatus status) {
        this(medplatFormDataMasterUUID, message, status, FormDataState.ERROR);
    }

    public MedplatFormSubmissionException(UUID medplatFormDataMasterUUID, String message, HttpStatus status, FormDataState formState) {
        super(message);
        this.medplatFormDataMasterUUID = medplatFormDataMasterUUID;
        this.status = status;
        this.formState = formState;
        // Runs after super(message), so the message and the trace that Throwable fills in are
        // already there to print.
        this.stackTraceString = captureStackTrace(this);
    }

    public MedplatFormSubmissionException(UUID medplatFormDataMasterUUID, String message, HttpStatus status, Throwable cause) {
        this(medplatFormDataMasterUUID, message, status, cause, FormDataState.ERROR);
    }

    public MedplatFormSubmissionException(UUID medplatFormDataMasterUUID, String message, HttpStatus status, Throwable cause, FormDataState formState) {
        super(message, cause);
        this.medplatFormDataMasterUUID = medplatFormDataMasterUUID;
        this.status = status;
        // Prints the cause rather than this exception, so the stored text starts at the underlying
        // failure.
        this.stackTraceString = captureStackTrace(cause);
        this.formState = formState;
    }

    /**
     * Prints the throwable, with its cause chain and any suppressed exceptions, into an in-memory
     * writer and returns what was written.
     */
    private String captureStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();  // return full stack trace as a string
    }

    public UUID getMedplatFormDataMasterUUID() {
        return medplatFormDataMasterUUID;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getStackTraceString() {
        return stackTraceString;
    }

    public FormDataState getFormState() {
        return this.formState;
    }
}
