/*
 * Gson model of the server's market response: app list, ban list, update time and messages.
 * findItem returns null when the list is null, empty or has no match.
 */
package com.prinetix.touchpomarketplace.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class MarketResponse {
    @SerializedName("app_list")
    public List<MarketItem> appList;

    @SerializedName("ban_list")
    public List<BanApp> mBanApps;

    public Date updated;

    public List<Message> messages;

    public MarketItem findItem(String appId) {
        if (appList == null || appList.isEmpty()) {
            return null;
        }

        for (MarketItem marketItem : appList) {
            // appId must be non-null; it is the receiver of equals, so items with a null id just
            // don't match.
            if (appId.equals(marketItem.id)) {
                return marketItem;
            }
        }
        return null;
    }
}
