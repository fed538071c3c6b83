/*
 * Parses a 200 response body with Gson into the type argument that a subclass gives JsonCallback,
 * then posts the result to onSuccess through OkHttp.getDelivery().
 */
package me.lanmezo.okhttp.callback;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import me.lanmezo.okhttp.OkHttp;

public abstract class JsonCallback<T> extends OkHttpCallback<T> {

    @Override
    protected void parseNetWorkResponse() throws IOException {
        // T is read from the runtime class's generic superclass. The instance must therefore be a
        // direct subclass that names a concrete type, as in new JsonCallback<User>() {}.
        ParameterizedType parameterizedType = (ParameterizedType) getClass().getGenericSuperclass();
        Type type = parameterizedType.getActualTypeArguments()[0];
        final T obj;
        try {
            obj = new Gson().fromJson(new InputStreamReader(inputStream), type);
        } catch (JsonParseException e) {
            // A body that is not JSON of this type is reported through onError
            throw new IOException(e);
        }
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onSuccess(obj);
            }
        });
    }
}
