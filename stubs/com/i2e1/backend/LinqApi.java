// Stand-in for the app's backend, run on this machine (not the real service): the JSON endpoints
// under /api/Linq/ and the search host's /api/search, /api/fetch, /api/list. Every reply is
// {"status":int,"msg":str,"data":...} (status 0 = success) and is computed from BackendStore.
package com.i2e1.backend;

import com.i2e1.backend.BackendStore.Area;
import com.i2e1.backend.BackendStore.Comment;
import com.i2e1.backend.BackendStore.Session;
import com.i2e1.backend.BackendStore.Spot;
import com.i2e1.backend.BackendStore.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class LinqApi {

    static final int MARKER_PAGE = 5, NETWORK_PAGE = 20, SESSION_PAGE = 20, COMMENT_PAGE = 10, MAX_OTP_MISSES = 5;

    private final BackendStore st;
    private final Map<String, Integer> otpMisses = new HashMap<>();

    LinqApi(BackendStore st) { this.st = st; }

    /** Answers /api/Linq/{name}; null when there is no such endpoint. */
    String handle(String name, JSONObject in, String origin) throws Exception {
        synchronized (st) {
            switch (name.toLowerCase(Locale.US)) {
                case "signin": return signIn(in);
                case "verifyuser": return verifyUser(in);
                case "resendotp": return issueOtp(in);
                case "updateuserprofile": return updateProfile(in);
                case "generatetoken": return generateToken(in);
                case "getsharedlist": return sharedList(in, origin);
                case "sharewifi": return shareWifi(in);
                case "stopsharing": return stopSharing(in, false);
                case "removesharedhotspot": return stopSharing(in, true);
                case "setwifipolicy": return setPolicy(in, origin);
                case "fetchareadetails": return areaDetails(in, origin);
                case "getappsessionsinduration": return getSessions(in);
                case "saveusersession": return saveSessions(in);
                case "getbookmarks": return getBookmarks(in, origin);
                case "managebookmarks": return manageBookmarks(in);
                case "captureevents": return captureEvents(in);
                case "reloginuser": return relogin(in, origin);
                case "getuserbalance": return balance(in);
                case "linqaccounting": return linqAccounting(in);
                case "getofflinemarkers": return offlineMarkers(in, origin);
                case "getnetworks": return networks(in, origin);
                case "getkey": return getKey(in);
                case "inviteusers": return invite(in);
                case "saveexternalhotspotdetail": return saveHotspots(in);
                case "geturlforupload": return uploadUrl(in, origin);
                case "registerfeedback": return feedback(in);
                case "managecomments": return manageComments(in);
                case "getcomments": return getComments(in, false);
                case "getusercomments": return getComments(in, true);
                case "getallcategories": return categories(origin);
                default: return null;
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    static String ok(String msg, Object data) throws Exception {
        return new JSONObject().put("status", 0).put("msg", msg).put("data", data == null ? new JSONObject() : data).toString();
    }

    static String fail(int status, String msg) throws Exception {
        return new JSONObject().put("status", status).put("msg", msg).put("data", new JSONObject()).toString();
    }

    static String s(JSONObject in, String k) { return in.isNull(k) ? "" : in.optString(k).trim(); }

    static double d(JSONObject in, String k, double def) {
        try { return Double.parseDouble(s(in, k)); } catch (NumberFormatException e) { return def; }
    }

    static long l(JSONObject in, String k, long def) {
        try { return (long) Double.parseDouble(s(in, k)); } catch (NumberFormatException e) { return def; }
    }

    static JSONArray arr(JSONObject in, String k) {
        Object o = in.opt(k);
        if (o instanceof JSONArray) return (JSONArray) o;
        try { return new JSONArray(String.valueOf(o)); } catch (Exception e) { return new JSONArray(); }
    }

    private User verified(JSONObject in) {
        User u = st.user(s(in, "mobile"));
        return u != null && u.verified ? u : null;
    }

    private static JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("mobile", u.mobile).put("nasid", u.nasid).put("appId", u.appId).put("name", u.name)
                .put("email", u.email).put("isSalesPerson", u.salesPerson).put("countryCode", u.countryCode);
    }

    private List<Spot> near(double lat, double lng, double radius, boolean activeOnly) {
        List<Spot> list = new ArrayList<>();
        for (Spot sp : st.spots.values())
            if ((!activeOnly || sp.active) && BackendStore.distance(lat, lng, sp.lat, sp.lng) <= radius) list.add(sp);
        Collections.sort(list, byDistance(lat, lng));
        return list;
    }

    private static Comparator<Spot> byDistance(final double lat, final double lng) {
        return new Comparator<Spot>() {
            @Override
            public int compare(Spot a, Spot b) {
                return Double.compare(BackendStore.distance(lat, lng, a.lat, a.lng), BackendStore.distance(lat, lng, b.lat, b.lng));
            }
        };
    }

    static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ------------------------------------------------------------------ sign-in and profile

    private String signIn(JSONObject in) throws Exception {
        String mobile = BackendStore.normMobile(s(in, "mobile"));
        if (mobile.length() < 6 || mobile.length() > 15) return fail(1, "INVALID_MOBILE");
        User u = st.users.get(mobile);
        String password = s(in, "password");
        if (u != null && u.verified && !password.isEmpty() && password.equals(u.password)) {
            if (!s(in, "appId").isEmpty()) u.appId = s(in, "appId");
            if (!s(in, "mac").isEmpty()) u.mac = s(in, "mac");
            if (!s(in, "countryCode").isEmpty()) u.countryCode = s(in, "countryCode");
            u.token = st.hex(24);
            return ok("USER_VERIFIED", new JSONObject().put("message", "Signed in").put("token", u.token).put("user", userJson(u)));
        }
        return issueOtp(in);
    }

    private String issueOtp(JSONObject in) throws Exception {
        String mobile = BackendStore.normMobile(s(in, "mobile"));
        if (mobile.length() < 6 || mobile.length() > 15) return fail(1, "INVALID_MOBILE");
        User u = st.users.get(mobile);
        if (u == null) {
            u = new User();
            u.mobile = mobile;
            u.nasid = st.newNasId();
            st.users.put(mobile, u);
        }
        if (!s(in, "countryCode").isEmpty()) u.countryCode = s(in, "countryCode");
        String otp = st.newOtp();
        BackendStore.OTPS.put(mobile, otp);
        otpMisses.remove(mobile);
        System.out.println("[backend] OTP for " + u.countryCode + " " + mobile + ": " + otp);
        String tail = mobile.substring(mobile.length() - 4);
        return ok("OTP_VERIFICATION_REQUIRED", new JSONObject().put("message", "OTP sent to ******" + tail));
    }

    private String verifyUser(JSONObject in) throws Exception {
        String mobile = BackendStore.normMobile(s(in, "mobile"));
        User u = st.users.get(mobile);
        String pending = BackendStore.OTPS.get(mobile);
        if (u == null || pending == null) return fail(1, "OTP_NOT_REQUESTED");
        if (!pending.equals(s(in, "otp"))) {
            int misses = otpMisses.containsKey(mobile) ? otpMisses.get(mobile) + 1 : 1;
            otpMisses.put(mobile, misses);
            if (misses >= MAX_OTP_MISSES) {
                BackendStore.OTPS.remove(mobile);
                return fail(2, "OTP_EXPIRED");
            }
            return fail(1, "INVALID_OTP");
        }
        BackendStore.OTPS.remove(mobile);
        otpMisses.remove(mobile);
        u.verified = true;
        if (!s(in, "appId").isEmpty()) u.appId = s(in, "appId");
        if (!s(in, "mac").isEmpty()) u.mac = s(in, "mac");
        if (u.password == null) u.password = st.hex(16);
        return ok("OTP_VERIFIED", new JSONObject().put("password", u.password));
    }

    private String updateProfile(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        String email = s(in, "email");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(1, "INVALID_EMAIL");
        if (in.has("name")) u.name = s(in, "name");
        if (in.has("email")) u.email = email;
        if (in.has("fcm_id")) u.fcmId = s(in, "fcm_id");
        return ok("PROFILE_UPDATED", new JSONObject().put("user", userJson(u)));
    }

    private String generateToken(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        u.token = st.hex(24);
        return ok("TOKEN_GENERATED", new JSONObject().put("token", u.token));
    }

    private String getKey(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        if (s(in, "safetyToken").split("\\.").length != 3) return fail(1, "SAFETY_CHECK_FAILED");
        PublicKey key;
        try {
            byte[] der = Base64.getMimeDecoder().decode(s(in, "publicKey"));
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            return fail(1, "INVALID_PUBLIC_KEY");
        }
        byte[] content = st.contentKeys.get(u.mobile);
        if (content == null) {
            content = new byte[16];
            st.random.nextBytes(content);
            st.contentKeys.put(u.mobile, content);
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        // the app reads the decrypted secret as the Base64 text of its AES key (ShareWifiActivity)
        return ok("KEY_ISSUED", Base64.getEncoder().encodeToString(rsa.doFinal(Base64.getEncoder().encode(content))));
    }

    // ------------------------------------------------------------------ shared Wi-Fi

    private String sharedList(JSONObject in, String origin) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        JSONArray list = new JSONArray();
        for (Spot sp : st.spots.values()) if (u.mobile.equals(sp.owner)) list.put(BackendStore.placeJson(sp, origin));
        return ok("SUCCESS", list);
    }

    private String shareWifi(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        String mac = s(in, "wifi_mac_address").toLowerCase(Locale.US), ssid = s(in, "wifi_ssid");
        if (mac.isEmpty()) return fail(1, "INVALID_MAC");
        if (ssid.isEmpty()) return fail(1, "INVALID_SSID");
        Spot sp = st.spot(mac);
        if (sp != null && (sp.active || !u.mobile.equals(sp.owner))) return fail(1, "WIFI_ALREADY_SHARED");
        if (sp == null) {
            sp = new Spot();
            sp.mac = mac; sp.type = BackendStore.LINQ; sp.owner = u.mobile; sp.nasid = st.newNasId();
            sp.category = "Shared Wi-Fi"; sp.subCategory = "Personal Hotspot"; sp.limits = BackendStore.defaultLimits();
            sp.extra.put("contactNumber", u.mobile);
            st.spots.put(mac, sp);
        }
        sp.ssid = ssid; sp.name = u.name.isEmpty() ? ssid : u.name + "'s Wi-Fi"; sp.password = s(in, "password");
        sp.lat = d(in, "latitude", 0); sp.lng = d(in, "longitude", 0); sp.active = true;
        Area a = st.nearestArea(sp.lat, sp.lng);
        sp.address = a.name + ", New Delhi " + a.pincode; sp.city = "New Delhi"; sp.state = "Delhi";
        return ok("WIFI_SHARED", new JSONObject().put("nasid", sp.nasid).put("wifi_mac_address", sp.mac));
    }

    /** The caller's own shared Wi-Fi named by wifi_mac_address, or the error reply as a String. */
    private Object owned(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        Spot sp = st.spot(s(in, "wifi_mac_address"));
        if (sp == null) return fail(1, "WIFI_NOT_FOUND");
        if (!u.mobile.equals(sp.owner)) return fail(2, "NOT_OWNER");
        return sp;
    }

    private String stopSharing(JSONObject in, boolean remove) throws Exception {
        Object o = owned(in);
        if (o instanceof String) return (String) o;
        Spot sp = (Spot) o;
        if (remove) st.spots.remove(sp.mac);
        else sp.active = false;
        return ok(remove ? "HOTSPOT_REMOVED" : "SHARING_STOPPED", new JSONObject().put("wifi_mac_address", sp.mac));
    }

    private String setPolicy(JSONObject in, String origin) throws Exception {
        Object o = owned(in);
        if (o instanceof String) return (String) o;
        Spot sp = (Spot) o;
        if (sp.limits == null) sp.limits = BackendStore.defaultLimits();
        long data = l(in, "dataLimit", sp.limits.getLong("dataLimit")), time = l(in, "timeLimit", sp.limits.getLong("timeLimit"));
        if (data <= 0 || time <= 0) return fail(1, "INVALID_LIMITS");
        sp.limits.put("dataLimit", data).put("timeLimit", time);
        for (String k : new String[]{"vipList", "blackList", "whiteList"}) if (in.has(k)) sp.limits.put(k, arr(in, k));
        return ok("POLICY_UPDATED", BackendStore.placeJson(sp, origin));
    }

    private String invite(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        JSONArray list = arr(in, "userList");
        if (list.length() == 0) return fail(1, "NO_INVITEES");
        Spot target = null;
        for (Spot sp : st.spots.values())
            if (u.mobile.equals(sp.owner) && sp.limits != null && (sp.nasid.equals(s(in, "nasId")) || sp.ssid.equals(s(in, "ssid")))) target = sp;
        int invited = 0;
        for (int i = 0; i < list.length(); i++) {
            String m = BackendStore.normMobile(list.getJSONObject(i).optString("mobile"));
            if (m.isEmpty()) continue;
            invited++;
            if (target != null && !BackendStore.listed(target.limits.getJSONArray("whiteList"), m)) target.limits.getJSONArray("whiteList").put(m);
        }
        st.invites.add(new JSONObject(in.toString()).put("from", u.mobile).put("at", BackendStore.now()));
        return ok("INVITES_SENT", new JSONObject().put("invited", invited).put("wifi_mac_address", target == null ? "" : target.mac));
    }

    // ------------------------------------------------------------------ limits and login

    /** {dataLeft, timeLeft} of a user on a spot; reason in out[0]. Usage is subtracted when countUsage. */
    private long[] limitsLeft(User u, Spot sp, boolean countUsage, String[] reason) throws Exception {
        JSONObject lim = sp.limits != null ? sp.limits : BackendStore.defaultLimits();
        if (!sp.active) { reason[0] = "DEVICE_OFF"; return new long[]{0, 0}; }
        if (BackendStore.listed(lim.getJSONArray("blackList"), u.mobile)) { reason[0] = "BLOCKED"; return new long[]{0, 0}; }
        reason[0] = "SUCCESS";
        if (u.mobile.equals(sp.owner) || BackendStore.listed(lim.getJSONArray("vipList"), u.mobile)
                || BackendStore.listed(lim.getJSONArray("whiteList"), u.mobile))
            return new long[]{10L * 1024 * 1024 * 1024, 24 * 3600};
        long data = lim.getLong("dataLimit"), time = lim.getLong("timeLimit");
        if (countUsage) {
            long today = startOfToday();
            for (Session se : st.sessions.values()) {
                boolean mine = u.mobile.equals(se.owner) || u.mobile.equals(BackendStore.normMobile(se.fields.optString("consumerMobile")));
                if (mine && se.startMs >= today && sp.mac.equalsIgnoreCase(se.fields.optString("providerMac"))) {
                    data -= se.fields.optLong("dataUpload") + se.fields.optLong("dataDownload");
                    time -= Math.max(0, (se.endMs - se.startMs) / 1000);
                }
            }
            if (data <= 0) reason[0] = "DATA_EXHAUSTED";
            else if (time <= 0) reason[0] = "SESSION_EXHAUSTED";
        }
        return new long[]{Math.max(0, data), Math.max(0, time)};
    }

    private String balance(JSONObject in) throws Exception {
        User u = verified(in);
        Spot sp = st.spot(s(in, "routerMac"));
        String[] reason = {"NOT_LOGGED_IN"};
        long[] left = {0, 0};
        if (u != null && sp == null) reason[0] = "FAILED";
        else if (u != null) left = limitsLeft(u, sp, true, reason);
        boolean loggedIn = u != null && sp != null && st.routerLogins.containsKey(u.mobile + "|" + sp.mac);
        return ok("BALANCE", new JSONObject().put("haveActivePlan", "SUCCESS".equals(reason[0])).put("paymentAvailable", loggedIn)
                .put("dataLeft", left[0]).put("timeLeft", left[1]).put("reason", reason[0]));
    }

    private String linqAccounting(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        Spot sp = st.spot(s(in, "wifi_mac_address"));
        if (sp == null || sp.limits == null) return fail(1, "WIFI_NOT_FOUND");
        String[] reason = new String[1];
        long[] left = limitsLeft(u, sp, false, reason);   // the app subtracts its own usage
        return ok("LIMITS", new JSONObject().put("dataLeft", left[0]).put("timeLeft", left[1]).put("reason", reason[0]));
    }

    private String relogin(JSONObject in, String origin) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        Spot sp = st.spot(s(in, "routerMac"));
        if (sp == null) sp = st.spot(s(in, "wifimac"));
        if (sp == null) return fail(1, "UNKNOWN_ROUTER");
        String[] reason = new String[1];
        limitsLeft(u, sp, true, reason);
        if (!"SUCCESS".equals(reason[0])) return fail(1, reason[0]);
        String ticket = st.hex(12);
        st.loginTickets.put(ticket, new String[]{u.mobile, sp.mac});
        String url = origin + "/portal/login?ticket=" + ticket + "&mobile=" + u.mobile
                + "&mac=" + URLEncoder.encode(s(in, "mac"), "UTF-8") + "&uamip=" + URLEncoder.encode(s(in, "uamip"), "UTF-8");
        return ok("LOGIN_URL", new JSONObject().put("loginUrl", URLEncoder.encode(url, "UTF-8")));
    }

    // ------------------------------------------------------------------ places, map and search

    private String offlineMarkers(JSONObject in, String origin) throws Exception {
        double lat = d(in, "latitude", BackendStore.DEFAULT_LAT), lng = d(in, "longitude", BackendStore.DEFAULT_LNG);
        int page = (int) Math.max(1, l(in, "offset", 1));
        List<Spot> all = near(lat, lng, 25000, false);
        int from = (page - 1) * MARKER_PAGE;
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(all.size(), from + MARKER_PAGE); i++) list.put(BackendStore.markerJson(all.get(i), origin));
        String msg = from + MARKER_PAGE < all.size() ? "HOTSPOT_NEXT" : "HOTSPOT_END";
        return ok(msg, new JSONObject().put("list", list).put("page", page).put("total", all.size()));
    }

    private String networks(JSONObject in, String origin) throws Exception {
        double lat = d(in, "latitude", BackendStore.DEFAULT_LAT), lng = d(in, "longitude", BackendStore.DEFAULT_LNG);
        int zoom = (int) l(in, "zoomlevel", 10);
        if (zoom <= 10) {   // clusters per zoom band "minZoom-maxZoom", on a grid that gets finer as the band zooms in
            JSONObject data = new JSONObject();
            double[][] bands = {{0, 6, 1.0}, {7, 8, 0.25}, {9, 10, 0.05}};
            for (double[] b : bands) {
                Map<String, double[]> cells = new LinkedHashMap<>();
                for (Spot sp : st.spots.values()) {
                    if (!sp.active) continue;
                    String key = (long) Math.floor(sp.lat / b[2]) + ":" + (long) Math.floor(sp.lng / b[2]);
                    double[] c = cells.get(key);
                    if (c == null) cells.put(key, c = new double[3]);
                    c[0] += sp.lat; c[1] += sp.lng; c[2]++;
                }
                JSONArray list = new JSONArray();
                for (double[] c : cells.values())
                    list.put(new JSONObject().put("Value", new JSONObject().put("latitude", c[0] / c[2]).put("longitude", c[1] / c[2]).put("count", (int) c[2])));
                data.put((int) b[0] + "-" + (int) b[1], list);
            }
            return ok("GROUP_LIST", data);
        }
        double half = 720.0 / Math.pow(2, Math.min(zoom, 21));
        int page = (int) Math.max(1, l(in, "offset", 1));
        List<Spot> inBox = new ArrayList<>();
        for (Spot sp : near(lat, lng, Double.MAX_VALUE, true))
            if (Math.abs(sp.lat - lat) <= half && Math.abs(sp.lng - lng) <= half) inBox.add(sp);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * NETWORK_PAGE; i < Math.min(inBox.size(), page * NETWORK_PAGE); i++) list.put(BackendStore.markerJson(inBox.get(i), origin));
        return ok("MARKER_NEXT", new JSONObject().put("latitude1", lat - half).put("longitude1", lng - half)
                .put("latitude2", lat + half).put("longitude2", lng + half).put("networkDetails", list));
    }

    private String areaDetails(JSONObject in, String origin) throws Exception {
        double lat = d(in, "lat", BackendStore.DEFAULT_LAT), lng = d(in, "lng", BackendStore.DEFAULT_LNG);
        List<Spot> all = near(lat, lng, Double.MAX_VALUE, true);
        Area a = st.nearestArea(lat, lng);
        boolean inArea = BackendStore.distance(lat, lng, a.lat, a.lng) < 5000;
        boolean listing = !all.isEmpty() && BackendStore.distance(lat, lng, all.get(0).lat, all.get(0).lng) <= 2000;
        double reach = all.isEmpty() ? 500 : BackendStore.distance(lat, lng, all.get(Math.min(4, all.size() - 1)).lat, all.get(Math.min(4, all.size() - 1)).lng);
        int radius = (int) Math.max(500, Math.min(5000, Math.round(reach)));
        String place = inArea ? a.name : "Unknown area";
        return ok("AREA_DETAILS", new JSONObject().put("isListingLocation", listing).put("locationName", place)
                .put("pincode", inArea ? a.pincode : "").put("effectiveRadius", radius).put("markerLimit", 50)
                .put("weather", weather(place, origin)));
    }

    /** Weather from a simple climate model of Delhi: monthly mean plus a daily swing, type by season and hour. */
    private static JSONObject weather(String place, String origin) throws Exception {
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH), hour = c.get(Calendar.HOUR_OF_DAY);
        int[] mean = {14, 17, 23, 29, 33, 34, 31, 30, 29, 26, 21, 16};
        long temp = Math.round(mean[month] + 5 * Math.cos((hour - 15) * Math.PI / 12));
        String type;
        if (month >= 6 && month <= 8) type = "Rain";
        else if ((month == 11 || month <= 0) && hour < 10) type = "Fog";
        else if (hour >= 19 || hour < 6) type = "Clear Night";
        else if (month >= 3 && month <= 5) type = "Sunny";
        else type = "Partly Cloudy";
        String icon = origin + "/img/weather/" + type.toLowerCase(Locale.US).replace(' ', '_');
        JSONObject w = new JSONObject().put("LocationName", place).put("WeatherType", type).put("Temprature", String.valueOf(temp))
                .put("WeatherIcon", icon + ".png");
        for (String dpi : new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"}) w.put(dpi, icon + "-" + dpi + ".png");
        return w;
    }

    private String categories(String origin) throws Exception {
        JSONArray out = new JSONArray(st.categories.toString());
        for (int i = 0; i < out.length(); i++) {
            JSONArray subs = out.getJSONObject(i).getJSONArray("subCategories");
            for (int j = 0; j < subs.length(); j++) subs.getJSONObject(j).put("img", origin + subs.getJSONObject(j).getString("img"));
        }
        return ok("SUCCESS", out);
    }

    private static String text(Spot sp) {
        return (sp.name + " " + sp.ssid + " " + sp.category + " " + sp.subCategory + " " + sp.address + " " + sp.city).toLowerCase(Locale.US);
    }

    private static String field(Spot sp, String f) {
        switch (f.toLowerCase(Locale.US)) {
            case "name": return sp.name;
            case "ssid": case "wifi_ssid": return sp.ssid;
            case "category": return sp.category;
            case "subcategory": case "sub_category": case "shop_sub_cat": return sp.subCategory;
            case "city": return sp.city;
            case "address": return sp.address;
            default: return text(sp);
        }
    }

    private static boolean anyToken(String text, String[] tokens) {
        for (String t : tokens) if (!t.isEmpty() && text.contains(t)) return true;
        return false;
    }

    /** The search host: kind is "search", "fetch" or "list". */
    String search(String kind, JSONObject in, String origin) throws Exception {
        synchronized (st) {
            String q = s(in, "query").toLowerCase(Locale.US);
            String[] tokens = q.split("[^\\p{L}\\p{N}]+");
            double lat = d(in, "lat", BackendStore.DEFAULT_LAT), lng = d(in, "lon", BackendStore.DEFAULT_LNG);
            JSONArray exact = new JSONArray(), best = new JSONArray(), cats = new JSONArray();
            for (Spot sp : near(lat, lng, 50000, true)) {
                boolean hit;
                if (kind.equals("fetch")) hit = q.isEmpty() || field(sp, s(in, "field")).toLowerCase(Locale.US).contains(q);
                else if (kind.equals("list")) hit = q.isEmpty() || anyToken(text(sp), tokens);
                else {
                    if (!q.isEmpty() && (sp.name.toLowerCase(Locale.US).contains(q) || sp.ssid.toLowerCase(Locale.US).contains(q))) {
                        exact.put(BackendStore.markerJson(sp, origin));
                        continue;
                    }
                    hit = anyToken(text(sp), tokens);
                }
                if (hit) best.put(BackendStore.markerJson(sp, origin));
            }
            if (!kind.equals("search")) return ok("SEARCH_RESULTS", new JSONObject().put("bestmatches", best));
            for (int i = 0; i < st.categories.length(); i++) {
                JSONObject c = st.categories.getJSONObject(i);
                JSONArray subs = c.getJSONArray("subCategories");
                for (int j = 0; j < subs.length(); j++) {
                    String name = subs.getJSONObject(j).getString("subCategory");
                    if (anyToken((name + " " + c.getString("category")).toLowerCase(Locale.US), tokens))
                        cats.put(new JSONObject().put("shop_sub_cat", name).put("extra", new JSONObject().put("thumb", origin + subs.getJSONObject(j).getString("img"))));
                }
            }
            return ok("SEARCH_RESULTS", new JSONObject().put("categorymatches", cats).put("exactmatches", exact).put("bestmatches", best));
        }
    }

    private String saveHotspots(JSONObject in) throws Exception {
        JSONArray list = arr(in, "hotspots");
        int saved = 0, known = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject h = list.optJSONObject(i);
            if (h == null || s(h, "wifi_lan_address").isEmpty()) continue;
            String mac = s(h, "wifi_lan_address").toLowerCase(Locale.US);
            st.observedHotspots.put(mac, new JSONObject(h.toString()).put("reportedBy", BackendStore.normMobile(s(in, "mobile"))).put("seenAt", BackendStore.now()));
            saved++;
            if (st.spot(mac) != null) known++;
        }
        return ok("HOTSPOTS_SAVED", new JSONObject().put("saved", saved).put("known", known));
    }

    // ------------------------------------------------------------------ history, bookmarks, events, feedback

    private JSONObject sessionJson(Session se, long now) throws Exception {
        JSONObject o = new JSONObject(se.fields.toString());
        for (String k : new String[]{"name", "nasid", "ssid", "consumerMobile", "providerMac", "consumerMac", "providerSessionId", "consumerSessionId", "providerMobile"})
            if (o.isNull(k)) o.put(k, "");
        for (String k : new String[]{"dataUpload", "dataDownload"}) o.put(k, o.optLong(k));
        return o.put("secondStartOffset", (se.startMs - now) / 1000).put("secondEndOffset", (se.endMs - now) / 1000);
    }

    private String saveSessions(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        JSONArray list = arr(in, "linqSessions"), pairs = new JSONArray();
        long now = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.US);
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            Session se = new Session();
            se.owner = u.mobile;
            se.startMs = o.has("secondStartOffset") ? now + o.optLong("secondStartOffset") * 1000 : parse(f, s(o, "sessionStart"), now);
            se.endMs = o.has("secondEndOffset") ? now + o.optLong("secondEndOffset") * 1000 : parse(f, s(o, "sessionEnd"), se.startMs);
            o = new JSONObject(o.toString());
            o.remove("secondStartOffset"); o.remove("secondEndOffset");
            se.fields = o;
            st.sessions.put(u.mobile + "|" + s(o, "providerSessionId") + "|" + s(o, "consumerSessionId") + "|" + s(o, "name"), se);
            pairs.put(new JSONObject().put("providerSessionId", s(o, "providerSessionId")).put("consumerSessionId", s(o, "consumerSessionId")));
        }
        return ok("SESSIONS_SAVED", new JSONObject().put("message", pairs));
    }

    private static long parse(SimpleDateFormat f, String text, long def) {
        try { return f.parse(text).getTime(); } catch (Exception e) { return def; }
    }

    private String getSessions(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long from = parse(day, s(in, "startDate"), Long.MIN_VALUE), to = parse(day, s(in, "endDate"), Long.MAX_VALUE);
        List<Session> mine = new ArrayList<>();
        for (Session se : st.sessions.values()) {
            boolean involved = u.mobile.equals(se.owner) || u.mobile.equals(BackendStore.normMobile(se.fields.optString("consumerMobile")))
                    || u.mobile.equals(BackendStore.normMobile(se.fields.optString("providerMobile")));
            if (involved && se.startMs >= from && se.startMs < to) mine.add(se);
        }
        Collections.sort(mine, new Comparator<Session>() {
            @Override
            public int compare(Session a, Session b) { return Long.compare(b.startMs, a.startMs); }
        });
        int page = (int) Math.max(1, l(in, "offset", 1)), start = (page - 1) * SESSION_PAGE;
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = start; i < Math.min(mine.size(), start + SESSION_PAGE); i++) list.put(sessionJson(mine.get(i), now));
        return ok(list.length() > 0 ? "SESSION_DATA_NEXT" : "SESSION_DATA_END", list);
    }

    private String getBookmarks(JSONObject in, String origin) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        Map<String, Object[]> marks = st.bookmarks.containsKey(u.mobile) ? st.bookmarks.get(u.mobile) : new HashMap<String, Object[]>();
        List<Map.Entry<String, Object[]>> active = new ArrayList<>();
        for (Map.Entry<String, Object[]> e : marks.entrySet()) if ((Boolean) e.getValue()[0]) active.add(e);
        Collections.sort(active, new Comparator<Map.Entry<String, Object[]>>() {
            @Override
            public int compare(Map.Entry<String, Object[]> a, Map.Entry<String, Object[]> b) { return Long.compare((Long) b.getValue()[1], (Long) a.getValue()[1]); }
        });
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Object[]> e : active) {
            Spot sp = st.spot(e.getKey());
            JSONObject o = sp != null ? BackendStore.markerJson(sp, origin) : new JSONObject();
            list.put(o.put("key", e.getKey()).put("milliseconds", (long) (Long) e.getValue()[1]));
        }
        return ok("SUCCESS", list);
    }

    private String manageBookmarks(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        if (!st.bookmarks.containsKey(u.mobile)) st.bookmarks.put(u.mobile, new HashMap<String, Object[]>());
        Map<String, Object[]> marks = st.bookmarks.get(u.mobile);
        JSONArray list = arr(in, "bookmarks");
        int saved = 0;
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.length(); i++) {
            JSONObject b = list.optJSONObject(i);
            if (b == null || s(b, "key").isEmpty()) continue;
            long at = now + b.optLong("lastModifiedOffset");
            Object[] old = marks.get(s(b, "key"));
            if (old != null && (Long) old[1] > at) continue;   // a newer change is already stored
            marks.put(s(b, "key"), new Object[]{b.optBoolean("isActive", true), at});
            saved++;
        }
        return ok("BOOKMARKS_SAVED", new JSONObject().put("saved", saved));
    }

    private String captureEvents(JSONObject in) throws Exception {
        JSONArray list = arr(in, "events");
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            if (e != null) st.events.add(new JSONObject(e.toString()).put("mobile", BackendStore.normMobile(s(in, "mobile"))).put("receivedAt", BackendStore.now()));
        }
        return ok("EVENTS_SAVED", new JSONObject().put("saved", list.length()).put("total", st.events.size()));
    }

    private String uploadUrl(JSONObject in, String origin) throws Exception {
        if (verified(in) == null) return fail(1, "USER_NOT_FOUND");
        String folder = s(in, "folder").toLowerCase(Locale.US);
        if (!folder.equals("feedback") && !folder.equals("vision")) return fail(1, "INVALID_FOLDER");
        String path = "/upload/" + folder + "/" + st.hex(8) + ".jpg";
        long expires = System.currentTimeMillis() + 15 * 60000L;
        String url = origin + path + "?expires=" + expires + "&signature=" + sign(st.uploadSecret, path + "|" + expires);
        return ok("UPLOAD_URL", new JSONObject().put("signedUrl", url).put("validInMinutes", 15));
    }

    private String feedback(JSONObject in) throws Exception {
        if (verified(in) == null) return fail(1, "USER_NOT_FOUND");
        if (s(in, "feedback").isEmpty()) return fail(1, "EMPTY_FEEDBACK");
        String ticket = "FB" + (1000 + st.feedback.size() + 1);
        st.feedback.add(new JSONObject(in.toString()).put("ticketId", ticket).put("at", BackendStore.now()));
        return ok("FEEDBACK_REGISTERED", new JSONObject().put("ticketId", ticket));
    }

    // ------------------------------------------------------------------ comments (codes as com.i2e1.a.comment.CommentAction / CommentTarget)

    private Comment comment(String id, int type) {
        for (Comment c : st.comments) if (c.id.equals(id) && c.type == type) return c;
        return null;
    }

    private JSONObject commentJson(Comment c) throws Exception {
        JSONObject o = new JSONObject().put("commentId", c.id).put("ParentId", c.parentId).put("operation", c.operation).put("type", c.type)
                .put("comment", c.text).put("commentUsername", c.username).put("listingId", c.listingId).put("appId", c.appId)
                .put("mobile", c.mobile).put("time", c.time);
        if (c.type == 0) {
            JSONArray kids = new JSONArray();
            for (Comment r : st.comments) if (r.type == 1 && r.parentId.equals(c.id)) kids.put(commentJson(r));
            o.put("childs", kids);
        }
        return o;
    }

    /** The top-level comments of a listing, newest first and paged; mine: only those of the asking user. */
    private String getComments(JSONObject in, boolean mine) throws Exception {
        String listing = s(in, "listingId"), mobile = BackendStore.normMobile(s(in, "mobile"));
        List<Comment> top = new ArrayList<>();
        for (Comment c : st.comments)
            if (c.type == 0 && c.listingId.equals(listing) && (!mine || c.mobile.equals(mobile))) top.add(0, c);   // newest first
        int page = (int) Math.max(1, l(in, "pageNumber", 1)), from = (page - 1) * COMMENT_PAGE;
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(top.size(), from + COMMENT_PAGE); i++) list.put(commentJson(top.get(i)));
        return ok(from + COMMENT_PAGE < top.size() ? "COMMENT_NEXT" : "COMMENT_END", list);
    }

    private String manageComments(JSONObject in) throws Exception {
        User u = verified(in);
        if (u == null) return fail(1, "USER_NOT_FOUND");
        int op = (int) l(in, "operation", -1);
        String text = s(in, "comment");
        Comment c;
        if (op == 0 || op == 3) {   // ADD_COMMENT, ADD_REPLY
            if (text.isEmpty()) return fail(1, "EMPTY_COMMENT");
            if (op == 3 && comment(s(in, "parentId"), 0) == null) return fail(1, "COMMENT_NOT_FOUND");
            c = new Comment();
            c.id = st.newCommentId(); c.type = op == 0 ? 0 : 1; c.parentId = op == 0 ? "0" : s(in, "parentId");
            c.listingId = s(in, "listingId"); c.appId = s(in, "appId"); c.mobile = u.mobile;
            c.username = u.name.isEmpty() ? "User " + u.mobile.substring(u.mobile.length() - 4) : u.name;
            st.comments.add(c);
        } else if (op >= 1 && op <= 5) {   // EDIT/DELETE of a comment (1, 2) or a reply (4, 5)
            c = comment(s(in, "commentId"), op <= 2 ? 0 : 1);
            if (c == null) return fail(1, "COMMENT_NOT_FOUND");
            if (!u.mobile.equals(c.mobile)) return fail(2, "NOT_ALLOWED");
            if (op == 2 || op == 5) {
                for (Iterator<Comment> it = st.comments.iterator(); it.hasNext(); ) {
                    Comment x = it.next();
                    if (x == c || (op == 2 && x.type == 1 && x.parentId.equals(c.id))) it.remove();
                }
            } else if (text.isEmpty()) return fail(1, "EMPTY_COMMENT");
        } else return fail(1, "INVALID_OPERATION");
        String[] msgs = {"COMMENT_ADDED", "COMMENT_EDITED", "COMMENT_DELETED", "REPLY_ADDED", "REPLY_EDITED", "REPLY_DELETED"};
        c.operation = op;
        c.time = BackendStore.now();
        if (!text.isEmpty() && op != 2 && op != 5) c.text = text;
        return ok(msgs[op], new JSONObject().put("commentId", c.id).put("time", c.time));
    }
}
