/*
 * An IOException subtype with no fields, so only its type marks the error.
 */
package me.lanmezo.okhttp.exception;

import java.io.IOException;

public class OkHttpException extends IOException {

    public OkHttpException(){
    }
}
