/*
 * Lists a game's past draw results for the current month and the twelve before it, thirteen months
 * in all, for the state and game passed in the intent. fillDateEntries first builds the
 * month-and-year list, newest first. makeRequest then sends one LotteryPastResultsRequest per
 * month at once and parks each answer in its own slot of totalEntries. Only when all thirteen
 * slots are filled does it merge them, newest month first, into one list for the RecyclerView. An
 * empty merge or any request error shows a dialog that closes the activity when dismissed.
 */
package com.cylaro.lottopro.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylaro.lottopro.R;
import com.cylaro.lottopro.api.LotteryPastResultsRequest;
import com.cylaro.lottopro.managers.DialogManager;
import com.cylaro.lottopro.managers.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PastResultsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    private String mGame, mState;

    /**
     * Thirteen DateEntry records filled by fillDateEntries, with index 0 as the current month;
     * makeRequest reads them by the same index it uses for totalEntries.
     */
    public List<DateEntry> dateEntries = new ArrayList<>();

    private void setID() {
        recyclerView = findViewById(R.id.activity_past_results_rv);
    }

    /**
     * Walks the calendar back one month per step from today; the inclusive loop bounds give 13
     * entries.
     */
    private void fillDateEntries() {
        Calendar calendar = Calendar.getInstance();
        for (int i = 0;i<=12;i++){
            String year = calendar.get(Calendar.YEAR) + "";
            // Calendar.MONTH is zero-based, so January (0) becomes "1"; the string is not
            // zero-padded.
            String month = calendar.get(Calendar.MONTH) + 1 + "";
            DateEntry dateEntry = new DateEntry();
            dateEntry.month = month;
            dateEntry.year = year;
            dateEntries.add(dateEntry);
            // Calendar.add rolls the year, so stepping back from January yields December of the
            // previous year for the next entry.
            calendar.add(Calendar.MONTH, -1);
        }
    }

    /**
     * Month and year are held as decimal strings because they are passed straight into the
     * request.
     */
    private class DateEntry {
        public String month, year;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_results);
        setID();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Past Results");
        // Must come before makeRequest, which indexes dateEntries 0 to 12.
        fillDateEntries();


        mGame = getIntent().getExtras().getString("game");
        mState = getIntent().getExtras().getString("state");

        makeRequest();
    }

    /**
     * One slot per month, in the same order as dateEntries; a null slot means that month's answer
     * hasn't arrived yet.
     */
    private List<List<LotteryPastResultsRequest.Entry>> totalEntries = new ArrayList<>();

    private void makeRequest() {
        // A fresh list of 13 null placeholders, so set(index) works and the completion check below
        // can tell which months are still pending.
        totalEntries = new ArrayList<>();
        for (int i = 0;i<=12;i++){
            totalEntries.add(null);
        }
        DialogManager.displayLoadingDialog(PastResultsActivity.this);
        for (int i = 0;i<=12;i++){
            DateEntry dateEntry = dateEntries.get(i);
            // Copy of i that the anonymous callback can capture; it ties each answer to its month
            // slot whatever order the answers arrive in.
            int pageIndex = i;
            new LotteryPastResultsRequest(PastResultsActivity.this).request(mState, dateEntry.year, dateEntry.month, mGame, new LotteryPastResultsRequest.OnLotteryChange() {
                        @Override
                        public void onResult(List<LotteryPastResultsRequest.Entry> entries) {
                            totalEntries.set(pageIndex, entries);
                            boolean shouldWait = false;
                            // Completion check: the merge runs only in the callback that fills the
                            // last empty slot, whichever month that is.
                            for (List<LotteryPastResultsRequest.Entry> monthEntries : totalEntries){
                                if (monthEntries == null){
                                    shouldWait = true;
                                    break;
                                }
                            }
                            if (!shouldWait){
                                DialogManager.dismissLoadingDialog();
                                List<LotteryPastResultsRequest.Entry> allEntries = new ArrayList<>();
                                // Merged in slot order, so rows run from the current month back to
                                // the oldest, whatever order the responses came in.
                                for (List<LotteryPastResultsRequest.Entry> monthEntries : totalEntries){
                                   allEntries.addAll(monthEntries);
                                }

                                // A month with no draws contributes an empty list, not null; this
                                // dialog appears only when every month is empty.
                                if (allEntries.size() == 0){
                                    DialogManager.displayAffirmative(PastResultsActivity.this, "No dateEntries exist.", null, new DialogManager.DialogStateController() {
                                        @Override
                                        public void onDismiss() {
                                            finish();
                                        }
                                    });
                                    return;
                                }
                                LotteryPastResultsAdapter adapter = new LotteryPastResultsAdapter(allEntries);
                                recyclerView.setAdapter(adapter);
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PastResultsActivity.this);
                                recyclerView.setLayoutManager(linearLayoutManager);
                                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
                                recyclerView.addItemDecoration(dividerItemDecoration);
                            }
                        }

                        @Override
                        public void onError(String s) {
                            // A failing month means the merge never runs; the activity closes
                            // after the dialog is dismissed, discarding the months that did load.
                            DialogManager.dismissLoadingDialog();
                            DialogManager.displayAffirmative(PastResultsActivity.this, "An error occured when loading the data.", null, new DialogManager.DialogStateController() {
                                @Override
                                public void onDismiss() {
                                    finish();
                                }
                            });
                        }
                    }
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows each merged entry as a date line and a result line, both set through
     * Tools.setHtmlText.
     */
    private class LotteryPastResultsAdapter extends RecyclerView.Adapter<LotteryPastResultsAdapter.LotteryResultsViewHolder> {

        private List<LotteryPastResultsRequest.Entry> entries;

        public LotteryPastResultsAdapter(List<LotteryPastResultsRequest.Entry> entries) {
            this.entries = entries;
        }

        @Override
        public LotteryResultsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_result, parent, false);
            return new LotteryResultsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LotteryResultsViewHolder holder, int position) {
            LotteryPastResultsRequest.Entry entry = entries.get(position);
            Tools.setHtmlText(holder.dateTextView, entry.date);
            Tools.setHtmlText(holder.resultTextView, entry.result);
        }

        private boolean isEmptyOrNull(String s) {
            return s == null || s.trim().equals("");
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        public class LotteryResultsViewHolder extends RecyclerView.ViewHolder {
            public View view;
            public TextView dateTextView, resultTextView;

            public LotteryResultsViewHolder(View view) {
                super(view);
                this.view = view;
                dateTextView = view.findViewById(R.id.item_result_tv_date);
                resultTextView = view.findViewById(R.id.item_result_tv);
            }
        }
    }


}
