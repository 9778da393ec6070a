/*
 * Declares the marketplace HTTP calls for Retrofit. Each path begins with a slash, so it resolves
 * from the root of the base URL's host.
 */
package com.prinetix.touchpomarketplace.api;

import com.prinetix.touchpomarketplace.model.BanApp;
import com.prinetix.touchpomarketplace.model.MarketResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface MarketAPI {

    /**
     * Posts the options built in MarketListParser as form fields and parses the body into
     * MarketResponse.
     */
    @FormUrlEncoded
    @POST("/api/list.json")
    Call<MarketResponse> getAppList(@FieldMap Map<String, String> params);

    /**
     * Sends the app list in an "Apps" header and the other options as query parameters.
     */
    @Deprecated
    @GET("/default.json")
    Call<MarketResponse> getAppListExtendedParams(@Header("Apps") String apps,
                                                  @QueryMap Map<String, String> options);

    /**
     * Returns the server's list of banned apps as BanApp entries.
     */
    @FormUrlEncoded
    @POST("/api/ban.json")
    Call<List<BanApp>> getBanApps(@FieldMap Map<String, String> params);
}
