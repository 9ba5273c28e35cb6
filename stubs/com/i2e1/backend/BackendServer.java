// Stand-in for the app's backend, run on this machine (not the real service): a small NanoHTTPD server
// that answers the app's API, search, captive-portal, version-file and web-view URLs from in-memory state.
// Start it with BackendServer.start(port) (0 = any free port) or `java com.i2e1.backend.BackendServer [port]`.
package com.i2e1.backend;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import static fi.iki.elonen.NanoHTTPD.MIME_PLAINTEXT;
import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

public class BackendServer {

    private static final int MAX_BODY = 10 * 1024 * 1024;

    private final BackendStore store = new BackendStore();
    private final LinqApi api = new LinqApi(store);
    private final WebPages pages = new WebPages(store);
    private final Http http;

    /** The NanoHTTPD side. BackendServer wraps it rather than extending NanoHTTPD, whose own instance
     *  start(int) would clash with the static start(int) below. */
    private final class Http extends NanoHTTPD {
        Http(int port) { super(port); }

        @Override
        public Response serve(IHTTPSession session) { return BackendServer.this.serve(session); }
    }

    public BackendServer(int port) {
        http = new Http(port);
    }

    /** Starts a server on port (0 = any free port) on all interfaces, serving on daemon threads. */
    public static BackendServer start(int port) {
        BackendServer server = new BackendServer(port);
        try {
            server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot listen on port " + port, e);
        }
        return server;
    }

    public int getListeningPort() {
        return http.getListeningPort();
    }

    public void stop() {
        http.stop();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The sign-in OTP last issued for this mobile number and not yet used, or null. */
    public static String otpFor(String mobile) {
        return BackendStore.OTPS.get(BackendStore.normMobile(mobile));
    }

    /** The push token that the app last sent for this mobile number (UpdateUserProfile fcm_id), or null. */
    public String fcmIdFor(String mobile) {
        synchronized (store) {
            BackendStore.User u = store.users.get(BackendStore.normMobile(mobile));
            return u == null ? null : u.fcmId;
        }
    }

    /** The BSSIDs (lower case) of the Wi-Fi networks that the app's scans reported (SaveExternalHotspotDetail). */
    public java.util.Set<String> reportedHotspots() {
        synchronized (store) {
            return new java.util.HashSet<>(store.observedHotspots.keySet());
        }
    }

    /** The captive-portal visits that the app stored (StoreExternalCaptive), as JSON: ssid, mac and the pages. */
    public java.util.List<String> storedCaptiveVisits() {
        synchronized (store) {
            java.util.List<String> visits = new java.util.ArrayList<>();
            for (JSONObject visit : store.captiveLogs) visits.add(visit.toString());
            return visits;
        }
    }

    /** The feedback (RegisterFeedBack) that the app sent for this mobile number, oldest first. */
    public java.util.List<JSONObject> feedbackFor(String mobile) {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        synchronized (store) {
            for (JSONObject f : store.feedback) if (BackendStore.normMobile(f.optString("mobile")).equals(BackendStore.normMobile(mobile))) list.add(f);
        }
        return list;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    private Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            String path = uri.toLowerCase(Locale.US);
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> headers = session.getHeaders();
            String origin = headers.containsKey("host") ? "http://" + headers.get("host") : baseUrl();
            byte[] body = readBody(session);
            if (body == null) return error(Response.Status.PAYLOAD_TOO_LARGE, 413, "PAYLOAD_TOO_LARGE");
            if (path.startsWith("/upload/")) return upload(session.getMethod(), uri, params(session.getQueryParameterString(), null, new byte[0]), headers.get("content-type"), body);
            JSONObject in = params(session.getQueryParameterString(), headers.get("content-type"), body);
            if (in == null) return error(Response.Status.BAD_REQUEST, 400, "BAD_REQUEST");
            String reply = null;
            if (path.startsWith("/api/linq/")) reply = api.handle(path.substring("/api/linq/".length()), in, origin);
            else if (path.equals("/api/search") || path.equals("/api/fetch") || path.equals("/api/list")) reply = api.search(path.substring(5), in, origin);
            if (reply != null) return WebPages.json(reply);
            Response page = path.startsWith("/api/linq/") ? null : pages.serve(path, in, origin);
            return page != null ? page : error(Response.Status.NOT_FOUND, 404, "NOT_FOUND");
        } catch (Exception e) {
            e.printStackTrace();
            return error(Response.Status.INTERNAL_ERROR, 500, "SERVER_ERROR");
        }
    }

    private static Response error(Response.Status httpStatus, int status, String msg) {
        String body = "{\"status\":" + status + ",\"msg\":\"" + msg + "\",\"data\":{}}";
        return newFixedLengthResponse(httpStatus, "application/json; charset=utf-8", body);
    }

    /** The request body (Content-Length or chunked); null when it is larger than MAX_BODY. */
    private static byte[] readBody(IHTTPSession session) throws IOException {
        Map<String, String> h = session.getHeaders();
        InputStream in = session.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                if (out.size() + n > MAX_BODY) return null;
                copy(in, out, n);
            }
            readLine(in);
        } else if (h.containsKey("content-length")) {
            long n = Long.parseLong(h.get("content-length").trim());
            if (n > MAX_BODY) return null;
            copy(in, out, n);
        }
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        for (int r; n > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= r) out.write(buf, 0, r);
    }

    /** Query parameters plus the body's JSON object or form fields; null when a JSON body does not parse. */
    private static JSONObject params(String query, String contentType, byte[] body) throws Exception {
        JSONObject in = new JSONObject();
        form(query, in);
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        String text = new String(body, "UTF-8").trim();
        if (type.contains("x-www-form-urlencoded")) form(text, in);
        else if (type.contains("json") || text.startsWith("{")) {
            if (text.isEmpty()) return in;
            try {
                JSONObject json = new JSONObject(text);
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    in.put(k, json.get(k));
                }
            } catch (Exception e) {
                return null;
            }
        }
        return in;
    }

    private static void form(String text, JSONObject into) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Signed upload URLs from GetUrlForUpload: PUT stores the bytes while the signature is valid, GET serves them. */
    private Response upload(Method method, String uri, JSONObject in, String contentType, byte[] body) throws Exception {
        if (method == Method.PUT) {
            String expires = LinqApi.s(in, "expires"), signature = LinqApi.s(in, "signature");
            boolean valid = !expires.isEmpty() && signature.equals(LinqApi.sign(store.uploadSecret, uri + "|" + expires));
            if (!valid) return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "SignatureDoesNotMatch");
            if (Long.parseLong(expires) < System.currentTimeMillis()) return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "RequestExpired");
            String type = contentType == null ? "application/octet-stream" : contentType.replaceAll("[;\\s]+$", "").trim();
            if (type.equalsIgnoreCase("image/jpg")) type = "image/jpeg";
            store.uploads.put(uri, new Object[]{body, type});
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        }
        if (method == Method.GET || method == Method.HEAD) {
            Object[] file = store.uploads.get(uri);
            if (file == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "NoSuchKey");
            byte[] bytes = (byte[]) file[0];
            return newFixedLengthResponse(Response.Status.OK, (String) file[1], new ByteArrayInputStream(bytes), bytes.length);
        }
        return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "MethodNotAllowed");
    }
}
