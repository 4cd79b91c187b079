// Stand-in for the host platform's shared module (com.fendator.medplat_shared): an unchecked
// exception for a fault of the user's request, carrying its message and error code.
package com.fendator.medplat_shared.exception;

import lombok.Getter;

@Getter
public class ImtechoUserException extends RuntimeException {

    private final ImtechoResponseEntity response;

    public ImtechoUserException(String message, int errorcode) {
        super(message);
        this.response = new ImtechoResponseEntity(message, errorcode);
    }
}
