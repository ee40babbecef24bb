package com.mivavan.app478937;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * App-store links: which store the app runs under, the app id in a store sub-link such as
 * "details?id=com.example.app", and opening a store link with a web fallback.
 */
public class MarketLinks {

    /**
     * Link of a store other than Google Play or Amazon that this build is published to, with %s
     * for the app id; empty when there is none.
     */
    static final String CUSTOM_MARKET_LINK = "";

    /**
     * Amazon devices get their apps from the Amazon Appstore.
     */
    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isCustomMarket() {
        // An Amazon device never counts as the custom store, even when a custom link is set.
        return !isAmazonMarket() && CUSTOM_MARKET_LINK.length() > 0;
    }

    /**
     * The app id ("id" parameter) of a "details?" sub-link, or "" when it names no app.
     */
    public static String getAppId(String subLink) {
        if (!subLink.startsWith("details?")) return "";
        String id = Uri.parse("market://" + subLink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /**
     * The custom store's link for the app the sub-link names, or for this app.
     */
    public static String getCustomMarketLink(Context context, String subLink) {
        String appId = getAppId(subLink);
        // Uses this app's package name when the sub-link names no app.
        return String.format(CUSTOM_MARKET_LINK, appId.length() > 0 ? appId : context.getPackageName());
    }

    /**
     * Opens the link, or the fallback link when nothing handles it; shows a toast when neither
     * opens.
     */
    public static void openMarketLink(Context context, String link, String fallbackLink) {
        try {
            startView(context, link);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, fallbackLink);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Needed because the context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
