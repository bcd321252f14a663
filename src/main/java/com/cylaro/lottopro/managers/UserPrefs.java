/*
 * Wraps a private SharedPreferences file named "sp" that holds account flags, tokens and the
 * preferred state. Each setter writes one key. Most setters use apply, which saves in the
 * background, while removeAllValues and setCachePurchaseToken use commit, which writes before
 * returning. Unset keys read as false or null, except in getPreferredState.
 */
package com.cylaro.lottopro.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylaro.lottopro.activities.RouterActivity;

public class UserPrefs {

    private Context mContext;
    private SharedPreferences sp;

    public UserPrefs(Context context) {
        mContext = context;
        sp = mContext.getSharedPreferences("sp", Context.MODE_PRIVATE);
    }

    public void setSignedIn(boolean value) {
        sp.edit().putBoolean("is_signed_in", value).apply();
    }

    public boolean isSignedIn() {
        return sp.getBoolean("is_signed_in", false);
    }

    public void setHasPremiumAccount(boolean value) {
        sp.edit().putBoolean("has_premium_account", value).apply();
    }

    public boolean hasPremiumAccount() {
        // Prefers the live RouterActivity.result; only when reading it throws, such as when result
        // is null, does the stored flag from setHasPremiumAccount apply.
        try {
            return RouterActivity.result.hasActiveSubscription;
        } catch (Exception e) {
            return sp.getBoolean("has_premium_account", false);
        }
    }

    /**
     * Clears every key, including tokens and the preferred state, and blocks until the write
     * completes.
     */
    public void removeAllValues() {
        sp.edit().clear().commit();
    }

    public void setPendingRegistration(boolean value) {
        sp.edit().putBoolean("ssdds", value).apply();
    }

    public boolean isPendingRegistration() {
        return sp.getBoolean("ssdds", false);
    }

    public void setHasCreatedTempAccount(boolean value) {
        sp.edit().putBoolean("has_c_temp_account", value).apply();
    }

    public boolean hasCreatedTempAccount() {
        return sp.getBoolean("has_c_temp_account", false);
    }

    public void setToken(String token) {
        sp.edit().putString("token", token).apply();
    }

    public String getToken() {
        return sp.getString("token", null);
    }

    public void setCachePurchaseToken(String purchaseToken) {
        sp.edit().putString("purchase_token", purchaseToken).commit();
    }

    public String getCachePurchaseToken() {
        return sp.getString("purchase_token", null);
    }

    public void setPreferredState(String state) {
        sp.edit().putString("st", state).apply();
    }

    public String getPreferredState() {
        // Returns "AZ" even when no state was chosen; hasSetPreferredState tells the two cases
        // apart.
        return sp.getString("st", "AZ");
    }

    /**
     * Stored separately from the state value, so callers must set this flag alongside
     * setPreferredState.
     */
    public boolean hasSetPreferredState() {
        return sp.getBoolean("s_st", false);
    }

    public void setHasSetPreferredState(boolean value) {
        sp.edit().putBoolean("s_st", value).apply();
    }
}
