/*
 * Shows a game's prize tiers in a state, grouped under headings, as returned by
 * LotteryPayoutsRequest. onCreate reads the game and state extras and calls makeRequest, which
 * shows a loading dialog. On an error or an empty answer, a dialog closes the screen; otherwise
 * the groups go to PayoutAdapter. The adapter flattens the groups into one list in which each
 * group's title row comes before its entries. It recovers the group and entry index for a flat
 * position by counting the header rows before it. A single row layout serves both kinds of row by
 * toggling which text views are visible.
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
import com.cylaro.lottopro.api.LotteryPayoutsRequest;
import com.cylaro.lottopro.managers.DialogManager;
import com.cylaro.lottopro.managers.Tools;

import java.util.List;

public class PayoutsActivity extends AppCompatActivity {

    private String mGame, mState;
    private RecyclerView recyclerView;

    private void setID(){
        recyclerView = findViewById(R.id.activity_payouts_rv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payouts);
        setID();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Payouts");

        mGame = getIntent().getExtras().getString("game");
        mState = getIntent().getExtras().getString("state");

        makeRequest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list has no adapter until the result arrives; an empty group list is handled like a
     * failure and ends the screen.
     */
    private void makeRequest(){
        DialogManager.displayLoadingDialog(this);
        new LotteryPayoutsRequest(this).request(mState, mGame,new LotteryPayoutsRequest.OnLotteryChange() {
            @Override
            public void onResult(List<LotteryPayoutsRequest.Group> entries) {
                DialogManager.dismissLoadingDialog();
                if (entries.size() == 0) {
                    DialogManager.displayAffirmative(PayoutsActivity.this, "No data exists for this lottery.", null, new DialogManager.DialogStateController() {
                        @Override
                        public void onDismiss() {
                            finish();
                        }
                    });
                    return;
                }
                LinearLayoutManager layoutManager = new LinearLayoutManager(PayoutsActivity.this);
                recyclerView.setLayoutManager(layoutManager);
                PayoutAdapter payoutItemAdapter = new PayoutAdapter(entries);
                recyclerView.setAdapter(payoutItemAdapter);
                recyclerView.addItemDecoration(new DividerItemDecoration(PayoutsActivity.this, layoutManager.getOrientation()));
            }

            @Override
            public void onError(String s) {
                DialogManager.dismissLoadingDialog();
                DialogManager.displayAffirmative(PayoutsActivity.this, "An error occurred.", null, new DialogManager.DialogStateController() {
                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }
        });
    }

    private class PayoutAdapter extends RecyclerView.Adapter<PayoutAdapter.PayoutViewHolder> {

        /**
         * Row kinds returned by getItemViewType; both inflate the same layout and differ only in
         * which views onBindViewHolder shows.
         */
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_ITEM = 1;
        private List<LotteryPayoutsRequest.Group> entries;

        public PayoutAdapter(List<LotteryPayoutsRequest.Group> entries) {
            this.entries = entries;
        }

        @Override
        public PayoutAdapter.PayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is ignored here because headers and items share item_payout_item.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payout_item, parent, false);
            return new PayoutAdapter.PayoutViewHolder(view);
        }

        // Each group takes one header row followed by its entries.
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            // pos accumulates entry counts, and a header sits after the earlier groups' entries
            // plus their i+1 headers. With group sizes 2 and 3, position 0 is a header; i=0 gives
            // pos 2 and a header at 3; i=1 gives pos 5 and a header at 7, which equals
            // getItemCount and is never asked for.
            int pos = 0;
            for (int i = 0; i < entries.size(); i++) {
                pos += entries.get(i).entries.size();
                if (position == pos + i + 1) {
                    return TYPE_HEADER;
                }
            }
            return TYPE_ITEM;
        }

        /**
         * Returns how many headers come before the position, which is the group index because
         * there is one header per group, in order. Position 3 in the 2-and-3 layout counts only
         * the header at 0 and returns 1. A non-header position returns 0.
         */
        private int getGroupIndexForHeader(int position) {
            if (getItemViewType(position) == TYPE_HEADER) {
                if (position == 0) {
                    return 0;
                } else {
                    int pos = 0;
                    for (int i = 0; i < position; i++) {
                        if (getItemViewType(i) == TYPE_HEADER) {
                            pos++;
                        }
                    }
                    return pos;
                }
            }
            return 0;
        }

        /**
         * Counts headers strictly before position, starting from -1 so the first header maps to
         * group 0; position 5 in the 2-and-3 layout sees headers at 0 and 3 and returns 1.
         */
        private int getRespectiveGroupIndexForPosition(int position) {
            int pos = -1;
            for (int i = 0; i < position; i++) {
                if (getItemViewType(i) == TYPE_HEADER) {
                    pos++;
                }
            }
            return pos;
        }

        /**
         * Finds the g-th header before position and subtracts the index just after it; for
         * position 5 and g=1, the header at 3 gives posGroup 4, so the entry index is 1.
         */
        private int getRespectiveItemIndexInGroup(int position, int g) {
            int pos = -1;
            int posGroup = 0;
            for (int i = 0; i < position; i++) {
                if (getItemViewType(i) == TYPE_HEADER) {
                    pos++;
                    if (pos == g) {
                        posGroup = i + 1;
                        break;
                    }
                }
            }
            return position - posGroup;
        }

        @Override
        public void onBindViewHolder(PayoutAdapter.PayoutViewHolder holder, int position) {
            // Rows are recycled between kinds, so each branch sets every view's visibility rather
            // than relying on the layout defaults.
            if (getItemViewType(position) == TYPE_HEADER) {
                int groupIndex = getGroupIndexForHeader(position);
                holder.matchNameTextView.setVisibility(View.GONE);
                holder.groupNameTextView.setVisibility(View.VISIBLE);
                holder.whereTextView.setVisibility(View.GONE);
                holder.prizeTextView.setVisibility(View.GONE);
                holder.winnersTextView.setVisibility(View.GONE);
                holder.groupNameTextView.setText(entries.get(groupIndex).title);
            } else {
                int groupIndex = getRespectiveGroupIndexForPosition(position);
                int itemIndex = getRespectiveItemIndexInGroup(position, groupIndex);
                LotteryPayoutsRequest.Entry entry = entries.get(groupIndex).entries.get(itemIndex);
                holder.groupNameTextView.setVisibility(View.GONE);
                holder.matchNameTextView.setVisibility(View.VISIBLE);
                holder.whereTextView.setVisibility(View.VISIBLE);
                holder.prizeTextView.setVisibility(View.VISIBLE);
                holder.winnersTextView.setVisibility(View.VISIBLE);
                holder.matchNameTextView.setText(entry.match);
                Tools.setHtmlText(holder.whereTextView, entry.where);
                holder.prizeTextView.setText(entry.prizeAmount);
                // Generic label for counts above one; the parse below replaces it for zero and
                // one.
                holder.winnersTextView.setText(entry.numberOfWinners + " Winners");

                // If numberOfWinners isn't a plain integer, parseInt throws and the generic label
                // set above is kept.
                try {
                    int winners = Integer.parseInt(entry.numberOfWinners);
                    if (winners == 0) {
                        holder.winnersTextView.setText("No Winners");
                    } else if (winners == 1) {
                        holder.winnersTextView.setText("1 Winner");
                    }
                } catch (Exception ex) {

                }
            }
        }

        private boolean isEmptyOrNull(String s) {
            return s == null || s.trim().equals("");
        }

        /**
         * One header per group plus all entries; with group sizes 2 and 3, this gives 2 + 5 = 7
         * rows.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            count += entries.size();
            for (int i = 0; i < entries.size(); i++) {
                count += entries.get(i).entries.size();
            }
            return count;
        }

        /**
         * Holds every text view of the shared layout, so onBindViewHolder can switch between
         * header and item display.
         */
        public class PayoutViewHolder extends RecyclerView.ViewHolder {
            public View view;
            private TextView matchNameTextView, prizeTextView, winnersTextView, whereTextView, groupNameTextView;

            public PayoutViewHolder(View view) {
                super(view);
                this.view = view;
                matchNameTextView = view.findViewById(R.id.item_payout_item_tv_match_name);
                prizeTextView = view.findViewById(R.id.item_payout_item_tv_prize);
                winnersTextView = view.findViewById(R.id.item_payout_item_tv_winner_count);
                whereTextView = view.findViewById(R.id.item_payout_item_tv_where);
                groupNameTextView = view.findViewById(R.id.item_payout_item_tv_group);
            }
        }
    }

}
