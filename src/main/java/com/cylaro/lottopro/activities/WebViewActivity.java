/*
 * Shows a fixed HTML snippet in a WebView: twelve two-digit numbers in two table rows of six, each
 * styled as a ball. The markup and CSS are built in memory and loaded directly, so nothing is read
 * from the network except the background image that the stylesheet references.
 */
package com.cylaro.lottopro.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.cylaro.lottopro.R;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webview = findViewById(R.id.activity_webview_wb);

        // The style block comes after the body; WebView still applies it to the table cells above.
        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<body>");
        html.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tbody><tr>\n" +
                "<td class=\"ball ball3 blu\">01</td><td class=\"ball ball3 blu\">07</td><td class=\"ball ball3 blu\">08</td><td class=\"ball ball3 blu\">10</td><td class=\"ball ball3 blu\">12</td><td class=\"ball ball3 blu\">14</td></tr><tr><td class=\"ball ball3 blu\">15</td><td class=\"ball ball3 blu\">16</td><td class=\"ball ball3 blu\">19</td><td class=\"ball ball3 blu\">20</td><td class=\"ball ball3 blu\">22</td><td class=\"ball ball3 blu\">23</td></tr></tbody></table>");
        html.append("</body>");
        html.append("<style>\n" +
                "\n" +
                "table {\n" +
                "    display: table;\n" +
                "    border-collapse: separate;\n" +
                "    border-spacing: 2px;\n" +
                "    border-color: grey;\n" +
                "}\n" +
                "\n" +
                ".blu {\n" +
                "    color: #CA4C00;\n" +
                "}\n" +
                "\n" +
                ".ball3 {\n" +
                "    background-image: url(https://lotteryinformation.us/imgs/ball3.png);\n" +
                "}\n" +
                "\n" +
                ".ball {\n" +
                "    width: 27px;\n" +
                "    height: 31px;\n" +
                "    float: left;\n" +
                "    position: relative;\n" +
                "    background-repeat: no-repeat;\n" +
                "    font-size: 17px;\n" +
                "    font-weight: bolder;\n" +
                "    font-family: Arial;\n" +
                "    text-align: left;\n" +
                "    vertical-align: top;\n" +
                "    display: table-cell;\n" +
                "    padding-top: 4px;\n" +
                "    padding-left: 4px;\n" +
                "}\n" +
                "\n" +
                "td {\n" +
                "    display: table-cell;\n" +
                "    vertical-align: inherit;\n" +
                "}\n" +
                "\n" +
                "</style>");
        html.append("</html>");

        // A null base URL makes relative links resolve against nothing, so only the absolute image
        // URL in the CSS can load; the encoding must match the declared UTF-8.
        webview.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }
}
