/*
 * Shows every state by its full name in a ListView and, on a tap, saves the matching abbreviation
 * plus the flag that a choice was made, then replaces the whole task with RouterActivity. onCreate
 * inflates the layout, binds the list in setID and only then calls setupUI, which uses the bound
 * view. The flag matters beyond this screen: once set, SplashActivity opens RouterActivity instead
 * of coming back here, as LaunchTest checks.
 */
package com.cylaro.lottopro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.cylaro.lottopro.R;
import com.cylaro.lottopro.managers.States;
import com.cylaro.lottopro.managers.UserPrefs;

/**
 * Lists the states by full name. Picking one stores its abbreviation as the preferred state and
 * opens RouterActivity as a fresh task.
 */
public class SelectPreferredStateActivity extends AppCompatActivity {

    /**
     * Null until setID runs, so setupUI must come after setID in onCreate.
     */
    private ListView statesListView;

    private void setID() {
        statesListView = findViewById(R.id.activity_select_preferred_state_lv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_preferred_state);
        getSupportActionBar().setTitle("Select Your State");
        setID();
        setupUI();
    }

    private void setupUI() {
        statesListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, States.getNormalNameStringList()));
        statesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both lists of States share one order, so the position gives the abbreviation.
                UserPrefs userPrefs = new UserPrefs(SelectPreferredStateActivity.this);
                userPrefs.setPreferredState(States.getAbbreviationStringList().get(position));
                // Saved along with the state, because the launch reads this flag to decide whether
                // the user still has to choose.
                userPrefs.setHasSetPreferredState(true);

                Intent intent = new Intent(SelectPreferredStateActivity.this, RouterActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the router cannot
                // return to this chooser; finish() then ends this instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
