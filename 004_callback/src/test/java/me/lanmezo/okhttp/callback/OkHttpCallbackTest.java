/*
 * Tests the base OkHttpCallback through TextCallback, a subclass that reads the body itself in
 * parseNetWorkResponse. fetch waits only for the dispatcher to go idle and never idles the main
 * looper, so the asserted events must already be recorded by then. The tests check that the body
 * source is closed after parsing, and that a 404, a 500, a mid-body disconnect, exhausted timeout
 * resends and a refused connection each give a single error.
 */
package me.lanmezo.okhttp.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import me.lanmezo.okhttp.exception.OkHttpException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.BufferedSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpCallbackTest {

    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(300, TimeUnit.MILLISECONDS).build();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Captured from the last parsed response so the test can check afterwards that it was closed.
     */
    private BufferedSource source;

    /**
     * A caller's subclass, as the library expects.
     */
    class TextCallback extends OkHttpCallback<String> {
        @Override
        protected void parseNetWorkResponse(Call call, Response response) throws IOException {
            source = response.body().source();
            // Assigns the inherited inputStream field; the test then expects the source to be
            // closed even though this subclass never closes it.
            inputStream = source.inputStream();
            onSuccess(source.readUtf8());
        }

        @Override
        public void onSuccess(String data) {
            events.add("success " + data);
        }

        @Override
        public void onError(Call call, OkHttpException e) {
            events.add("error");
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Unlike the other tests, this never pumps the main looper, so it only waits for the call to
     * leave the dispatcher.
     */
    private void fetch(String url) throws InterruptedException {
        events.clear();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new TextCallback());
        long deadline = System.currentTimeMillis() + 10000;
        while (client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @Test
    public void subclassParsesBodyThenStreamIsClosed() throws Exception {
        server.enqueue(new MockResponse().setBody("text"));
        fetch(server.url("/").toString());
        assertEquals(Arrays.asList("success text"), events);
        assertFalse(source.isOpen());
    }

    @Test
    public void notFoundAndRefusedConnectionGiveError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        fetch(server.url("/").toString());
        assertEquals(Arrays.asList("error"), events);
        server.enqueue(new MockResponse().setResponseCode(500));
        fetch(server.url("/").toString());
        // Here a 500 is reported as an error as well.
        assertEquals(Arrays.asList("error"), events);
        server.enqueue(new MockResponse().setBody("text").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        fetch(server.url("/").toString());
        assertEquals(Arrays.asList("error"), events);

        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setBody("text"));
        fetch(server.url("/").toString());
        assertEquals(Arrays.asList("success text"), events);
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        }
        fetch(server.url("/").toString());
        assertEquals(Arrays.asList("error"), events);
        // The total is 404 (1) + 500 (1) + disconnect (1) + stall and resend (2) + four stalls
        // (4), which makes 9 requests.
        assertEquals(9, server.getRequestCount());

        // The URL is taken before shutdown so that the request goes to a port that no longer
        // listens.
        String url = server.url("/").toString();
        server.shutdown();
        fetch(url);
        assertEquals(Arrays.asList("error"), events);
    }
}
