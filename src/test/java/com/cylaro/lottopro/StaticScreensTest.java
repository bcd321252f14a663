/*
 * Opens two screens that need no server. It checks that the web view screen loads its ball-table
 * HTML as text/html, including one ball cell and one colour rule, and that the results screen puts
 * its single root view into the content frame.
 */
package com.cylaro.lottopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.cylaro.lottopro.activities.LotteryResultsActivity;
import com.cylaro.lottopro.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticScreensTest {

    @Test
    public void webViewActivityLoadsTheBallTable() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        WebView webView = activity.findViewById(R.id.activity_webview_wb);
        // The HTML is read from the last loadDataWithBaseURL call recorded by Robolectric's web
        // view shadow.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertEquals("text/html", shadowOf(webView).getLastLoadDataWithBaseURL().mimeType);
        assertTrue(html.contains("<td class=\"ball ball3 blu\">23</td></tr></tbody></table>"));
        assertTrue(html.contains("color: #CA4C00;"));
    }

    @Test
    public void lotteryResultsActivityOpens() {
        LotteryResultsActivity activity = Robolectric.setupActivity(LotteryResultsActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Setting up the screen must leave exactly one view in the content frame, the screen's
        // inflated layout.
        assertEquals(1, content.getChildCount());
    }
}
