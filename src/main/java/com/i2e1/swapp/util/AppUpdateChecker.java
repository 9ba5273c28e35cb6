package com.i2e1.swapp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.i2e1.swapp.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdateChecker {

    public static void checkForUpdates(final Context context) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(false, true, true);
        client.get(UrlUtils.host("https://updates.example/appVersion.json"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                String content = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    VersionStatus status = compareVersions(
                            context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                            jsonObject.getString("version")
                    );
                    if (status != VersionStatus.UP_TO_DATE) {
                        showUpdateDialog(status, context);
                    }

                    if (jsonObject.has("ssid")) {
                        saveWifiNetworks(context, jsonObject.getJSONArray("ssid"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] response, Throwable throwable) {
            }
        });
    }

    private static void saveWifiNetworks(Context context, JSONArray jsonArray) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            for (int i = 0; i < jsonArray.length(); i++) {
                String ssid = jsonArray.getString(i);
                WifiConfiguration wifiConfig = new WifiConfiguration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    wifiConfig.SSID = ssid;
                } else {
                    wifiConfig.SSID = "\"" + ssid + "\"";
                }
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.networkId = wifiManager.addNetwork(wifiConfig);
                wifiManager.saveConfiguration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static VersionStatus compareVersions(String currentVersion, String appVersion) {
        if (currentVersion.equalsIgnoreCase(appVersion) || currentVersion.contains("test")) {
            return VersionStatus.UP_TO_DATE;
        }
        String[] array = currentVersion.split("\\.");
        String[] array1 = appVersion.split("\\.");
        if (array.length == array1.length) {
            for (int i = 0; i < array.length; i++) {
                try {
                    int a = Integer.parseInt(array[i]);
                    int b = Integer.parseInt(array1[i]);
                    if (b > a && i == (array.length - 1)) {
                        return VersionStatus.MINOR_RELEASE;
                    }
                    if (b > a) {
                        return VersionStatus.MAJOR_RELEASE;
                    }
                    if (a > b) {
                        return VersionStatus.UP_TO_DATE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return VersionStatus.MAJOR_RELEASE;
                }
            }
            return VersionStatus.UP_TO_DATE;
        } else {
            return VersionStatus.MAJOR_RELEASE;
        }
    }

    private static void showUpdateDialog(final VersionStatus status, final Context context) {
        boolean showUpdate = UserPrefs.getInstance(context).shouldShowUpdate();
        if (showUpdate && status == VersionStatus.MINOR_RELEASE) {
            return;
        }
        final BottomSheetDialog bottomDialog = new BottomSheetDialog(context);
        bottomDialog.setContentView(R.layout.dialog_version_update);

        final CheckBox checkBox = (CheckBox) bottomDialog.findViewById(R.id.cb_dont_show);
        final Button submit = (Button) bottomDialog.findViewById(R.id.btn_update);
        final Button cancel = (Button) bottomDialog.findViewById(R.id.btn_cancel);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomDialog.dismiss();
                String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomDialog.dismiss();
                if (checkBox.isChecked()) {
                    UserPrefs.getInstance(context).setShouldShowUpdate(true);
                }
            }
        });
        if (status == VersionStatus.MAJOR_RELEASE) {
            bottomDialog.setCancelable(false);
            bottomDialog.setCanceledOnTouchOutside(false);
            cancel.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            UserPrefs.getInstance(context).setShouldShowUpdate(false);
        }
        try {
            bottomDialog.show();
        } catch (Exception e){
            // Failures to show the dialog are ignored.
        }
    }

    private enum VersionStatus {
        UP_TO_DATE, MINOR_RELEASE, MAJOR_RELEASE
    }
}
