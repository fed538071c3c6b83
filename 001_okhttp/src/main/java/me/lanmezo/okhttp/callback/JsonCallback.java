package me.lanmezo.okhttp.callback;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import me.lanmezo.okhttp.OkHttp;

/**
 * Collects the body as text and parses it with Gson into the type given as T, e.g. new
 * JsonCallback<User>(){}.
 */
public abstract class JsonCallback<T> extends OkHttpCallback<T>{

    private StringBuffer stringBuffer;

    @Override
    protected void appendBytes(byte[] bytes, int length) throws IOException {
        if (null == stringBuffer){
            stringBuffer = new StringBuffer();
        }
        stringBuffer.append(new String(bytes,0,length));
    }

    @Override
    protected void appendFinish() throws IOException {
        // Only works when the runtime class directly extends JsonCallback with a concrete type
        // argument; otherwise the cast or the lookup fails.
        ParameterizedType parameterizedType = (ParameterizedType)
                getClass().getGenericSuperclass();
        Type type = parameterizedType.getActualTypeArguments()[0];
        // An empty body never calls appendBytes, so the buffer may still be unset
        String content = null == stringBuffer ? "" : stringBuffer.toString();
        final T obj = new Gson().fromJson(content, type);
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onSuccess(obj);
            }
        });
    }
}
