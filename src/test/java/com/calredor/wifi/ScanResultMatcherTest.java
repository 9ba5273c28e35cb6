package com.calredor.wifi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScanResultMatcherTest {

    private static ScanResult scanResult(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void savedConfigMatchesOnlyTheSameSsidAndSecurity() {
        WifiConfiguration psk = new WifiConfiguration();
        psk.SSID = ScanResultMatcher.quoteSsid("Cafe");
        psk.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        assertTrue(ScanResultMatcher.matches(scanResult("Cafe", "[WPA2-PSK-CCMP][ESS]"), psk));
        assertFalse(ScanResultMatcher.matches(scanResult("Cafe", "[ESS]"), psk));
        assertFalse(ScanResultMatcher.matches(scanResult("Other", "[WPA2-PSK-CCMP][ESS]"), psk));
    }
}
