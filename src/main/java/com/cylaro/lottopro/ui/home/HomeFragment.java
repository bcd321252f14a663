/*
 * Builds the home screen: onCreateView inflates the layout, binds the view fields in setID, then
 * fills the static sections in setupUI and starts the latest-results request in setLatestResults.
 * setID must run first, because every later helper reads the fields it sets. setupUI takes the
 * date, the recommendations and the subscription flag from the static RouterActivity.result, and
 * sign-in and state choices from UserPrefs. addCodes turns each recommendation into rows of number
 * balls. The results request answers asynchronously, and its callback fills one or two result
 * cards inside the root view.
 */
package com.cylaro.lottopro.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.squareup.picasso.Picasso;
import com.cylaro.lottopro.R;
import com.cylaro.lottopro.activities.PurchaseActivity;
import com.cylaro.lottopro.activities.RouterActivity;
import com.cylaro.lottopro.activities.SignInActivity;
import com.cylaro.lottopro.activities.SignUpActivity;
import com.cylaro.lottopro.api.InfoRequest;
import com.cylaro.lottopro.api.LotteryResultsRequest;
import com.cylaro.lottopro.managers.States;
import com.cylaro.lottopro.managers.Tools;
import com.cylaro.lottopro.managers.UserPrefs;

import java.util.List;

