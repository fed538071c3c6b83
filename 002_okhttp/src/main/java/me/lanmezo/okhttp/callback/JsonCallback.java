/*
 * Reads a 200 response body into memory with throttled onDownload progress. It then deserializes
 * the body with Gson into the type argument a subclass gave JsonCallback, and posts onSuccess
 * through OkHttp.getDelivery(). A read failure or a JsonParseException leaves as IOException,
 * which the base onResponse reports through onError.
 */
package me.lanmezo.okhttp.callback;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import me.lanmezo.okhttp.OkHttp;

import okhttp3.Call;
import okhttp3.Response;

public abstract class JsonCallback<T> extends OkHttpCallback<T> {

    @Override
    protected void parseNetWorkResponse(Call call, Response response) throws IOException {
        // The subclass must extend JsonCallback directly with a concrete argument, as in new
        // JsonCallback<User>() {...}. Otherwise the cast throws ClassCastException, which is not
        // an IOException and so never becomes onError. Resolving the type first makes that fail
        // before any body byte is read.
        ParameterizedType parameterizedType = (ParameterizedType) getClass().getGenericSuperclass();
        // A Type, not a Class, so a parameterized argument such as List<User> works too.
        final Type type = parameterizedType.getActualTypeArguments()[0];
        byte[] bytes = new byte[BUFFER_SIZE];
        int length = 0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        contentLength = response.body().contentLength();
        inputStream = response.body().byteStream();
        while ((length = inputStream.read(bytes)) != -1) {
            bytesWritten += length;
            outputStream.write(bytes, 0, length);
            //不频繁发送通知，防止程序无法跟上
            long curTime = System.currentTimeMillis();
            // Example: a 5000-byte body read in 2048-byte chunks ends at 2048, 4096 and 5000; the
            // last read always reports because it equals contentLength.
            if (curTime - lastRefreshUiTime < MIN_REFRESH_TIME && bytesWritten != contentLength) {
                continue;
            }
            // Milliseconds; a gap of 0 ms is bumped to 1 before dividing.
            long diffTime = curTime - lastRefreshUiTime;
            if (diffTime == 0) {
                diffTime += 1;
            }
            long diffBytes = bytesWritten - lastWriteBytes;
            //每秒下载的字节数
            final long networkSpeed = diffBytes * 1000 / diffTime;
            final long current = bytesWritten;
            OkHttp.getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    onDownload(current, contentLength, networkSpeed);
                }
            });
            lastRefreshUiTime = System.currentTimeMillis();
            lastWriteBytes = bytesWritten;
        }
        // Decoded with the platform default charset, ignoring any charset the response declares.
        String content = outputStream.toString();
        final T obj;
        try {
            obj = new Gson().fromJson(content, type);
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
