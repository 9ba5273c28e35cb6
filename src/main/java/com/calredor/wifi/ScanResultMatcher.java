package com.calredor.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

/**
 * Scan Result helper methods.
 */
public class ScanResultMatcher {

	public static boolean isPsk(ScanResult scanResult) {
		return scanResult.capabilities.contains("PSK");
	}

	public static boolean isEap(ScanResult scanResult) {
		return scanResult.capabilities.contains("EAP");

	}

	public static boolean isWep(ScanResult scanResult) {
		return scanResult.capabilities.contains("WEP");
	}

	public static boolean isOpen(ScanResult scanResult) {
		return !(isWep(scanResult) || isPsk(scanResult) || isEap(scanResult));
	}

	/**
	 * WifiConfiguration requires that SSIDs passed to it be in double
	 * quotes, even though we always retrieve them without quotes from
	 * ScanResult.
	 *
	 * @param ssid the SSID to add quotes to
	 * @return the SSID with quotes surrounding it
	 */
	public static String quoteSsid(String ssid) {
		return '\"' + ssid + '\"';
	}

	/**
	 * @return true if the {@link WifiConfiguration} can be obtained by connecting to
	 * this {@link ScanResult}.
	 */
	public static boolean matches(ScanResult scanResult, WifiConfiguration config) {
		// Check that configuration SSID is scan result SSID with quotes (ie. SSID=""myssid"").
		String ssidWithQuotes = quoteSsid(scanResult.SSID);

		if (!TextUtils.equals(config.SSID, ssidWithQuotes)) {
			return false;
		}

		if ((isPsk(scanResult) && WifiConfigUtils.isWpaPsk(config)) ||
				(isEap(scanResult) && WifiConfigUtils.isWpaEap(config)) ||
				(isWep(scanResult) && WifiConfigUtils.isWep(config)) ||
				(isOpen(scanResult) && WifiConfigUtils.isOpen(config))) {
			return true;
		}

		return false;
	}
}
