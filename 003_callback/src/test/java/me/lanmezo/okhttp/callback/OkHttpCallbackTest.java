/*
 * Tests BitmapCallback, FileCallBack and JsonCallback with a single fetch helper that queues one
 * canned response and requests the server root. The tests check main-thread delivery, file saving
 * and stream closing on success and on failure, progress speed, and the error code and message
 * that onError receives for a parse failure, HTTP statuses, timeouts and a refused connection.
 */
package me.lanmezo.okhttp.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import me.lanmezo.okhttp.exception.OkHttpException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpCallbackTest {

    static class User {
        String name;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(300, TimeUnit.MILLISECONDS).build();
    // Some callbacks run on OkHttp's thread, the others on the main thread
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {current bytes, reported speed}, taken from FileCallBack progress reports.
     */
    private final List<long[]> downloads = new CopyOnWriteArrayList<>();

    /**
     * Records the error code and message, so the tests can check what the library puts in
     * OkHttpException.
     */
    class UserCallback extends JsonCallback<User> {
        @Override
        public void onSuccess(User user) {
            events.add("success " + user.name);
        }

        @Override
        public void onError(Call call, OkHttpException e) {
            events.add("error " + e.getCode() + " " + e.getErrorMsg());
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Clears events, queues the response, and then pumps the main looper until the dispatcher is
     * idle or 10 s pass.
     */
    private void fetch(MockResponse response, OkHttpCallback<?> callback) throws InterruptedException {
        events.clear();
        server.enqueue(response);
        client.newCall(new Request.Builder().url(server.url("/")).build()).enqueue(callback);
        long deadline = System.currentTimeMillis() + 10000;
        while (client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bitmapCallbackDecodesPng() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        fetch(new MockResponse().setBody(new Buffer().write(png.toByteArray())), new BitmapCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The suffix appears only if onSuccess ran off the main looper, so the expected
                // "success 3x2" means the decoded bitmap is delivered on the main thread.
                events.add("success " + bitmap.getWidth() + "x" + bitmap.getHeight()
                        + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
            }

            @Override
            public void onError(Call call, OkHttpException e) {
            }
        });
        assertEquals(Arrays.asList("success 3x2"), events);
    }

    /**
     * Each call returns a new callback that writes body.txt under dir and records progress and the
     * outcome.
     */
    private FileCallBack saveTo(File dir) {
        return new FileCallBack(dir.getPath(), "body.txt") {
            @Override
            public void onSuccess(File file) {
                events.add("success " + file.getName());
            }

            @Override
            public void onError(Call call, OkHttpException e) {
                events.add("error");
            }

            @Override
            public void onDownload(long current, long total, long networkSpeed) {
                events.add("download " + current + "/" + total);
                downloads.add(new long[] {current, networkSpeed});
            }
        };
    }

    @Test
    public void fileCallbackSavesBodyAndClosesFile() throws Exception {
        File dir = new File(tmp.getRoot(), "a/b");
        FileCallBack callback = saveTo(dir);
        fetch(new MockResponse().setBody("body"), callback);
        // Progress comes before success, and onComplete is not overridden, so it adds no event.
        assertEquals(Arrays.asList("download 4/4", "success body.txt"), events);
        assertEquals("body", new String(Files.readAllBytes(new File(dir, "body.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(callback.fileOutputStream.getChannel().isOpen());

        // The same directory and file are used again, now with a fresh callback for the failing
        // request.
        callback = saveTo(dir);
        fetch(new MockResponse().setBody("body").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY), callback);
        assertTrue(events.contains("error"));
        // The output stream must also be closed when the body fails partway through.
        assertFalse(callback.fileOutputStream.getChannel().isOpen());

        // About 300 ms between the last two reports: bytes per second exceed the bytes in between
        fetch(new MockResponse().setBody(new Buffer().write(new byte[8192]))
                .throttleBody(2048, 100, TimeUnit.MILLISECONDS), saveTo(dir));
        long[] last = downloads.get(downloads.size() - 1);
        assertTrue(last[1] > last[0] - downloads.get(downloads.size() - 2)[0]);
    }

    @Test
    public void jsonCallbackParsesUser() throws Exception {
        fetch(new MockResponse().setBody("{\"name\":\"ann\"}"), new UserCallback());
        assertEquals(Arrays.asList("success ann"), events);
        fetch(new MockResponse().setBody("oops"), new UserCallback());
        // A body that is not JSON gives code -1.
        assertTrue(events.get(0).startsWith("error -1 "));
    }

    @Test
    public void notFoundGivesErrorAndTimeoutIsSentAgain() throws Exception {
        fetch(new MockResponse().setResponseCode(404), new UserCallback());
        // A 404 carries code 404 and a fixed message.
        assertEquals(Arrays.asList("error 404 无法连接"), events);
        fetch(new MockResponse().setResponseCode(500), new UserCallback());
        // A 500 carries code 500 and the message "Server Error".
        assertEquals(Arrays.asList("error 500 Server Error"), events);

        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        fetch(new MockResponse().setBody("{\"name\":\"bob\"}"), new UserCallback());
        assertEquals(Arrays.asList("success bob"), events);
        // The 404, the 500 and the stall plus its resend make 4 requests.
        assertEquals(4, server.getRequestCount());

        // Three stalls plus the stalled response from fetch make four attempts, which gives 8
        // requests and a single error with code -1.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        }
        fetch(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE), new UserCallback());
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("error -1 "));
        assertEquals(8, server.getRequestCount());

        // With the server shut down the connection is refused, and the message begins with the
        // connect failure text.
        server.shutdown();
        fetch(new MockResponse(), new UserCallback());
        assertTrue(events.get(0).startsWith("error -1 Failed to connect"));
    }
}
