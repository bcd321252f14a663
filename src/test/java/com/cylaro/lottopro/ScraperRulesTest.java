/*
 * Checks how the results, past-results and payouts requests read the lottery site's HTML, calling
 * each request directly rather than through a screen. Each test has TestServer return a hand-built
 * page, collects the request's onResult value into an AtomicReference, and waits for it with await
 * while the main looper runs. The assertions cover how draws are grouped into boxes, which fields
 * are read from which elements, how image URLs are resolved against Tools.lotterySite(), and how
 * payout headings are matched to their tables.
 */
package com.cylaro.lottopro;

import static com.cylaro.lottopro.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cylaro.lottopro.api.LotteryPastResultsRequest;
import com.cylaro.lottopro.api.LotteryPayoutsRequest;
import com.cylaro.lottopro.api.LotteryResultsRequest;
import com.cylaro.lottopro.api.LotteryResultsRequest.LotteryBallEntry;
import com.cylaro.lottopro.api.LotteryResultsRequest.LotteryResultEntry;
import com.cylaro.lottopro.managers.Tools;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsing rules of the lottery site's pages that the results screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScraperRulesTest {
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Runs the main looper until the callback has stored a value; a request that only reports an
     * error leaves it null, and until then fails after its timeout.
     */
    private static <T> T await(AtomicReference<T> result) {
        until(() -> result.get() != null);
        return result.get();
    }

    /**
     * One draw block: a date div whose class and text are both dateClass, an optional game link,
     * and a table with a plain ball, a "ball blk" ball and an image cell.
     */
    private static String draw(String dateClass, String link) {
        return "<div><div class=\"" + dateClass + "\">" + dateClass + "</div>" + link
                + "<table><tbody><tr><td class=\"ball\">5</td><td class=\"ball blk\">12</td><td><img src=\"/imgs/x.png\"><b>x</b></td></tr></tbody></table></div>";
    }

    @Test
    public void stateResultsPairTheDrawsOfABoxAndReadGamesImagesAndBalls() {
        String date = "draw_date red1 fs15";
        // Three roundboxes hold four, one and three draws. The first box's images are a.png,
        // digit1.png and c.png, and its fourth draw's date div has only the class draw_date.
        server.answer("/state-lottery.php", "<div class=\"roundbox\"><img src=\"a.png\"><img src=\"digit1.png\"><img src=\"c.png\">"
                + draw(date, "<a class=\"withline fs13\" href=\"javascript:tbgopage('/apps/g.php?game=7');\">g</a>")
                + draw(date, "<a class=\"withline fs13\" href=\"javascript:tbgopage('/apps/g.php?state=CA');\">g</a>")
                + draw(date, "") + draw("draw_date", "")
                + "<div class=\"next_date\"><span>Friday</span></div></div><div class=\"roundbox\">" + draw(date, "") + "</div>"
                + "<div class=\"roundbox\">" + draw(date, "") + draw(date, "") + draw(date, "") + "</div>");
        AtomicReference<List<List<LotteryResultEntry>>> result = new AtomicReference<>();
        new LotteryResultsRequest(RuntimeEnvironment.getApplication()).request("CA", new LotteryResultsRequest.OnLotteryChange() {
            @Override
            public void onResult(List<List<LotteryResultEntry>> entries) {
                result.set(entries);
            }

            @Override
            public void onError(String e) {
            }
        });
        List<List<LotteryResultEntry>> boxes = await(result);

        // Draws within a roundbox are paired: four draws give two boxes of two, one draw gives one
        // box of one, and three draws give a box of two and then a box of one.
        assertEquals(5, boxes.size());
        assertEquals(2, boxes.get(0).size());
        assertEquals(2, boxes.get(1).size());
        assertEquals(1, boxes.get(2).size());
        assertEquals(2, boxes.get(3).size());
        assertEquals(1, boxes.get(4).size());
        LotteryResultEntry first = boxes.get(0).get(0);
        // The game comes from the game= parameter inside the link; a link without that parameter
        // gives null, while a draw with no link at all gives "n".
        assertEquals("7", first.game);
        assertNull(boxes.get(0).get(1).game);
        assertEquals("n", boxes.get(1).get(0).game);
        assertEquals(date, first.date);
        // A date div whose class is only draw_date yields no date, so a date is read only from the
        // full draw_date red1 fs15 class list.
        assertNull(boxes.get(1).get(1).date);
        assertEquals("Friday", boxes.get(2).get(0).nextDrawDate);

        String site = Tools.lotterySite();
        assertEquals(site + "/a.png", first.mainImageUrl);
        // digit1.png yields no secondary image, while a.png and c.png become the main and tertiary
        // images; all draws of a roundbox share them.
        assertNull(first.secondaryImageUrl);
        assertEquals(site + "/c.png", first.tertiaryImageUrl);
        assertEquals(site + "/a.png", boxes.get(1).get(1).mainImageUrl);

        List<LotteryBallEntry> balls = first.lotteryValues.get(0);
        assertEquals(3, balls.size());
        assertEquals(LotteryBallEntry.TYPE_TEXT_NORMAL, balls.get(0).type);
        assertEquals("5", balls.get(0).meta);
        assertEquals(LotteryBallEntry.TYPE_TEXT_MULTIPLIER, balls.get(1).type);
        assertEquals(LotteryBallEntry.TYPE_IMAGE, balls.get(2).type);
        // The site address is put in front of both a relative a.png and a rooted /imgs/x.png,
        // giving one slash in each case.
        assertEquals(site + "/imgs/x.png", balls.get(2).meta);
    }

    @Test
    public void pastResultsWithMoreResultsThanDatesAreEmptied() {
        // One date paired with two result paragraphs; the counts do not match, so nothing is kept.
        server.answer("/apps/past-results.php", "<p class=\"draw_date2\">Monday</p><p class=\"fs16\">1 2</p><p class=\"fs16\">3 4</p>");
        AtomicReference<List<LotteryPastResultsRequest.Entry>> result = new AtomicReference<>();
        new LotteryPastResultsRequest(RuntimeEnvironment.getApplication()).request("CA", "2026", "12", "7", new LotteryPastResultsRequest.OnLotteryChange() {
            @Override
            public void onResult(List<LotteryPastResultsRequest.Entry> entries) {
                result.set(entries);
            }

            @Override
            public void onError(String e) {
            }
        });
        assertEquals(0, await(result).size());
    }

    /**
     * Serves the given payout page, runs a payouts request for CA and game 7, and waits for its
     * groups.
     */
    private List<LotteryPayoutsRequest.Group> payouts(String page) {
        server.answer("/apps/payout.php", page);
        AtomicReference<List<LotteryPayoutsRequest.Group>> result = new AtomicReference<>();
        new LotteryPayoutsRequest(RuntimeEnvironment.getApplication()).request("CA", "7", new LotteryPayoutsRequest.OnLotteryChange() {
            @Override
            public void onResult(List<LotteryPayoutsRequest.Group> groups) {
                result.set(groups);
            }

            @Override
            public void onError(String e) {
            }
        });
        return await(result);
    }

    @Test
    public void payoutGroupsTakeTheirTitlesInHeadingOrder() {
        String table = "<table class=\"datagrid\"><tbody><tr><td>5</td><td>$9</td><td>0</td><td>-</td></tr></tbody></table>";
        // Headings are matched to tables in the order they appear: two headings and three tables
        // give titles First and Second, and a null title for the third table, which still keeps
        // its entries.
        List<LotteryPayoutsRequest.Group> groups = payouts("<h2>First</h2><h2>Second</h2>" + table + table + table);
        assertEquals("First", groups.get(0).title);
        assertEquals("Second", groups.get(1).title);
        assertNull(groups.get(2).title);
        assertEquals("$9", groups.get(2).entries.get(0).prizeAmount);

        // Two headings and one table give a single group, so the number of groups follows the
        // tables and the extra heading is dropped.
        groups = payouts("<h2>Only</h2><h2>Extra</h2>" + table);
        assertEquals(1, groups.size());
        assertEquals("Only", groups.get(0).title);
    }
}
