/*
 * Tests SplashActivity's launch path. It requests /api/users/info.php, keeps the result in
 * RouterActivity.result and opens the state chooser on the first run, or the router once a state
 * is set. A failed request shows a dialog whose button asks again. With a registration pending, it
 * creates a temporary account once, stores its token, marks the user signed in and opens sign-up.
 * A RouterActivity created without that stored result sends the user back to the splash.
 */
package com.cylaro.lottopro;

import static com.cylaro.lottopro.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.cylaro.lottopro.activities.RouterActivity;
import com.cylaro.lottopro.activities.SelectPreferredStateActivity;
import com.cylaro.lottopro.activities.SignUpActivity;
import com.cylaro.lottopro.activities.SplashActivity;
import com.cylaro.lottopro.managers.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** SplashActivity: the launch, and finishing the registration that a purchase left pending. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The smallest info answer these tests accept. Its empty recommendations object must be
     * present, because AccountRulesTest shows that a missing key fails the parse.
     */
    static final String INFO = "{\"error\":null,\"info\":{\"isSubscriptionActive\":false,\"date\":\"Today\",\"recommendations\":{}}}";

    @Rule
    public final TestServer server = new TestServer();
    private final UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());

    /**
     * Waits until the splash finishes, then returns the class name of the activity it started.
     */
    private static String launch() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        until(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theFirstRunOpensTheStateChooserAndLaterRunsTheRouter() {
        server.answer("/api/users/info.php", INFO);
        assertEquals(SelectPreferredStateActivity.class.getName(), launch());
        // The launch leaves the parsed info in RouterActivity's static result.
        assertEquals("Today", RouterActivity.result.date);
        prefs.setHasSetPreferredState(true);
        assertEquals(RouterActivity.class.getName(), launch());
    }

    @Test
    public void aFailedRequestAsksForTheInternetAndRetryAsksAgain() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // No info answer is registered yet, so the first request fails and the dialog appears.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An Internet connection is required.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        server.answer("/api/users/info.php", INFO);
        // The positive button asks again, and this time the registered answer succeeds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(splash::isFinishing);
        // Two info requests in total: the failed one and the retry.
        assertEquals(2, server.count("/api/users/info.php"));
    }

    @Test
    public void aPendingRegistrationMakesTheTemporaryAccountOnceThenOpensSignUp() {
        prefs.setPendingRegistration(true);
        prefs.setCachePurchaseToken("p1");
        // answer returns the server, so the two registrations chain.
        server.answer("/api/users/info.php", INFO).answer("/api/users/sign-up.php", "{\"error\":null,\"token\":\"t1\"}");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        until(prefs::hasCreatedTempAccount);
        assertEquals("t1", prefs.getToken());
        assertTrue(prefs.isSignedIn());
        // Body 0 is the info request and body 1 the sign-up. Its e-mail is one or more word
        // characters before "@appmail.temp".
        assertTrue(server.bodies.get(1).matches(".*\"email\":\"\\w+@appmail.temp\".*"));
        assertEquals(SignUpActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A second launch goes straight to sign-up, and the count stays at 1, so the temporary
        // account is not created again.
        assertEquals(SignUpActivity.class.getName(), launch());
        assertEquals(1, server.count("/api/users/sign-up.php"));
    }

    @Test
    public void aRefusedTemporaryAccountOffersRetryAndEachAccountHasItsOwnPassword() throws Exception {
        prefs.setPendingRegistration(true);
        prefs.setCachePurchaseToken("p1");
        AtomicInteger signUps = new AtomicInteger();
        server.answer("/api/users/info.php", INFO).answer("/api/users/sign-up.php",
                query -> signUps.getAndIncrement() == 0 ? "{\"error\":\"refused\"}" : "{\"error\":null,\"token\":\"t2\"}");
        Robolectric.setupActivity(SplashActivity.class);
        // The refusal shows the same message as a failed connection.
        assertEquals("An Internet connection is required.", TestServer.dialogMessage());
        until(prefs::hasCreatedTempAccount);
        List<String> passwords = new ArrayList<>();
        // Collects the password of each temporary-account sign-up. The two attempts must use
        // different passwords.
        for (String body : server.bodies) {
            if (body.contains("@appmail.temp")) {
                passwords.add(new JSONObject(body).getString("password"));
            }
        }
        assertEquals(2, passwords.size());
        assertNotEquals(passwords.get(0), passwords.get(1));
    }

    @Test
    public void theRouterWithoutTheInfoOfThisProcessStartsAgainAtTheSplash() {
        // Clearing the static result makes the router behave as in a process where the splash
        // never ran. create() alone is enough for it to finish and start SplashActivity.
        RouterActivity.result = null;
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class).create().get();
        assertTrue(router.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());
    }
}
