/*
 * An IOException that carries a numeric code and an error text; only the single-String constructor
 * fills them, by splitting a "code:message" text, while the other constructors leave code at 0 and
 * errorMsg null.
 */
package me.lanmezo.okhttp.exception;

import java.io.IOException;

public class OkHttpException extends IOException {

    private int code;
    private String errorMsg;

    public OkHttpException(){
    }

    public OkHttpException(String message){
        super(message);
        parseMessage(message);
    }

    public OkHttpException(String message, Throwable cause){
        super(message,cause);
    }

    public OkHttpException(Throwable cause){
        super(cause);
    }

    private void parseMessage(String message) {
        String[] results = getMessage().split(":");
        // Exactly one colon is needed: "404:Not Found" gives code 404 and "Not Found", while text
        // with no colon or several colons gives -1.
        if (results.length == 2) {
            code = Integer.parseInt(results[0]);
            errorMsg = results[1];
        } else {
            code = -1;
            errorMsg = "UNKNOW ERROR";
        }
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
