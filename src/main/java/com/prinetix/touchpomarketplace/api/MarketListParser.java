/*
 * Fetches the marketplace catalogue and applies it on the device. parse gathers the installed
 * package versions and builds form options from device, locale, network, root and signing data. It
 * posts them synchronously through MarketAPI. Then it stores the server's update time and
 * refreshes the app table and messages. Last, it starts MalwareRemoveTask with the banned apps.
 * The call blocks the thread it runs on, and a failure surfaces as IOException or an unchecked
 * exception to the caller.
 */
package com.prinetix.touchpomarketplace.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.helper.AppInfoHelper;
import com.prinetix.touchpomarketplace.helper.NetworkHelper;
import com.prinetix.touchpomarketplace.helper.NetworkingHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.helper.RootHelper;
import com.prinetix.touchpomarketplace.helper.StringHelper;
import com.prinetix.touchpomarketplace.model.MarketItem;
import com.prinetix.touchpomarketplace.model.MarketResponse;
import com.prinetix.touchpomarketplace.model.Message;
import com.prinetix.touchpomarketplace.task.MalwareRemoveTask;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Response;

public class MarketListParser {

    public static MarketResponse getMarketResponse(Context context,
                                          Map<String, Integer> packagesVersionsMap)
            throws IOException {

        MarketAPI retrofitAPI = NetworkingHelper.getRetrofit().create(MarketAPI.class);
        Call<MarketResponse> retrofitCall = retrofitAPI.getAppList(getOptions(context, packagesVersionsMap));
        // execute() blocks until the response arrives, so callers must run off the main thread.
        Response<MarketResponse> retrofitResponse = retrofitCall.execute();

        if (retrofitResponse == null) {
            throw new NullPointerException("Retrofit response is null.");
        }

        if (!retrofitResponse.isSuccessful()) {
            // Any non-2xx status, such as 500, becomes an exception carrying that code.
            throw new IllegalStateException("Marketplace API returned status code " + retrofitResponse.code());
        }

        // The body may be null even on success; parse rejects that with requireNonNull.
        return retrofitResponse.body();
    }

    public static void parse(Context context) throws IOException {
        HashMap<String, Integer> allPackageIdsVersions = AppInfoHelper.getAllAppIdVersions();

        MarketResponse marketResponse = getMarketResponse(context, allPackageIdsVersions);

        Objects.requireNonNull(marketResponse, "retrofitResponse.body() == null");

        if (marketResponse.updated != null) {
            // For example, stored 1000 and server 1000 means nothing changed, so the app table,
            // messages and malware task are all skipped. When updated is null, the rest always
            // runs.
            if (PreferencesHelper.getLastUpdate() != marketResponse.updated.getTime()) {
                PreferencesHelper.setLastUpdate(marketResponse.updated.getTime());
            } else {
                return;
            }
        }

        if (marketResponse.appList != null) {
            // Receives the same version map that was sent, so local and server data refer to one
            // snapshot.
            MarketItem.updateDatabase(marketResponse.appList, allPackageIdsVersions);
        }

        if (marketResponse.messages != null) {
            Message.updateMessages(marketResponse.messages);
        }

        // A missing ban list becomes an empty one, so the task always gets a non-null list.
        new MalwareRemoveTask(marketResponse.mBanApps == null ? new ArrayList<>() : marketResponse.mBanApps)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Map<String, String> getOptions(Context context,
                                                  Map<String, Integer> packagesVersionsMap) {

        // Falls back to reading installed versions when the caller passes none; parse always
        // passes a map.
        if (packagesVersionsMap == null) {
            packagesVersionsMap = AppInfoHelper.getAllAppIdVersions();
        }

        Map<String, String> options = new HashMap<>();

        options.put("device", Build.MODEL);
        options.put("version", AppInfoHelper.getVersionName(SingletonsKt.getAppContext().getPackageName()));
        options.put("branch_id", Long.toString(SingletonsKt.getBranchId()));
        options.put("cloud_id", Long.toString(SingletonsKt.getCloudId()));
        options.put("device_uid", AppInfoHelper.getDeviceUid());
        options.put("app_group", PreferencesHelper.getAppGroup());
        options.put("android_sdk_int", Integer.toString(Build.VERSION.SDK_INT));
        options.put("country", Locale.getDefault().getCountry());
        options.put("language", Locale.getDefault().getLanguage());
        NetworkInfo activeNetwork = NetworkHelper.getActiveNetwork(context);
        // "true" only when an active network exists and it is mobile; no network gives "false".
        options.put("mobile_network_connected", String.valueOf((activeNetwork != null) &&
                                                               (activeNetwork.getType()
                                                                == ConnectivityManager.TYPE_MOBILE)));
        options.put("is_rooted", String.valueOf(RootHelper.isSilentInstallAvailable()));
        // For example, "arm64-v8a|armeabi-v7a".
        options.put("supported_abis", getSupportedAbis("|"));

        // Formatted in the default locale and time zone, for example "2020-01-31 18:05:00".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Message message = Message.getNewestMessage();

        if (message != null) {
            options.put("last_message_date", dateFormat.format(message.updated));
        }

        // Serialized as a JSON object of package name to version code, for example {"a.b":12}.
        options.put("apps", NetworkingHelper.getGson().toJson(packagesVersionsMap));

        try {
            PackageInfo info = SingletonsKt.getAppContext().getPackageManager().
                    getPackageInfo(SingletonsKt.getAppContext().getPackageName(), PackageManager.GET_SIGNATURES);
            // Every signature writes the same key, so with several signers only the last digest is
            // sent.
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1 in the Java security providers. Base64.DEFAULT appends a
                // newline, which trim() removes.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                options.put("apk_signature_hash",
                            Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT).trim());
            }
        } catch (Exception e) {
            // On any failure the signature field is left out and the request still goes ahead.
            e.printStackTrace();
        }

        // Retrofit's @FieldMap throws on null values, so null entries are removed before the call.
        return removeNullsFromOptions(options);
    }

    private static Map<String, String> removeNullsFromOptions(Map<String, String> options) {
        Map<String, String> withoutNulls = new HashMap<>();
        for (String key : options.keySet()) {
            String value = options.get(key);
            if (value != null) {
                withoutNulls.put(key, value);
            }
        }
        return withoutNulls;
    }

    private static String getSupportedAbis(String delimiter) {
        String[] abis;
        // Before Lollipop only the two legacy ABI fields exist; later releases list every
        // supported ABI in order of preference.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            abis = new String[] {Build.CPU_ABI, Build.CPU_ABI2};
        } else {
            abis = Build.SUPPORTED_ABIS;
        }
        return StringHelper.join(abis, delimiter);
    }
}
