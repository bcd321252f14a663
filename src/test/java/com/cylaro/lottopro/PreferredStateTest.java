/*
 * Checks that tapping a state in the preferred-state list saves its two-letter code in UserPrefs
 * and sends the user on to the router. The test taps row 2, which must read "California", runs the
 * main looper, then checks the saved prefs, the next started activity and that the picker itself
 * is closing.
 */
package com.cylaro.lottopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.cylaro.lottopro.activities.RouterActivity;
import com.cylaro.lottopro.activities.SelectPreferredStateActivity;
import com.cylaro.lottopro.managers.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferredStateTest {

    @Test
    public void choosingAStateStoresItsAbbreviationAndOpensTheRouter() {
        SelectPreferredStateActivity activity = Robolectric.setupActivity(SelectPreferredStateActivity.class);
        ListView list = activity.findViewById(R.id.activity_select_preferred_state_lv);
        assertEquals("California", list.getAdapter().getItem(2));

        shadowOf(list).performItemClick(2);
        // Lets whatever the tap queued on the main thread run before the prefs and the started
        // activity are checked.
        ShadowLooper.idleMainLooper();

        // A new UserPrefs on the same context reads back what the tap saved, so the check goes
        // through the stored prefs rather than the activity.
        UserPrefs prefs = new UserPrefs(activity);
        assertEquals("CA", prefs.getPreferredState());
        assertTrue(prefs.hasSetPreferredState());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouterActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK means the router replaces the task, so back does not return to the picker.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
