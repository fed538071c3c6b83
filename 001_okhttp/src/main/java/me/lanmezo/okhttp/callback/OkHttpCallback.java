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

    private InputStream inputStream = null;

    public OkHttpCallback() {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only exactly 200 counts as success. Other codes become a "code:message" exception that
        // OkHttpException splits back apart.
        if (response.code() == 200) {
            parseNetWorkResponse(call, response);
        } else {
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
            // Elapsed time in whole seconds, rounded down and at least 1. This keeps the division
            // below defined. Example: 512000 bytes in 1800 ms gives 1 s and 512000 bytes per
            // second.
            long diffTime = (curTime - lastRefreshUiTime) / 1000;
            if (diffTime == 0) {
                diffTime += 1;
            }
            long diffBytes = bytesWritten - lastWriteBytes;
            final long networkSpeed = diffBytes / diffTime;
            OkHttp.getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    onDownload(bytesWritten, contentLength, networkSpeed);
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
        if (e instanceof SocketTimeoutException) {
            // A call can only be executed once, so retry with a fresh copy
            call.clone().enqueue(this);
        } else {
            OkHttp.getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    onError(call, e instanceof OkHttpException ? (OkHttpException) e : new OkHttpException(e));
                }
            });
        }
        // Posted on both branches, so a timed-out call that is retried reports onComplete once per
        // attempt.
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
