/*
 * Fetches account info from the account server and turns it into a Result holding a subscription
 * flag, a date string and titled recommendation lists. The POST body carries the sign-in token, or
 * JSON null when signed out, any cached purchase token and an Android flag. When a reply arrives,
 * the cached purchase token is cleared unless a registration is pending, and only then is the JSON
 * read. Malformed replies are reported as "JSON Parse Error" and network failures as the error's
 * text, both through onError.
 */
package com.cylaro.lottopro.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cylaro.lottopro.managers.Tools;
import com.cylaro.lottopro.managers.UserPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoRequest {
    private Context mContext;

    public InfoRequest(Context context) {
        mContext = context;
    }

    public void request(OnChange onChange) {
        JSONObject jsonBody = new JSONObject();
        // Final so the anonymous listener can use the same prefs object when the reply arrives.
        final UserPrefs userPrefs = new UserPrefs(mContext);

        try {
            // JSONObject.NULL sends the key with an explicit null when signed out, rather than
            // leaving it out.
            jsonBody.put("token", userPrefs.isSignedIn() ? userPrefs.getToken() : JSONObject.NULL);

            // The key is sent only when a purchase token is cached. Otherwise it is left out of
            // the body.
            if (userPrefs.getCachePurchaseToken() != null)
                jsonBody.put("purchaseToken", userPrefs.getCachePurchaseToken());

            // Exceptions from building the body are swallowed, so the request still goes out with
            // whatever keys were added.
            jsonBody.put("isAndroid", true);
        } catch (Exception ignored) {

        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, Tools.accountServer() + "/api/users/info.php", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // This runs before any parsing, so the cache is cleared on any delivered reply
                    // even if the info object turns out malformed. While a registration is pending
                    // the cached token is kept.
                    if (!userPrefs.isPendingRegistration())
                        userPrefs.setCachePurchaseToken(null);

                    // A missing "info", "isSubscriptionActive" or "date" throws JSONException and
                    // the whole result is dropped in favour of onError.
                    JSONObject infoObj = response.getJSONObject("info");
                    boolean isSubscriptionActive = infoObj.getBoolean("isSubscriptionActive");

                    Result result = new Result();
                    result.date = infoObj.getString("date");
                    result.hasActiveSubscription = isSubscriptionActive;

                    JSONObject recommendationsObj = infoObj.getJSONObject("recommendations");
                    // Recommendations arrive as an object keyed by name. The keys are only used
                    // for lookup and are not kept, and list order follows the iteration order of
                    // JSONObject's keys.
                    Iterator<String> iterator = recommendationsObj.keys();

                    List<Recommendation> recommendations = new ArrayList<>();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject resObj = recommendationsObj.getJSONObject(key);
                        JSONArray entriesJsonObj = resObj.getJSONArray("entries");
                        List<String> entries = new ArrayList<>();

                        // Entries keep their array order. An empty "entries" array gives a
                        // recommendation with an empty values list.
                        for (int i = 0; i < entriesJsonObj.length(); i++) {
                            entries.add(entriesJsonObj.getString(i));
                        }

                        Recommendation rec = new Recommendation();
                        rec.title = resObj.getString("title");
                        rec.values = entries;

                        recommendations.add(rec);
                    }

                    result.recommendations = recommendations;

                    onChange.onResponse(result);
                } catch (JSONException e) {
                    e.printStackTrace();

                    onChange.onError("JSON Parse Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onChange.onError(error.toString());
            }
        });

        Volley.newRequestQueue(mContext).add(jsonRequest);
    }

    /**
     * One titled recommendation with its entry strings in server order.
     */
    public class Recommendation {
        public String title;
        public List<String> values;
    }

    /**
     * The parsed info reply. The recommendations list is empty when the server sends an empty
     * object.
     */
    public class Result {
        public boolean hasActiveSubscription;
        public String date;
        public List<Recommendation> recommendations;
    }

    public interface OnChange {
        void onResponse(Result result);
        void onError(String error);
    }
}
