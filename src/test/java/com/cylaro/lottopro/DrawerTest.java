/*
 * Checks RouterActivity's navigation drawer. Its three menu items lead to the results or home
 * destination of the nav host, or start SelectPreferredStateActivity. The header's sign-in link
 * shows only while the user is signed out. setUp installs PicassoProvider and calls
 * TestServer.info(false) before each router is built.
 */
package com.cylaro.lottopro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.navigation.Navigation;

import com.cylaro.lottopro.activities.RouterActivity;
import com.cylaro.lottopro.activities.SelectPreferredStateActivity;
import com.cylaro.lottopro.activities.SignInActivity;
import com.cylaro.lottopro.managers.UserPrefs;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestServer.info(false);
    }

    @Test
    public void itsItemsReachTheirDestinations() {
        RouterActivity router = Robolectric.setupActivity(RouterActivity.class);
        // navigationView is a static field, read after setup. Each new router replaces it.
        Menu menu = RouterActivity.navigationView.getMenu();
        assertEquals(3, menu.size());
        // Triggers the item as a tap would; 0 passes no extra flags.
        menu.performIdentifierAction(R.id.nav_lottery_results, 0);
        assertEquals(R.id.nav_lottery_results, Navigation.findNavController(router, R.id.nav_host_fragment).getCurrentDestination().getId());
        menu.performIdentifierAction(R.id.nav_home, 0);
        assertEquals(R.id.nav_home, Navigation.findNavController(router, R.id.nav_host_fragment).getCurrentDestination().getId());
        menu.performIdentifierAction(R.id.nav_preferences, 0);
        // The preferences item starts an activity instead of changing the nav destination.
        assertEquals(SelectPreferredStateActivity.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theHeadersSignInLinkShowsOnlyWhenSignedOutAndOpensSignIn() {
        RouterActivity router = Robolectric.setupActivity(RouterActivity.class);
        // Moves the main looper's clock ahead by 1300 ms, so any task posted with a delay up to
        // that long runs before the header is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        View link = RouterActivity.navigationView.findViewById(R.id.nav_header_router_sign_in);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());

        // Signs in through prefs, then builds a second router. The static navigationView now
        // points at the second router's drawer.
        new UserPrefs(router).setSignedIn(true);
        Robolectric.setupActivity(RouterActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(View.GONE, RouterActivity.navigationView.findViewById(R.id.nav_header_router_sign_in).getVisibility());
    }
}
