/*
 * Unchecked exception for a failed migration run. It carries the UUIDs of the batch being
 * processed, the migration master UUID, an HTTP status, and a stack trace as text. The two
 * constructors differ only in whether a cause is given, which decides whose trace is stored.
 */
package com.fendator.medplat_workflow_engine.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;

public class MedplatMigrationException extends RuntimeException {

    /**
     * The UUIDs of the batch in progress when the exception was built; the list passed in is
     * stored as given.
     */
    private final List<UUID> currentMigrationUUIDBatch;
    private final UUID medplatMigrationMasterUUID;
    private final HttpStatus status;
    private final String stackTraceString;

    public MedplatMigrationException(List<UUID> currentMigrationUUIDBatch,
                                     UUID medplatMigrationMasterUUID,
                                     String message,
                                     HttpStatus status) {
        super(message);
        this.currentMigrationUUIDBatch = currentMigrationUUIDBatch;
        this.medplatMigrationMasterUUID = medplatMigrationMasterUUID;
        this.status = status;
        // Without a cause, this exception's own trace is captured; Throwable's constructor has
        // already filled it in.
        this.stackTraceString = captureStackTrace(this);
    }

    public MedplatMigrationException(List<UUID> currentMigrationUUIDBatch,
                                     UUID medplatMigrationMasterUUID,
                                     String message,
                                     HttpStatus status,
                                     Throwable cause) {
        super(message, cause);
        this.currentMigrationUUIDBatch = currentMigrationUUIDBatch;
        this.medplatMigrationMasterUUID = medplatMigrationMasterUUID;
        this.status = status;
        // With a cause, the stored text is the cause's trace, which starts at the underlying
        // failure and leaves out this wrapper.
        this.stackTraceString = captureStackTrace(cause);
    }

    /**
     * Prints the throwable, with its cause chain and any suppressed exceptions, into an in-memory
     * writer and returns the text.
     */
    private String captureStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();  // return full stack trace as a string
    }

    public List<UUID> getCurrentMigrationUUIDBatch() {
        return currentMigrationUUIDBatch;
    }

    public UUID getMedplatMigrationMasterUUID() {
        return medplatMigrationMasterUUID;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getStackTraceString() {
        return stackTraceString;
    }
}
