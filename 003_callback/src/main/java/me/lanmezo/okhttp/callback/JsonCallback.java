package me.lanmezo.okhttp.callback;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import me.lanmezo.okhttp.OkHttp;

/**
 * T is fixed by each subclass.
 */
public abstract class JsonCallback<T> extends OkHttpCallback<T> {

    @Override
    protected void parseNetWorkResponse() throws IOException {
        ParameterizedType parameterizedType = (ParameterizedType) getClass().getGenericSuperclass();
        Type type = parameterizedType.getActualTypeArguments()[0];
        final T obj = new Gson().fromJson(new InputStreamReader(inputStream), type);
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onSuccess(obj);
            }
        });
    }
}
