package com.i2e1.swapp.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.i2e1.api.ApiClient;
import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.request.SaveHotspotRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.calredor.event.DeviceLists;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.calredor.support.WifiServiceManager;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.model.WifiScanInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class WifiScanReporter {

    private static HashMap<String, WifiScanInfo> cache = new HashMap<>();

    private static Location lastLocation;
    private static ArrayList<WifiNetworkInfo> scanResults;

    public static void updateWifiScan(final Context context, DeviceLists lists) {
        scanResults = lists.getSecondList();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            if (hasNewSignals(scanResults)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                Handler handler = new Handler(Looper.getMainLooper());
                locationManager.requestSingleUpdate(criteria, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            lastLocation = location;
                            recordScanResults(context, scanResults);
                        }
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {

                    }
                }, handler.getLooper());
            }
        }
    }

    private static boolean hasNewSignals(ArrayList<WifiNetworkInfo> lists) {
        boolean hasNewSignals = false;
        for (WifiNetworkInfo info : lists) {
            if (cache.get(info.getScanResult().BSSID) == null) {
                hasNewSignals = true;
                break;
            } else if (cache.get(info.getScanResult().BSSID) != null &&
                    cache.get(info.getScanResult().BSSID).getPower() < info.getScanResult().level) {
                hasNewSignals = true;
                break;
            }
        }
        return hasNewSignals;
    }

    private static void recordScanResults(Context context, ArrayList<WifiNetworkInfo> lists) {
        String macId = WifiServiceManager.getMacAddress(context, false);
        for (WifiNetworkInfo info : lists) {
            if (cache.get(info.getScanResult().BSSID) == null) {
                WifiScanInfo wifiScanInfo = new WifiScanInfo();
                wifiScanInfo.setSsid(info.getScanResult().SSID);
                wifiScanInfo.setLanAddress(info.getScanResult().BSSID);
                wifiScanInfo.setLatitude(lastLocation.getLatitude());
                wifiScanInfo.setLongitude(lastLocation.getLongitude());
                wifiScanInfo.setPower(info.getScanResult().level);
                wifiScanInfo.setProvider(macId);
                if (info.isReachable()) {
                    wifiScanInfo.setSsidType(0);
                } else {
                    wifiScanInfo.setSsidType(1);
                }
                if (WifiClient.getInstance(context).getMacId() != null &&
                        info.getScanResult().BSSID != null &&
                        info.getScanResult().BSSID.equalsIgnoreCase(WifiClient.getInstance(context).getMacId())) {
                    wifiScanInfo.setConnected(true);
                }
                cache.put(info.getScanResult().BSSID, wifiScanInfo);
            } else if (cache.get(info.getScanResult().BSSID) != null &&
                    cache.get(info.getScanResult().BSSID).getPower() < info.getScanResult().level) {
                cache.get(info.getScanResult().BSSID).setLatitude(lastLocation.getLatitude());
                cache.get(info.getScanResult().BSSID).setLongitude(lastLocation.getLongitude());
                cache.get(info.getScanResult().BSSID).setPower(info.getScanResult().level);
            }
        }
    }

    public static void reportWifiData(Context context) {
        if (cache.size() > 0 && UrlUtils.isNetworkAvailable(context)) {
            JSONArray jsonArray = buildWifiJson();
            uploadWifiData(jsonArray, context);
        }
    }

    public static void uploadWifiData(JSONArray jsonArray, Context context) {
        new ApiClient(true).sendRequest(context, new SaveHotspotRequest(jsonArray), new ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                Logger.logTagged("postWifiData", "response : " + data);
                cache = new HashMap<>();
            }

            @Override
            public void onError(BaseResponse data) {
                Logger.logTagged("postWifiData", "failure : " + data);
            }
        });
    }

    private static JSONArray buildWifiJson() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (String key : cache.keySet()) {
                jsonArray.put(cache.get(key).toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
}
