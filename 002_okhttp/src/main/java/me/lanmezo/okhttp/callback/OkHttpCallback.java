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
    /**
     * Times a timed-out call is sent again before onError.
     */
    protected static final int MAX_RETRY_COUNT = 3;

    protected long bytesWritten = 0;

    protected long contentLength = 0;

    protected long lastRefreshUiTime;

    protected long lastWriteBytes;

    protected InputStream inputStream = null;

    private int retryCount = 0;

    public OkHttpCallback() {

    }

    public void onStart(Request request) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only 200 is parsed and only 404 or a failed parse raises onError. Other codes get
        // neither, but still get onComplete.
        if (response.code() == 200) {
            try {
                parseNetWorkResponse(call, response);
            } catch (IOException e) {
                onError(call, new OkHttpException());
            }
            closeStream();
        } else if (response.code() == 404) {
            // Unlike onSuccess, onError is called directly on the OkHttp thread.
            onError(call, new OkHttpException());
        }
        response.close();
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
        // A timeout resubmits this same callback up to MAX_RETRY_COUNT times; the retry reports
        // onError or onComplete itself. Nothing was read yet, so the counters are still 0.
        if (e instanceof SocketTimeoutException && retryCount++ < MAX_RETRY_COUNT) {
            // an executed call cannot be enqueued again, so retry with a copy
            call.clone().enqueue(this);
            return;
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
