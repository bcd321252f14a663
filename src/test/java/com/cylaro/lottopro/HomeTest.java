/*
 * Tests the home screen shown inside RouterActivity, with CA stored as the preferred state before
 * each test. The recommendations come from the InfoRequest.Result returned by TestServer.info. The
 * latest-result card fills from a /state-lottery.php request, and one test answers it with
 * LotteryResultsTest.PAGE. Which links are shown, and where they lead, depends on the subscription
 * flag passed to info and on the signed-in flag. One test destroys the router while its page
 * request is still blocked, to check that a late answer does not crash.
 */
package com.cylaro.lottopro;

import static com.cylaro.lottopro.TestServer.text;
import static com.cylaro.lottopro.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.Navigation;

import com.cylaro.lottopro.activities.PurchaseActivity;
import com.cylaro.lottopro.activities.RouterActivity;
import com.cylaro.lottopro.activities.SignInActivity;
import com.cylaro.lottopro.activities.SignUpActivity;
import com.cylaro.lottopro.api.InfoRequest;
import com.cylaro.lottopro.managers.UserPrefs;
import com.squareup.picasso.PicassoProvider;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public final TestServer server = new TestServer();
    private final UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // "CA" is what the card's heading turns into "California" and what the page request sends
        // as state=CA.
        prefs.setPreferredState("CA");
        prefs.setHasSetPreferredState(true);
    }

    /**
     * Reads from the application's shadow, which catches starts that the home screen makes through
     * any context.
     */
    private static String nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheRecommendationsAndTheLatestResultOfThePreferredState() {
        server.answer("/state-lottery.php", LotteryResultsTest.PAGE);
        // The returned result is changed before the router is built, so the added recommendation
        // is what the screen renders.
        InfoRequest.Result info = TestServer.info(false);
        // Recommendation is an inner class, so it needs an enclosing InfoRequest instance.
        InfoRequest.Recommendation recommendation = new InfoRequest(RuntimeEnvironment.getApplication()).new Recommendation();
        recommendation.title = "Powerball";
        // Each value is one comma-separated row of numbers, drawn as one row of balls.
        recommendation.values = Arrays.asList("1,2,3", "4,5,6");
        info.recommendations.add(recommendation);
        RouterActivity router = Robolectric.setupActivity(RouterActivity.class);

        assertEquals("Monday, Dec 14, 2026", text(router.getWindow().getDecorView(), R.id.fragment_home_tv_date));
        View shown = ((ViewGroup) router.findViewById(R.id.fragment_home_ll_recommendations)).getChildAt(0);
        assertEquals("Powerball", text(shown, R.id.view_recommendations_tv_title));
        ViewGroup rows = shown.findViewById(R.id.view_recommendation_ll);
        // Two values give two rows. Row 1 is "4,5,6", so its child 2 shows "6".
        assertEquals(2, rows.getChildCount());
        assertEquals("6", text(((ViewGroup) rows.getChildAt(1)).getChildAt(2), R.id.view_circle_ball_normal_tv));

        assertEquals("Latest Result in California", text(router.getWindow().getDecorView(), R.id.fragment_home_tv_latest_results));
        // The card turns visible only once the page request has finished.
        until(() -> router.findViewById(R.id.fragment_home_ext).getVisibility() == View.VISIBLE);
        assertTrue(server.requests.get(0).contains("state=CA"));
        ViewGroup balls = router.findViewById(R.id.item_lottery_ll_balls_container);
        // In PAGE, the plain "ball" cell (5) is drawn as a normal ball and the "ball blk" cell
        // (12) as a power ball.
        assertEquals("5", text(balls.getChildAt(0), R.id.view_circle_ball_normal_tv));
        assertEquals("12", text(balls.getChildAt(1), R.id.view_circle_ball_power_tv));

        router.findViewById(R.id.fragment_home_tv_see_more_results).performClick();
        assertEquals(R.id.nav_lottery_results, Navigation.findNavController(router, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void theLatestResultCardIsHiddenWhenItsRequestFails() {
        TestServer.info(false);
        RouterActivity router = Robolectric.setupActivity(RouterActivity.class);
        until(() -> router.findViewById(R.id.fragment_home_cv_latest_results).getVisibility() == View.GONE);
    }

    @Test
    public void leavingBeforeTheLatestResultArrivesIsNoCrash() throws Exception {
        // Holds the page answer back until the router has been destroyed.
        CountDownLatch left = new CountDownLatch(1);
        server.answer("/state-lottery.php", query -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return LotteryResultsTest.PAGE;
        });
        TestServer.info(false);
        // Runs the full lifecycle up to destroy while the page request is still blocked.
        Robolectric.buildActivity(RouterActivity.class).setup().pause().stop().destroy();
        left.countDown();
        until(() -> server.count("/state-lottery.php") == 1);
        // Waits another 500 ms after the request has been counted, so the late answer has time to
        // arrive. The test passes if nothing throws in that span.
        long settled = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void signedOutNonSubscribersAreOfferedTheSubscriptionSignUpAndSignIn() {
        TestServer.info(false);
        RouterActivity router = Robolectric.setupActivity(RouterActivity.class);
        // Parallel arrays: link i must start screen i.
        int[] links = {R.id.fragment_home_cv_subscribe, R.id.fragment_home_tv_see_more_recommendations, R.id.fragment_home_tv_sign_in};
        Class<?>[] screens = {PurchaseActivity.class, SignUpActivity.class, SignInActivity.class};
        for (int i = 0; i < links.length; i++) {
            View link = router.findViewById(links[i]);
            assertEquals(View.VISIBLE, link.getVisibility());
            link.performClick();
            assertEquals(screens[i].getName(), nextStarted());
        }
    }

    @Test
    public void signedInNonSubscribersGoFromSeeMoreToThePurchase() {
        // Signed in, the sign-in link is hidden and "see more" leads to the purchase instead of to
        // sign-up.
        prefs.setSignedIn(true);
        TestServer.info(false);
        RouterActivity router = Robolectric.setupActivity(RouterActivity.class);
        assertEquals(View.GONE, router.findViewById(R.id.fragment_home_tv_sign_in).getVisibility());
        router.findViewById(R.id.fragment_home_tv_see_more_recommendations).performClick();
        assertEquals(PurchaseActivity.class.getName(), nextStarted());
    }

    @Test
    public void subscribersSeeNeitherTheSubscribeCardNorSeeMore() {
        // info(true) gives an active subscription.
        TestServer.info(true);
        RouterActivity router = Robolectric.setupActivity(RouterActivity.class);
        assertEquals(View.GONE, router.findViewById(R.id.fragment_home_cv_subscribe).getVisibility());
        assertEquals(View.GONE, router.findViewById(R.id.fragment_home_tv_see_more_recommendations).getVisibility());
    }
}
