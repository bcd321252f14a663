/*
 * Robolectric tests that run the account requests against canned answers from TestServer and check
 * how each reply is read and what each request posted. Every callback writes either its result or
 * its error string into one shared AtomicReference. The test waits until that reference is set,
 * then takes the value and clears it, so the next request starts from null. Request bodies are
 * read back from server.bodies in the order they were sent. The tests also check UserPrefs side
 * effects on the cached purchase token.
 */
package com.cylaro.lottopro;

import static com.cylaro.lottopro.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylaro.lottopro.api.FinishSignUpRequest;
import com.cylaro.lottopro.api.InfoRequest;
import com.cylaro.lottopro.api.SignInRequest;
import com.cylaro.lottopro.api.StartSignUpRequest;
import com.cylaro.lottopro.managers.UserPrefs;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account server's answers as the requests read them. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * A JUnit rule, so the server's setup and teardown wrap each test.
     */
    @Rule
    public final TestServer server = new TestServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context the requests receive, so values set here are the ones
     * the requests read.
     */
    private final UserPrefs prefs = new UserPrefs(context);
    /**
     * Holds a Result, an error String or null; null means no callback has run yet.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    /**
     * Sends one InfoRequest and returns what its callback delivered. getAndSet(null) clears the
     * slot so a later call cannot read a stale answer.
     */
    private Object askInfo() {
        new InfoRequest(context).request(new InfoRequest.OnChange() {
            @Override
            public void onResponse(InfoRequest.Result result) {
                outcome.set(result);
            }

            @Override
            public void onError(String error) {
                outcome.set(error);
            }
        });
        // The answer arrives through the callback, not as a return value, so the test waits for it
        // before reading.
        until(() -> outcome.get() != null);
        return outcome.getAndSet(null);
    }

    @Test
    public void infoReadsTheRecommendationsAndClearsTheCachedPurchaseToken() {
        prefs.setCachePurchaseToken("p1");
        // The recommendations object is keyed by name ("a"), yet the test expects a list: entry 0
        // has title "Powerball", and its entries become values, with index 1 holding "6,7,8,9,10".
        server.answer("/api/users/info.php", "{\"error\":null,\"info\":{\"isSubscriptionActive\":true,\"date\":\"Today\",\"recommendations\":"
                + "{\"a\":{\"title\":\"Powerball\",\"entries\":[\"1,2,3,4,5\",\"6,7,8,9,10\"]}}}}");
        InfoRequest.Result result = (InfoRequest.Result) askInfo();
        assertTrue(result.hasActiveSubscription);
        assertEquals("Today", result.date);
        assertEquals("Powerball", result.recommendations.get(0).title);
        assertEquals("6,7,8,9,10", result.recommendations.get(0).values.get(1));
        // With no registration pending, an accepted reply clears the cached purchase token.
        assertEquals(null, prefs.getCachePurchaseToken());
        String body = server.bodies.get(0);
        // Signed out, the body sends token as null, the cached purchaseToken "p1" and isAndroid
        // true. Passing body as the message prints it if the check fails.
        assertTrue(body, body.contains("\"token\":null") && body.contains("\"purchaseToken\":\"p1\"") && body.contains("\"isAndroid\":true"));
    }

    @Test
    public void infoKeepsTheTokenWhileARegistrationIsPendingAndFailsWholeOnABadField() {
        prefs.setCachePurchaseToken("p1");
        // With a registration pending and the user signed in as t1, the body must carry "t1" and
        // the cached token must survive.
        prefs.setPendingRegistration(true);
        prefs.setSignedIn(true);
        prefs.setToken("t1");
        // The reply lacks "recommendations", so the whole parse fails and onError gets "JSON Parse
        // Error" instead of a partial Result.
        server.answer("/api/users/info.php", "{\"error\":null,\"info\":{\"isSubscriptionActive\":false,\"date\":\"Today\"}}");
        assertEquals("JSON Parse Error", askInfo());
        assertEquals("p1", prefs.getCachePurchaseToken());
        assertTrue(server.bodies.get(0).contains("\"token\":\"t1\""));
    }

    /** Each account request: an "error" answer gives no token, and an answer without one fails. */
    @Test
    public void theAccountRequestsTellAnErrorAnswerFromAMalformedOne() {
        // Each endpoint gets two answers: one with an "error" value and no token, and one with a
        // token but no "error" key.
        String[] paths = {"/api/users/sign-in.php", "/api/users/start-sign-up.php", "/api/users/sign-up.php"};
        for (String path : paths) {
            for (String answer : new String[] {"{\"error\":\"taken\"}", "{\"token\":\"t1\"}"}) {
                server.answer(path, answer);
                if (path.contains("sign-in")) {
                    new SignInRequest(context).request(null, "a@b.co", "secret", new SignInRequest.OnChange() {
                        @Override
                        public void onResponse(SignInRequest.SignInResult result) {
                            outcome.set("token " + result.token);
                        }

                        @Override
                        public void onError(String error) {
                            outcome.set(error);
                        }
                    });
                } else if (path.contains("start")) {
                    new StartSignUpRequest(context).request("a@b.co", "secret", "A", "B", new StartSignUpRequest.OnChange() {
                        @Override
                        public void onResponse(StartSignUpRequest.SignUpResult result) {
                            outcome.set("token " + result.token);
                        }

                        @Override
                        public void onError(String error) {
                            outcome.set(error);
                        }
                    });
                } else {
                    new FinishSignUpRequest(context).request("a@b.co", "secret", "A", "B", new FinishSignUpRequest.OnChange() {
                        @Override
                        public void onResponse(FinishSignUpRequest.SignUpResult result) {
                            outcome.set("token " + result.token);
                        }

                        @Override
                        public void onError(String error) {
                            outcome.set(error);
                        }
                    });
                }
                until(() -> outcome.get() != null);
                // An error answer still reaches onResponse, with a null token, so the callback
                // records "token null". The answer without "error" counts as malformed and ends in
                // "JSON Parse Error", even though it holds token t1. path is the assertion
                // message, so a failure names its endpoint.
                assertEquals(path, answer.contains("error") ? "token null" : "JSON Parse Error", outcome.getAndSet(null));
            }
        }
        // The first body is sign-in's. With no purchase token cached, the key is left out entirely
        // rather than sent as null.
        assertFalse(server.bodies.get(0).contains("purchaseToken"));
    }
}
