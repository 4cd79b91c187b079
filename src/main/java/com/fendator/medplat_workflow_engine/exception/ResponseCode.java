/*
 * Two outcome codes, SUCCESS as 0 and ERROR as 1, read through getResponseCode.
 */
package com.fendator.medplat_workflow_engine.exception;

public enum ResponseCode {
    SUCCESS(0),
    ERROR(1);

    private final int responseCodeObj;

    ResponseCode(int rCode) {
        responseCodeObj = rCode;
    }

    public int getResponseCode() {
        return responseCodeObj;
    }

}
