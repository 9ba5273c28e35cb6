// Stand-in for the app's backend, run on this machine (not the real service): everything that is not
// a JSON API call - the web-view pages, the business form, the captive-portal list and scripts (with a
// demo portal to run them on), the app-version file, the relogin target and generated PNG images.
package com.i2e1.backend;

import com.i2e1.backend.BackendStore.Portal;
import com.i2e1.backend.BackendStore.Session;
import com.i2e1.backend.BackendStore.Spot;
import com.i2e1.backend.BackendStore.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import static com.i2e1.backend.LinqApi.fail;
import static com.i2e1.backend.LinqApi.ok;
import static com.i2e1.backend.LinqApi.s;

final class WebPages {

    /** Script of the demo captive portal: the app evaluates it, then calls autoLogin, submitOtp or doCancel. */
    static final String DEMO_PORTAL_SCRIPT =
            "function autoLogin(p){document.getElementById('mobile').value=p.mobile||'';"
                    + "portalRequestOtp(function(ok){if(!ok)Android.onUpdateProcessStatus(0,'OTP request failed');});}\n"
                    + "function submitOtp(otp){document.getElementById('otp').value=otp;"
                    + "portalVerify(function(ok){Android.onUpdateProcessStatus(ok?1:0);});}\n"
                    + "function doCancel(){document.getElementById('otp').value='';setStatus('Cancelled');}\n";

    private final BackendStore st;

    WebPages(BackendStore st) { this.st = st; }

    /** Answers a non-API path (lower-cased in path); null when there is no such page. */
    Response serve(String path, JSONObject in, String origin) throws Exception {
        synchronized (st) {
            if (path.equals("/") && Boolean.getBoolean("backend.portal")) return portalRedirect(origin);
            if (path.equals("/")) return text("Backend stand-in. API: /api/Linq/<Name>, /api/search|fetch|list. Other: "
                    + "/appVersion.json /captivedata/captive_portals.json /captive/demo /wani/login /Feeds /Feeds/MarkerData /Feeds/GetMarkerDetails "
                    + "/feeds/Get500mInfo /Listing/Index /Listing/SmartListing /portal/login /upload/... /img/...png\n");
            if (path.equals("/appversion.json")) return appVersion();
            if (path.equals("/captivedata/captive_portals.json")) return portalList();
            if (path.startsWith("/captivedata/")) {
                for (Portal p : st.portals.values())
                    if (p.file.equalsIgnoreCase(path.substring(13))) return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/javascript; charset=utf-8", p.script);
                return null;
            }
            if (path.equals("/api/externalapi/storeexternalcaptive")) return storeCaptive(in);
            if (path.equals("/captive/demo")) return demoPortal();
            if (path.equals("/wani/login")) return waniLogin(in, origin);
            if (path.equals("/captive/demo/otp")) return demoOtp(in);
            if (path.equals("/captive/demo/verify")) return demoVerify(in);
            if (path.equals("/portal/login")) return portalLogin(in);
            if (path.startsWith("/img/") && path.endsWith(".png")) return image(path);
            if (path.equals("/feeds/get500minfo")) return nearbyPage(in);
            if (path.equals("/feeds/getmarkerdetails") || path.equals("/feeds/markerdata")) return markerPage(in, origin);
            if (path.equals("/feeds")) return usagePage(in);
            if (path.equals("/listing/index") || path.equals("/listing/smartlisting")) return businessForm(in);
            if (path.equals("/listing/save")) return json(saveListing(in, origin));
            return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    static Response json(String body) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body);
    }

