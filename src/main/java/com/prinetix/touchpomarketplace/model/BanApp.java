/*
 * Gson model for one ban-list entry, naming a package and whether to disable it, delete it or
 * both.
 */
package com.prinetix.touchpomarketplace.model;

import com.google.gson.annotations.SerializedName;

public class BanApp {
    @SerializedName("package_name")
    public String packageName;

    @SerializedName("disable")
    public boolean disable;

    @SerializedName("delete")
    public boolean delete;
}
