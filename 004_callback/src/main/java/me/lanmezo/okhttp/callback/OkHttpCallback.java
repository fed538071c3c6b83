/*
 * Base for OkHttp callbacks that turns each outcome into either subclass parsing or onError, so
 * callers only implement parseNetWorkResponse, onSuccess and onError. The protected progress
 * fields are left for subclasses to fill, and the upload and download hooks do nothing unless
 * overridden.
 */
package me.lanmezo.okhttp.callback;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import me.lanmezo.okhttp.exception.OkHttpException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class OkHttpCallback<T> implements Callback {

    protected long lastRefreshUiTime;

    protected long lastWriteBytes;

    protected long bytesWritten = 0L;
    protected long contentLength = 0L;

    protected InputStream inputStream = null;

    /**
     * Shared by every retried copy, since each copy re-enqueues this same instance: one request
     * plus at most three retries, then onError.
     */
    private int retryCount = 0;

    @Override

    public void onResponse(Call call, Response response) throws IOException {
        // Only 200 reaches parseNetWorkResponse; other status codes and a failed parse reach
        // onError.
        if (response.code() == 200) {
            try {
                parseNetWorkResponse(call, response);
            } catch (IOException e) {
                onError(call, new OkHttpException());
            }
            // Runs whether or not parsing threw, closing any stream a subclass stored in
            // inputStream.
            closeStream();
        } else {
            onError(call, new OkHttpException());
        }
        // Reached on both branches, so the response is closed whatever the status.
        response.close();
    }

    protected abstract void parseNetWorkResponse(Call call, Response response) throws IOException;

    protected void closeStream() throws IOException {
        if (null != inputStream)
            inputStream.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A timed-out request is sent again up to 3 times; an executed call can't be re-enqueued,
        // so a copy is used
        if (e instanceof SocketTimeoutException && retryCount++ < 3)
            call.clone().enqueue(this);
        else
            onError(call, new OkHttpException());
    }

    public abstract void onSuccess(T data);

    public abstract void onError(Call call, OkHttpException e);

    /**
     * Empty default so subclasses override only the progress hooks they need.
     */
    public void onUpload(long bytesWritten, long contentLength, long networkSpeed) {

    }

    public void onDownload(long bytesRead, long contentLength, long networkSpeed) {

    }
}
