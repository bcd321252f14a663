/*
 * Collects the details for a real account, checks them locally and submits them with
 * FinishSignUpRequest. SplashActivity sends users here after a purchase has produced a temporary
 * account. onCreate binds the views and builds a sign-in link. registerClick validates the input
 * and, on success, saves the session token to UserPrefs and restarts the app at SplashActivity.
 */
package com.cylaro.lottopro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.cylaro.lottopro.R;
import com.cylaro.lottopro.api.FinishSignUpRequest;
import com.cylaro.lottopro.managers.DialogManager;
import com.cylaro.lottopro.managers.UserPrefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpActivity extends AppCompatActivity {

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private EditText emailEditText;
    private TextView signInTextView;

    /**
     * Must run after setContentView, or the lookups find no views.
     */
    private void setID() {
        firstNameEditText = findViewById(R.id.activity_sign_up_et_first_name);
        lastNameEditText = findViewById(R.id.activity_sign_up_et_last_name);
        passwordEditText = findViewById(R.id.activity_sign_up_et_password);
        confirmPasswordEditText = findViewById(R.id.activity_sign_up_et_confirm_password);
        emailEditText = findViewById(R.id.activity_sign_up_et_email);
        signInTextView = findViewById(R.id.activity_sign_up_tv_sign_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Subscribe");
        setID();
        setupUI();
    }

    private void setupUI() {
        String tempText = "Already have an account? ";
        String signInText = "SIGN IN";
        String finalText = tempText + signInText;
        Spannable wordToSpan = new SpannableString(finalText);
        // Colours only the "SIGN IN" part: the span starts at the length of the prefix, 25, and
        // ends at the full length, 32.
        wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), tempText.length(), finalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        signInTextView.setText(wordToSpan, TextView.BufferType.SPANNABLE);

        signInTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpActivity.this, SignInActivity.class);
                startActivity(intent);
            }
        });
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
     * Checks run in order and only the first failure is reported. Example: an invalid e-mail with
     * a 3-character password shows only the e-mail message. The network request is sent only when
     * all three checks pass.
     */
    public void registerClick(View v) {

        String firstName = firstNameEditText.getText().toString();
        String lastName = lastNameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        View coordinatorLayout = findViewById(R.id.activity_sign_up_ll);

        if (!isEmailValid(email)) {
            Snackbar.make(coordinatorLayout, "Please enter a valid e-mail", Snackbar.LENGTH_SHORT).show();
        } else if (password.length() < 6) {
            Snackbar.make(coordinatorLayout, "Password should be at least 6 characters", Snackbar.LENGTH_SHORT).show();
        } else if (!password.equals(confirmPassword)) {
            Snackbar.make(coordinatorLayout, "Passwords do not match", Snackbar.LENGTH_LONG).show();
        } else {

            DialogManager.displayLoadingDialog(this);

            new FinishSignUpRequest(SignUpActivity.this).request(email, password, firstName, lastName, new FinishSignUpRequest.OnChange() {
                @Override
                public void onResponse(FinishSignUpRequest.SignUpResult result) {
                    DialogManager.dismissLoadingDialog();
                    // A missing token is read as an e-mail already in use; network failures come
                    // through onError instead.
                    if (result.token == null) {
                        DialogManager.displayAffirmative(SignUpActivity.this, "A user with this e-mail already exists. Please use another e-mail address.", null, null);
                    } else {

                        UserPrefs userPrefs = new UserPrefs(SignUpActivity.this);
                        // Clearing the pending flag makes SplashActivity route this user to the
                        // main screens from now on.
                        userPrefs.setPendingRegistration(false);
                        userPrefs.setToken(result.token);
                        userPrefs.setSignedIn(true);

                        Intent intent = new Intent(SignUpActivity.this, SplashActivity.class);
                        // Restarting the task at SplashActivity drops this screen and fetches
                        // fresh info before routing.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                @Override
                public void onError(String error) {
                    DialogManager.dismissLoadingDialog();
                    DialogManager.displayAffirmative(SignUpActivity.this, "An error occurred", null, null);
                }
            });
        }
    }

    private boolean isEmailValid(String email) {
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
