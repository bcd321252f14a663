/*
 * Screen that only inflates activity_lottery_results, with no data loading or behaviour of its
 * own.
 */
package com.cylaro.lottopro.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cylaro.lottopro.R;

public class LotteryResultsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_results);
    }
}
