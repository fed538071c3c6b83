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
 * OkHttp runs these methods on its own threads. Results go through OkHttp.getDelivery().
 */
public abstract class OkHttpCallback<T> implements Callback {

    protected static final int BUFFER_SIZE = 2048;
    /**
     * Milliseconds between progress reports.
     */
    protected static final int MIN_REFRESH_TIME = 300;

    protected long bytesWritten = 0;

    protected long contentLength = 0;

    protected long lastRefreshUiTime;

    protected long lastWriteBytes;

    protected InputStream inputStream = null;

    public OkHttpCallback() {

    }

    public void onStart(Request request) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only 200 is parsed and only 404 raises onError. Other codes get neither, but still get
        // onComplete.
        if (response.code() == 200) {
            parseNetWorkResponse(call, response);
            closeStream();
        } else if (response.code() == 404) {
            // Unlike onSuccess, onError is called directly on the OkHttp thread.
            onError(call, new OkHttpException());
        }
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onComplete();
            }
        });
    }

    protected abstract void parseNetWorkResponse(Call call, Response response) throws IOException;

    protected void closeStream() throws IOException {
        if (null != inputStream) {
            inputStream.close();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A timeout resubmits this same callback, whose counters and stream fields carry over.
        // onError and onComplete still fire for the failed attempt.
        if (e instanceof SocketTimeoutException) {
            // an executed call cannot be enqueued again, so retry with a copy
            call.clone().enqueue(this);
        }
        onError(call, new OkHttpException());
        OkHttp.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                onComplete();
            }
        });
    }

    public void onComplete() {

    }

    public abstract void onSuccess(T t);

    public abstract void onError(Call call, OkHttpException e);

    public void onUpload(final long current, final long total, final long networkSpeed) {

    }

    public void onDownload(final long current, final long total, final long networkSpeed) {

    }

}
