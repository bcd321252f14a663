/*
 * Scrapes a game's number-frequency chart from the lottery site and turns its table rows into
 * Entry objects. Each Entry holds a number, a rank, a hit count and a bar percentage relative to
 * the most-hit number. The page is fetched as a string, parsed with Jsoup, and read from the first
 * element matching the chart table's classes. Numbers come from row position rather than from the
 * page text. Network failures go to onError. The listener has no catch, so parse problems are not
 * turned into callbacks.
 */
package com.cylaro.lottopro.api;

import android.content.Context;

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

public class LotteryFrequencyChartRequest {
    /**
     * Values passed as the drawset query parameter of the chart URL.
     */
    public static int DRAW_50 = 1;
    public static int DRAW_100 = 2;
    public static int DRAW_20 = 0;

    private Context mContext;

    public LotteryFrequencyChartRequest(Context context) {
        mContext = context;
    }

    public void request(String state, String id, int drawset, OnLotteryChange onLotteryChange) {
        // Format arguments fill state, game and drawset in that order.
        StringRequest request = new StringRequest(String.format(Tools.lotterySite() + "/apps/freq-chart.php?state=%s&game=%s&drawset=%s&ball=ALL_REG&orderby=number&tb_state=&tb_links=&tb_country=US&tb_lang=0&adsurl=&tbsite=0000&d=lotteryinformation.us", state, id, drawset), new Response.Listener<String>() {
            @Override
            public void onResponse(String html) {

                Document document = Jsoup.parse(html);
                Element tbl = document.getElementsByClass("fcblack3 fs12 tbl02").first();

                // The table's first child is taken as the row container, and every row is read
                // from it.
                Element tbody = tbl.child(0);

                List<Entry> entries = new ArrayList<>();

                // the first two rows hold no number entries
                for (int i = 0; i < tbody.childrenSize(); i++) {

                    if (i == 0 || i == 1) {
                        continue;
                    }

                    Element tr = tbody.child(i);

                    Entry entry = new Entry();
                    // Row index minus one gives the number: row 2 becomes "1" and row 3 becomes
                    // "2". This only holds while the page lists numbers in ascending order from 1,
                    // as the orderby=number parameter requests.
                    entry.number = "" + (i - 1);

                    // Cell 1 holds the rank and cell 2 the hit count, both kept as raw inner HTML.
                    // The hit count must parse as an integer later on.
                    entry.rank = tr.child(1).html();
                    entry.hit = tr.child(2).html();

                    entries.add(entry);
                }

                // With no rows, the percentage pass is skipped and the list is delivered empty.
                if (entries.size() > 0) {

                    // get highest value so we can calculate percentage
                    int highest = Integer.parseInt(entries.get(0).hit);

                    // Linear scan for the largest hit count, which serves as the 100% reference.
                    for (int i = 1; i < entries.size(); i++) {

                        int newHit = Integer.parseInt(entries.get(i).hit);

                        if (newHit > highest)
                            highest = newHit;
                    }


                    for (int i = 0; i < entries.size(); i++) {
                        Entry entry = entries.get(i);

                        // calculate percentage
                        float newHit = Integer.parseInt(entry.hit);
                        // Float division keeps the fraction: 30 hits against a highest of 40 gives
                        // 75.0, stored as 75. If every count is 0, 0f/0 is NaN, and casting NaN to
                        // int gives 0.
                        float percentage = (newHit / highest) * 100f;

                        entry.progressPercent = (int) percentage;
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
     * One chart row. progressPercent stays 0 until the percentage pass sets it.
     */
    public class Entry {
        public String number;
        public String rank;
        public String hit;
        public int progressPercent = 0;
    }

    public interface OnLotteryChange {
        void onResult(List<Entry> result);
        void onError(String e);
    }
}
