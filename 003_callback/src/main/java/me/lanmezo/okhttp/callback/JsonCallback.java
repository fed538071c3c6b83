package me.lanmezo.okhttp.callback;

import java.io.IOException;

/**
 * T is fixed by each subclass.
 */
public abstract class JsonCallback<T> extends OkHttpCallback<T> {

    @Override
    protected void parseNetWorkResponse() throws IOException {
    }
}
