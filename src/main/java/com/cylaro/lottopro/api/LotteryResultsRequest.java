/*
 * Downloads a state's results page, parses it with Jsoup and builds one LotteryResultEntry per
 * "draw_date" element inside each "roundbox". Each entry gets a draw date, a game id from the
 * draw's link, a next draw date, up to three image URLs and rows of balls. The draw's parent
 * element is searched for the game link and the ball tables. The image URLs and next date are
 * looked up per box, so every draw in a box shares them. All boxes are processed before a single
 * onResult call. Network failures go to onError as text.
 */
package com.cylaro.lottopro.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cylaro.lottopro.managers.Tools;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scrapes a state's results page. Each "roundbox" is one game. Its draws are reported as one-entry
 * lists, or as two-entry lists when the box has more than one draw (an odd last draw alone).
 */
public class LotteryResultsRequest {
    private Context mContext;

    public LotteryResultsRequest(Context context) {
        mContext = context;
    }

    public void request(String state, final OnLotteryChange onLotteryChange) {
        // The only varying query parameter is the state.
        StringRequest request = new StringRequest(String.format(Tools.lotterySite() + "/state-lottery.php?state=%s&tb_state=&tb_links=&tb_country=US&tb_lang=0&adsurl=&tbsite=0000&d=lotteryinformation.us", state), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                final Document document = Jsoup.parse(s);
                Elements itemsLotteryEntity = document.getElementsByClass("roundbox");

                List<List<LotteryResultEntry>> entries = new ArrayList<>();

                // kept across entities when an entity has no next draw date of its own
                String nextDrawDateIn24Hr = null;

                // A box with no draw_date elements adds nothing, since the inner loop never runs.
                for (int i = 0; i < itemsLotteryEntity.size(); i++) {
                    final Element entity = itemsLotteryEntity.get(i);

                    Elements itemsDrawDate = entity.getElementsByClass("draw_date");
                    // The draw count is used both to drive the loop and to decide the grouping
                    // below.
                    int itemsSize = itemsDrawDate.size();

                    List<LotteryResultEntry> lotteryDraws = new ArrayList<>();

                    for (int i1 = 0; i1 < itemsSize; i1++) {

                        Element entityDrawDate = itemsDrawDate.get(i1).parent();
                        // The game id stays "n" when the draw has no link or parsing throws. It
                        // becomes null when the link has no game parameter.
                        String gameId = "n";

                        Elements itemsWith = entityDrawDate.getElementsByClass("withline fs13");

                        if (itemsWith.size() > 0) {
                            try {
                                String url = itemsWith.get(0).attr("href");
                                // strip the javascript wrapper to get the relative page URL
                                url = url.replace("javascript:tbgopage('", "");
                                url = url.replace("');", "");

                                // Uri.parse needs an absolute URL for getQueryParameter to work,
                                // so a fixed host is prepended and never used. For example, the
                                // href javascript:tbgopage('/page.php?game=12'); is stripped to
                                // /page.php?game=12, which yields game "12".
                                Uri uri = Uri.parse("http://google.com" + url);
                                gameId = uri.getQueryParameter("game");
                            } catch (Exception ignored) {

                            }
                        }

                        // The lookup is over the whole box, not the draw, so it gives the same
                        // value for every draw in the box. A box without next_date keeps the value
                        // from an earlier box.
                        Elements nextDrawDate = entity.getElementsByClass("next_date");

                        if (nextDrawDate.size() > 0)
                            nextDrawDateIn24Hr = nextDrawDate.get(0).child(0).html();

                        // Every element with a src attribute in the box counts, in document order.
                        // The first becomes the main image. The second and third are kept only
                        // when their URL lacks "digit", and otherwise stay null.
                        Elements items = entity.getElementsByAttribute("src");

                        String mainImageUrl = null;
                        String secondaryImageUrl = null;
                        String tertiaryImageUrl = null;

                        for (int i2 = 0; i2 < items.size(); i2++) {
                            // The site and a "/" are prefixed to the raw src value.
                            String attrSrc = Tools.lotterySite() + "/" + items.get(i2).attributes().get("src");

                            if (i2 == 0)
                                mainImageUrl = attrSrc;

                            if (i2 == 1 && !attrSrc.contains("digit"))
                                secondaryImageUrl = attrSrc;

                            if (i2 == 2 && !attrSrc.contains("digit"))
                                tertiaryImageUrl = attrSrc;
                        }

                        List<List<LotteryBallEntry>> lotteryBallRows = new ArrayList<>();

                        // This is the same parent as the one found for the game link, looked up
                        // again by index i1.
                        Element parent = entity.getElementsByClass("draw_date").get(i1).parent();

                        for (int i2 = 0; i2 < parent.childrenSize(); i2++) {
                            Element table = parent.child(i2);

                            // Only direct child tables of the draw's parent are read. Each tr in
                            // their tbody becomes one row of balls.
                            if (table.tagName().equals("table")) {
                                Element tbody = table.selectFirst("tbody");
                                Elements itemsTr = tbody.select("tr");

                                for (int itr = 0; itr < itemsTr.size(); itr++) {
                                    List<LotteryBallEntry> lotteryBallRow = new ArrayList<>();

                                    Element trEntity = itemsTr.get(itr);
                                    Elements tds = trEntity.select("td");

                                    for (int itd = 0; itd < tds.size(); itd++) {
                                        Element td = tds.get(itd);

                                        // A cell with no child elements is a text ball. A class
                                        // containing "blk" marks it as a multiplier, and its inner
                                        // HTML is kept as meta.
                                        if (td.childrenSize() == 0) {
                                            LotteryBallEntry ball = new LotteryBallEntry();
                                            ball.type = td.className().contains("blk") ? LotteryBallEntry.TYPE_TEXT_MULTIPLIER : LotteryBallEntry.TYPE_TEXT_NORMAL;
                                            ball.meta = td.html();

                                            lotteryBallRow.add(ball);

                                            continue;
                                        }

                                        // Only img children produce balls. Other child tags are
                                        // skipped, so a cell holding only non-img elements adds
                                        // nothing to the row.
                                        for (int ichld = 0; ichld < td.childrenSize(); ichld++) {
                                            Element childEntity = td.child(ichld);
                                            switch (childEntity.tagName()) {
                                                case "img": {
                                                    LotteryBallEntry ball = new LotteryBallEntry();
                                                    ball.type = LotteryBallEntry.TYPE_IMAGE;
                                                    // Here the src is joined directly to the site with
                                                    // no "/" added, unlike the logo URLs above.
                                                    ball.meta = Tools.lotterySite() + childEntity.attr("src");

                                                    lotteryBallRow.add(ball);
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    lotteryBallRows.add(lotteryBallRow);
                                }
                            }
                        }

                        String drawDate = null;

                        try {
                            // The index assumes the i1-th match lines up with the i1-th draw. If
                            // there is no such element, the exception is swallowed and the date
                            // stays null.
                            drawDate = entity.getElementsByClass("draw_date red1 fs15").get(i1).html();
                        } catch (Exception ignored) {

                        }

                        LotteryResultEntry resultEntry = new LotteryResultEntry();
                        resultEntry.date = drawDate;
                        resultEntry.mainImageUrl = mainImageUrl;
                        resultEntry.secondaryImageUrl = secondaryImageUrl;
                        resultEntry.tertiaryImageUrl = tertiaryImageUrl;
                        resultEntry.game = gameId;
                        resultEntry.nextDrawDate = nextDrawDateIn24Hr;
                        resultEntry.lotteryValues = lotteryBallRows;

                        // A box with several draws is split into lists after each odd index and
                        // after its last draw. With three draws this gives lists {0,1} and {2}.
                        if (itemsSize == 1) {
                            lotteryDraws.add(resultEntry);
                            // A single-draw box becomes a one-entry list.
                            entries.add(lotteryDraws);
                        } else {
                            lotteryDraws.add(resultEntry);

                            if (i1 % 2 == 1 || i1 == itemsSize - 1) {
                                entries.add(lotteryDraws);
                                // A fresh list starts so the next draw opens a new group. This
                                // happens after each odd index and after the last draw.
                                lotteryDraws = new ArrayList<>();
                            }
                        }
                    }
                }
                onLotteryChange.onResult(entries);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLotteryChange.onError(error.toString());
            }
        });

        RequestQueue queue = Volley.newRequestQueue(mContext);
        queue.add(request);
    }

    /**
     * One draw. lotteryValues holds one list per table row, in page order.
     */
    public class LotteryResultEntry {
        public String date;
        public String game;
        public String nextDrawDate;
        public String mainImageUrl;
        public String secondaryImageUrl;
        public String tertiaryImageUrl;
        public List<List<LotteryBallEntry>> lotteryValues;
    }

    /**
     * meta holds an image URL for TYPE_IMAGE and the cell's inner HTML for the two text types.
     */
    public static class LotteryBallEntry {
        public static final int TYPE_IMAGE = 0;
        public static final int TYPE_TEXT_NORMAL = 1;
        public static final int TYPE_TEXT_MULTIPLIER = 2;

        public int type;
        public String meta;
    }

    /**
     * onResult gets one list per group, each with one or two draws.
     */
    public interface OnLotteryChange {
        void onResult(List<List<LotteryResultEntry>> result);
        void onError(String e);
    }
}
