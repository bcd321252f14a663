/*
 * Scrapes a game's payout page into prize groups, one Group per "datagrid" table. Every row in a
 * table's first tbody becomes an Entry built from its first four cells as inner HTML. Headings
 * from h2 elements are then given to the groups by position. Network failures go to onError. The
 * listener assumes each table has a tbody and each row at least four cells.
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
import org.jsoup.select.Elements;

public class LotteryPayoutsRequest {
    private Context mContext;

    public LotteryPayoutsRequest(Context context) {
        mContext = context;
    }

    public void request(String state, String id, final OnLotteryChange onLotteryChange) {
        // Only the state and game id vary. The other query parameters are fixed.
        StringRequest request = new StringRequest(String.format(Tools.lotterySite() + "/apps/payout.php?state=%s&game=%s&tb_state=&tb_links=&tb_country=US&tb_lang=0&adsurl=&tbsite=0000&d=lotteryinformation.us", state, id), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Document document = Jsoup.parse(s);

                Elements itemsTable = document.getElementsByClass("datagrid");

                List<Group> groups = new ArrayList<>();

                for (int i = 0; i < itemsTable.size(); i++) {
                    Group group = new Group();

                    Element entity = itemsTable.get(i);
                    // Only the first tbody of each table is read.
                    Element tbody = entity.select("tbody").first();
                    // select matches every tr below the tbody, so each such row becomes an entry,
                    // header-like rows included.
                    Elements tr = tbody.select("tr");

                    List<Entry> entries = new ArrayList<>();

                    for (int i1 = 0; i1 < tr.size(); i1++) {
                        Element entityTr = tr.get(i1);
                        Entry entry = new Entry();

                        // Cells are read by position: match, prize amount, number of winners,
                        // where. The HTML is kept unconverted.
                        entry.match = entityTr.child(0).html();
                        entry.prizeAmount = entityTr.child(1).html();
                        entry.numberOfWinners = entityTr.child(2).html();
                        entry.where = entityTr.child(3).html();

                        entries.add(entry);
                    }

                    group.entries = entries;
                    groups.add(group);
                }

                // Titles come from the h2 headings, matched to groups by position. Any h2 beyond
                // the number of tables is left out. Groups without a heading keep a null title.
                Elements itemsHeader = document.select("h2");

                for (int i = 0; i < itemsHeader.size() && i < groups.size(); i++) {
                    groups.get(i).title = itemsHeader.get(i).html();
                }

                // Groups keep the page order of their tables.
                onLotteryChange.onResult(groups);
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
     * One payout table. The title is null when there are fewer h2 headings than tables.
     */
    public class Group {
        public String title;
        public List<Entry> entries;
    }

    /**
     * One prize tier row, all values as raw inner HTML strings.
     */
    public class Entry {
        public String match;
        public String prizeAmount;
        public String numberOfWinners;
        public String where;
    }

    public interface OnLotteryChange {
        void onResult(List<Group> result);
        void onError(String e);
    }
}
