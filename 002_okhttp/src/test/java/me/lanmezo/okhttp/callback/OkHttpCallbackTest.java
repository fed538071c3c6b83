/*
 * Checks the concrete callbacks (StringCallback, JsonCallback, BitmapCallback and FileCallBack)
 * against canned MockWebServer responses. Each callback appends to a shared thread-safe event
 * list. The two fetch overloads either fetch a URL or first queue a response and then fetch the
 * server root, and both pump the main looper until the dispatcher is idle. The tests cover
 * progress counts and the speed figure, parsing of JSON objects and lists, PNG decoding, file
 * saving with directory creation and truncation, status-code handling, refused connections, and
 * resends after a read timeout.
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
    // onError runs on OkHttp's thread, the rest on the main thread
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {current bytes, reported speed}, kept so the last two reports can be compared.
     */
    private final List<long[]> downloads = new CopyOnWriteArrayList<>();

    /**
     * Records all four callbacks, including progress, which the event and download lists need.
     */
    class Recorder extends StringCallback {
        @Override
        public void onSuccess(String body) {
            events.add("success " + body);
        }

        @Override
        public void onError(Call call, OkHttpException e) {
            events.add("error");
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void onDownload(long current, long total, long networkSpeed) {
            events.add("download " + current + "/" + total);
            downloads.add(new long[] {current, networkSpeed});
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The same polling loop as elsewhere: it idles the main looper so posted callbacks run, then
     * idles once more after the calls finish.
     */
    private void fetch(String url, OkHttpCallback<?> callback) throws InterruptedException {
        events.clear();
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
        long deadline = System.currentTimeMillis() + 10000;
        while (client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Queues the response before the request so that it is the next one served; any responses
     * queued earlier by the test are served first.
     */
    private void fetch(MockResponse response, OkHttpCallback<?> callback) throws InterruptedException {
        server.enqueue(response);
        fetch(server.url("/").toString(), callback);
    }

    @Test
    public void stringCallbackGivesDownloadSuccessComplete() throws Exception {
        fetch(new MockResponse().setBody("hello 你好"), new Recorder());
        // "hello 你好" is 6 ASCII bytes plus two 3-byte UTF-8 characters, which makes 12 bytes.
        assertEquals(Arrays.asList("download 12/12", "success hello 你好", "complete"), events);

        // About 300 ms between the last two reports: bytes per second exceed the bytes in between
        fetch(new MockResponse().setBody(new Buffer().write(new byte[8192]))
                .throttleBody(2048, 100, TimeUnit.MILLISECONDS), new Recorder());
        // last[0] is the byte count at the final report and last[1] is its speed; the byte
        // difference from the report before is compared against that speed.
        long[] last = downloads.get(downloads.size() - 1);
        assertTrue(last[1] > last[0] - downloads.get(downloads.size() - 2)[0]);
    }

    /**
     * Leaves onComplete and onDownload unchanged, so only success or error show up in events.
     */
    class UserCallback extends JsonCallback<User> {
        @Override
        public void onSuccess(User user) {
            events.add("success " + user.name);
        }

        @Override
        public void onError(Call call, OkHttpException e) {
            events.add("error");
        }
    }

    @Test
    public void jsonCallbackParsesUser() throws Exception {
        fetch(new MockResponse().setBody("{\"name\":\"ann\"}"), new UserCallback());
        assertEquals(Arrays.asList("success ann"), events);
        // A non-JSON body gives exactly one error event and no success.
        fetch(new MockResponse().setBody("oops"), new UserCallback());
        assertEquals(Arrays.asList("error"), events);

        // The anonymous subclass's type argument is a list, and a JSON array body fills it.
        fetch(new MockResponse().setBody("[{\"name\":\"bo\"}]"), new JsonCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                events.add("success " + users.get(0).name);
            }

            @Override
            public void onError(Call call, OkHttpException e) {
            }
        });
        assertEquals(Arrays.asList("success bo"), events);
    }

    @Test
    public void bitmapCallbackDecodesPng() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 3x2 RGB image as PNG and serves the raw bytes, so decoding must report
        // width 3 and height 2.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        fetch(new MockResponse().setBody(new Buffer().write(png.toByteArray())), new BitmapCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                events.add("success " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            @Override
            public void onError(Call call, OkHttpException e) {
            }
        });
        assertEquals(Arrays.asList("success 3x2"), events);
    }

    /**
     * Exposes both FileCallBack constructors: the one taking a target file and the one taking a
     * directory and a name.
     */
    class FileRecorder extends FileCallBack {
        FileRecorder(File file) {
            super(file);
        }

        FileRecorder(String fileDir, String fileName) {
            super(fileDir, fileName);
        }

        @Override
        public void onSuccess(File file) {
            events.add("success " + file.getName());
        }

        @Override
        public void onError(Call call, OkHttpException e) {
        }
    }

    @Test
    public void fileCallbackSavesBodyAndClosesFile() throws Exception {
        File dir = new File(tmp.getRoot(), "a/b");
        // The directory and name constructor creates the missing "a/b" directories before any
        // request is made, which the next line checks.
        FileRecorder callback = new FileRecorder(dir.getPath(), "new.txt");
        assertTrue(dir.isDirectory());
        fetch(new MockResponse().setBody("body"), callback);
        assertEquals(Arrays.asList("success new.txt"), events);
        assertEquals("body", new String(Files.readAllBytes(new File(dir, "new.txt").toPath()), StandardCharsets.UTF_8));
        // The output stream must be closed once the body has been saved.
        assertFalse(callback.fileOutputStream.getChannel().isOpen());

        File old = tmp.newFile("old.txt");
        // The existing 20-byte content is longer than the new 3-byte body, so the assertion below
        // proves the file is truncated rather than overwritten in place.
        Files.write(old.toPath(), "a longer old content".getBytes(StandardCharsets.UTF_8));
        callback = new FileRecorder(old);
        fetch(new MockResponse().setBody("new"), callback);
        assertEquals(Arrays.asList("success old.txt"), events);
        assertEquals("new", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        assertFalse(callback.fileOutputStream.getChannel().isOpen());
    }

    @Test
    public void notFoundGivesErrorOtherCodesOnlyComplete() throws Exception {
        // A 404 gives an error and then complete.
        fetch(new MockResponse().setResponseCode(404), new Recorder());
        assertEquals(Arrays.asList("error", "complete"), events);
        // A 500 gives neither success nor error, only complete.
        fetch(new MockResponse().setResponseCode(500), new Recorder());
        assertEquals(Arrays.asList("complete"), events);
        // A disconnect in the middle of the body gives an error somewhere in the sequence, and
        // complete is still the last event.
        fetch(new MockResponse().setBody("body").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY), new Recorder());
        assertTrue(events.contains("error"));
        assertEquals("complete", events.get(events.size() - 1));
    }

    @Test
    public void refusedConnectionGivesErrorAndTimeoutIsSentAgain() throws Exception {
        // A separate server is closed here, so the shared server's request count below starts from
        // zero.
        MockWebServer closed = new MockWebServer();
        closed.start();
        String url = closed.url("/").toString();
        closed.shutdown();
        fetch(url, new Recorder());
        assertEquals(Arrays.asList("error", "complete"), events);

        // One stall is queued ahead of the overload's body, so the body is served on the resend;
        // that makes 2 requests.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        fetch(new MockResponse().setBody("retried"), new Recorder());
        assertEquals(Arrays.asList("download 7/7", "success retried", "complete"), events);
        assertEquals(2, server.getRequestCount());

        // Three stalls here plus the stalled response from the overload make four failed attempts,
        // so the total is 2 + 4 = 6 requests, ending in error and complete.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        }
        fetch(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE), new Recorder());
        assertEquals(Arrays.asList("error", "complete"), events);
        assertEquals(6, server.getRequestCount());
    }
}
