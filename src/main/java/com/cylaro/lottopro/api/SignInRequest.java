/*
 * Signs a user in with a JSON POST to the account server and hands the result to an OnChange
 * callback. The body carries the email, the password, an Android flag and, when given, a purchase
 * token. A reply with a non-null "error" yields a SignInResult with a null token, and otherwise
 * the returned token is passed on. Malformed replies and network failures reach onError as text.
 */
package com.cylaro.lottopro.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cylaro.lottopro.managers.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInRequest {
    private Context mContext;

    public SignInRequest(Context context) {
        mContext = context;
    }

    public void request(String purchaseToken, String email, String password, OnChange onChange) {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            jsonBody.put("isAndroid", true);

            // The key is left out when no purchase token is given. Body-building exceptions are
            // swallowed.
            if (purchaseToken != null)
                jsonBody.put("purchaseToken", purchaseToken);
        } catch (Exception ignored) {
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, Tools.accountServer() + "/api/users/sign-in.php", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                SignInResult result = new SignInResult();

                try {

                    // A missing "error" key throws and ends in onError. A non-null error still
                    // goes through onResponse, so callers must check the token for null.
                    if (response.get("error") != JSONObject.NULL) {
                        result.token = null;
                        onChange.onResponse(result);
                        return;
                    }

                    // getString throws when "token" is absent, which also leads to onError.
                    result.token = response.getString("token");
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

        // A new request queue is created for every call.
        Volley.newRequestQueue(mContext).add(jsonRequest);
    }

    /**
     * A null token means the server reported an error.
     */
    public class SignInResult {
        public String token;
    }

    public interface OnChange {
        void onResponse(SignInResult result);
        void onError(String error);
    }
}
