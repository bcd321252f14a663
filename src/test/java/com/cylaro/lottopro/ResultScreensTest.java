/*
 * Tests the payouts, past-results and frequency-chart screens against pages from TestServer. Each
 * test registers the HTML a path should return, opens the screen with game 101 and state CA
 * through open, and waits with until for the RecyclerView to lay out the expected number of rows.
 * It then compares one text view per row through texts, where null marks a row that hides that
 * view. It also checks the query each screen sent and, for empty or failed answers, the error
 * dialog and the screen closing.
 */
package com.cylaro.lottopro;

import static com.cylaro.lottopro.TestServer.text;
import static com.cylaro.lottopro.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylaro.lottopro.activities.FrequencyChartActivity;
import com.cylaro.lottopro.activities.PastResultsActivity;
import com.cylaro.lottopro.activities.PayoutsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Payouts, past results and the frequency chart, opened as a result row's links open them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ResultScreensTest {
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Starts the screen the way a result row does, with the game and state extras that later show
     * up as state=CA&game=101 in the request query; setup() runs the activity through create,
     * start and resume.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("game", "101").putExtra("state", "CA");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Only rows laid out as children are read, which is why the class sets a 2000dp-tall screen so
     * that every row in these tests is on screen. A row whose view is not VISIBLE gives null,
     * which tells heading rows apart from tier rows.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }

    /**
     * One table row in the column order the payout page uses: match, prize, winner count, where it
     * was won.
     */
    private static String row(String match, String prize, String winners, String where) {
        return "<tr><td>" + match + "</td><td>" + prize + "</td><td>" + winners + "</td><td>" + where + "</td></tr>";
    }

    @Test
    public void payoutsShowEachGroupsTiersUnderItsHeading() {
        // Two headings, each followed by a two-row datagrid table, should give six rows, each
        // heading followed by its own tiers.
        server.answer("/apps/payout.php", "<h2>Midday</h2><table class=\"datagrid\"><tbody>" + row("5 of 5", "$100,000", "0", "-")
                + row("4 of 5", "$500", "1", "<b>Tucson</b>") + "</tbody></table><h2>Evening</h2><table class=\"datagrid\"><tbody>"
                + row("5 of 5", "$90,000", "12", "Phoenix") + row("4 of 5", "$400", "1,234", "All") + "</tbody></table>");
        RecyclerView list = open(PayoutsActivity.class).findViewById(R.id.activity_payouts_rv);
        until(() -> list.getChildCount() == 6);
        assertTrue(server.requests.get(0).contains("state=CA&game=101"));
        assertEquals("[Midday, null, null, Evening, null, null]", texts(list, R.id.item_payout_item_tv_group).toString());
        assertEquals("[null, 5 of 5, 4 of 5, null, 5 of 5, 4 of 5]", texts(list, R.id.item_payout_item_tv_match_name).toString());
        assertEquals("[null, $100,000, $500, null, $90,000, $400]", texts(list, R.id.item_payout_item_tv_prize).toString());
        // Raw counts become phrases: 0 gives "No Winners", 1 gives "1 Winner", and 12 or 1,234
        // keep their digits with "Winners".
        assertEquals("[null, No Winners, 1 Winner, null, 12 Winners, 1,234 Winners]", texts(list, R.id.item_payout_item_tv_winner_count).toString());
        // The bold tags around Tucson are stripped, leaving only the cell's text.
        assertEquals("[null, -, Tucson, null, Phoenix, All]", texts(list, R.id.item_payout_item_tv_where).toString());
    }

    @Test
    public void payoutsWithNoGroupsSayNoDataAndClose() {
        // A page with neither headings nor tables gives no groups.
        server.answer("/apps/payout.php", "<p>Nothing</p>");
        PayoutsActivity activity = open(PayoutsActivity.class);
        assertEquals("No data exists for this lottery.", TestServer.dialogMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pastResultsAskThirteenMonthsAndShowThemNewestFirst() {
        // Builds the 13 month queries the screen is expected to send, from this month back to the
        // same month a year ago. Calendar.MONTH counts from 0, hence the +1; in January the list
        // runs mon=1 of this year, mon=12 of last year, and so on down to mon=1 of last year.
        Calendar calendar = Calendar.getInstance();
        List<String> months = new ArrayList<>();
        for (int i = 0; i <= 12; i++) {
            months.add("mon=" + (calendar.get(Calendar.MONTH) + 1) + "&year=" + calendar.get(Calendar.YEAR));
            calendar.add(Calendar.MONTH, -1);
        }
        String newest = months.get(0);
        String oldest = months.get(12);
        // Only the newest and oldest months return a draw; every other month returns an empty
        // paragraph, so the list should hold exactly two rows.
        server.answer("/apps/past-results.php", query -> query.contains(newest) ? "<p class=\"draw_date2\">New</p><p class=\"fs16\">1 2</p>"
                : query.contains(oldest) ? "<p class=\"draw_date2\">Old</p><p class=\"fs16\"><b>3</b></p>" : "<p></p>");
        RecyclerView list = open(PastResultsActivity.class).findViewById(R.id.activity_past_results_rv);
        until(() -> list.getChildCount() == 2);
        for (String month : months) {
            // Each month must be asked for exactly once, with state and game in front of mon and
            // another parameter after year.
            assertEquals(month, 1, server.requests.stream().filter(request -> request.contains("state=CA&game=101&" + month + "&")).count());
        }
        // New comes before Old, newest month first; the bold tags around 3 are stripped.
        assertEquals("[New, Old]", texts(list, R.id.item_result_tv_date).toString());
        assertEquals("[1 2, 3]", texts(list, R.id.item_result_tv).toString());
    }

    @Test
    public void pastResultsWithEveryMonthEmptySaySo() {
        // Every month returns an empty page, so no results exist at all.
        server.answer("/apps/past-results.php", "<p></p>");
        PastResultsActivity activity = open(PastResultsActivity.class);
        assertEquals("No dateEntries exist.", TestServer.dialogMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFrequencyChartRanksEachNumberWithBarsScaledToTheMostHit() {
        // The two header rows are skipped; each data row holds number, rank and hit count, so
        // number 1 is ranked 2 with 30 hits and number 2 is ranked 1 with 40 hits.
        server.answer("/apps/freq-chart.php", "<table class=\"fcblack3 fs12 tbl02\"><tr><th>Chart</th></tr><tr><th>No.</th></tr>"
                + "<tr><td>1</td><td>2</td><td>30</td></tr><tr><td>2</td><td>1</td><td>40</td></tr></table>");
        FrequencyChartActivity activity = open(FrequencyChartActivity.class);
        RecyclerView list = activity.findViewById(R.id.activity_frequency_chart_rv);
        until(() -> list.getChildCount() == 2);
        assertTrue(server.requests.get(0).contains("state=CA&game=101&drawset=0"));
        assertEquals("[1, 2]", texts(list, R.id.item_freq_chart_tv_number).toString());
        assertEquals("[Rank #2, Rank #1]", texts(list, R.id.item_freq_chart_tv_rank).toString());
        assertEquals("[30 Hits, 40 Hits]", texts(list, R.id.item_freq_chart_tv_hits).toString());
        // Bars are scaled to the highest hit count: 30 of 40 gives 75, and 40 of 40 gives 100.
        assertEquals(75, ((ProgressBar) list.getChildAt(0).findViewById(R.id.item_freq_chart_pb)).getProgress());
        assertEquals(100, ((ProgressBar) list.getChildAt(1).findViewById(R.id.item_freq_chart_pb)).getProgress());

        Spinner spinner = activity.findViewById(R.id.activity_frequency_chart_spinner);
        // The first load asked for drawset=0; picking spinner positions 1 and 2 must each send a
        // new request carrying that position as its drawset.
        for (int drawset = 1; drawset <= 2; drawset++) {
            spinner.setSelection(drawset);
            String asked = "drawset=" + drawset;
            until(() -> server.requests.stream().anyMatch(request -> request.contains(asked)));
        }
    }

    @Test
    public void aFrequencyChartErrorSaysSoAndCloses() {
        // No answer is registered here, so the server returns status 500 and the screen shows the
        // generic error.
        FrequencyChartActivity activity = open(FrequencyChartActivity.class);
        assertEquals("An error occurred.", TestServer.dialogMessage());
        assertTrue(activity.isFinishing());
    }
}
