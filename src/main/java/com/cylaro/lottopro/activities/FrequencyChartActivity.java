/*
 * Shows how often each lottery number has been drawn for the state and game passed in the
 * launching intent, over the last 20, 50 or 100 draws picked in a spinner. onCreate wires up the
 * views, reads the extras, installs the spinner and sends a first request. Each spinner selection
 * updates the shared drawset field and sends a fresh request with it. A request hides the list and
 * shows a loading dialog until LotteryFrequencyChartRequest answers. It then either fills the list
 * with a new FrequencyChartAdapter or shows an error dialog that closes the activity when
 * dismissed.
 */
package com.cylaro.lottopro.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylaro.lottopro.R;
import com.cylaro.lottopro.api.LotteryFrequencyChartRequest;
import com.cylaro.lottopro.managers.DialogManager;

import java.util.ArrayList;
import java.util.List;

public class FrequencyChartActivity extends AppCompatActivity {

    /**
     * State and game keys read from the intent extras in onCreate; every request reuses them
     * unchanged.
     */
    private String mState, mGame;

    private RecyclerView recyclerView;
    private Spinner spinner;

    /**
     * Window size sent with each request; it starts at DRAW_20 to match the spinner's first item,
     * and onItemSelected overwrites it before re-requesting.
     */
    private int drawset = LotteryFrequencyChartRequest.DRAW_20;

    /**
     * Must run after setContentView, since both lookups search the inflated layout.
     */
    private void setID() {
        recyclerView = findViewById(R.id.activity_frequency_chart_rv);
        spinner = findViewById(R.id.activity_frequency_chart_spinner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequency_chart);
        setID();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Frequency Chart");

        // getExtras() returns null for an intent with no extras, so the launching intent must
        // carry the "state" and "game" extras before these reads.
        Bundle bundle = getIntent().getExtras();
        mState = bundle.getString("state");
        mGame = bundle.getString("game");

        // The spinner is set up before the first request, so the listener and the default 20-draw
        // window are already in place.
        setSpinner();
        makeRequest();
    }

    /**
     * Item order must match the switch in onItemSelected: positions 0, 1 and 2 map to DRAW_20,
     * DRAW_50 and DRAW_100.
     */
    private void setSpinner() {
        List<String> items = new ArrayList<String>();
        items.add("20 draws");
        items.add("50 draws");
        items.add("100 draws");

        ArrayAdapter dataAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        drawset = LotteryFrequencyChartRequest.DRAW_20;
                        break;
                    case 1:
                        drawset = LotteryFrequencyChartRequest.DRAW_50;
                        break;
                    case 2:
                        drawset = LotteryFrequencyChartRequest.DRAW_100;
                        break;
                    // Any other position leaves drawset unchanged, so the request below repeats
                    // the previous window.
                    default:
                }
                // Reloads the chart with the window just chosen; the result replaces the previous
                // adapter.
                makeRequest();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void makeRequest() {
        // The list stays hidden while the loading dialog is up, so rows from the previous window
        // aren't visible during the load.
        recyclerView.setVisibility(View.GONE);
        DialogManager.displayLoadingDialog(this);
        new LotteryFrequencyChartRequest(this).request(mState, mGame, drawset, new LotteryFrequencyChartRequest.OnLotteryChange() {
            @Override
            public void onResult(List<LotteryFrequencyChartRequest.Entry> entries) {
                DialogManager.dismissLoadingDialog();
                recyclerView.setVisibility(View.VISIBLE);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(FrequencyChartActivity.this);
                FrequencyChartAdapter adapter = new FrequencyChartAdapter(entries);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(linearLayoutManager);
                // Requests repeat on every spinner change, and each would otherwise add another
                // divider to the same RecyclerView; the count check keeps a single one.
                if (recyclerView.getItemDecorationCount() == 0) {
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
                    recyclerView.addItemDecoration(dividerItemDecoration);
                }
            }

            @Override
            public void onError(String s) {
                // Any failure ends the screen: the activity finishes once the user dismisses the
                // error dialog.
                recyclerView.setVisibility(View.GONE);
                DialogManager.dismissLoadingDialog();
                DialogManager.displayAffirmative(FrequencyChartActivity.this, "An error occurred.", null, new DialogManager.DialogStateController() {
                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen; the event is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds one row per entry in the list's own order, with no sorting here.
     */
    private class FrequencyChartAdapter extends RecyclerView.Adapter<FrequencyChartAdapter.FrequencyViewHolder> {

        private List<LotteryFrequencyChartRequest.Entry> entries;

        public FrequencyChartAdapter(List<LotteryFrequencyChartRequest.Entry> entries) {
            this.entries = entries;
        }

        @Override
        public FrequencyChartAdapter.FrequencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_freq_chart, parent, false);
            return new FrequencyChartAdapter.FrequencyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FrequencyChartAdapter.FrequencyViewHolder holder, int position) {
            LotteryFrequencyChartRequest.Entry entry = entries.get(position);
            // For example, an entry with rank 3 and hit 12 shows "Rank #3" and "12 Hits".
            holder.rankTextView.setText("Rank #" + entry.rank);
            holder.numberTextView.setText(entry.number);
            holder.hitsTextView.setText(entry.hit + " Hits");
            // progressPercent goes straight to the bar, so it is read against the bar's configured
            // maximum.
            holder.progressBar.setProgress(entry.progressPercent);
        }


        @Override
        public int getItemCount() {
            return entries.size();
        }

        public class FrequencyViewHolder extends RecyclerView.ViewHolder {
            public View view;
            public TextView rankTextView;
            public TextView numberTextView;
            public TextView hitsTextView;
            public ProgressBar progressBar;

            public FrequencyViewHolder(View view) {
                super(view);
                this.view = view;
                numberTextView = view.findViewById(R.id.item_freq_chart_tv_number);
                rankTextView = view.findViewById(R.id.item_freq_chart_tv_rank);
                hitsTextView = view.findViewById(R.id.item_freq_chart_tv_hits);
                progressBar = view.findViewById(R.id.item_freq_chart_pb);
            }
        }
    }

}