    static Response text(String body) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", body);
    }

    static Response html(Response.Status status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px;color:#222}"
                + "li{margin:6px 0}button{margin:4px 4px 4px 0;padding:8px 12px}input{display:block;width:95%;margin:2px 0 8px;padding:6px}"
                + "table{border-collapse:collapse}td,th{border-bottom:1px solid #ddd;padding:4px 6px;text-align:left}.muted{color:#777}</style>"
                + "</head><body>" + body + "</body></html>";
        return NanoHTTPD.newFixedLengthResponse(status, "text/html; charset=utf-8", page);
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String mb(long bytes) { return String.format(Locale.US, "%.1f MB", bytes / 1048576.0); }

    // ------------------------------------------------------------------ app version and captive portals

    private Response appVersion() throws Exception {
        JSONArray open = new JSONArray();   // open networks of the operator, which the app saves to the device
        for (Spot sp : st.spots.values())
            if (sp.active && sp.password.isEmpty() && (sp.type == BackendStore.I2E1 || sp.type == BackendStore.I2E1_WANI)) open.put(sp.ssid);
        // the version as the property backend.appVersion says it now (read at each request), else as at start
        return json(new JSONObject().put("version", System.getProperty("backend.appVersion", st.latestVersion)).put("ssid", open).toString());
    }

    private Response portalList() throws Exception {
        JSONArray data = new JSONArray();
        for (Portal p : st.portals.values())
            data.put(new JSONObject().put("Title", p.title).put("File", p.file).put("Url", p.url).put("Version", p.version())
                    .put("SMS_Sender_Id", p.senderId).put("Keywords", p.keywords).put("OTP_Length", p.otpLength));
        return json(new JSONObject().put("Data", data).toString());
    }

    private Response storeCaptive(JSONObject in) throws Exception {
        if (LinqApi.arr(in, "page").length() == 0) return json(fail(1, "NO_PAGES"));
        st.captiveLogs.add(new JSONObject(in.toString()).put("at", BackendStore.now()));
        return json(ok("CAPTIVE_STORED", new JSONObject().put("id", st.captiveLogs.size())));
    }

    /** A network with a captive portal (system property backend.portal=true): its router sends the probe URL to the
     *  demo portal, with the router's address (uamip) as a hotspot router does. */
    private static Response portalRedirect(String origin) {
        Response r = NanoHTTPD.newFixedLengthResponse(Response.Status.REDIRECT, "text/html; charset=utf-8", "");
        r.addHeader("Location", origin + "/captive/demo?res=notyet&uamip=127.0.0.1&uamport=3990");
        return r;
    }

    /** The WANI captive portal (cpUrl of the WANI places): takes the app token, answers the page to log in on. */
    private static Response waniLogin(JSONObject in, String origin) throws Exception {
        if (s(in, "waniapptoken").isEmpty()) return json(fail(1, "TOKEN_REQUIRED"));
        return json(new JSONObject().put("paymentUrl", origin + "/captive/demo").toString());
    }

    private Response demoPortal() {
        Portal p = st.portals.get("Demo Hotspot Login");
        String body = "<h2>" + esc(p.title) + "</h2><p class=muted>Sign in with your mobile number to use the Wi-Fi.</p>"
                + "<label>Mobile<input id=mobile type=tel></label><button onclick=\"portalRequestOtp(function(){})\">Get OTP</button>"
                + "<label>OTP<input id=otp type=number></label><button onclick=\"portalVerify(function(){})\">Connect</button>"
                + "<p id=status></p><script>"
                + "function setStatus(t){document.getElementById('status').textContent=t;}"
                + "function post(u,o,cb){var x=new XMLHttpRequest();x.open('POST',u);x.setRequestHeader('Content-Type','application/json');"
                + "x.onload=function(){var r={};try{r=JSON.parse(x.responseText);}catch(e){}setStatus(r.msg||'Error');cb(r.status===0);};"
                + "x.onerror=function(){setStatus('Network error');cb(false);};x.send(JSON.stringify(o));}"
                + "function portalRequestOtp(cb){post('/captive/demo/otp',{mobile:document.getElementById('mobile').value},cb);}"
                + "function portalVerify(cb){post('/captive/demo/verify',{mobile:document.getElementById('mobile').value,"
                + "otp:document.getElementById('otp').value},cb);}</script>";
        return html(Response.Status.OK, p.title, body);
    }

    private Response demoOtp(JSONObject in) throws Exception {
        String mobile = BackendStore.normMobile(s(in, "mobile"));
        if (mobile.length() < 6) return json(fail(1, "INVALID_MOBILE"));
        String otp = st.newOtp();
        st.portalOtps.put(mobile, otp);
        System.out.println("[backend] SMS from DEMOHS to " + mobile + ": Demo Hotspot Login OTP is " + otp);
        return json(ok("OTP_SENT", null));
    }

    private Response demoVerify(JSONObject in) throws Exception {
        String mobile = BackendStore.normMobile(s(in, "mobile"));
        String otp = st.portalOtps.get(mobile);
        if (otp == null || !otp.equals(s(in, "otp"))) return json(fail(1, "INVALID_OTP"));
        st.portalOtps.remove(mobile);
        st.routerLogins.put(mobile + "|demo-portal", System.currentTimeMillis());
        return json(ok("CONNECTED", null));
    }

    private Response portalLogin(JSONObject in) {
        String[] t = st.loginTickets.remove(s(in, "ticket"));
        if (t == null) return html(Response.Status.FORBIDDEN, "Login failed", "<h2>Login failed</h2><p>This login link is not valid any more.</p>");
        st.routerLogins.put(t[0] + "|" + t[1], System.currentTimeMillis());
        System.setProperty("backend.portal", "false");   // the router lets the device through: the probe gets its answer
        Spot sp = st.spot(t[1]);
        return html(Response.Status.OK, "Logged in", "<h2>You are online</h2><p>" + esc(t[0]) + " is logged in at " + esc(sp == null ? t[1] : sp.name) + ".</p>");
    }

    // ------------------------------------------------------------------ images

    private Response image(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        int size = 64;
        String[] dpis = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
        int[] sizes = {36, 48, 72, 96, 144, 192};
        for (int i = 0; i < dpis.length; i++) if (name.endsWith("-" + dpis[i])) { size = sizes[i]; name = name.substring(0, name.length() - dpis[i].length() - 1); }
        int rgb = (name.hashCode() & 0x7f7f7f) + 0x303030;
        byte[] png = png(size, rgb);
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
    }

    /** A size x size RGBA PNG of a filled circle. */
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double r = size / 2.0;
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double dx = x + .5 - r, dy = y + .5 - r;
                raw.write(rgb >> 16 & 255); raw.write(rgb >> 8 & 255); raw.write(rgb & 255);
                raw.write(dx * dx + dy * dy <= r * r * 0.9 ? 255 : 0);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(z);
        deflate.write(raw.toByteArray());
        deflate.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 6).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        byte[] t = type.getBytes("US-ASCII");
        o.writeInt(data.length); o.write(t); o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        o.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------ web-view pages

    private Response nearbyPage(JSONObject in) {
        double lat = LinqApi.d(in, "lat", BackendStore.DEFAULT_LAT), lng = LinqApi.d(in, "long", BackendStore.DEFAULT_LNG);
        StringBuilder b = new StringBuilder("<h3>Wi-Fi within 500 m</h3><ul>");
        int n = 0;
        for (Spot sp : st.spots.values()) {
            double dist = BackendStore.distance(lat, lng, sp.lat, sp.lng);
            if (!sp.active || dist > 500) continue;
            n++;
            b.append("<li><b>").append(esc(sp.name)).append("</b> <span class=muted>").append(esc(sp.subCategory)).append(", ")
                    .append(Math.round(dist)).append(" m</span></li>");
        }
        b.append("</ul>");
        if (n == 0) b.append("<p class=muted>No listed Wi-Fi near you yet.</p>");
        b.append("<button onclick=\"window.Android&&Android.goToList()\">All places</button>")
                .append("<button onclick=\"window.Android&&Android.addBusiness()\">Add your business</button>");
        if ("true".equals(s(in, "isArea51"))) b.append("<button onclick=\"window.Android&&Android.goToFnC()\">Food &amp; offers</button>");
        return html(Response.Status.OK, "Nearby", b.toString());
    }

    private Response markerPage(JSONObject in, String origin) throws Exception {
        Spot sp = st.spot(s(in, "macid"));
        if (sp == null) return html(Response.Status.NOT_FOUND, "Not found", "<p>This place is not listed.</p>");
        JSONObject marker = BackendStore.markerJson(sp, origin);
        String thumb = new JSONObject(marker.getString("extra")).optString("thumb");
        int comments = 0;
        for (BackendStore.Comment c : st.comments) if (c.type == 0 && c.listingId.equalsIgnoreCase(sp.mac)) comments++;
        StringBuilder b = new StringBuilder();
        if (!thumb.isEmpty()) {
            String images = new JSONArray().put(new JSONObject().put("url", thumb).put("isActive", true)).toString();
            b.append("<img src=\"").append(esc(thumb)).append("\" width=64 height=64 onclick='window.Android&&Android.loadImages(")
                    .append(esc(JSONObject.quote(images))).append(")'>");
        }
        b.append("<h2>").append(esc(sp.name)).append("</h2><p>").append(esc(sp.category)).append(" &middot; ").append(esc(sp.subCategory))
                .append("</p><p>").append(esc(sp.address)).append("</p><p>Wi-Fi: <b>").append(esc(sp.ssid)).append("</b> ")
                .append(sp.password.isEmpty() ? "(open)" : "(password protected)").append(sp.active ? "" : " &ndash; currently off").append("</p>");
        if (!sp.extra.optString("contactNumber").isEmpty()) b.append("<p>Phone: ").append(esc(sp.extra.optString("contactNumber"))).append("</p>");
        b.append("<p>").append(comments).append(" comment(s)</p><button onclick=\"window.Android&&Android.showAllComments()\">See comments</button>");
        return html(Response.Status.OK, sp.name, b.toString());
    }

    private Response usagePage(JSONObject in) {
        User u = st.user(s(in, "mobile"));
        if (u == null || !u.verified) return html(Response.Status.OK, "Usage", "<p>Sign in to see your Wi-Fi usage.</p>");
        long data = 0, secs = 0, served = 0;
        int count = 0, servedCount = 0;
        StringBuilder rows = new StringBuilder();
        SimpleDateFormat f = new SimpleDateFormat("d MMM, HH:mm", Locale.US);
        for (Session se : st.sessions.values()) {
            long bytes = se.fields.optLong("dataUpload") + se.fields.optLong("dataDownload"), len = Math.max(0, (se.endMs - se.startMs) / 1000);
            Spot provider = st.spot(se.fields.optString("providerMac"));
            if (provider != null && u.mobile.equals(provider.owner) && !u.mobile.equals(se.owner)) { served += bytes; servedCount++; }
            if (!u.mobile.equals(se.owner)) continue;
            count++; data += bytes; secs += len;
            if (count <= 10) rows.append("<tr><td>").append(esc(se.fields.optString("ssid"))).append("</td><td>").append(f.format(new Date(se.startMs)))
                    .append("</td><td>").append(mb(bytes)).append("</td><td>").append(len / 60).append(" min</td></tr>");
        }
        String body = "<h3>Your Wi-Fi usage</h3><p>" + count + " session(s), " + mb(data) + ", " + secs / 60 + " min online.</p>"
                + (count > 0 ? "<table><tr><th>Network</th><th>Started</th><th>Data</th><th>Time</th></tr>" + rows + "</table>" : "")
                + "<p>Your shared Wi-Fi served " + servedCount + " session(s), " + mb(served) + ".</p>";
        return html(Response.Status.OK, "Usage", body);
    }

    // ------------------------------------------------------------------ business form (AddEditBusinessActivity)

    private Response businessForm(JSONObject in) {
        String listingId = "null".equals(s(in, "listingId")) ? "" : s(in, "listingId");
        Spot sp = st.spot(listingId);
        String lat = sp != null ? String.valueOf(sp.lat) : s(in, "lat"), lng = sp != null ? String.valueOf(sp.lng) : s(in, "lng");
        String[][] fields = {{"name", "Business name", sp == null ? "" : sp.name}, {"wifi_ssid", "Wi-Fi name (SSID)", sp == null ? "" : sp.ssid},
                {"wifi_mac_address", "Router MAC", sp == null ? listingId : sp.mac},
                {"password", "Wi-Fi password", sp == null ? "" : sp.password}, {"category", "Category", sp == null ? "" : sp.category},
                {"subCategory", "Sub-category", sp == null ? "" : sp.subCategory}, {"address", "Address", sp == null ? "" : sp.address},
                {"city", "City", sp == null ? "New Delhi" : sp.city}, {"state", "State", sp == null ? "Delhi" : sp.state},
                {"contactNumber", "Phone", sp == null ? "" : sp.extra.optString("contactNumber")},
                {"latitude", "Latitude", lat}, {"longitude", "Longitude", lng}};
        StringBuilder b = new StringBuilder("<h3>").append(sp == null ? "Add your business" : "Edit your business").append("</h3><div id=f>");
        if (!s(in, "url").isEmpty()) b.append("<img src=\"").append(esc(s(in, "url"))).append("\" width=96><input id=imageUrl type=hidden value=\"").append(esc(s(in, "url"))).append("\">");
        for (String[] fl : fields)
            b.append("<label>").append(fl[1]).append("<input id=").append(fl[0]).append(" value=\"").append(esc(fl[2])).append("\"></label>");
        b.append("</div><button onclick=\"pickLocation()\">Pick on map</button><button onclick=\"save()\">Save</button>")
                .append("<button onclick=\"cancelForm()\">Cancel</button><p id=status></p><script>")
                .append("var MOBILE=").append(JSONObject.quote(s(in, "mobile"))).append(",APP_ID=").append(JSONObject.quote(s(in, "app_id"))).append(";")
                .append("function inputs(){return document.querySelectorAll('#f input');}")
                .append("function snapshot(){var s='';var l=inputs();for(var i=0;i<l.length;i++)s+=l[i].value+'\\u0001';return s;}")
                .append("var initial=snapshot();function getDirtyBit(){return snapshot()!==initial;}")
                .append("function val(id){return document.getElementById(id).value;}")
                .append("function updateLatLong(lat,lng){document.getElementById('latitude').value=lat;document.getElementById('longitude').value=lng;}")
                .append("function pickLocation(){if(window.Android)Android.requestLatLong(val('wifi_mac_address'),val('latitude')||'0',val('longitude')||'0');}")
                .append("function confirmNavigation(){if(window.Android)Android.closeWebPage();}function confirmCancel(){}")
                .append("function cancelForm(){if(getDirtyBit()&&window.Android)Android.showPopup();else confirmNavigation();}")
                .append("function save(){var o={mobile:MOBILE,app_id:APP_ID};var l=inputs();for(var i=0;i<l.length;i++)o[l[i].id]=l[i].value;")
                .append("var x=new XMLHttpRequest();x.open('POST','/Listing/Save');x.setRequestHeader('Content-Type','application/json');")
                .append("x.onload=function(){var r=JSON.parse(x.responseText);document.getElementById('status').textContent=r.msg;")
                .append("if(r.status===0){initial=snapshot();if(window.Android){Android.updateListing(JSON.stringify(r.data));Android.closeWebPage();}}};")
                .append("x.send(JSON.stringify(o));}</script>");
        return html(Response.Status.OK, "Business", b.toString());
    }

    private String saveListing(JSONObject in, String origin) throws Exception {
        User u = st.user(s(in, "mobile"));
        if (u == null || !u.verified) return fail(1, "USER_NOT_FOUND");
        String mac = s(in, "wifi_mac_address").toLowerCase(Locale.US);
        if (!mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}")) return fail(1, "INVALID_MAC");
        if (s(in, "name").isEmpty()) return fail(1, "NAME_REQUIRED");
        Spot sp = st.spot(mac);
        if (sp != null && !u.mobile.equals(sp.owner)) return fail(2, "NOT_OWNER");
        if (sp == null) {
            sp = new Spot();
            sp.mac = mac; sp.type = BackendStore.LOCAL_SHOP; sp.owner = u.mobile; sp.nasid = st.newNasId();
            st.spots.put(mac, sp);
        }
        sp.name = s(in, "name"); sp.ssid = s(in, "wifi_ssid"); sp.password = s(in, "password"); sp.category = s(in, "category");
        sp.subCategory = s(in, "subCategory"); sp.address = s(in, "address"); sp.city = s(in, "city"); sp.state = s(in, "state");
        sp.lat = LinqApi.d(in, "latitude", sp.lat); sp.lng = LinqApi.d(in, "longitude", sp.lng); sp.active = true;
        sp.extra.put("contactNumber", s(in, "contactNumber"));
        if (!s(in, "imageUrl").isEmpty()) sp.extra.put("thumb", s(in, "imageUrl"));
        return ok("LISTING_SAVED", BackendStore.placeJson(sp, origin));
    }
}
