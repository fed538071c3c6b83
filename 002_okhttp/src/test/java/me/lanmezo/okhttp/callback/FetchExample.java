package me.lanmezo.okhttp.callback;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import me.lanmezo.okhttp.exception.OkHttpException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fetches -Durl=... with StringCallback and prints the progress and the body, or the error. Not a
 * test: the default test run skips it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class FetchExample {

    private boolean complete;

    @Test
    public void fetch() throws Exception {
        Request request = new Request.Builder().url(System.getProperty("url")).build();
        new OkHttpClient().newCall(request).enqueue(new StringCallback() {
            @Override
            public void onDownload(long current, long total, long networkSpeed) {
                System.out.println("progress: " + current + "/" + total + " bytes, " + networkSpeed + " B/s");
            }

            @Override
            public void onSuccess(String body) {
                System.out.println(body);
            }

            @Override
            public void onError(Call call, OkHttpException e) {
                System.out.println("error: " + e);
            }

            @Override
            public void onComplete() {
                complete = true;
            }
        });
        // Results are posted to the main looper, which runs when this thread idles it
        long deadline = System.currentTimeMillis() + 30000;
        while (!complete && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
