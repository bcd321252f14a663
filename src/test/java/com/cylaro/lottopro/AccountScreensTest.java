/*
 * Drives SignInActivity and SignUpActivity through their layouts. submit types into the EditTexts
 * by id and clicks the form's button. The server answers from canned replies. Each test then
 * checks UserPrefs, the posted bodies, dialog messages or the next started activity. A success
 * must store the token, mark the user signed in and restart at SplashActivity with the task
 * cleared. A refused or failed request must show a dialog, and sign-up's own field checks must
 * stop a request from being sent at all.
 */
package com.cylaro.lottopro;

import static com.cylaro.lottopro.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cylaro.lottopro.activities.SignInActivity;
import com.cylaro.lottopro.activities.SignUpActivity;
import com.cylaro.lottopro.activities.SplashActivity;
import com.cylaro.lottopro.managers.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-in and sign-up, through their buttons. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    @Rule
    public final TestServer server = new TestServer();
    /**
     * Same application context the activities use, so it sees the token and signed-in flag they
     * store.
     */
    private final UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());

    /** Fills the fields by id, then clicks the form's button, the first Button after them. */
    private static void submit(Activity activity, Object... fields) {
        // fields alternates view id and text, so the index steps by two: id at i, text at i + 1.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        // Only the first field's parent is searched, so every field and the button must share that
        // parent. If it holds no Button, nothing is clicked and no error is raised.
        ViewGroup form = (ViewGroup) activity.findViewById((Integer) fields[0]).getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof android.widget.Button) {
                // Returns after the first Button, so any later button in the same parent is never
                // clicked.
                form.getChildAt(i).performClick();
                return;
            }
        }
    }

    /**
     * Reads the intent the activity started last, through Robolectric's shadow, and checks its
     * target class and flags.
     */
    private static void assertRestartsAtSplash(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // Masking with CLEAR_TASK tests only that bit, so other flags such as NEW_TASK may also be
        // set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private void signIn(SignInActivity activity, String password) {
        submit(activity, R.id.activity_sign_in_et_email, "ann@example.com", R.id.activity_sign_in_et_password, password);
    }

    @Test
    public void signingInPostsTheCachedPurchaseAndRestartsSignedIn() {
        prefs.setCachePurchaseToken("p1");
        server.answer("/api/users/sign-in.php", "{\"error\":null,\"token\":\"t1\"}");
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        signIn(activity, "secret1");
        // Sign-in completes asynchronously, so the test waits on the stored flag rather than
        // asserting right away.
        until(prefs::isSignedIn);
        assertEquals("t1", prefs.getToken());
        String body = server.bodies.get(0);
        // The body carries both typed fields and the purchase token "p1" cached before the click.
        assertTrue(body, body.contains("\"email\":\"ann@example.com\"") && body.contains("\"password\":\"secret1\"") && body.contains("\"purchaseToken\":\"p1\""));
        assertRestartsAtSplash(activity);
    }

    @Test
    public void aRefusedOrFailedSignInSaysSo() {
        server.answer("/api/users/sign-in.php", "{\"error\":\"Invalid\"}");
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        signIn(activity, "wrong");
        // An "error" answer is shown as a bad-credentials message.
        assertEquals("Invalid user-name and password.", TestServer.dialogMessage());
        // The second answer comes from a function that returns null. The screen shows the generic
        // message for it instead.
        server.answer("/api/users/sign-in.php", query -> null);
        signIn(activity, "wrong");
        assertEquals("An error occurred.", TestServer.dialogMessage());
        // Neither attempt leaves the user signed in.
        assertEquals(false, prefs.isSignedIn());
    }

    /**
     * The email id comes first, so its parent is the form that submit searches for the button.
     */
    private void signUp(SignUpActivity activity, String email, String password, String confirmation) {
        submit(activity, R.id.activity_sign_up_et_email, email, R.id.activity_sign_up_et_password, password,
                R.id.activity_sign_up_et_confirm_password, confirmation, R.id.activity_sign_up_et_first_name, "Ann",
                R.id.activity_sign_up_et_last_name, "Lee");
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly. For a view
     * that is not a ViewGroup, the loop condition is false at once, so leaves end the recursion.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signUpChecksTheEmailThePasswordAndItsConfirmation() {
        // Each row holds email, password, confirmation and the expected message. "ann@" has no
        // domain, "short" is 5 characters against the minimum of 6, and the last row's two
        // passwords differ.
        String[][] cases = {{"ann@", "secret1", "secret1", "Please enter a valid e-mail"},
                {"ann@example.com", "short", "short", "Password should be at least 6 characters"},
                {"ann@example.com", "secret1", "secret2", "Passwords do not match"}};
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        for (String[] check : cases) {
            signUp(activity, check[0], check[1], check[2]);
            // The message is searched for anywhere in the window, not only in a dialog, and the
            // test waits because it may appear after the click.
            until(() -> shows(activity.getWindow().getDecorView(), check[3]));
        }
        // None of the three invalid forms reaches the server.
        assertEquals(0, server.requests.size());
    }

    @Test
    public void signingUpSignsInAndRestarts() {
        server.answer("/api/users/sign-up.php", "{\"error\":null,\"token\":\"t2\"}");
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        // The six-letter ".museum" ending must pass the e-mail check.
        signUp(activity, "ann@example.museum", "secret1", "secret1");
        until(prefs::isSignedIn);
        assertEquals("t2", prefs.getToken());
        assertTrue(server.bodies.get(0).contains("\"firstName\":\"Ann\""));
        assertRestartsAtSplash(activity);
    }

    @Test
    public void aTakenEmailSaysSoAndSignInIsAClickAway() {
        // An "error" answer on sign-up is read as an e-mail that is already taken.
        server.answer("/api/users/sign-up.php", "{\"error\":\"taken\"}");
        SignUpActivity activity = Robolectric.setupActivity(SignUpActivity.class);
        signUp(activity, "ann@example.com", "secret1", "secret1");
        assertEquals("A user with this e-mail already exists. Please use another e-mail address.", TestServer.dialogMessage());
        View signIn = activity.findViewById(R.id.activity_sign_up_tv_sign_in);
        // endsWith, because the link's text has a prefix before "SIGN IN".
        assertTrue(((TextView) signIn).getText().toString().endsWith("SIGN IN"));
        signIn.performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
