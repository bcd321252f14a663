package com.cylaro.lottopro.managers;

import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.UUID;

public class Tools {

    /**
     * A new unique id on each call, made of letters and digits only, so it can stand as the local
     * part of an e-mail address.
     */
    public static String createTransactionID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Shows the HTML that the scrapers return as styled text. A null html shows as empty.
     */
    public static void setHtmlText(TextView textView, String html) {
        textView.setText(html == null ? "" : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * The account server's address, from the system property lottopro.accountServer.
     */
    public static String accountServer() {
        return System.getProperty("lottopro.accountServer", "https://backend.example");
    }

    /**
     * The lottery information site's address, from the system property lottopro.lotterySite.
     */
    public static String lotterySite() {
        return System.getProperty("lottopro.lotterySite", "https://www.lotteryinformation.us");
    }
}
