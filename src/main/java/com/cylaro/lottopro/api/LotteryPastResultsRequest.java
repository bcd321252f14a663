/*
 * Scrapes a month of past results for a state and game and pairs each draw date with its result
 * text. Dates are taken from "draw_date2" elements and results from "fs16" elements, matched by
 * position, so the page must list both in the same order. Any exception during pairing empties the
 * list, and onResult still runs. Only network failures reach onError.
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
import org.jsoup.select.Elements;

public class LotteryPastResultsRequest {
    private Context mContext;

    public LotteryPastResultsRequest(Context context) {
        mContext = context;
    }

    public void request(String state, String year, String month, String game, final OnLotteryChange onLotteryChange) {
        // The format arguments go in as state, game, month, year, which differs from the parameter
        // order of this method.
        StringRequest request = new StringRequest(String.format(Tools.lotterySite() + "/apps/past-results.php?state=%s&game=%s&mon=%s&year=%s&tb_state=&tb_links=&tb_country=US&tb_lang=0&adsurl=&tbsite=0000&d=lotteryinformation.us", state, game, month, year), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                Document document = Jsoup.parse(s);
                Elements itemsDate = document.getElementsByClass("draw_date2");

                List<Entry> entries = new ArrayList<>();

                try {
                    for (int i = 0; i < itemsDate.size(); i++) {
                        Entry entry = new Entry();
                        // The date keeps its inner HTML as is.
                        entry.date = itemsDate.get(i).html();

                        entries.add(entry);
                    }

                    Elements itemsResult = document.getElementsByClass("fs16");

                    // If there are fewer results than dates, the extra entries keep a null result.
                    // For example, 3 dates and 2 results leave the third result null. More results
                    // than dates makes get throw, which lands in the catch below.
                    for (int i = 0; i < itemsResult.size(); i++) {
                        entries.get(i).result = itemsResult.get(i).html();
                    }
                } catch (Exception e) {
                    // A partly paired list is never returned. Any failure yields an empty list.
                    entries.clear();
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
     * One past draw. The result field is null when the page had no matching result element.
     */
    public class Entry {
        public String date;
        public String result;
    }

    public interface OnLotteryChange {
        void onResult(List<Entry> result);
        void onError(String e);
    }
}
