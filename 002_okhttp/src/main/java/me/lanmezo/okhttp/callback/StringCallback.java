/*
 * Collects a 200 response body into a String, posting throttled onDownload progress while reading
 * and the finished text to onSuccess through OkHttp.getDelivery().
 */
package me.lanmezo.okhttp.callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import me.lanmezo.okhttp.OkHttp;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback extends OkHttpCallback<String> {

    @Override
    protected void parseNetWorkResponse(Call call, Response response) throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        int length = 0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The byte counters are instance fields that nothing here resets, so a second call on the
        // same instance would start from the previous totals.
        contentLength = response.body().contentLength();
        inputStream = response.body().byteStream();
        while ((length = inputStream.read(bytes)) != -1) {
            bytesWritten += length;
            outputStream.write(bytes, 0, length);
            //不频繁发送通知，防止程序无法跟上
            long curTime = System.currentTimeMillis();
            if (curTime - lastRefreshUiTime < MIN_REFRESH_TIME && bytesWritten != contentLength) {
                continue;
            }
            // Milliseconds, with a minimum of 1, so the division below stays defined.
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
        // Uses the platform default charset.
        final String content = outputStream.toString();
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onSuccess(content);
            }
        });
    }

}