public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    /**
     * Root of the inflated layout, set in onCreateView; all helpers and the asynchronous results
     * callback look views up through it.
     */
    private View v = null;

    private TextView seeMoreResults;
    private TextView seeMoreRecommendationsTextView;
    private TextView dateTextView;
    private LinearLayout recommendationsLinearLayout;
    private CardView subscribeCardView;
    private TextView latestResultsTextView;
    private TextView signInTextView;
    /**
     * Created in onCreateView before any helper runs; gives the premium, sign-in and
     * preferred-state values used for visibility and for the results request.
     */
    private UserPrefs mUserPrefs;

    /**
     * Caches views that setupUI changes; the result-card views are looked up inside the callback
     * instead.
     */
    private void setID() {
        seeMoreResults = v.findViewById(R.id.fragment_home_tv_see_more_results);
        seeMoreRecommendationsTextView = v.findViewById(R.id.fragment_home_tv_see_more_recommendations);
        dateTextView = v.findViewById(R.id.fragment_home_tv_date);
        recommendationsLinearLayout = v.findViewById(R.id.fragment_home_ll_recommendations);
        subscribeCardView = v.findViewById(R.id.fragment_home_cv_subscribe);
        latestResultsTextView = v.findViewById(R.id.fragment_home_tv_latest_results);
        signInTextView = v.findViewById(R.id.fragment_home_tv_sign_in);
    }

    /**
     * Needs setID to have run and RouterActivity.result to be filled, since the date,
     * recommendations and subscription flag are read straight from it.
     */
    private void setupUI() {
        // This premium-based visibility is replaced further down by one based on the subscription
        // flag, so the later setting is the one the user sees.
        seeMoreRecommendationsTextView.setVisibility(mUserPrefs.hasPremiumAccount() ? View.GONE : View.VISIBLE);
        dateTextView.setText(RouterActivity.result.date);
        addCodes();
        // Picks the destination when tapped: signed-in users go to purchase, everyone else to
        // sign-up.
        seeMoreRecommendationsTextView.setOnClickListener(view -> {
            UserPrefs prefs = new UserPrefs(getActivity());
            Intent i = new Intent(getActivity(), (prefs.isSignedIn() ? PurchaseActivity.class : SignUpActivity.class));
            startActivity(i);
        });

        subscribeCardView.setVisibility(RouterActivity.result.hasActiveSubscription ? View.GONE : View.VISIBLE);
        // The header shows the full state name, mapped from the stored abbreviation.
        latestResultsTextView.setText("Latest Result in " + States.getNormalNameFromAbbreviation(mUserPrefs.getPreferredState()));
        signInTextView.setVisibility(mUserPrefs.isSignedIn() ? View.GONE : View.VISIBLE);
        signInTextView.setOnClickListener(view -> startActivity(new Intent(getContext(), SignInActivity.class)));

        seeMoreRecommendationsTextView.setVisibility(RouterActivity.result.hasActiveSubscription ? View.GONE : View.VISIBLE);

        // The lambda's v is the clicked view, not the root; the tap opens the lottery-results
        // entry of the navigation menu as if it were chosen there.
        seeMoreResults.setOnClickListener(v ->
                RouterActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_lottery_results, 0));
    }

    /**
     * Builds one card per recommendation and one row per value string, with one ball for each
     * comma-separated number; for example the value "5,12,33" becomes a row of three balls showing
     * 5, 12 and 33.
     */
    private void addCodes() {
        List<InfoRequest.Recommendation> recommendations = RouterActivity.result.recommendations;
        for (int i = 0; i < recommendations.size(); i++) {
            InfoRequest.Recommendation recommendation = recommendations.get(i);
            // Inflated with no parent, so the root layout parameters from the XML are not applied
            // until the view is added to the container.
            View view = getLayoutInflater().inflate(R.layout.view_recommendation, null);
            TextView title = view.findViewById(R.id.view_recommendations_tv_title);
            LinearLayout ll = view.findViewById(R.id.view_recommendation_ll);
            title.setText(recommendation.title);

            List<String> values = recommendation.values;
            for (int j = 0; j < values.size(); j++) {
                LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_linear_layout, null);

                // split does not trim, so a value like "5, 12" shows " 12" with its leading space.
                String[] numbers = values.get(j).split(",");
                for (int k = 0; k < numbers.length; k++) {
                    View v = getLayoutInflater().inflate(R.layout.view_circle_ball_normal, null);
                    TextView tv = v.findViewById(R.id.view_circle_ball_normal_tv);
                    tv.setText(numbers[k]);
                    linearLayout.addView(v);
                }
                ll.addView(linearLayout);
            }
            recommendationsLinearLayout.addView(view);
        }
    }

    /**
     * Hides the result sections first, so nothing half-filled shows while the request is pending;
     * the callback then reveals what the data needs.
     */
    private void setLatestResults() {
        v.findViewById(R.id.item_lottery_tv_date).setVisibility(View.GONE);
        v.findViewById(R.id.item_lottery_ll).setVisibility(View.GONE);
        v.findViewById(R.id.item_lottery_image_container_ll).setVisibility(View.GONE);
        v.findViewById(R.id.item_lottery_tv_next_draw).setVisibility(View.GONE);
        v.findViewById(R.id.fragment_home_ext).setVisibility(View.GONE);

        LotteryResultsRequest lotteryResultsRequest = new LotteryResultsRequest(getContext());

        // The request is keyed by the user's preferred state, the same one named in the header.
        lotteryResultsRequest.request(mUserPrefs.getPreferredState(), new LotteryResultsRequest.OnLotteryChange() {
            @Override
            public void onResult(List<List<LotteryResultsRequest.LotteryResultEntry>> list) {
                // A result that arrives after the user left has no screen to fill.
                if (!isAdded()) {
                    return;
                }
                // The extra section hidden at the start is shown once data has arrived.
                v.findViewById(R.id.fragment_home_ext).setVisibility(View.VISIBLE);

                // Only the first group of the response is drawn; its entries fill at most the two
                // card slots found below.
                List<LotteryResultsRequest.LotteryResultEntry> entries = list.get(0);
                TextView dateTextView = v.findViewById(R.id.item_lottery_tv_date);
                ImageView mainBallsImage = v.findViewById(R.id.item_lottery_iv_main);
                ImageView topImage = v.findViewById(R.id.item_lottery_iv_secondary);
                ImageView bonusImage = v.findViewById(R.id.item_lottery_iv_tertiary);
                TextView nextDrawTextView = v.findViewById(R.id.item_lottery_tv_next_draw);

                LinearLayout linearLayout = v.findViewById(R.id.item_lottery_ll_balls_container);
                LinearLayout linearLayout2 = v.findViewById(R.id.item_lottery_ll_balls_container_2);
                LinearLayout linearLayout3 = v.findViewById(R.id.item_lottery_ll_balls_container_3);

                TextView pastResultsButton = v.findViewById(R.id.item_lottery_tv_past_results);
                TextView payoutsButton = v.findViewById(R.id.item_lottery_tv_payouts);
                TextView freqChartButton = v.findViewById(R.id.item_lottery_tv_freq_chart);

                LinearLayout imagesLinearLayout = v.findViewById(R.id.item_lottery_image_container_ll);
                LinearLayout parent = v.findViewById(R.id.item_lottery_ll);

                // Views for the second entry
                TextView dateTextView2 = v.findViewById(R.id.item_lottery_tv_date2);
                ImageView mainBallsImage2 = v.findViewById(R.id.item_lottery_iv_main2);
                ImageView topImage2 = v.findViewById(R.id.item_lottery_iv_secondary2);
                ImageView bonusImage2 = v.findViewById(R.id.item_lottery_iv_tertiary2);
                TextView next2 = v.findViewById(R.id.item_lottery_tv_next_draw2);

                LinearLayout linearLayout21 = v.findViewById(R.id.item_lottery_ll_balls_container2);
                LinearLayout linearLayout22 = v.findViewById(R.id.item_lottery_ll_balls_container_22);
                LinearLayout linearLayout23 = v.findViewById(R.id.item_lottery_ll_balls_container_32);

                TextView pastResultsButton2 = v.findViewById(R.id.item_lottery_tv_past_results2);
                TextView payoutsButton2 = v.findViewById(R.id.item_lottery_tv_payouts2);
                TextView freqChartButton2 = v.findViewById(R.id.item_lottery_tv_freq_chart2);

                LinearLayout imagesLinearLayout2 = v.findViewById(R.id.item_lottery_image_container_ll2);

                // The entry count picks the layout: one entry shows only the first container with
                // a horizontal parent, two show both containers with a vertical parent.
                int max = entries.size();
                View first = v.findViewById(R.id.item_lottery_container_1);
                View second = v.findViewById(R.id.item_lottery_container_2);

                if (max == 1) {
                    first.setVisibility(View.VISIBLE);
                    second.setVisibility(View.GONE);
                    parent.setOrientation(LinearLayout.HORIZONTAL);
                } else if (max == 2) {
                    first.setVisibility(View.VISIBLE);
                    second.setVisibility(View.VISIBLE);
                    parent.setOrientation(LinearLayout.VERTICAL);
                }

                for (int i = 0; i < max; i++) {
                    LotteryResultsRequest.LotteryResultEntry current = entries.get(i);
                    // Entry 0 writes into the first card's views and entry 1 into the second
                    // card's views; each of these ternaries makes the same choice.
                    TextView next = (i == 0) ? nextDrawTextView : next2;
                    ImageView main = (i == 0) ? mainBallsImage : mainBallsImage2;
                    ImageView top = (i == 0) ? topImage : topImage2;
                    TextView date = (i == 0) ? dateTextView : dateTextView2;
                    LinearLayout ll1 = (i == 0) ? linearLayout : linearLayout21;
                    LinearLayout ll2 = (i == 0) ? linearLayout2 : linearLayout22;
                    LinearLayout ll3 = (i == 0) ? linearLayout3 : linearLayout23;
                    LinearLayout images = (i == 0) ? imagesLinearLayout : imagesLinearLayout2;

                    next.setText("Next Draw: " + current.nextDrawDate);
                    // With a single entry the main image follows its URL and the secondary image
                    // follows its own. With two entries, entry 0 always shows its main image and
                    // hides its image strip. Entry 1 hides its main image and shows the strip,
                    // unless it has no secondary URL, in which case the main image comes back.
                    main.setVisibility(isEmptyOrNull(current.mainImageUrl) ? View.GONE : View.VISIBLE);
                    if (max == 1) {
                        top.setVisibility(isEmptyOrNull(current.secondaryImageUrl) ? View.GONE : View.VISIBLE);
                    } else if (max == 2) {
                        if (i == 0) {
                            main.setVisibility(View.VISIBLE);
                            images.setVisibility(View.GONE);
                        } else if (i == 1) {
                            main.setVisibility(View.GONE);
                            images.setVisibility(View.VISIBLE);
                            if (isEmptyOrNull(current.secondaryImageUrl))
                                main.setVisibility(View.VISIBLE);
                        }
                    }
                    date.setText(current.date);
                    Picasso.get().load(current.mainImageUrl).into(main);
                    Picasso.get().load(current.secondaryImageUrl).into(top);

                    // The outer list hidden at the start stays hidden while the cards are filled.
                    parent.setVisibility(View.GONE);

                    // Clearing the rows first keeps balls from piling up when this callback
                    // refills the same views.
                    ll1.removeAllViews();
                    ll2.removeAllViews();
                    ll3.removeAllViews();

                    // Each inner list is one row of balls; rows 0, 1 and 2 go to the first, second
                    // and third container.
                    List<List<LotteryResultsRequest.LotteryBallEntry>> codes = current.lotteryValues;
                    for (int x = 0; x < codes.size(); x++) {
                        LinearLayout currentLL = null;
                        switch (x) {
                            case 0:
                                currentLL = ll1;
                                break;
                            case 1:
                                currentLL = ll2;
                                break;
                            case 2:
                                currentLL = ll3;
                                break;
                        }

                        List<LotteryResultsRequest.LotteryBallEntry> row = codes.get(x);
                        for (int y = 0; y < row.size(); y++) {
                            LotteryResultsRequest.LotteryBallEntry currentEntry = row.get(y);
                            View view = null;
                            // Other types match no case, so that ball is skipped and nothing is
                            // added to the row.
                            switch (currentEntry.type) {
                                // An image ball loads its picture from meta and, having no break,
                                // falls into the text cases, where the non-null view skips the
                                // text inflation and is only added to the row.
                                case LotteryResultsRequest.LotteryBallEntry.TYPE_IMAGE:
                                    view = getLayoutInflater().inflate(R.layout.view_ball_image, null);
                                    ImageView imageView = view.findViewById(R.id.view_ball_image_iv);
                                    Picasso.get().load(currentEntry.meta).into(imageView);
                                case LotteryResultsRequest.LotteryBallEntry.TYPE_TEXT_NORMAL:
                                case LotteryResultsRequest.LotteryBallEntry.TYPE_TEXT_MULTIPLIER:
                                    // the image case falls through here to be added
                                    if (view == null) {
                                        // Normal text balls use the plain circle layout and
                                        // multiplier balls the power layout; meta is rendered as
                                        // HTML into the matching text view.
                                        view = getLayoutInflater().inflate((currentEntry.type == LotteryResultsRequest.LotteryBallEntry.TYPE_TEXT_NORMAL) ? R.layout.view_circle_ball_normal : R.layout.view_circle_ball_power, null);
                                        Tools.setHtmlText(view.findViewById((currentEntry.type == LotteryResultsRequest.LotteryBallEntry.TYPE_TEXT_NORMAL) ? R.id.view_circle_ball_normal_tv : R.id.view_circle_ball_power_tv), currentEntry.meta);
                                    }
                                    currentLL.addView(view);
                            }
                        }
                    }
                    // Shows one container per filled row and hides the rest; for example two rows
                    // show the first and second containers and hide the third.
                    if (codes.size() == 0) {
                        ll1.setVisibility(View.GONE);
                        ll2.setVisibility(View.GONE);
                        ll3.setVisibility(View.GONE);
                    }
                    if (codes.size() == 1) {
                        ll1.setVisibility(View.VISIBLE);
                        ll2.setVisibility(View.GONE);
                        ll3.setVisibility(View.GONE);
                    }
                    if (codes.size() == 2) {
                        ll1.setVisibility(View.VISIBLE);
                        ll2.setVisibility(View.VISIBLE);
                        ll3.setVisibility(View.GONE);
                    }
                    if (codes.size() == 3) {
                        ll1.setVisibility(View.VISIBLE);
                        ll2.setVisibility(View.VISIBLE);
                        ll3.setVisibility(View.VISIBLE);
                    }

                    // The bonus image is hidden when there is no tertiary URL and loaded
                    // otherwise.
                    ImageView bonus = (i == 0) ? bonusImage : bonusImage2;
                    if (isEmptyOrNull(current.tertiaryImageUrl)) {
                        bonus.setVisibility(View.GONE);
                    } else
                        Picasso.get().load(current.tertiaryImageUrl).into(bonus);

                    // The image strip is hidden only when both the secondary and the tertiary URL
                    // are blank, which overrides the earlier choice that showed it.
                    if ((isEmptyOrNull(current.secondaryImageUrl) && isEmptyOrNull(current.tertiaryImageUrl)))
                        images.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                // On failure the whole latest-results card is hidden rather than left empty.
                v.findViewById(R.id.fragment_home_cv_latest_results).setVisibility(View.GONE);
            }
        });

    }

    /**
     * Whitespace-only strings count as empty because of the trim; for example "  " returns true.
     */
    private boolean isEmptyOrNull(String input) {
        return input == null || input.trim().equals("");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        // Inflated without attaching to the container; the fragment machinery adds the returned
        // view.
        v = inflater.inflate(R.layout.fragment_home, container, false);
        mUserPrefs = new UserPrefs(getContext());
        // This order matters: fields are bound before setupUI reads them, and the results request
        // starts last, once the static sections are filled.
        setID();
        setupUI();
        setLatestResults();
        return v;
    }
}
