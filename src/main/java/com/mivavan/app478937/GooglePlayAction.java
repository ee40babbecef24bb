/*
 * Opens the store page named by a string resource, choosing the Amazon store, a custom store or
 * Google Play from what MarketLinks reports.
 */
package com.mivavan.app478937;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayAction {
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1586201245_fafb9e5bad_sublink);
        if (MarketLinks.isAmazonMarket()) {
            String appId = MarketLinks.getAppId(subLink);

            // An empty app id means none could be derived from the link, so a toast is shown
            // instead.
            if (appId.length() > 0) {
                MarketLinks.openMarketLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isCustomMarket()) {
            String marketLink = MarketLinks.getCustomMarketLink(context, subLink);

            // A null or empty custom link does nothing.
            if (marketLink != null && !marketLink.equals(""))
                MarketLinks.openMarketLink(context, marketLink, marketLink);
        } else {
            String appLink;

            // Links starting with details? or developer? go under the apps path over http, and
            // links starting with dev? go under it over https; anything else goes under the store
            // path. The market scheme link is passed first and the web link second.
            if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
                appLink = "http://play.google.com/store/apps/";
            else if (subLink.startsWith("dev?"))
                appLink = "https://play.google.com/store/apps/";
            else
                appLink = "http://play.google.com/store/";

            MarketLinks.openMarketLink(context, "market://" + subLink, appLink + subLink);
        }
    }
}
