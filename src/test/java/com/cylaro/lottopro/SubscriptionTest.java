/*
 * Tests the purchase screen with the real billing library and the daily winning-numbers alarm.
 * Nothing calls the billing handler unless the test does: it reaches the screen's handler by
 * reflection and calls onProductPurchased or onBillingError directly. The test then checks the
 * prefs, the requests sent to TestServer and the restart at the splash screen. The alarm test
 * gives the router subscribed info through TestServer.info, changes the default time zone and
 * checks the scheduled alarm and the notification its receiver posts. The @After method restores
 * the zone.
 */
package com.cylaro.lottopro;

import static com.cylaro.lottopro.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.cylaro.lottopro.activities.PurchaseActivity;
import com.cylaro.lottopro.activities.RouterActivity;
import com.cylaro.lottopro.activities.SplashActivity;
import com.cylaro.lottopro.managers.AlarmNotificationReceiver;
import com.cylaro.lottopro.managers.UserPrefs;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The purchase screen with the real billing library, which binds to nothing here, and the daily alarm. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    @Rule
    public final TestServer server = new TestServer();
    /**
     * Built on the application context, so it reads the same stored prefs the screens write.
     */
    private final UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());
    /**
     * Saved before any test changes the default zone, so restoreTheTimeZone can put it back for
     * later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTheTimeZone() {
        TimeZone.setDefault(zone);
    }

    /** The screen's billing handler: only a test's own call acts as Play's billing service. */
    private static BillingProcessor.IBillingHandler billingHandler(PurchaseActivity activity) throws Exception {
        // Reads the screen's private bp field, then the processor's private eventHandler field,
        // which returns the handler the screen registered.
        Field processor = PurchaseActivity.class.getDeclaredField("bp");
        processor.setAccessible(true);
        Field handler = BillingProcessor.class.getDeclaredField("eventHandler");
        handler.setAccessible(true);
        return (BillingProcessor.IBillingHandler) handler.get(processor.get(activity));
    }

    private static void purchase(PurchaseActivity activity) throws Exception {
        // Reports a purchase of fsub_f whose purchase token is p1, the value the tests then expect
        // in the cached purchase token.
        billingHandler(activity).onProductPurchased("fsub_f", new TransactionDetails(new PurchaseInfo("{\"orderId\":\"o1\",\"packageName\":\"com.cylaro.lottopro\","
                + "\"productId\":\"fsub_f\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"p1\",\"autoRenewing\":true}", "signature")));
    }

    private static void assertRestartsAtSplash(PurchaseActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void theScreenOpensAndNothingIsBought() {
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        // A condition that is already true just runs the main looper once, so any work queued at
        // startup has run before the checks.
        until(() -> true);
        assertFalse(activity.isFinishing());
        assertNull(prefs.getCachePurchaseToken());
        assertFalse(prefs.isPendingRegistration());
        assertEquals(0, server.requests.size());
    }

    @Test
    public void aPurchaseWhenSignedOutMakesATemporaryAccountLeftPendingRegistration() throws Exception {
        server.answer("/api/users/start-sign-up.php", "{\"error\":null,\"token\":\"t1\"}");
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        purchase(activity);
        // Signing in is done on the main looper after the sign-up answer arrives, so the test
        // waits for that rather than checking at once.
        until(prefs::isSignedIn);
        assertEquals("t1", prefs.getToken());
        assertEquals("p1", prefs.getCachePurchaseToken());
        assertTrue(prefs.isPendingRegistration() && prefs.hasCreatedTempAccount());
        // The sign-up body carries a generated address of word characters followed by
        // @appmail.temp.
        assertTrue(server.bodies.get(0).matches(".*\"email\":\"\\w+@appmail.temp\".*"));
        assertRestartsAtSplash(activity);
    }

    @Test
    public void aPurchaseWhenSignedInAsksForTheInfoAgain() throws Exception {
        prefs.setSignedIn(true);
        server.answer("/api/users/info.php", LaunchTest.INFO);
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        purchase(activity);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The purchase triggers exactly one new info request.
        assertEquals(1, server.count("/api/users/info.php"));
        assertRestartsAtSplash(activity);
    }

    @Test
    public void billingErrorOneClosesTheScreenAndOthersSaySoFirst() throws Exception {
        PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
        // Code 1 closes the screen without waiting on a dialog.
        billingHandler(activity).onBillingError(1, null);
        assertTrue(activity.isFinishing());

        PurchaseActivity other = Robolectric.setupActivity(PurchaseActivity.class);
        billingHandler(other).onBillingError(3, null);
        // Other codes show the message with ERR and the code on a second line, 3 giving ERR3, and
        // close once the dialog is dismissed.
        assertEquals("An error occurred. Please try again.\nERR3", TestServer.dialogMessage());
        assertTrue(other.isFinishing());
    }

    @Test
    public void subscribersGetADailyAlarmThatPostsWinningNumbers() {
        // Runs Picasso's content provider, which Picasso takes its context from.
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestServer.info(true);
        // A zone where it is 16:00 now, after the alarm's 10:30: the first alarm is tomorrow's.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(16 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12)));
        RouterActivity router = Robolectric.setupActivity(RouterActivity.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(router.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Since it is 16:00 locally, a 10:30 trigger that lies in the future must be tomorrow's.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // The alarm's PendingIntent holds the broadcast for the receiver, and calling onReceive
        // directly stands in for the alarm firing.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmNotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
        new AlarmNotificationReceiver().onReceive(router, broadcast);
        // The notification is posted under id 1, and tapping it opens the splash screen.
        Notification notification = shadowOf(router.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Winning Numbers", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Check out new recommended codes", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
