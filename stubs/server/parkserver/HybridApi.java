/*
 * Park server stand-in: the hybrid shell's API under MainApplication.ServerUrl (not the park's
 * real server). Every call is a GET with "?value=<URL-encoded signed JSON>" made by
 * tool.Function.dataSign; the sign is checked the same way it is made, and the answer is
 * {status ("1" = ok), info, data}.
 *
 * Data (one source of truth): the files the app ships in src/main/assets (SystemSet.txt,
 * AppInfoList.txt, PageInfoList.txt, GotoPages.txt, sources/**) plus the server's own data in
 * stubs/server/data/hybrid (PageInfoList.json: pages the app does not ship, same shape, its entries
 * win; web/: their templates and the server's plain pages). Plain files are served under /hybrid/
 * (page info ModulePath "hybrid/"): first stubs/server/data/hybrid/web/, then the app's sources/.
 * Folders are system properties "park.assets" and "park.data" (defaults relative to /work/main).
 */
package parkserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class HybridApi {

    /** The app's sign key: must equal MainApplication.signKey. */
    static final String SIGN_KEY = "hbc-sign-key";

    /**
     * AppStatus that Api/SystemSet/Detail answers: null = the value in SystemSet.txt ("0").
     * "1" makes the app show its forced-update dialog (tests: HybridApi.appStatus = "1", or the
     * system property park.hybrid.appStatus).
     */
    public static volatile String appStatus = System.getProperty("park.hybrid.appStatus");

    /** One signed API call: gets the request's JSON, gives the whole answer. */
    interface Api {
        JSONObject answer(JSONObject body) throws Exception;
    }

    private HybridApi() {
    }

    public static void register(ParkServer server) {
        server.route("/Api/SystemSet/AppCheck", signed("uuid,salt", HybridApi::appCheck));
        server.route("/Api/APPSetInfo/List", signed("Kind", body -> readJson(assets().resolve("AppInfoList.txt"))));
        server.route("/Api/PageUpdateInfo/GetPageTree", signed("Url", body -> ok(readJson(assets().resolve("GotoPages.txt")))));
        server.route("/Api/PageUpdateInfo/Check", signed("Url", HybridApi::pageCheck));
        server.route("/Api/SystemSet/Detail", signed("", HybridApi::systemSet));
        server.routePrefix("/hybrid/", HybridApi::file);
        MiniAppApi.register(server);
    }

    static Path assets() {
        return Paths.get(System.getProperty("park.assets", "src/main/assets"));
    }

    static Path data() {
        return Paths.get(System.getProperty("park.data", "stubs/server/data"));
    }

    // ---------------------------------------------------------------- the calls

    /** {AppId, Token} for this device (the app keeps them in its user_data store). */
    private static JSONObject appCheck(JSONObject body) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("AppId", "hbc");
        data.put("Token", md5(body.optString("uuid") + body.optString("salt") + SIGN_KEY));
        return ok(data);
    }

    /** Page info of one page url, with ModuleContent = the page's HTML template. */
    private static JSONObject pageCheck(JSONObject body) throws JSONException, IOException {
        String url = body.optString("Url");
        JSONObject pages = readJson(assets().resolve("PageInfoList.txt"));
        JSONObject own = readJson(data().resolve("hybrid/PageInfoList.json"));
        JSONObject entry = own.has("page" + url) ? own.getJSONObject("page" + url) : pages.optJSONObject("page" + url);
        if (entry == null) {
            return fail("页面不存在");
        }
        JSONObject answer = new JSONObject(entry.toString());
        JSONObject info = answer.getJSONObject("data");
        Path template = findFile(info.getString("ModuleFileName"));
        info.put("ModuleContent", template == null ? "" : Files.readString(template, StandardCharsets.UTF_8));
        return answer;
    }

    /** The system settings; AppStatus from appStatus when set. */
    private static JSONObject systemSet(JSONObject body) throws JSONException, IOException {
        JSONObject answer = readJson(assets().resolve("SystemSet.txt"));
        if (appStatus != null) {
            answer.getJSONObject("data").put("AppStatus", appStatus);
        }
        return answer;
    }

    /** Plain files under /hybrid/ (templates, icons, PageSDK files, the server's own pages). */
    private static ParkServer.Answer file(ParkServer.Request request) throws IOException {
        String rel = URLDecoder.decode(request.path.substring("/hybrid/".length()).replace("+", "%2B"), StandardCharsets.UTF_8);
        Path path = findFile(rel);
        if (path == null) {
            return ParkServer.Answer.notFound();
        }
        return new ParkServer.Answer(200, contentType(rel), Files.readAllBytes(path));
    }

    /** A file of the web folder: the server's own first, then what the app ships. */
    static Path findFile(String rel) {
        for (Path root : new Path[] {data().resolve("hybrid/web"), assets().resolve("sources")}) {
            Path base = root.toAbsolutePath().normalize();
            Path path = base.resolve(rel).normalize();
            if (path.startsWith(base) && Files.isRegularFile(path)) {
                return path;
            }
        }
        return null;
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "js":
                return "application/javascript; charset=utf-8";
            case "json":
            case "txt":
                return "application/json; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "zip":
                return "application/zip";
            default:
                return "application/octet-stream";
        }
    }

    // ---------------------------------------------------------------- signing and answers

    /** Checks the request's "value" and its sign over signFields, then lets api answer. */
    static ParkServer.Handler signed(String signFields, Api api) {
        return request -> {
            String value = request.params.get("value");
            JSONObject answer;
            if (value == null || value.isEmpty()) {
                answer = fail("缺少参数");
            } else {
                JSONObject body;
                try {
                    body = new JSONObject(value);
                } catch (JSONException e) {
                    body = null;
                }
                if (body == null) {
                    answer = fail("参数格式错误");
                } else if (!sign(body, signFields).equals(body.optString("sign"))) {
                    answer = fail("签名错误");
                } else {
                    answer = api.answer(body);
                }
            }
            return ParkServer.Answer.json(answer.toString());
        };
    }

    /** The sign as tool.Function.dataSign makes it from the same fields. */
    static String sign(JSONObject body, String signFields) throws JSONException {
        List<String> fields = Arrays.asList(signFields.split(","));
        List<String> strList = new ArrayList<>();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"sign".equals(key)) {
                strList.add(key + "|" + body.getString(key));
            }
        }
        Collections.sort(strList);
        String signstr = "";
        for (String arr : strList) {
            String[] tmparr = arr.split("\\|");
            if (fields.contains(tmparr[0])) {
                signstr += tmparr[0] + "=" + (tmparr.length > 1 ? tmparr[1].replace("\"", "") : "") + "&";
            }
        }
        if (!signstr.isEmpty()) {
            signstr = signstr.toLowerCase().substring(0, signstr.length() - 1);
        }
        return md5(md5(SIGN_KEY + signstr) + SIGN_KEY);
    }

    static JSONObject ok(Object data) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("status", "1");
        answer.put("info", "");
        answer.put("data", data);
        return answer;
    }

    static JSONObject fail(String info) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("status", "0");
        answer.put("info", info);
        answer.put("data", "");
        return answer;
    }

    static JSONObject readJson(Path path) throws IOException, JSONException {
        return new JSONObject(Files.readString(path, StandardCharsets.UTF_8));
    }

    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
