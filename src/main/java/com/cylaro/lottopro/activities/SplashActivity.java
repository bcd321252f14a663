/*
 * Entry screen that fetches account info and decides where the user goes next. request() runs
 * InfoRequest and stores the result in RouterActivity.result, which RouterActivity needs before it
 * can start. The next screen depends on UserPrefs: a pending registration leads to SignUpActivity,
 * creating a temporary account first if none exists. Otherwise the user goes to RouterActivity or
 * SelectPreferredStateActivity. Any network failure shows a Retry dialog that calls request()
 * again.
 */
package com.cylaro.lottopro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.cylaro.lottopro.R;
import com.cylaro.lottopro.api.FinishSignUpRequest;
import com.cylaro.lottopro.api.InfoRequest;
import com.cylaro.lottopro.managers.DialogManager;
import com.cylaro.lottopro.managers.Tools;
import com.cylaro.lottopro.managers.UserPrefs;

public class SplashActivity extends AppCompatActivity {

    private UserPrefs userPrefs;
    private ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        pb = findViewById(R.id.activity_splash_pb);
        userPrefs = new UserPrefs(this);
        request();
    }

    /**
     * Re-entered by the Retry dialogs; each call shows the spinner again and sends a new info
     * request.
     */
    private void request() {
        pb.setVisibility(View.VISIBLE);
        // Read once per request, so the branches below use the token as it was when the request
        // started.
        final String purchaseToken = userPrefs.getCachePurchaseToken();
        new InfoRequest(this).request(new InfoRequest.OnChange() {
            @Override
            public void onResponse(InfoRequest.Result result) {

                // Must be set before any route can reach RouterActivity, which sends the user back
                // here when this is null.
                RouterActivity.result = result;

                // With a pending registration but no cached purchase token, neither inner branch
                // matches and no screen is started.
                if (userPrefs.isPendingRegistration() == true) {
                    if (purchaseToken != null && userPrefs.hasCreatedTempAccount() == false) {

                        // Creates the temporary account only once; hasCreatedTempAccount then
                        // sends later launches straight to the second branch.
                        new FinishSignUpRequest(SplashActivity.this).request(Tools.createTransactionID() + "@appmail.temp", Tools.createTransactionID(), "TEMP SUB NAME", "TEMP SUB NAME", new FinishSignUpRequest.OnChange() {
                            @Override
                            public void onResponse(FinishSignUpRequest.SignUpResult result) {
                                if (result.token != null) {
                                    userPrefs.setHasCreatedTempAccount(true);
                                    userPrefs.setToken(result.token);
                                    userPrefs.setSignedIn(true);

                                    Intent intent = new Intent(SplashActivity.this, SignUpActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // A refused account goes through the same Retry dialog as a
                                    // network error.
                                    onError("The temporary account was refused.");
                                }
                            }

                            @Override
                            public void onError(String error) {
                                DialogManager.displayAffirmative(SplashActivity.this, "An Internet connection is required.", "Retry", false, null, new DialogManager.DialogStateController() {
                                    @Override
                                    public void onDismiss() {
                                        request();
                                    }
                                });
                            }
                        });
                    } else if (purchaseToken != null && userPrefs.hasCreatedTempAccount() == true) {
                        Intent intent = new Intent(SplashActivity.this, SignUpActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Users who have not chosen a preferred state are sent to choose one before
                    // reaching the main screens.
                    Intent intent = new Intent(SplashActivity.this, new UserPrefs(SplashActivity.this).hasSetPreferredState() ? RouterActivity.class : SelectPreferredStateActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onError(String error) {
                // The spinner is hidden only on this outer failure path; request() shows it again
                // when Retry is pressed.
                pb.setVisibility(View.GONE);

                DialogManager.displayAffirmative(SplashActivity.this, "An Internet connection is required.", "Retry", false, null, new DialogManager.DialogStateController() {
                    @Override
                    public void onDismiss() {
                        request();
                    }
                });
            }
        });
    }
}
