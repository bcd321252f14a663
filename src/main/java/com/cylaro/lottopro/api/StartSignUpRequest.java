/*
 * Starts sign-up with a JSON POST of email, password and names to the account server, without any
 * stored token, and returns the outcome through OnChange. A non-null "error" in the reply yields a
 * SignUpResult with a null token, and a JSON null error yields the returned token. Malformed
 * replies and network failures reach onError as text.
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

public class StartSignUpRequest {
    private Context mContext;

    public StartSignUpRequest(Context context) {
        mContext = context;
    }

    public void request(String email, String password, String firstName, String lastName, OnChange onChange) {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            jsonBody.put("firstName", firstName);
            // Body-building exceptions are swallowed, so a failed put only drops that key.
            jsonBody.put("lastName", lastName);
        } catch (Exception ignored) {
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, Tools.accountServer() + "/api/users/start-sign-up.php", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                SignUpResult result = new SignUpResult();

                try {

                    // A missing "error" key throws and goes to onError. A server error arrives
                    // through onResponse with a null token, so callers must check it.
                    if (response.get("error") != JSONObject.NULL) {
                        result.token = null;
                        onChange.onResponse(result);
                        return;
                    }

                    // getString throws when the token is missing, which routes to onError.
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
    public class SignUpResult {
        public String token;
    }

    public interface OnChange {
        void onResponse(SignUpResult result);
        void onError(String error);
    }
}
