/*
 * Robolectric tests for HttpUtils and MyEditText. await repeatedly drains the main looper until a
 * callback has put a result in the queue. The HTTP test runs a local JDK HttpServer that records
 * the method, URI, User-Agent and body of each request and answers with the request path. It then
 * checks a POST and a file download through that server. The touch test checks MyEditText's press
 * handling on repeated DOWN events and that the cursor sits at the end after setSelection.
 */
package com.belralio.mechatlibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import com.dravevel.healthpassportpad.view.MyEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    static <T> T await(BlockingQueue<T> q) throws Exception {
        // Stops as soon as a result is queued; otherwise, after 250 rounds of 20 ms, about five
        // seconds, the assertion below fails.
        for (int i = 0; i < 250 && q.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle(); // loopj posts its callbacks to the main looper
            Thread.sleep(20);
        }
        assertFalse("timed out", q.isEmpty());
        return q.poll();
    }

    // post sends the UCBrowser user agent and the params; get(url, file handler) saves the body to the file
    @Test
    public void httpUtilsPostAndDownload() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<String>(), got = new LinkedBlockingQueue<String>();
        // Port 0 lets the OS pick a free port, which is read back below to build the base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent")
                    + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // Echoing the path lets each assertion tell which request was answered, e.g. "answer
            // /login".
            byte[] answer = ("answer " + ex.getRequestURI().getPath()).getBytes("UTF-8");
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // The lambda AutoCloseable stops the server even when an assertion throws.
        try (AutoCloseable stop = () -> http.stop(0)) {
            HttpUtils.post(base, "login", new RequestParams("name", "pad"), new AsyncHttpResponseHandler() {
                public void onSuccess(int status, Header[] headers, byte[] body) {
                    got.add(status + " " + new String(body));
                }
                public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                    got.add("failed " + error);
                }
            });
            assertEquals("200 answer /login", await(got));
            // The server handler recorded the request before sending its response, so the entry is
            // already queued once the callback has fired.
            String req = requests.poll();
            assertTrue(req, req.startsWith("POST /login ") && req.contains("UCBrowser") && req.contains("name=pad"));
            // The file handler writes the response body into this temp file, whose content is
            // checked below.
            File file = File.createTempFile("download", ".txt");
            HttpUtils.get(base + "file.txt", new FileAsyncHttpResponseHandler(file) {
                public void onSuccess(int status, Header[] headers, File f) {
                    got.add(status + " " + f.getName());
                }
                public void onFailure(int status, Header[] headers, Throwable error, File f) {
                    got.add("failed " + error);
                }
            });
            assertEquals("200 " + file.getName(), await(got));
            assertEquals("answer /file.txt", new String(Files.readAllBytes(file.toPath())));
        }
    }

    // a second DOWN within 500 ms is swallowed (the view does not get pressed), one after 500 ms is passed on
    @Test
    public void myEditTextSwallowsQuickSecondTapAndKeepsCursorAtEnd() throws Exception {
        MyEditText edit = new MyEditText(RuntimeEnvironment.getApplication());
        edit.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(edit.isPressed());
        // CANCEL clears the pressed state left by the first DOWN, so the next assertion concerns
        // the second DOWN alone.
        edit.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // Sent right after the first DOWN, well inside 500 ms; true means the event was consumed.
        assertTrue(edit.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertFalse(edit.isPressed());
        // 600 ms is past the 500 ms window described above the test.
        Thread.sleep(600);
        edit.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(edit.isPressed());
        edit.setText("123");
        // Asks for position 0, yet the assertion expects 3, the end of "123".
        edit.setSelection(0);
        assertEquals(3, edit.getSelectionStart());
    }
}
