/*
 * Message-less checked exception that the callbacks pass to onError.
 */
package me.lanmezo.okhttp.exception;

public class OkHttpException extends Exception {

    public OkHttpException() {

    }
}
