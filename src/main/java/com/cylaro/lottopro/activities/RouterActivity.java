/*
 * Hosts the main navigation drawer for users who have passed SplashActivity. It relies on the
 * static result that SplashActivity sets before starting it. onCreate wires the toolbar, drawer
 * and NavController. After a delay it shows or hides the sign-in link in the drawer header, based
 * on UserPrefs. If the info result reports an active subscription, it schedules a daily repeating
 * broadcast to AlarmNotificationReceiver.
 */
package com.cylaro.lottopro.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.cylaro.lottopro.R;
import com.cylaro.lottopro.api.InfoRequest;
import com.cylaro.lottopro.managers.AlarmNotificationReceiver;
import com.cylaro.lottopro.managers.UserPrefs;

import java.util.Calendar;

public class RouterActivity extends AppCompatActivity {

    /**
     * Built in onCreate and reused by onSupportNavigateUp, so both agree on which destinations
     * count as top level.
     */
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Written by SplashActivity before it starts this activity; onCreate checks it for null before
     * using it.
     */
    public static InfoRequest.Result result;
    /**
     * Static, so the delayed runnables below can reach the drawer after onCreate has returned.
     */
    public static NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A recreated process has no info from SplashActivity yet: start again there.
        if (result == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_router);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
          R.id.nav_home,
          R.id.nav_lottery_results,
          R.id.nav_slideshow,
          R.id.nav_tools,
          R.id.nav_share,
          R.id.nav_preferences)
            .setDrawerLayout(drawer)
            .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);

        NavigationUI.setupWithNavController(navigationView, navController);

        final UserPrefs userPrefs = new UserPrefs(this);

        //SHOW SIGN-IN LINK TEXT IF USER NOT SIGNED-IN
        Handler handler = new Handler();
        // Runs 1200 ms after onCreate. It hides the sign-in link when the user is signed in and
        // otherwise makes it open SignInActivity.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    final TextView signInTextView = navigationView.findViewById(R.id.nav_header_router_sign_in);
                    signInTextView.setVisibility(userPrefs.isSignedIn() == true ? View.GONE : View.VISIBLE);
                    signInTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(RouterActivity.this, SignInActivity.class));
                        }
                    });
                } catch (Exception e){
                    // Any exception from the first attempt leads to exactly one retry 2000 ms
                    // later. If that retry also throws, the exception is swallowed and the link
                    // keeps its layout visibility.
                    final Handler innerHandler = new Handler();
                    innerHandler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                final TextView signInTextView = navigationView.findViewById(R.id.nav_header_router_sign_in);
                                signInTextView.setVisibility(userPrefs.isSignedIn() == true ? View.GONE : View.VISIBLE);
                                signInTextView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(RouterActivity.this, SignInActivity.class));
                                    }
                                });
                            } catch (Exception e){

                            }
                        }
                    }, 2000);
                }
            }
        };
        handler.postDelayed(r, 1200);

        // The alarm is scheduled only for subscribers; the two true arguments pick the daily
        // repeating branch.
        if (result.hasActiveSubscription == true) {
            startAlarm(true, true);
        }
    }

    /**
     * isRepeat picks the branch: a one-shot alarm about 3 seconds from now, or a wall-clock alarm
     * at 10:30 that repeats daily.
     */
    private void startAlarm(boolean isNotification, boolean isRepeat) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Seconds and milliseconds are not cleared, so the alarm fires at 10:30 plus the seconds
        // of the moment this ran.
        Calendar firingCal = Calendar.getInstance();
        firingCal.set(Calendar.HOUR_OF_DAY, 10); // At the hour you wanna fire
        firingCal.set(Calendar.MINUTE, 30); // Particular minute
        // Example: at 14:00 today's 10:30 is already past, so the first firing moves to 10:30
        // tomorrow; at 09:00 it stays today.
        if (firingCal.getTimeInMillis() < System.currentTimeMillis()) {
            firingCal.add(Calendar.DAY_OF_YEAR, 1); // today's 10:30 is past, so the first alarm is tomorrow's
        }
        Intent intent = new Intent(this, AlarmNotificationReceiver.class); // AlarmNotificationReceiver is a BroadcastReceiver
        // The intent, request code and flags are the same on every call, so this yields a matching
        // PendingIntent, and AlarmManager replaces the earlier alarm instead of adding a second
        // one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        if (isRepeat == false) {
            // ELAPSED_REALTIME_WAKEUP counts from boot, so the 3000 ms delay holds even if the
            // wall clock changes.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);
        } else {
            // with setRepeating() alarm will be fired every 24 hours (i.e. 86400000 mili seconds)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    firingCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Looks up the same NavController as onCreate, so the up button either pops the navigation
        // stack or falls back to the default handling.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * The View parameter fits the signature of a layout onClick handler; it opens PurchaseActivity
     * on top of this screen.
     */
    public void openSubscription(View v) {
        new UserPrefs(this);

        Intent intent = new Intent(RouterActivity.this, PurchaseActivity.class);
        startActivity(intent);
    }
}
