/*
 * Shows lottery results for one state, chosen in a spinner, as a list where each row holds one or
 * two game entries. onCreateView binds the views, fills the spinner from the user's preferred
 * state and starts the first load. Each load, from the spinner or the retry button, goes through
 * requestData, which swaps the progress bar, list and error view and puts a new
 * LotteryResultsAdapter on the list when results arrive. The adapter builds every row's balls and
 * images at bind time, and each row's buttons open the payouts, past-results or frequency screens
 * with the game and the state selected at click time.
 */
package com.cylaro.lottopro.ui.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.cylaro.lottopro.R;
import com.cylaro.lottopro.activities.FrequencyChartActivity;
import com.cylaro.lottopro.activities.PastResultsActivity;
import com.cylaro.lottopro.activities.PayoutsActivity;
import com.cylaro.lottopro.api.LotteryResultsRequest;
import com.cylaro.lottopro.managers.States;
import com.cylaro.lottopro.managers.Tools;
import com.cylaro.lottopro.managers.UserPrefs;

import java.util.List;

/**
 * The fragment keeps its views in fields that setID fills, so setID must run before any other
 * method here touches them.
 */
public class LotteryResultsFragment extends Fragment {

    private View mView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private Spinner stateSpinner;
    private View internetErrorView;
    private Button retryButton;
    /**
     * Abbreviation of the current state, the key passed to the results request and to the screens
     * opened from a row; addSpinnerItems replaces this first entry with the saved preference.
     */
    private String selectedState = States.getAbbreviationStringList().get(0);

    private void setID() {
        progressBar = mView.findViewById(R.id.fragment_lottery_results_pb);
        recyclerView = mView.findViewById(R.id.fragment_lottery_results_rv);
        stateSpinner = mView.findViewById(R.id.fragment_lottery_results_spinner);
        internetErrorView = mView.findViewById(R.id.fragment_lottery_results_ll_internet_error);
        retryButton = mView.findViewById(R.id.fragment_lottery_results_btn_retry);
    }

