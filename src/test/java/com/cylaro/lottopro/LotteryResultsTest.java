/*
 * Tests the lottery results screen reached from the drawer. A /state-lottery.php page is parsed
 * into one row per "roundbox" div. Each row shows the draw date, the next draw, balls by kind and
 * a second draw when the box holds two. Each row's links open the payouts, past-results and
 * frequency-chart screens with the game and state. Choosing another state in the spinner fetches
 * that state's page again. A recycled row must show its new game's images, and a failed request
 * shows a retry view.
 */
package com.cylaro.lottopro;

import static com.cylaro.lottopro.TestServer.text;
import static com.cylaro.lottopro.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.cylaro.lottopro.activities.FrequencyChartActivity;
import com.cylaro.lottopro.activities.PastResultsActivity;
import com.cylaro.lottopro.activities.PayoutsActivity;
import com.cylaro.lottopro.activities.RouterActivity;
import com.cylaro.lottopro.managers.States;
import com.cylaro.lottopro.managers.UserPrefs;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LotteryResultsTest {

    /** A state's page: a one-draw box with normal, extra and image balls, and a two-draw box. */
    static final String PAGE = "<div class=\"roundbox\"><img src=\"imgs/pb.png\">"
            + "<div><div class=\"draw_date red1 fs15\">Monday, Dec 14</div>"
            + "<a class=\"withline fs13\" href=\"javascript:tbgopage('/apps/game.php?state=CA&game=101');\">Powerball</a>"
            + "<table><tbody><tr><td class=\"ball\">5</td><td class=\"ball blk\">12</td><td><img src=\"/imgs/x.png\"></td></tr></tbody></table></div>"
            + "<div class=\"next_date\"><span>Wednesday, Dec 16</span></div></div>"
            + "<div class=\"roundbox\"><img src=\"imgs/l4.png\">"
            + "<div><div class=\"draw_date red1 fs15\">Tuesday Midday</div><table><tbody><tr><td>1</td></tr></tbody></table></div>"
            + "<div><div class=\"draw_date red1 fs15\">Tuesday Evening</div><table><tbody><tr><td>2</td></tr><tr><td>3</td></tr></tbody></table></div></div>";

    @Rule
    public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestServer.info(false);
        UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());
        prefs.setPreferredState("CA");
        prefs.setHasSetPreferredState(true);
    }

    /**
     * Builds the router, triggers the results item, then idles the main looper so the navigation
     * and the fragment's views exist before the caller looks them up.
     */
    private RouterActivity openResults() {
        RouterActivity router = Robolectric.setupActivity(RouterActivity.class);
        RouterActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_lottery_results, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return router;
    }

    @Test
    public void listsTheStatesGamesAndOpensEachGamesScreens() {
        server.answer("/state-lottery.php", PAGE);
        RouterActivity router = openResults();
        Spinner spinner = router.findViewById(R.id.fragment_lottery_results_spinner);
        // The spinner starts on the preferred state's full name.
        assertEquals("California", spinner.getSelectedItem());
        RecyclerView list = router.findViewById(R.id.fragment_lottery_results_rv);
        // PAGE holds two roundbox divs, so the list settles at two rows.
        until(() -> list.getChildCount() == 2);

        View one = list.getChildAt(0);
        assertEquals("Monday, Dec 14", text(one, R.id.item_lottery_tv_date));
        // The next_date span's text gets the "Next Draw: " prefix.
        assertEquals("Next Draw: Wednesday, Dec 16", text(one, R.id.item_lottery_tv_next_draw));
        ViewGroup balls = one.findViewById(R.id.item_lottery_ll_balls_container);
        assertEquals("5", text(balls.getChildAt(0), R.id.view_circle_ball_normal_tv));
        assertEquals("12", text(balls.getChildAt(1), R.id.view_circle_ball_power_tv));
        // The third cell holds only an img, so it becomes an image view instead of a numbered
        // ball.
        assertNotNull(balls.getChildAt(2).findViewById(R.id.view_ball_image_iv));
        // The first box holds one draw, so the second container stays hidden.
        assertEquals(View.GONE, one.findViewById(R.id.item_lottery_container_2).getVisibility());
        View two = list.getChildAt(1);
        assertEquals(View.VISIBLE, two.findViewById(R.id.item_lottery_container_2).getVisibility());
        // The second box holds two draws. The second one is shown in the date2 slot, and the
        // second row of its table ("3") goes into container_22.
        assertEquals("Tuesday Evening", text(two, R.id.item_lottery_tv_date2));
        ViewGroup secondRow = two.findViewById(R.id.item_lottery_ll_balls_container_22);
        assertEquals("3", text(secondRow.getChildAt(0), R.id.view_circle_ball_normal_tv));

        // The position in the abbreviation list picks the spinner item, because the spinner lists
        // the full names in the same order.
        spinner.setSelection(States.getAbbreviationStringList().indexOf("NY"));
        until(() -> server.requests.stream().anyMatch(request -> request.contains("state=NY")));
        // Waits until the list has been rebuilt for NY, shown by its first child no longer being
        // the old view.
        until(() -> list.getChildCount() == 2 && list.getChildAt(0) != one);

        Class<?>[] screens = {PayoutsActivity.class, PastResultsActivity.class, FrequencyChartActivity.class};
        int[] links = {R.id.item_lottery_tv_payouts, R.id.item_lottery_tv_past_results, R.id.item_lottery_tv_freq_chart};
        for (int i = 0; i < links.length; i++) {
            list.getChildAt(0).findViewById(links[i]).performClick();
            Intent started = shadowOf(router).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // "101" comes from game=101 in the row's href. The state passed on is the spinner's
            // NY, not the CA inside that href.
            assertEquals("101", started.getStringExtra("game"));
            assertEquals("NY", started.getStringExtra("state"));
        }
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aRecycledRowShowsTheImagesOfItsNewGame() {
        String draw = "<div><div class=\"draw_date red1 fs15\">Monday</div><table><tbody><tr><td>1</td></tr></tbody></table></div></div>";
        // The first box carries three images and the second none, both with one draw.
        server.answer("/state-lottery.php", "<div class=\"roundbox\"><img src=\"a.png\"><img src=\"b.png\"><img src=\"c.png\">" + draw
                + "<div class=\"roundbox\">" + draw);
        RecyclerView list = openResults().findViewById(R.id.fragment_lottery_results_rv);
        until(() -> list.getChildCount() == 2);
        RecyclerView.Adapter adapter = list.getAdapter();
        // One holder is bound first to the imageless row 1, then to row 0. Row 0 must show its
        // image container and third image again rather than keep the hidden state left by row 1.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.item_lottery_image_container_ll).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.item_lottery_iv_tertiary).getVisibility());
    }

    @Test
    public void aFailedRequestShowsTheRetryViewAndRetryAsksAgain() {
        // No page answer is registered, so the request fails and the retry view appears.
        RouterActivity router = openResults();
        View error = router.findViewById(R.id.fragment_lottery_results_ll_internet_error);
        until(() -> error.getVisibility() == View.VISIBLE);

        server.answer("/state-lottery.php", PAGE);
        // Retry requests again. Once the two rows load, the error view is hidden.
        router.findViewById(R.id.fragment_lottery_results_btn_retry).performClick();
        RecyclerView list = router.findViewById(R.id.fragment_lottery_results_rv);
        until(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, error.getVisibility());
    }
}
