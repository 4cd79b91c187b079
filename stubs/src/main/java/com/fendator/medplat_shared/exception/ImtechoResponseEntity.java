// Stand-in for the host platform's shared module (com.fendator.medplat_shared): the error body
// that the platform's exceptions carry, a message and an error code.
package com.fendator.medplat_shared.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ImtechoResponseEntity {

    private String message;

    private int errorcode;
}