    /**
     * The spinner shows the normal state names, but every selection is read back by position from
     * the abbreviation list, so the code relies on both lists from States having the same order
     * and length.
     */
    private void addSpinnerItems() {
        List<String> normalNamesStringList = States.getNormalNameStringList();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, normalNamesStringList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        stateSpinner.setAdapter(adapter);

        // If the saved preference matches no abbreviation, pos stays 0 and the first state is
        // shown, while selectedState keeps the unmatched value until the user picks another.
        selectedState = new UserPrefs(getContext()).getPreferredState();
        int pos = 0;

        // Linear scan for the preference; for example, a preference equal to the third
        // abbreviation sets pos to 2.
        for (int i = 0; i < States.getAbbreviationStringList().size(); i++) {
            if (States.getAbbreviationStringList().get(i).equals(selectedState)) {
                pos = i;
                break;
            }
        }

        // false to ignore item selection when creating
        stateSpinner.setSelection(pos, false);

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes the abbreviation list directly, and each new pick
                // starts a fresh load for that state.
                selectedState = States.getAbbreviationStringList().get(position);
                requestData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Hides the error and the list and shows only the progress bar until the request calls back,
     * so a retry or a new state never shows stale rows during a load.
     */
    private void requestData() {
        internetErrorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        new LotteryResultsRequest(getContext()).request(selectedState, new LotteryResultsRequest.OnLotteryChange() {
            @Override
            public void onResult(List<List<LotteryResultsRequest.LotteryResultEntry>> lotteryResultEntries) {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // A new layout manager and adapter are made for every result, so the list always
                // shows only the latest state's data.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                LotteryResultsAdapter lotteryResultsAdapter = new LotteryResultsAdapter(lotteryResultEntries);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(lotteryResultsAdapter);
                // The divider is added only on the first result; without this check each reload
                // would stack another divider decoration on the same RecyclerView.
                if (recyclerView.getItemDecorationCount() == 0) {
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
                    recyclerView.addItemDecoration(dividerItemDecoration);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // The list was already hidden when the request started, so the error view is the
                // only content shown after a failure.
                internetErrorView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void setupUI() {
        addSpinnerItems();

        // Retry repeats the request for whatever state is currently selected.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Order matters: setID binds the views that setupUI and requestData use, and requestData
        // makes the first load for the state restored from the preference.
        mView = inflater.inflate(R.layout.fragment_lottery_results, container, false);
        setID();
        setupUI();
        requestData();
        return mView;
    }

    /**
     * Each item is a list of entries drawn in one row; an item of one entry uses the first set of
     * holder views and an item of two uses both sets.
     */
    private class LotteryResultsAdapter extends RecyclerView.Adapter<LotteryResultsAdapter.LotteryResultsViewHolder> {

        private List<List<LotteryResultsRequest.LotteryResultEntry>> entries;

        public LotteryResultsAdapter(List<List<LotteryResultsRequest.LotteryResultEntry>> entries) {
            this.entries = entries;
        }

        @Override
        public LotteryResultsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lottery, parent, false);
            return new LotteryResultsViewHolder(view);
        }


        /**
         * For each entry, k selects the view set: k == 0 uses the plain fields and k == 1 the
         * fields ending in _2. Sizes other than 1 or 2 leave container visibility and actions
         * orientation as the recycled holder had them.
         */
        @Override
        public void onBindViewHolder(LotteryResultsAdapter.LotteryResultsViewHolder holder, final int position) {
            List<LotteryResultsRequest.LotteryResultEntry> lotteryResultEntries = entries.get(position);
            int size = lotteryResultEntries.size();

            if (size == 1) {
                holder.container1.setVisibility(View.VISIBLE);
                holder.container2.setVisibility(View.GONE);
                // A single entry lays its actions out side by side; two entries stack them
                // vertically.
                holder.actionsContainer.setOrientation(LinearLayout.HORIZONTAL);
            } else if (size == 2) {
                holder.container1.setVisibility(View.VISIBLE);
                holder.container2.setVisibility(View.VISIBLE);
                holder.actionsContainer.setOrientation(LinearLayout.VERTICAL);
            }

            for (int k = 0; k < size; k++) {
                final LotteryResultsRequest.LotteryResultEntry lotteryResultEntry = lotteryResultEntries.get(k);

                TextView nextDrawTextView = k == 0 ? holder.nextDrawTextView : holder.nextDrawTextView_2;
                ImageView mainImageView = k == 0 ? holder.mainImageView : holder.mainImageView_2;
                ImageView secondaryImageView = k == 0 ? holder.secondaryImageView : holder.secondaryImageView_2;
                TextView drawDateTextView = k == 0 ? holder.drawDateTextView : holder.drawDateTextView_2;
                TextView payoutsTextView = k == 0 ? holder.payoutsTextView : holder.payoutsTextView_2;
                TextView pastResultsTextView = k == 0 ? holder.pastResultsTextView : holder.pastResultsTextView_2;
                TextView frequencyTextView = k == 0 ? holder.frequencyTextView : holder.frequencyTextView_2;
                LinearLayout containerLayout = k == 0 ? holder.containerLayout : holder.containerLayout_2;
                LinearLayout containerLayout2 = k == 0 ? holder.containerLayout2 : holder.containerLayout2_2;
                LinearLayout containerLayout3 = k == 0 ? holder.containerLayout3 : holder.containerLayout3_2;
                LinearLayout imageContainerLayout = k == 0 ? holder.imageContainerLayout : holder.imageContainerLayout_2;

                nextDrawTextView.setText("Next Draw: " + lotteryResultEntry.nextDrawDate);
                // Main image visibility starts from whether its URL is blank; the size branches
                // below may override it.
                mainImageView.setVisibility(isEmptyOrNull(lotteryResultEntry.mainImageUrl) ? View.GONE : View.VISIBLE);

                // With one entry the image container is shown and the secondary image only when it
                // has a URL.
                if (size == 1) {
                    imageContainerLayout.setVisibility(View.VISIBLE);
                    secondaryImageView.setVisibility(isEmptyOrNull(lotteryResultEntry.secondaryImageUrl) ? View.GONE : View.VISIBLE);
                } else if (size == 2) {

                    // With two entries the first one always shows its main image and hides its
                    // image container, while the second one shows its container and hides its main
                    // image, bringing the main image back only when there is no secondary URL. For
                    // example, k = 1 with an empty secondary URL and a tertiary URL ends with the
                    // main image and the container both visible.
                    if (k == 0) {
                        mainImageView.setVisibility(View.VISIBLE);
                        imageContainerLayout.setVisibility(View.GONE);
                    } else if (k == 1) {
                        mainImageView.setVisibility(View.GONE);
                        imageContainerLayout.setVisibility(View.VISIBLE);

                        if (isEmptyOrNull(lotteryResultEntry.secondaryImageUrl)) {
                            mainImageView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The draw date is rendered as HTML, so the date string may carry markup.
                Tools.setHtmlText(drawDateTextView, lotteryResultEntry.date);
                Picasso.get().load(lotteryResultEntry.mainImageUrl).into(mainImageView);
                Picasso.get().load(lotteryResultEntry.secondaryImageUrl).into(secondaryImageView);

                // The three listeners capture this entry's game but read selectedState when
                // tapped, so a row passes the state selected at click time.
                payoutsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PayoutsActivity.class);
                        intent.putExtra("game", lotteryResultEntry.game);
                        intent.putExtra("state", selectedState);
                        startActivity(intent);

                    }
                });

                pastResultsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PastResultsActivity.class);
                        intent.putExtra("game", lotteryResultEntry.game);
                        intent.putExtra("state", selectedState);
                        startActivity(intent);
                    }
                });

                frequencyTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), FrequencyChartActivity.class);
                        intent.putExtra("game", lotteryResultEntry.game);
                        intent.putExtra("state", selectedState);
                        startActivity(intent);
                    }
                });

                // Recycled holders still hold the previous row's balls, so all three ball
                // containers are emptied before new balls are added.
                containerLayout.removeAllViews();
                containerLayout2.removeAllViews();
                containerLayout3.removeAllViews();
                List<List<LotteryResultsRequest.LotteryBallEntry>> lotteryValues = lotteryResultEntry.lotteryValues;
                for (int m = 0; m < lotteryValues.size(); m++) {

                    // Stays null for a fourth or later line, whose balls are then inflated but
                    // never added to the row.
                    LinearLayout parentLayout = null;

                    if (m == 0) {
                        parentLayout = containerLayout;
                    } else if (m == 1) {
                        parentLayout = containerLayout2;
                    } else if (m == 2) {
                        parentLayout = containerLayout3;
                    }

                    List<LotteryResultsRequest.LotteryBallEntry> balls = lotteryValues.get(m);

                    for (int l = 0; l < balls.size(); l++) {
                        LotteryResultsRequest.LotteryBallEntry ballEntry = balls.get(l);

                        // A text ball is a normal or a power ball; an image is loaded from the
                        // entry's meta
                        switch (ballEntry.type) {
                            case LotteryResultsRequest.LotteryBallEntry.TYPE_TEXT_NORMAL:
                            case LotteryResultsRequest.LotteryBallEntry.TYPE_TEXT_MULTIPLIER:
                                // Picks both the layout and the TextView id inside it from the
                                // type: a normal text ball or the power ball. Any other type adds
                                // nothing.
                                int layoutId = ballEntry.type == LotteryResultsRequest.LotteryBallEntry.TYPE_TEXT_NORMAL ? R.layout.view_circle_ball_normal : R.layout.view_circle_ball_power;
                                // Each ball gets its own newly inflated view, since one view
                                // cannot be added to more than one parent.
                                View view = getLayoutInflater().inflate(layoutId, null);
                                TextView textView = view.findViewById(ballEntry.type == LotteryResultsRequest.LotteryBallEntry.TYPE_TEXT_NORMAL ? R.id.view_circle_ball_normal_tv : R.id.view_circle_ball_power_tv);
                                // The ball's meta is its label text here. For an image it is
                                // its URL.
                                Tools.setHtmlText(textView, ballEntry.meta);

                                if (parentLayout != null) {
                                    parentLayout.addView(view);
                                }
                                break;
                            case LotteryResultsRequest.LotteryBallEntry.TYPE_IMAGE:
                                View imageLayout = getLayoutInflater().inflate(R.layout.view_ball_image, null);
                                ImageView imageView = imageLayout.findViewById(R.id.view_ball_image_iv);
                                // For an image ball, meta is handed to Picasso as the image URL.
                                Picasso.get().load(ballEntry.meta).into(imageView);
                                if (parentLayout != null) {
                                    parentLayout.addView(imageLayout);
                                }
                                break;
                        }
                    }
                }

                // Container visibility follows the number of ball lines: 0 hides all three, and 1,
                // 2 or 3 show that many in order. A count above 3 matches no branch and keeps the
                // visibility the recycled holder had.
                if (lotteryValues.size() == 0) {
                    containerLayout.setVisibility(View.GONE);
                    containerLayout2.setVisibility(View.GONE);
                    containerLayout3.setVisibility(View.GONE);
                }

                if (lotteryValues.size() == 1) {
                    containerLayout.setVisibility(View.VISIBLE);
                    containerLayout2.setVisibility(View.GONE);
                    containerLayout3.setVisibility(View.GONE);
                }

                if (lotteryValues.size() == 2) {
                    containerLayout.setVisibility(View.VISIBLE);
                    containerLayout2.setVisibility(View.VISIBLE);
                    containerLayout3.setVisibility(View.GONE);
                }

                if (lotteryValues.size() == 3) {
                    containerLayout.setVisibility(View.VISIBLE);
                    containerLayout2.setVisibility(View.VISIBLE);
                    containerLayout3.setVisibility(View.VISIBLE);
                }

                // The tertiary image is chosen here, after the balls, by the same k rule as the
                // other views.
                ImageView tertiaryImageView = k == 0 ? holder.tertiaryImageView : holder.tertiaryImageView_2;

                // Shown and loaded only when the tertiary URL has text; otherwise hidden, so a
                // recycled holder does not keep an older row's image.
                if (!isEmptyOrNull(lotteryResultEntry.tertiaryImageUrl)) {
                    tertiaryImageView.setVisibility(View.VISIBLE);
                    Picasso.get().load(lotteryResultEntry.tertiaryImageUrl).into(tertiaryImageView);
                } else {
                    tertiaryImageView.setVisibility(View.GONE);
                }

                // Runs after the branches above, so an entry with neither a secondary nor a
                // tertiary URL hides the image container even when they showed it.
                if (isEmptyOrNull(lotteryResultEntry.secondaryImageUrl) && isEmptyOrNull(lotteryResultEntry.tertiaryImageUrl)) {
                    imageContainerLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Counts a string made only of whitespace as empty as well, so "  " returns true just like
         * null or "".
         */
        private boolean isEmptyOrNull(String url) {
            return (url == null || url.trim().equals(""));
        }

        @Override
        public int getItemCount() {
            // One row per inner list of the response, not per game entry.
            return entries.size();
        }

        /**
         * Holds two parallel sets of views for the up to two entries of a row; fields ending in _2
         * belong to the second entry, and container1 and container2 wrap the two sets.
         */
        public class LotteryResultsViewHolder extends RecyclerView.ViewHolder {

            public View view;
            public TextView drawDateTextView;
            public ImageView mainImageView;
            public ImageView secondaryImageView;
            private ImageView tertiaryImageView;
            public TextView nextDrawTextView;
            public LinearLayout containerLayout;
            public LinearLayout containerLayout2;
            public LinearLayout containerLayout3;

            public TextView pastResultsTextView;
            public TextView payoutsTextView;
            public TextView frequencyTextView;

            private LinearLayout imageContainerLayout;

            /**
             * Parent of the action links whose orientation onBindViewHolder switches with the
             * number of entries.
             */
            private LinearLayout actionsContainer;

            public TextView drawDateTextView_2;
            public ImageView mainImageView_2;
            public ImageView secondaryImageView_2;
            private ImageView tertiaryImageView_2;
            public TextView nextDrawTextView_2;
            public LinearLayout containerLayout_2;
            public LinearLayout containerLayout2_2;
            public LinearLayout containerLayout3_2;

            public TextView pastResultsTextView_2;
            public TextView payoutsTextView_2;
            public TextView frequencyTextView_2;

            private LinearLayout imageContainerLayout_2;

            /**
             * Outer wrappers of the first and second entry, shown or hidden as a whole by the
             * entry count.
             */
            private View container1, container2;

            /**
             * Looks up every view once per holder so binding only sets content and visibility,
             * never searches the layout again.
             */
            public LotteryResultsViewHolder(View v) {
                super(v);
                view = v;

                drawDateTextView = view.findViewById(R.id.item_lottery_tv_date);
                mainImageView = view.findViewById(R.id.item_lottery_iv_main);
                secondaryImageView = view.findViewById(R.id.item_lottery_iv_secondary);
                tertiaryImageView = view.findViewById(R.id.item_lottery_iv_tertiary);
                nextDrawTextView = view.findViewById(R.id.item_lottery_tv_next_draw);
                containerLayout = view.findViewById(R.id.item_lottery_ll_balls_container);
                containerLayout2 = view.findViewById(R.id.item_lottery_ll_balls_container_2);
                containerLayout3 = view.findViewById(R.id.item_lottery_ll_balls_container_3);

                pastResultsTextView = view.findViewById(R.id.item_lottery_tv_past_results);
                payoutsTextView = view.findViewById(R.id.item_lottery_tv_payouts);
                frequencyTextView = view.findViewById(R.id.item_lottery_tv_freq_chart);

                imageContainerLayout = view.findViewById(R.id.item_lottery_image_container_ll);

                // The actions container has no _2 twin, so the orientation set for a row applies
                // to this one layout.
                actionsContainer = view.findViewById(R.id.item_lottery_ll);

                drawDateTextView_2 = view.findViewById(R.id.item_lottery_tv_date2);
                mainImageView_2 = view.findViewById(R.id.item_lottery_iv_main2);
                secondaryImageView_2 = view.findViewById(R.id.item_lottery_iv_secondary2);
                tertiaryImageView_2 = view.findViewById(R.id.item_lottery_iv_tertiary2);
                nextDrawTextView_2 = view.findViewById(R.id.item_lottery_tv_next_draw2);
                containerLayout_2 = view.findViewById(R.id.item_lottery_ll_balls_container2);
                containerLayout2_2 = view.findViewById(R.id.item_lottery_ll_balls_container_22);
                containerLayout3_2 = view.findViewById(R.id.item_lottery_ll_balls_container_32);

                pastResultsTextView_2 = view.findViewById(R.id.item_lottery_tv_past_results2);
                payoutsTextView_2 = view.findViewById(R.id.item_lottery_tv_payouts2);
                frequencyTextView_2 = view.findViewById(R.id.item_lottery_tv_freq_chart2);

                imageContainerLayout_2 = view.findViewById(R.id.item_lottery_image_container_ll2);

                // Both wrappers come from the same item layout, so every row can show either one
                // or two entries without a second view type.
                container1 = view.findViewById(R.id.item_lottery_container_1);
                container2 = view.findViewById(R.id.item_lottery_container_2);
            }
        }
    }
}
