/*
 * Sends the final sign-up step to the account server as a JSON POST and reports the outcome
 * through an OnChange callback. The body carries the given email, password and names plus the
 * token read from UserPrefs, so that token has to be stored before calling. The reply's "error"
 * field decides the result: a non-null value yields a SignUpResult with a null token, and a JSON
 * null yields the returned token. Unparseable replies and network failures both reach onError as
 * text.
 */
package com.cylaro.lottopro.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cylaro.lottopro.managers.Tools;
import com.cylaro.lottopro.managers.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class FinishSignUpRequest {
    private Context mContext;

    public FinishSignUpRequest(Context context) {
        mContext = context;
    }

    public void request(String email, String password, String firstName, String lastName, OnChange onChange) {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            jsonBody.put("firstName", firstName);
            jsonBody.put("lastName", lastName);
            // The token is read at call time. Any exception while building the body is swallowed,
            // so a failed put only leaves its key out and the request is still sent.
            jsonBody.put("token", new UserPrefs(mContext).getToken());
        } catch (Exception ignored) {
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST, Tools.accountServer() + "/api/users/sign-up.php", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                SignUpResult result = new SignUpResult();

                try {

                    // get throws JSONException when "error" is missing, which routes to onError.
                    // Only an explicit JSON null counts as success, and a server-side error still
                    // arrives through onResponse.
                    if (response.get("error") != JSONObject.NULL) {
                        result.token = null;
                        onChange.onResponse(result);
                        return;
                    }

                    // getString throws if "token" is absent even though "error" was null, which
                    // also ends in onError instead of onResponse.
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

        // A new request queue is created for every call, and the listeners run when Volley
        // delivers the reply.
        Volley.newRequestQueue(mContext).add(jsonRequest);
    }

    /**
     * A null token means the server reported an error. A non-null token is the value the server
     * sent.
     */
    public class SignUpResult {
        public String token;
    }

    public interface OnChange {
        void onResponse(SignUpResult result);
        void onError(String error);
    }
}
