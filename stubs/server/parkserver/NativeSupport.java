/*
 * Part of the park server stand-in (not the park's real server): what the native API modules share.
 * The request cipher (DES/ECB/PKCS5Padding, key = UTF-8 bytes of "Hbc@2016", upper-case hex), the
 * reading of a request's JSON (GET ?value=<cipher>, or a POST body {"JsonValue":"<cipher>"}), the
 * {Status, Info, Obj[, TotalCount]} answers, the seed data under stubs/server/data/native/ (folder
 * set by the system property "park.data", default "stubs/server/data") and its images.
 */
package parkserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class NativeSupport {

    static final String DES_KEY = "Hbc@2016";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Random RANDOM = new Random();

    private NativeSupport() {
    }

    // ------------------------------------------------------------------ cipher

    static String encrypt(String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8), "DES"));
        byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : out) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    static String decrypt(String hex) throws GeneralSecurityException {
        String h = hex.trim();
        byte[] in = new byte[h.length() / 2];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8), "DES"));
        return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
    }

    static String md5(String text) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    // ------------------------------------------------------------------ requests

    /** The request's JSON: the decrypted "value" query field, or the decrypted JsonValue of the body. */
    static JSONObject input(ParkServer.Request request) throws Exception {
        String value = request.params.get("value");
        if (value != null && !value.isEmpty()) {
            return new JSONObject(decrypt(value));
        }
        String body = request.body == null ? "" : request.body().trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            if (json.has("JsonValue")) {
                return new JSONObject(decrypt(json.getString("JsonValue")));
            }
            return json;
        }
        return new JSONObject();
    }

    /** A field as text, its name matched without regard to case ("" when absent or null). */
    static String str(JSONObject json, String name) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(name)) {
                Object value = json.opt(key);
                return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
            }
        }
        return "";
    }

    static boolean has(JSONObject json, String name) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            if (keys.next().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    static int num(JSONObject json, String name, int fallback) {
        String text = str(json, name).trim();
        try {
            return text.isEmpty() ? fallback : (int) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static double dbl(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static String digits(int n) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < n; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    // ------------------------------------------------------------------ answers

    static ParkServer.Answer ok(String info, Object obj) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("Status", "1");
        answer.put("Info", info);
        answer.put("Obj", obj == null ? "" : obj);
        return ParkServer.Answer.json(answer.toString());
    }

    static ParkServer.Answer fail(String info) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("Status", "0");
        answer.put("Info", info);
        answer.put("Obj", "");
        return ParkServer.Answer.json(answer.toString());
    }

    /** One page (1-based PageIndex, PageSize from the request, 10 when absent) with TotalCount. */
    static ParkServer.Answer page(JSONObject in, List<JSONObject> rows) throws JSONException {
        int index = Math.max(1, num(in, "PageIndex", 1));
        int size = Math.max(1, num(in, "PageSize", 10));
        JSONArray items = new JSONArray();
        for (int i = (index - 1) * size; i < rows.size() && i < index * size; i++) {
            items.put(rows.get(i));
        }
        JSONObject answer = new JSONObject();
        answer.put("Status", "1");
        answer.put("Info", rows.isEmpty() ? "暂无数据" : "获取成功");
        answer.put("Obj", items);
        answer.put("TotalCount", rows.size());
        return ParkServer.Answer.json(answer.toString());
    }

    static JSONObject pick(JSONObject from, String... names) throws JSONException {
        JSONObject out = new JSONObject();
        for (String name : names) {
            Object value = from.opt(name);
            out.put(name, value == null ? "" : value);
        }
        return out;
    }

    static ParkServer.Answer htmlPage(String title, String bodyHtml) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;");
        return ParkServer.Answer.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + t
                + "</title></head><body><h3>" + t + "</h3>" + bodyHtml + "</body></html>");
    }

    // ------------------------------------------------------------------ seed data

    static Path dataDir() {
        return Paths.get(System.getProperty("park.data", "stubs/server/data"), "native");
    }

    static JSONObject seed(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(dataDir().resolve(name + ".json")), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("park server: cannot read seed " + name + ": " + e, e);
        }
    }

    static JSONArray list(JSONObject seed, String name) {
        JSONArray list = seed.optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }

    /** The row of a list whose field equals value (as text), or null. */
    static JSONObject find(JSONArray list, String field, String value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.optJSONObject(i);
            if (row != null && row.optString(field).equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** A seed image ("upload/<name>"), or 404. */
    static ParkServer.Answer image(String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return ParkServer.Answer.notFound();
        }
        Path file = dataDir().resolve("img");
        try (java.util.stream.Stream<Path> files = Files.list(file)) {
            Path match = files.filter(p -> p.getFileName().toString().equalsIgnoreCase(name)).findFirst().orElse(null);
            if (match == null) {
                return ParkServer.Answer.notFound();
            }
            return new ParkServer.Answer(200, contentType(name), Files.readAllBytes(match));
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        return "image/png";
    }
}
