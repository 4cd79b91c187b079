// Stand-in for the host platform's shared module (com.fendator.medplat_shared): an unchecked
// exception for a fault met while serving the mobile side (e.g. writing a thumbnail).
package com.fendator.medplat_shared.exception;

public class ImtechoMobileException extends RuntimeException {

    public ImtechoMobileException(String message, Throwable cause) {
        super(message, cause);
    }
}
