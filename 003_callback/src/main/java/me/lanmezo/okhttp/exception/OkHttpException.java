/*
 * An IOException that carries a numeric code and a message; the message also becomes the
 * exception's own message.
 */
package me.lanmezo.okhttp.exception;

import java.io.IOException;

public class OkHttpException extends IOException {

    private int code;
    private String errorMsg;

    public OkHttpException(int code, String errorMsg){
        super(errorMsg);
        this.code = code;
        this.errorMsg = errorMsg;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
