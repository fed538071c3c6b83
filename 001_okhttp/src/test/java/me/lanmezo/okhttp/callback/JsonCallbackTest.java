/*
 * Runs a JsonCallback subclass against a MockWebServer under Robolectric and records each callback
 * as a string, in order, along with whether any callback ran off the main looper. Each test queues
 * canned responses, calls fetch, and then checks the event list and the last OkHttpException
 * passed to onError. fetch pumps the main looper until the client's dispatcher has no running
 * calls, so any callbacks posted there get to run. The cases cover a successful list parse, a
 * UTF-8 character split across read chunks, a malformed or cut-off body, HTTP status parsing, a
 * refused connection, and read-timeout resends.
 */
package me.lanmezo.okhttp.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.lanmezo.okhttp.exception.OkHttpException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonCallbackTest {

    static class User {
        String name;
    }

    /**
     * The body is 27 bytes in UTF-8, so a full read reports "download 27/27".
     */
    private static final String BODY = "[{\"name\":\"a\"},{\"name\":\"b\"}]";

    private final MockWebServer server = new MockWebServer();
    /**
     * The short read timeout makes NO_RESPONSE stalls fail within 300 ms, which keeps the resend
     * tests fast.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(300, TimeUnit.MILLISECONDS).build();
    private final List<String> events = new ArrayList<>();
    /**
     * Once any event arrives off the main looper this stays true for the rest of the test, because
     * record only ORs into it.
     */
    private boolean offMainThread;
    /**
     * Holds the exception from the latest onError call and is overwritten by the next one; tests
     * read it after fetch returns.
     */
    private OkHttpException error;

    class UsersCallback extends JsonCallback<List<User>> {
        private void record(String event) {
            // Looper.myLooper() returns null on a thread with no looper, which also counts as off
            // the main thread.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            events.add(event);
        }

        @Override
        public void onSuccess(List<User> users) {
            // Reads index 1, so the list must have at least two entries; the first entry's name is
            // never read and may be null.
            record("success " + users.size() + " " + users.get(1).name);
        }

        @Override
        public void onError(Call call, OkHttpException e) {
            error = e;
            record("error");
        }

        @Override
        public void onComplete() {
            record("complete");
        }

        @Override
        public void onDownload(long current, long total, long networkSpeed) {
            record("download " + current + "/" + total);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * fetch polls for up to 10 s, idling the main looper each pass so posted callbacks run. The
     * final idle delivers anything posted after the last call left the dispatcher.
     */
    private void fetch(String url) throws InterruptedException {
        events.clear();
        client.newCall(new okhttp3.Request.Builder().url(url).build()).enqueue(new UsersCallback());
        long deadline = System.currentTimeMillis() + 10000;
        while (client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsonBodyGivesDownloadThenSuccessThenCompleteOnMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody(BODY));
        fetch(server.url("/users").toString());
        // Download progress comes first, then the parsed result, then onComplete, and all of them
        // arrive on the main looper.
        assertEquals(Arrays.asList("download 27/27", "success 2 b", "complete"), events);
        assertFalse(offMainThread);
    }

    @Test
    public void splitCharactersSurviveAndBadBodiesGiveError() throws Exception {
        // 700 three-byte characters, so the first 2 KB chunk ends inside one
        String name = new String(new char[700]).replace('\0', '中');
        // The first element "{}" has no name field; the assertion only checks the element at index
        // 1.
        server.enqueue(new MockResponse().setBody("[{},{\"name\":\"" + name + "\"}]"));
        fetch(server.url("/").toString());
        assertTrue(events.contains("success 2 " + name));

        server.enqueue(new MockResponse().setBody("oops"));
        fetch(server.url("/").toString());
        // "oops" is read in full (4/4) but does not parse, so onError runs, and onComplete still
        // follows it.
        assertEquals(Arrays.asList("download 4/4", "error", "complete"), events);

        server.enqueue(new MockResponse().setBody(BODY)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        fetch(server.url("/").toString());
        // The server drops the connection partway through the body, and 14 of 27 bytes arrive
        // before the error; onComplete still ends the sequence.
        assertEquals(Arrays.asList("download 14/27", "error", "complete"), events);
    }

    @Test
    public void httpErrorSplitsCodeAndMessage() throws Exception {
        // Two responses are queued: the first fetch takes the 404 and the second fetch takes the
        // 500.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 404 Not Found"));
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 500 Error: twice"));
        fetch(server.url("/").toString());
        assertEquals(Arrays.asList("error", "complete"), events);
        // The status line "404 Not Found" gives the numeric code and the reason phrase as separate
        // values.
        assertEquals(404, error.getCode());
        assertEquals("Not Found", error.getErrorMsg());
        // "500:Error: twice" has two colons
        fetch(server.url("/").toString());
        // Only the code is checked here; the extra colon leaves it at -1.
        assertEquals(-1, error.getCode());
    }

    @Test
    public void refusedConnectionWrapsTheCause() throws Exception {
        // Starting and then stopping the server gives a URL whose port no longer accepts
        // connections.
        server.start();
        String url = server.url("/").toString();
        server.shutdown();
        fetch(url);
        assertEquals(Arrays.asList("error", "complete"), events);
        assertTrue(error.getCause() instanceof ConnectException);
    }

    @Test
    public void readTimeoutSendsTheCallAgain() throws Exception {
        // The first attempt stalls past the read timeout and the call is sent again, which takes
        // the second queued response; the server sees two requests.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setBody(BODY));
        fetch(server.url("/").toString());
        assertEquals(Arrays.asList("download 27/27", "success 2 b", "complete"), events);
        assertEquals(2, server.getRequestCount());

        // Four stalls in a row use up the resends, as the assertions expect, and the error wraps
        // the SocketTimeoutException. The total is 2 earlier requests plus 4 here, which makes 6.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        }
        fetch(server.url("/").toString());
        assertEquals(Arrays.asList("error", "complete"), events);
        assertTrue(error.getCause() instanceof SocketTimeoutException);
        assertEquals(6, server.getRequestCount());
    }
}
