/*
 * Turns a 200 response body into a decoded Bitmap. It buffers every byte in memory while posting
 * throttled onDownload progress through OkHttp.getDelivery(), then posts onSuccess. A failed read
 * or decode throws IOException, which onResponse in OkHttpCallback turns into onError before it
 * closes the stream.
 */
package me.lanmezo.okhttp.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import me.lanmezo.okhttp.OkHttp;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reads the whole body into memory, reporting progress, then decodes it. BitmapFactory returns
 * null for bytes it cannot decode, and that is reported through onError.
 */
public abstract class BitmapCallback extends OkHttpCallback<Bitmap> {

    @Override
    protected void parseNetWorkResponse(Call call, Response response) throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        int length = 0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Kept on the instance so the posted progress callbacks can read it. OkHttp reports -1 for
        // an unknown length; then bytesWritten never matches it, and even the last chunk is
        // reported only if 300 ms have passed.
        contentLength = response.body().contentLength();
        inputStream = response.body().byteStream();
        while ((length = inputStream.read(bytes)) != -1) {
            bytesWritten += length;
            outputStream.write(bytes, 0, length);
            //不频繁发送通知，防止程序无法跟上
            long curTime = System.currentTimeMillis();
            // lastRefreshUiTime starts at 0, so the first chunk is always reported. After that a
            // report needs MIN_REFRESH_TIME (300 ms) since the last one, except for the chunk that
            // completes a known length.
            if (curTime - lastRefreshUiTime < MIN_REFRESH_TIME && bytesWritten != contentLength) {
                continue;
            }
            // Milliseconds, at least 1. 600 KB read in a 400 ms gap reports 1500 KB/s.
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
        byte[] content = outputStream.toByteArray();
        final Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
        if (null == bitmap) {
            throw new IOException("not an image");
        }
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onSuccess(bitmap);
            }
        });
    }

}
