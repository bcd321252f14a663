/*
 * Runs a Google Play subscription purchase and then sends the user back to SplashActivity.
 * onCreate shows a loading dialog and starts the BillingProcessor. Its callbacks then do the work:
 * initialization starts the subscription flow, and a completed purchase caches the purchase token
 * in UserPrefs. A signed-out user next gets a temporary account, while a signed-in user gets a
 * refreshed info request. Every later path, success or failure, restarts the task at
 * SplashActivity, which reads the saved prefs to choose the next screen.
 */
package com.cylaro.lottopro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.cylaro.lottopro.R;
import com.cylaro.lottopro.api.InfoRequest;
import com.cylaro.lottopro.api.StartSignUpRequest;
import com.cylaro.lottopro.managers.DialogManager;
import com.cylaro.lottopro.managers.Tools;
import com.cylaro.lottopro.managers.UserPrefs;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Kept as a field because the billing callbacks and onActivityResult must use the same
     * processor instance that onCreate built.
     */
    private BillingProcessor bp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Subscribe");

        // Stays on screen until onBillingInitialized or onBillingError dismisses it.
        DialogManager.displayLoadingDialog(this);

        final UserPrefs userPrefs = new UserPrefs(this);

        bp = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {

                String token  = details.purchaseInfo.purchaseData.purchaseToken;

                // Cached before branching so SplashActivity and SignInActivity can read the token
                // later, whichever branch runs.
                userPrefs.setCachePurchaseToken(token);

                if (userPrefs.isSignedIn() == false) {
                    // Set before the network call, so the flag stays set even if the temporary
                    // sign-up fails; SplashActivity reads it to route toward SignUpActivity.
                    userPrefs.setPendingRegistration(true);
                    //request temp token
                    new StartSignUpRequest(PurchaseActivity.this).request(Tools.createTransactionID() + "@appmail.temp", Tools.createTransactionID(), "TEMP SUB NAME", "TEMP SUB NAME", new StartSignUpRequest.OnChange() {
                        @Override
                        public void onResponse(StartSignUpRequest.SignUpResult result) {
                            // When the token is null, nothing else happens and the user stays on
                            // this screen.
                            if (result.token != null) {
                                userPrefs.setHasCreatedTempAccount(true);
                                userPrefs.setToken(result.token);
                                userPrefs.setSignedIn(true);

                                Intent intent = new Intent(PurchaseActivity.this, SplashActivity.class);
                                // NEW_TASK with CLEAR_TASK drops this activity and the rest of the
                                // back stack, so the app restarts from SplashActivity with the new
                                // prefs.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                        @Override
                        public void onError(String error) {
                            errorOnPurchaseValidation();
                        }
                    });
                } else {
                    // For a signed-in user the info request is sent, but its result is not used
                    // here; only its completion triggers the restart at SplashActivity.
                    new InfoRequest(PurchaseActivity.this).request(new InfoRequest.OnChange() {
                        @Override
                        public void onResponse(InfoRequest.Result sResult) {
                            Intent intent = new Intent(PurchaseActivity.this, SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        @Override
                        public void onError(String error) {
                            errorOnPurchaseValidation();
                        }
                    });
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                DialogManager.dismissLoadingDialog();
                // error code 1 closes the screen without showing a dialog
                if (errorCode == 1) {
                    PurchaseActivity.this.finish();
                } else {
                    DialogManager.displayAffirmative(PurchaseActivity.this, "An error occurred. Please try again.\nERR" + errorCode, null, new DialogManager.DialogStateController() { @Override
                    public void onDismiss() {
                        PurchaseActivity.this.finish();
                    }
                    });
                }
            }

            @Override
            public void onBillingInitialized() {
                DialogManager.dismissLoadingDialog();
                // The purchase flow may only start once the processor reports it is initialized;
                // the product id is used as given.
                bp.subscribe(PurchaseActivity.this, "fsub_f");
            }
        });
        // Initialization is asynchronous and ends in either onBillingInitialized or
        // onBillingError.
        bp.initialize();
    }

    /**
     * The failure path restarts at the same place as success, and SplashActivity decides from
     * UserPrefs what to show next.
     */
    private void errorOnPurchaseValidation() {
        Intent intent = new Intent(PurchaseActivity.this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library must see the purchase flow's result first; only results it does not
        // claim reach the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The action bar's up arrow closes the screen, the same as pressing back.
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
