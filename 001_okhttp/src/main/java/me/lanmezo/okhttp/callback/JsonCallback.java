package me.lanmezo.okhttp.callback;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import me.lanmezo.okhttp.OkHttp;
import me.lanmezo.okhttp.exception.OkHttpException;

/**
 * Collects the body as text and parses it with Gson into the type given as T, e.g. new
 * JsonCallback<User>(){}.
 */
public abstract class JsonCallback<T> extends OkHttpCallback<T>{

    private ByteArrayOutputStream outputStream;

    @Override
    protected void appendBytes(byte[] bytes, int length) throws IOException {
        if (null == outputStream){
            outputStream = new ByteArrayOutputStream();
        }
        // Kept as bytes and decoded once, so a character split between two chunks stays whole
        outputStream.write(bytes,0,length);
    }

    @Override
    protected void appendFinish() throws IOException {
        // Only works when the runtime class directly extends JsonCallback with a concrete type
        // argument; otherwise the cast or the lookup fails.
        ParameterizedType parameterizedType = (ParameterizedType)
                getClass().getGenericSuperclass();
        Type type = parameterizedType.getActualTypeArguments()[0];
        // An empty body never calls appendBytes, so the buffer may still be unset
        String content = null == outputStream ? "" : outputStream.toString();
        final T obj;
        try {
            obj = new Gson().fromJson(content, type);
        } catch (JsonParseException e) {
            // A body that is not JSON of this type is reported through onError
            throw new OkHttpException(e);
        }
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onSuccess(obj);
            }
        });
    }
}
