package me.lanmezo.okhttp.callback;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import me.lanmezo.okhttp.OkHttp;
import me.lanmezo.okhttp.exception.OkHttpException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the response body in 2 KB chunks and hands each to appendBytes. Results are posted through
 * OkHttp.getDelivery().
 */
public abstract class OkHttpCallback<T> implements Callback {

    private long bytesWritten = 0;
    private long contentLength = 0;
    private long lastRefreshUiTime;
    private long lastWriteBytes;
    private int retryCount = 0;

    private InputStream inputStream = null;

    public OkHttpCallback() {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only exactly 200 counts as success. Other codes become a "code:message" exception that
        // OkHttpException splits back apart. A failure while reading the body is reported, not
        // sent again, as part of the body has already been handed to appendBytes.
        if (response.code() == 200) {
            try {
                parseNetWorkResponse(call, response);
            } catch (IOException e) {
                response.close();
                onFailure(call, e instanceof OkHttpException ? e : new OkHttpException(e));
            }
        } else {
            response.close();
            onFailure(call, new OkHttpException(response.code() + ":" + response.message()));
        }
    }

    private void parseNetWorkResponse(Call call, Response response) throws IOException {
        int length = 0;
        byte[] bytes = new byte[2 * 1024];
        contentLength = response.body().contentLength();
        inputStream = response.body().byteStream();
        while ((length = inputStream.read(bytes)) != -1) {
            bytesWritten += length;
            appendBytes(bytes, length);
            long curTime = System.currentTimeMillis();
            // Throttle progress updates to one every 300 ms, except for the last chunk
            if (curTime - lastRefreshUiTime < 300 && bytesWritten != contentLength) {
                continue;
            }
            // Elapsed milliseconds, at least 1, so the division below stays defined. Example:
            // 512000 bytes in 1600 ms gives 320000 bytes per second.
            long diffTime = curTime - lastRefreshUiTime;
            if (diffTime == 0) {
                diffTime += 1;
            }
            long diffBytes = bytesWritten - lastWriteBytes;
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
        inputStream.close();
        // appendFinish runs before onComplete is posted, so any result it posts is delivered
        // before onComplete.
        appendFinish();
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onComplete();
            }
        });
    }

    protected abstract void appendBytes(byte[] bytes, int length) throws IOException;

    protected abstract void appendFinish() throws IOException;

    @Override
    public void onFailure(final Call call, final IOException e) {
        if (e instanceof SocketTimeoutException && retryCount++ < 3) {
            // A call can only be executed once, so retry with a fresh copy, up to 3 times. The
            // retry reports onComplete itself.
            call.clone().enqueue(this);
            return;
        } else {
            OkHttp.getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    onError(call, e instanceof OkHttpException ? (OkHttpException) e : new OkHttpException(e));
                }
            });
        }
        // Posted once, after the last attempt.
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onComplete();
            }
        });
    }

    public void onStart(Request request) {

    }

    public void onComplete() {

    }

    public abstract void onSuccess(T result);

    public abstract void onError(Call call, OkHttpException error);

    public void onUpload(long current, long total, long networkSpeed) {

    }

    public void onDownload(long current, long total, long networkSpeed) {

    }
}
