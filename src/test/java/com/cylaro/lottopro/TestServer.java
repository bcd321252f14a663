/*
 * Runs a local HTTP server for the length of each test, points both the account server and the
 * lottery site properties at it, and records what the app sends. Tests register answers by path
 * with answer, either fixed or built from the query. The server thread fills the request and body
 * lists while the test thread reads them, so both are synchronized. until drives Robolectric's
 * main looper in small steps so the app's callbacks run while the test waits, and dialogMessage
 * and info build on it and on RouterActivity's static result.
 */
package com.cylaro.lottopro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cylaro.lottopro.activities.RouterActivity;
import com.cylaro.lottopro.api.InfoRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A rule that serves each test from an HTTP server on 127.0.0.1, which both server addresses of the app point at. Each
 * path answers what the test gives it for the query; a path with no answer, or a null one, fails
 * with status 500. It records each request's path, query and body.
 */
public class TestServer extends ExternalResource {
    /**
     * Holds one "path?query" per request, added only after the response is sent, so a request seen
     * here has already been answered.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds request bodies in arrival order, an empty string for a request with no body, so
     * bodies.get(0) is the first request's body.
     */
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Function<String, String>> answers = new ConcurrentHashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, so unknown paths reach the lookup below and get
        // status 500.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request without a query is recorded as "null".
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Function<String, String> answer = answers.get(path);
            String body = answer == null ? null : answer.apply(query);
            if (body == null) {
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            requests.add(path + "?" + query);
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("lottopro.accountServer", address);
        System.setProperty("lottopro.lotterySite", address);
    }

    public TestServer answer(String path, Function<String, String> answer) {
        answers.put(path, answer);
        return this;
    }

    public TestServer answer(String path, String body) {
        return answer(path, query -> body);
    }

    /**
     * Counts requests to exactly this path; adding "?" keeps a longer path with the same prefix
     * from being counted. Streaming a synchronized list needs its lock held, hence the
     * synchronized block.
     */
    public int count(String path) {
        synchronized (requests) {
            return (int) requests.stream().filter(request -> request.startsWith(path + "?")).count();
        }
    }

    /** Runs the main looper until the condition holds, as the app waits for its answers. */
    public static void until(BooleanSupplier condition) {
        // Gives up with "timed out" after ten seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs the main looper tasks due within the next 20 ms of Robolectric's
            // clock and then sleeps 20 ms so the server and network threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last pass left queued once the condition holds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog other than the loading one, dismisses it and gives its message. */
    public static String dialogMessage() {
        // ProgressDialog extends AlertDialog, so the loading dialog is ruled out explicitly; the
        // wait also requires the dialog to be showing.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        // Runs what the dismissal queued, so callers can check whether the screen is closing right
        // after.
        until(() -> true);
        return message;
    }

    /** The info that SplashActivity leaves for the other screens. */
    public static InfoRequest.Result info(boolean subscribed) {
        // Result is an inner class, so it is created through an InfoRequest on the application
        // context.
        InfoRequest.Result result = new InfoRequest(RuntimeEnvironment.getApplication()).new Result();
        result.date = "Monday, Dec 14, 2026";
        result.hasActiveSubscription = subscribed;
        result.recommendations = new ArrayList<>();
        // Setting the router's static result gives the screens this info without a run through
        // SplashActivity.
        RouterActivity.result = result;
        return result;
    }

    @Override
    protected void after() {
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
