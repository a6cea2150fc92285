/*
 * Park server stand-in: the mini-app server under MainApplication.MiniAppServerUrl
 * (http://127.0.0.1:8090/miniapp/), not the real one. Calls are signed GETs like the hybrid API
 * (tool.Function.dataSign, "?value=..."), answers {status, info, data}.
 * Data in stubs/server/data/miniapp: apps.json {AppId: AppSecret}, projects.json
 * {MiniAppId: {VerNo, VerNum}}, and one folder per mini-app (MiniAppInfo.json + a page per tab),
 * served as a zip built at request time whose entries sit under "<MiniAppId>/".
 */
package parkserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MiniAppApi {

    private MiniAppApi() {
    }

    static void register(ParkServer server) {
        server.route("/miniapp/api/v1/users/gettoken", HybridApi.signed("AppId,AppSecret", MiniAppApi::getToken));
        server.route("/miniapp/api/v1/projectversion/getcurrentver", HybridApi.signed("ProjectId,AppId,AppSecret", MiniAppApi::currentVersion));
        server.routePrefix("/miniapp/files/", MiniAppApi::zip);
    }

    private static Path folder() {
        return HybridApi.data().resolve("miniapp");
    }

    /** The token of an app (the same for every call, so a cached token stays valid). */
    private static String token(String appId) {
        return HybridApi.md5("miniapp:" + appId + HybridApi.SIGN_KEY);
    }

    /** {AppId, AppSecret} → data.Token. */
    private static JSONObject getToken(JSONObject body) throws JSONException, IOException {
        String appId = body.optString("AppId");
        JSONObject apps = HybridApi.readJson(folder().resolve("apps.json"));
        if (appId.isEmpty() || !apps.optString(appId).equals(body.optString("AppSecret"))) {
            return HybridApi.fail("AppId或AppSecret错误");
        }
        JSONObject data = new JSONObject();
        data.put("Token", token(appId));
        return HybridApi.ok(data);
    }

    /** {ProjectId, AppId, Token} → data {FilePath (the zip's URL), VerNum, VerNo}. */
    private static JSONObject currentVersion(JSONObject body) throws JSONException, IOException {
        if (!token(body.optString("AppId")).equals(body.optString("Token"))) {
            return HybridApi.fail("Token无效，请重新获取");
        }
        String projectId = body.optString("ProjectId");
        JSONObject project = HybridApi.readJson(folder().resolve("projects.json")).optJSONObject(projectId);
        if (project == null) {
            return HybridApi.fail("小程序不存在");
        }
        JSONObject data = new JSONObject();
        data.put("FilePath", "http://127.0.0.1:" + Integer.getInteger("park.port", 8090) + "/miniapp/files/" + projectId + ".zip");
        data.put("VerNum", project.getString("VerNum"));
        data.put("VerNo", project.getInt("VerNo"));
        return HybridApi.ok(data);
    }

    /** GET miniapp/files/<MiniAppId>.zip: the mini-app's folder, zipped under "<MiniAppId>/". */
    private static ParkServer.Answer zip(ParkServer.Request request) throws IOException {
        String name = request.path.substring("/miniapp/files/".length());
        if (!name.matches("[A-Za-z0-9_-]+\\.zip")) {
            return ParkServer.Answer.notFound();
        }
        String id = name.substring(0, name.length() - ".zip".length());
        Path dir = folder().resolve(id);
        if (!Files.isDirectory(dir)) {
            return ParkServer.Answer.notFound();
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(id + "/" + dir.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return new ParkServer.Answer(200, "application/zip", bytes.toByteArray());
    }
}
