// Stand-in for the app's backend, run on this machine (not the real service): the in-memory state
// behind BackendServer. Everything the endpoints answer is read from and written to these maps.
package com.i2e1.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BackendStore {

    /** Pending sign-in OTPs by normalised mobile; static so that BackendServer.otpFor can read them. */
    static final Map<String, String> OTPS = new ConcurrentHashMap<>();

    static final double DEFAULT_LAT = 28.6139, DEFAULT_LNG = 77.2090;
    static final String DEMO = "9898989898", SHOP_OWNER = "9822200009";
    static final int LOCAL_SHOP = 6, I2E1 = 1, LINQ = 2, OTHER = 3, I2E1_WANI = 4, OTHER_WANI = 5;

    static final class User {
        String mobile, countryCode = "", appId = "", name = "", email = "", fcmId = "", nasid, password, token, mac = "";
        boolean verified, salesPerson;
    }

    /** A listing / hotspot. Shared Wi-Fis are spots with an owner and access limits. */
    static final class Spot {
        String mac, ssid = "", name = "", address = "", city = "", state = "", country = "India";
        String category = "", subCategory = "", password = "", owner, nasid = "";
        double lat, lng;
        int type;
        boolean active = true;
        JSONObject extra = new JSONObject();
        JSONObject limits;   // dataLimit, timeLimit, vipList, blackList, whiteList (shared Wi-Fi only)
    }

    static final class Comment {
        String id, parentId = "0", text, username, listingId, appId, mobile, time;
        int type, operation;
    }

    static final class Session {
        JSONObject fields;   // what the app sent, without the offsets
        String owner;
        long startMs, endMs;
    }

    static final class Area {
        final String name, pincode;
        final double lat, lng;
        Area(String name, String pincode, double lat, double lng) { this.name = name; this.pincode = pincode; this.lat = lat; this.lng = lng; }
    }

    static final class Portal {
        String title, file, url, senderId, keywords, script;
        int otpLength = 4;
        String version() { return Integer.toHexString(script.hashCode()); }
    }

    final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Spot> spots = new LinkedHashMap<>();                 // by lower-case MAC
    final List<Area> areas = new ArrayList<>();
    final JSONArray categories = new JSONArray();                          // [{category, subCategories[]}]
    final Map<String, Map<String, Object[]>> bookmarks = new HashMap<>();  // mobile -> key -> {Boolean active, Long millis}
    final List<Comment> comments = new ArrayList<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<JSONObject> events = new ArrayList<>(), feedback = new ArrayList<>(), invites = new ArrayList<>(), captiveLogs = new ArrayList<>();
    final Map<String, JSONObject> observedHotspots = new LinkedHashMap<>();
    final Map<String, Object[]> uploads = new ConcurrentHashMap<>();       // path -> {byte[] body, String type}
    final Map<String, String[]> loginTickets = new HashMap<>();            // ticket -> {mobile, routerMac}
    final Map<String, Long> routerLogins = new HashMap<>();                // mobile|routerMac -> time
    final Map<String, String> portalOtps = new HashMap<>();                // demo captive portal
    final Map<String, byte[]> contentKeys = new HashMap<>();               // mobile -> key
    final Map<String, Portal> portals = new LinkedHashMap<>();
    final String uploadSecret;
    String latestVersion = System.getProperty("backend.appVersion", "4.0.0");
    private int nextNas = 10001, nextComment = 1001;

    BackendStore() {
        uploadSecret = hex(16);
        areas.add(new Area("Connaught Place", "110001", 28.6315, 77.2167));
        areas.add(new Area("India Gate", "110003", 28.6129, 77.2295));
        areas.add(new Area("Khan Market", "110003", 28.6003, 77.2270));
        areas.add(new Area("Lodhi Road", "110003", 28.5918, 77.2273));
        areas.add(new Area("Chandni Chowk", "110006", 28.6506, 77.2303));
        areas.add(new Area("Karol Bagh", "110005", 28.6519, 77.1909));
        areas.add(new Area("Nehru Place", "110019", 28.5494, 77.2519));
        category("Food & Drinks", 101, "Cafe", 1, 102, "Restaurant", 1, 103, "Sweet Shop", 1);
        category("Shopping", 201, "Grocery", 1, 202, "Clothing", 1, 203, "Electronics", 1);
        category("Services", 301, "Pharmacy", 2, 302, "Salon", 2, 303, "Cyber Cafe", 2);
        category("Public Places", 401, "Metro Station", 4, 402, "Park", 4, 403, "Library", 4);
        seed("a0:b1:c2:00:00:01", "Blue Tokai Coffee", "BlueTokai_Guest", "coffee123", LOCAL_SHOP, 28.6329, 77.2195, "Food & Drinks", "Cafe", "+91 11 4100 0001");
        seed("a0:b1:c2:00:00:02", "Janpath Market Wi-Fi", "i2e1_Janpath", "", I2E1, 28.6235, 77.2183, "Shopping", "Clothing", "");
        seed("a0:b1:c2:00:00:03", "Rajiv Chowk Metro", "i2e1_RajivChowk", "", I2E1_WANI, 28.6328, 77.2197, "Public Places", "Metro Station", "");
        seed("a0:b1:c2:00:00:04", "Khan Market Pharmacy", "KhanPharma", "health2024", LOCAL_SHOP, 28.6003, 77.2270, "Services", "Pharmacy", "+91 11 4100 0004");
        seed("a0:b1:c2:00:00:05", "Lodhi Garden Hotspot", "i2e1_LodhiGarden", "", I2E1, 28.5933, 77.2197, "Public Places", "Park", "");
        seed("a0:b1:c2:00:00:06", "Delhi Public Library", "DPL_Free", "", OTHER_WANI, 28.6530, 77.2310, "Public Places", "Library", "+91 11 2396 2682");
        seed("a0:b1:c2:00:00:07", "Bengali Sweet House", "BSH_Customers", "sweets99", LOCAL_SHOP, 28.6289, 77.2345, "Food & Drinks", "Sweet Shop", "+91 11 4100 0007");
        seed("a0:b1:c2:00:00:08", "Nehru Place Cyber Cafe", "NP_Cyber", "cyber@np", OTHER, 28.5494, 77.2519, "Services", "Cyber Cafe", "+91 11 4100 0008");
        seed("a0:b1:c2:00:00:09", "Karol Bagh Electronics", "KB_Electronics", "volt4321", LOCAL_SHOP, 28.6519, 77.1909, "Shopping", "Electronics", SHOP_OWNER);
        seed("a0:b1:c2:00:00:0a", "India Gate Lawns", "i2e1_IndiaGate", "", I2E1, 28.6129, 77.2295, "Public Places", "Park", "");
        // the home Wi-Fi (in Gurgaon, off the 25 km of Delhi places) that the start command's demo user (9898989898) shares
        seed("a0:b1:c2:00:00:0c", "Verma Home", "Verma_Home", "", LINQ, 28.4089, 77.0418, "Shared Wi-Fi", "Personal Hotspot", DEMO);
        spots.get("a0:b1:c2:00:00:0c").owner = DEMO;
        // the shop whose owner (SHOP_OWNER) edits its listing and answers its comments in the start command's walks
        spots.get("a0:b1:c2:00:00:09").owner = SHOP_OWNER;
        try {
            spots.get("a0:b1:c2:00:00:0c").limits = defaultLimits();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Portal p = new Portal();
        p.title = "Demo Hotspot Login"; p.file = "demo_portal.js"; p.url = "/captive/demo"; p.senderId = "DEMOHS"; p.keywords = "demo,hotspot,otp";
        p.script = WebPages.DEMO_PORTAL_SCRIPT;
        portals.put(p.title, p);
    }

    private void category(String name, Object... subs) {
        try {
            JSONArray list = new JSONArray();
            for (int i = 0; i < subs.length; i += 3) {
                int kind = (Integer) subs[i + 2];   // 1 product, 2 service, 4 public
                list.put(new JSONObject().put("id", (long) (Integer) subs[i]).put("subCategory", subs[i + 1])
                        .put("isProduct", (kind & 1) != 0).put("isService", (kind & 2) != 0).put("isPublic", (kind & 4) != 0)
                        .put("img", "/img/sub/" + subs[i] + ".png"));
            }
            categories.put(new JSONObject().put("category", name).put("subCategories", list));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void seed(String mac, String name, String ssid, String pass, int type, double lat, double lng, String cat, String sub, String phone) {
        Spot s = new Spot();
        s.mac = mac; s.name = name; s.ssid = ssid; s.password = pass; s.type = type; s.lat = lat; s.lng = lng;
        s.category = cat; s.subCategory = sub; s.nasid = newNasId();
        Area a = nearestArea(lat, lng);
        s.address = a.name + ", New Delhi " + a.pincode; s.city = "New Delhi"; s.state = "Delhi";
        try {
            s.extra.put("contactNumber", phone).put("thumb", "/img/place/" + mac.replace(":", "") + ".png");
            if (type == I2E1_WANI || type == OTHER_WANI) s.extra.put("wani", new JSONObject().put("cpUrl", "/wani/login"));
        } catch (Exception ignored) {
        }
        spots.put(mac, s);
    }

    String newNasId() { return String.valueOf(nextNas++); }

    String newCommentId() { return String.valueOf(nextComment++); }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    String newOtp() { return String.format(Locale.US, "%04d", random.nextInt(10000)); }

    static String normMobile(String m) { return m == null ? "" : m.replaceAll("[^0-9]", ""); }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); }

    User user(String mobile) { return users.get(normMobile(mobile)); }

    Spot spot(String mac) { return mac == null ? null : spots.get(mac.trim().toLowerCase(Locale.US)); }

    Area nearestArea(double lat, double lng) {
        Area best = areas.get(0);
        for (Area a : areas) if (distance(lat, lng, a.lat, a.lng) < distance(lat, lng, best.lat, best.lng)) best = a;
        return best;
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** The ListingMarker JSON of a spot (all the keys the app must find), with absolute image URLs. */
    static JSONObject markerJson(Spot s, String origin) throws Exception {
        JSONObject extra = new JSONObject(s.extra.toString());
        if (extra.optString("thumb").startsWith("/")) extra.put("thumb", origin + extra.getString("thumb"));
        if (extra.has("wani")) extra.put("wani", new JSONObject().put("cpUrl", origin + extra.getJSONObject("wani").getString("cpUrl")));
        extra.put("share_url", origin + "/Feeds/MarkerData?macid=" + s.mac);
        return new JSONObject().put("wifi_lan_address", s.mac).put("wifi_ssid", s.ssid)
                .put("latitude", s.lat).put("longitude", s.lng).put("isActive", s.active).put("type", s.type)
                .put("name", s.name).put("address", s.address).put("city", s.city).put("state", s.state)
                .put("country", s.country).put("category", s.category).put("subCategory", s.subCategory)
                .put("password", s.password).put("extra", extra.toString());
    }

    /** The Place JSON of a shared Wi-Fi: the marker plus its MAC key, NAS id and access limits. */
    static JSONObject placeJson(Spot s, String origin) throws Exception {
        JSONObject o = markerJson(s, origin).put("wifi_mac_address", s.mac).put("nasid", s.nasid);
        if (s.limits != null) o.put("wifi_extras", s.limits.toString());
        return o;
    }

    static JSONObject defaultLimits() throws Exception {
        return new JSONObject().put("dataLimit", 200L * 1024 * 1024).put("timeLimit", 3600L)
                .put("vipList", new JSONArray()).put("blackList", new JSONArray()).put("whiteList", new JSONArray());
    }

    static boolean listed(JSONArray list, String mobile) {
        String m = normMobile(mobile);
        for (int i = 0; list != null && i < list.length(); i++) {
            String v = normMobile(list.optString(i));
            if (!v.isEmpty() && !m.isEmpty() && (v.endsWith(m) || m.endsWith(v))) return true;
        }
        return false;
    }
}
