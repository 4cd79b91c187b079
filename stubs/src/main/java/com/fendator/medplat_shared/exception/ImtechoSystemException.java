// Stand-in for the host platform's shared module (com.fendator.medplat_shared): an unchecked
// exception for a fault of the system, carrying its message and error code (500 when it wraps a
// cause).
package com.fendator.medplat_shared.exception;

import lombok.Getter;

@Getter
public class ImtechoSystemException extends RuntimeException {

    private final ImtechoResponseEntity response;

    public ImtechoSystemException(String message, int errorcode) {
        super(message);
        this.response = new ImtechoResponseEntity(message, errorcode);
    }

    public ImtechoSystemException(String message, Throwable cause) {
        super(message, cause);
        this.response = new ImtechoResponseEntity(message, 500);
    }
}
