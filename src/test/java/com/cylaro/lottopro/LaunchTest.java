package com.cylaro.lottopro;

import static com.cylaro.lottopro.TestServer.until;
import static org.junit.Assert.assertEquals;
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
    static final String INFO = "{\"error\":null,\"info\":{\"isSubscriptionActive\":false,\"date\":\"Today\",\"recommendations\":{}}}";

    @Rule
    public final TestServer server = new TestServer();
    private final UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());

    private static String launch() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        until(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theFirstRunOpensTheStateChooserAndLaterRunsTheRouter() {
        server.answer("/api/users/info.php", INFO);
        assertEquals(SelectPreferredStateActivity.class.getName(), launch());
        assertEquals("Today", RouterActivity.result.date);
        prefs.setHasSetPreferredState(true);
        assertEquals(RouterActivity.class.getName(), launch());
    }

    @Test
    public void aFailedRequestAsksForTheInternetAndRetryAsksAgain() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An Internet connection is required.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        server.answer("/api/users/info.php", INFO);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(splash::isFinishing);
        assertEquals(2, server.count("/api/users/info.php"));
    }

    @Test
    public void aPendingRegistrationMakesTheTemporaryAccountOnceThenOpensSignUp() {
        prefs.setPendingRegistration(true);
        prefs.setCachePurchaseToken("p1");
        server.answer("/api/users/info.php", INFO).answer("/api/users/sign-up.php", "{\"error\":null,\"token\":\"t1\"}");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        until(prefs::hasCreatedTempAccount);
        assertEquals("t1", prefs.getToken());
        assertTrue(prefs.isSignedIn());
        assertTrue(server.bodies.get(1).matches(".*\"email\":\"\\w+@appmail.temp\".*"));
        assertEquals(SignUpActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        assertEquals(SignUpActivity.class.getName(), launch());
        assertEquals(1, server.count("/api/users/sign-up.php"));
    }
}
