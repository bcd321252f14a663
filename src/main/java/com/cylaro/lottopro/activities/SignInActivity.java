/*
 * Signs a user in with e-mail and password. The request also carries the purchase token cached in
 * UserPrefs. On success it stores the session in UserPrefs and restarts the app at SplashActivity;
 * on failure it shows a dialog and stays here.
 */
package com.cylaro.lottopro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cylaro.lottopro.R;
import com.cylaro.lottopro.api.SignInRequest;
import com.cylaro.lottopro.managers.DialogManager;
import com.cylaro.lottopro.managers.UserPrefs;

public class SignInActivity extends AppCompatActivity {

    private EditText emailEditText;
    private EditText passwordEditText;

    /**
     * Must run after setContentView, or the lookups find no views.
     */
    private void setID() {
        emailEditText = findViewById(R.id.activity_sign_in_et_email);
        passwordEditText = findViewById(R.id.activity_sign_in_et_password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Sign In");
        setID();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a loading dialog first; both callbacks dismiss it before showing a result dialog or
     * leaving.
     */
    public void signIn(View v) {
        DialogManager.displayLoadingDialog(this);
        final UserPrefs userPrefs = new UserPrefs(SignInActivity.this);
        // Sends the token cached by PurchaseActivity, so a purchase made before signing in travels
        // with the credentials.
        new SignInRequest(this).request(userPrefs.getCachePurchaseToken(), emailEditText.getText().toString(), passwordEditText.getText().toString(), new SignInRequest.OnChange() {
            @Override
            public void onResponse(SignInRequest.SignInResult result) {
                DialogManager.dismissLoadingDialog();
                // A response without a token is treated as rejected credentials, not as a network
                // failure.
                if (result.token == null) {
                    DialogManager.displayAffirmative(SignInActivity.this, "Invalid user-name and password.", null, null);
                } else {
                    UserPrefs userPrefs = new UserPrefs(SignInActivity.this);
                    userPrefs.setSignedIn(true);
                    // Clearing the pending flag stops SplashActivity from sending this user to
                    // SignUpActivity.
                    userPrefs.setPendingRegistration(false);
                    userPrefs.setToken(result.token);

                    Intent routerIntent = new Intent(SignInActivity.this, SplashActivity.class);
                    // Clearing the task discards this screen and the ones below it, so back cannot
                    // return to sign-in.
                    routerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(routerIntent);
                }
            }
            @Override
            public void onError(String error) {
                DialogManager.dismissLoadingDialog();
                DialogManager.displayAffirmative(SignInActivity.this, "An error occurred.", null, null);
            }
        });
    }
}
