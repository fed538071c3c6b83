/*
 * Base OkHttp Callback that routes each finished call. A 200 response hands its body stream and
 * length to the subclass's parseNetWorkResponse. Other codes, parse errors and transport failures
 * go to onError, and socket timeouts are retried. After parsing, closeStream runs and then the
 * response is closed. onUpload and onDownload are empty hooks to override.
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
    protected long bytesWritten = 0;
    protected long contentLength = 0;
    protected long lastRefreshUiTime;
    protected long lastWriteBytes;
    InputStream inputStream = null;
    /**
     * Every clone re-enqueues this same instance, so all attempts share one budget of 3 retries.
     */
    private int retryCount = 0;

    public OkHttpCallback() {
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only 200 reaches parsing; 404, other codes and a failed parse report an error.
        if (response.code() == 200) {
            this.contentLength = response.body().contentLength();
            this.inputStream = response.body().byteStream();
            try {
                parseNetWorkResponse();
            } catch (IOException e) {
                onError(call, new OkHttpException(-1, e.getMessage()));
            }
            // This runs whether or not parsing failed, because the parse exception is caught
            // above.
            closeStream();
        } else if (response.code() == 404) {
            onError(call, new OkHttpException(404, "无法连接"));
        } else {
            onError(call, new OkHttpException(response.code(), response.message()));
        }
        response.close();
    }

    /**
     * Runs on OkHttp's callback thread with inputStream and contentLength already set.
     */
    protected abstract void parseNetWorkResponse() throws IOException;

    protected void closeStream() throws IOException {
        inputStream.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // 超时后重试
        if (e instanceof SocketTimeoutException && retryCount++ < 3) {
            // An executed Call cannot be enqueued again, so a copy is queued, up to 3 times. Other
            // failures and the last timeout report an error.
            call.clone().enqueue(this);
        } else {
            onError(call, new OkHttpException(-1, e.getMessage()));
        }
    }

    public abstract void onSuccess(final T t);

    public abstract void onError(Call call, OkHttpException e);

    public void onUpload(long current, long total, long networkSpeed) {
    }

    public void onDownload(long current, long total, long networkSpeed) {
    }

}
