package com.lorrirex.productsensor.model;

/**
 * Result of a server call as read by UtilValidate.handleSuccess: errCode "200" means success.
 */
public class HandleResult {
    private String errCode;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }
}
