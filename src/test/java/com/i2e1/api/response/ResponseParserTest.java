package com.i2e1.api.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.i2e1.calredor.others.LocalDatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The sign-in replies: the state that LoginActivity compares is the top-level msg, in message. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void successFillsTheStateAndTheUser() {
        OtpResponse otp = (OtpResponse) ResponseParser.parse("RequestOtpParam", "{\"status\":0,\"msg\":\"USER_VERIFIED\","
                + "\"data\":{\"message\":\"Signed in\",\"token\":\"t1\",\"user\":{\"mobile\":\"9876543210\",\"nasid\":\"n1\","
                + "\"appId\":\"a1\",\"name\":\"Asha\",\"email\":\"asha@example.com\"}}}");
        assertEquals(0, otp.status);
        assertEquals("USER_VERIFIED", otp.message);
        assertEquals("Signed in", otp.message_);
        assertEquals("t1", otp.authToken);
        assertEquals("n1", otp.nasId);
        assertEquals("a1", otp.uuid);
        assertEquals("Asha", otp.userName);
        assertEquals("asha@example.com", otp.email);
    }

    @Test
    public void errorKeepsStatusAndMsgWithoutData() {
        OtpResponse otp = (OtpResponse) ResponseParser.parse("RequestOtpParam", "{\"status\":1,\"msg\":\"INVALID_MOBILE\",\"data\":{}}");
        assertEquals(1, otp.status);
        assertEquals("INVALID_MOBILE", otp.message);
        assertNull(otp.authToken);
        BaseResponse verify = ResponseParser.parse("SubmitOtpParam", "{\"status\":1,\"msg\":\"INVALID_OTP\"}");
        assertEquals("INVALID_OTP", verify.message);
    }

    @Test
    public void aSharedWifiWithAFieldOfTheWrongTypeIsStoredWithTheDefaultLimits() {
        SharedWifisResponse shared = (SharedWifisResponse) ResponseParser.parse("GetSharedWifisParam", "{\"status\":0,\"msg\":\"SUCCESS\","
                + "\"data\":[{\"wifi_mac_address\":\"a0:b1:c2:00:00:99\",\"wifi_ssid\":\"Sharma_Home\",\"isActive\":\"yes\"}]}");
        ReflectionHelpers.setStaticField(LocalDatabaseUtils.class, "instance", null);
        LocalDatabaseUtils db = LocalDatabaseUtils.getInstance(RuntimeEnvironment.getApplication());
        db.replaceSharedMarkers(shared.sharedWifis);   // as My Wi-Fi stores the list it fetched
        assertEquals(200L * 1024 * 1024, db.getSharedMarker("a0:b1:c2:00:00:99").accessLimits.dataLimit);
    }
}
