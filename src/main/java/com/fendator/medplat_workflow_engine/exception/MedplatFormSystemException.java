/*
 * Unchecked exception for system-side failures that carries an HTTP status and the relevant stack
 * trace as text; the constructor that takes only a message uses 500 Internal Server Error.
 */
package com.fendator.medplat_workflow_engine.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.http.HttpStatus;

public class MedplatFormSystemException extends RuntimeException {
    private final HttpStatus status;
    private final String stackTraceString;

    public MedplatFormSystemException(String message, HttpStatus status, Throwable cause) {
        super(message, cause);
        this.status = status;
        // With a cause, the stored text is the cause's trace and not this exception's.
        this.stackTraceString = captureStackTrace(cause);
    }

    public MedplatFormSystemException(String message, HttpStatus status) {
        super(message);
        this.status = status;
        // Without a cause, this exception's own trace is captured; Throwable's constructor has
        // already filled it in.
        this.stackTraceString = captureStackTrace(this);
    }

    public MedplatFormSystemException(String message) {
        this(message,HttpStatus.INTERNAL_SERVER_ERROR);
    }

    private String captureStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();  // return full stack trace as a string
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getStackTraceString() {
        return stackTraceString;
    }
}
