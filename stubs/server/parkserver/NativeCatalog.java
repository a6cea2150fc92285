/*
 * Part of the park server stand-in (not the park's real server): the read-only catalogue of the
 * native screens, served from the seed data under stubs/server/data/native/. Bases (as the app's
 * string resources give them): /platform (service_platform_url), one per venue (/aquarium,
 * /skatingrink, /flyingclub, /dinosaur, /magic, /fastercar) and /cinema. Under every base:
 * "upload/<image>", "ticketPic@3x.png" and the plain HTML pages the screens load.
 */
package parkserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static parkserver.NativeSupport.fail;
import static parkserver.NativeSupport.find;
import static parkserver.NativeSupport.htmlPage;
import static parkserver.NativeSupport.image;
import static parkserver.NativeSupport.input;
import static parkserver.NativeSupport.list;
import static parkserver.NativeSupport.ok;
import static parkserver.NativeSupport.page;
import static parkserver.NativeSupport.pick;
import static parkserver.NativeSupport.seed;
import static parkserver.NativeSupport.str;

final class NativeCatalog {

    static final String[] VENUES = {"aquarium", "skatingrink", "flyingclub", "dinosaur", "magic", "fastercar"};

    final JSONObject service = seed("service");
    final JSONObject platform = seed("platform");
    final JSONObject cinema = seed("cinema");
    final Map<String, JSONObject> venues = new LinkedHashMap<>();
    private final NativeApi api;

    NativeCatalog(NativeApi api) {
        this.api = api;
        for (String venue : VENUES) {
            venues.put(venue, seed(venue));
        }
    }

    void register(ParkServer server) {
        server.routePrefix("/platform", request -> platform(rest(request, "/platform"), request));
        server.routePrefix("/cinema", request -> cinema(rest(request, "/cinema"), request));
        for (String venue : VENUES) {
            // A prefix without the "/": a few screens append "api/..." to the venue base directly.
            server.routePrefix("/" + venue, request -> venue(venues.get(venue), rest(request, "/" + venue), request));
        }
    }

    /** The path under a base, lower case, without leading or trailing "/". */
    static String rest(ParkServer.Request request, String prefix) {
        String rest = request.path.substring(prefix.length()).toLowerCase(Locale.ROOT);
        while (rest.startsWith("/")) rest = rest.substring(1);
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        return rest;
    }

    /** Images and the ticket picture, under every base. */
    private ParkServer.Answer file(String rest, ParkServer.Request request) throws Exception {
        if (rest.startsWith("upload/")) {
            String name = request.path.substring(request.path.toLowerCase(Locale.ROOT).lastIndexOf("upload/") + 7);
            return image(name);
        }
        if (rest.equals("ticketpic@3x.png")) {
            return image("ticketPic@3x.png");
        }
        return ParkServer.Answer.notFound();
    }

    /** Title and HTML of a page "articles/<kind>/<id>" from a list of rows with Id, Title, Html. */
    private static ParkServer.Answer article(JSONArray rows, String rest) {
        String id = rest.substring(rest.lastIndexOf('/') + 1);
        JSONObject row = find(rows, "Id", id);
        if (row == null) {
            return ParkServer.Answer.notFound();
        }
        return htmlPage(row.optString("Title", row.optString("Name")), row.optString("Html"));
    }

    private static List<JSONObject> rows(JSONArray list, String flag) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.optJSONObject(i);
            if (row != null && (flag == null || row.optBoolean(flag))) {
                out.add(row);
            }
        }
        return out;
    }

    private static JSONArray picked(List<JSONObject> rows, String... names) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            out.put(pick(row, names));
        }
        return out;
    }

    private static List<JSONObject> pickedList(List<JSONObject> rows, String... names) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : rows) {
            out.add(pick(row, names));
        }
        return out;
    }

    // ------------------------------------------------------------------ platform

    private ParkServer.Answer platform(String rest, ParkServer.Request request) throws Exception {
        JSONArray activities = list(platform, "activities");
        switch (rest) {
            case "api/hbcarticle/getstartpageactivity":
                return ok("获取成功", picked(NativeApi.startPageAd ? rows(activities, "StartPage") : new ArrayList<>(),
                        "ImagePath", "Id", "Title"));
            case "api/hbcapp/getlocation":
                return ok("获取成功", platform.getJSONObject("location"));
            case "api/hbcapp/gethotline":
                return ok("获取成功", platform.getJSONObject("hotline"));
            case "api/hbccinemas/getcinemas":
                return ok("获取成功", picked(rows(list(platform, "cinemas"), null), "Name", "Address", "Id", "Tel"));
            case "api/hbccinemas/getdetail": {
                JSONObject row = find(list(platform, "cinemas"), "Id", str(input(request), "Id"));
                if (row == null) return fail("影院不存在");
                return ok("获取成功", pick(row, "Id", "CinemaId", "CinemaName", "Name", "Address", "Tel", "ValidPeriod",
                        "CinemaNo", "BuyNumLimit", "HandleFee", "PlayPeriod", "ForbidRefundMin", "SellTimeLimit"));
            }
            case "api/hbccustomized/getlist":
                return ok("获取成功", picked(rows(list(platform, "customized"), null), "Title", "Summary", "Tel", "Id", "CoverPath"));
            case "api/hbccustomized/getdetail": {
                JSONObject row = find(list(platform, "customized"), "Id", str(input(request), "Id"));
                if (row == null) return fail("该定制服务不存在");
                return ok("获取成功", pick(row, "Id", "ListAblum", "Title", "Tel", "Info"));
            }
            case "api/hbcarticle/getpromotionsactivity":
                return ok("获取成功", picked(rows(activities, "Banner"), "ImagePath", "Id", "Title"));
            case "api/hbcarticle/getpromotionspagelist":
                return page(input(request), pickedList(rows(activities, "Promotion"), "Id", "Title", "Author", "Source", "ImagePath", "Tag"));
            case "api/hbcarticle/getintegralrule":
                return ok("获取成功", list(platform, "integralRules"));
            case "api/hbcmerchant/getcategory":
                return ok("获取成功", picked(rows(list(platform, "merchantCategories"), null), "ImgPath", "Name", "Id"));
            case "api/hbcmerchant/getreclist":
                return ok("获取成功", picked(rows(list(platform, "merchants"), "Rec"), "Logo", "Id", "Name"));
            case "api/hbcmerchant/getpagedlist":
                return merchants(input(request));
            case "api/hbcmerchant/getdetail": {
                JSONObject row = find(list(platform, "merchants"), "Id", str(input(request), "Id"));
                if (row == null) return fail("商家不存在");
                return ok("获取成功", pick(row, "Id", "ListAblum", "Name", "Location", "Tel", "Introduction", "LatestOffers", "Score"));
            }
            case "api/hbcmerchant/getdetailatlas": {
                JSONObject row = find(list(platform, "merchants"), "Id", str(input(request), "Id"));
                if (row == null) return fail("商家不存在");
                return ok("获取成功", row.getJSONArray("Atlas"));
            }
            case "api/hbcpointsmall/gettickets":
                return ok("获取成功", picked(rows(list(platform, "pointsTickets"), null), "CoverPath", "Name", "Id", "Integral", "IntegralPrice"));
            case "api/hbcpointsmall/getgiftpagelist":
                return page(input(request), pickedList(rows(list(platform, "gifts"), null), "CoverPath", "Name", "Id", "Integral", "IntegralPrice"));
            case "api/hbcpointsmall/getdetail": {
                // Tickets and gifts are numbered apart: Type "ticket" or "gift" says which list.
                JSONObject in = input(request);
                String type = str(in, "Type");
                JSONObject row = type.equals("ticket") ? find(list(platform, "pointsTickets"), "Id", str(in, "Id"))
                        : type.equals("gift") ? find(list(platform, "gifts"), "Id", str(in, "Id")) : null;
                if (row == null) return fail("该商品不存在");
                return ok("获取成功", pick(row, "Id", "Name", "CoverPath", "Integral", "IntegralPrice", "Summary"));
            }
            case "api/hbchelp/getpagedlist":
                return page(input(request), rows(list(platform, "helps"), null));
            case "api/hbcfeedback/submitdata":
                return api.feedback(input(request));
            case "about/protocol":
            case "about/wifi": {
                JSONObject doc = platform.getJSONObject("pages").getJSONObject(rest.substring(6));
                return htmlPage(doc.getString("Title"), doc.getString("Html"));
            }
            default:
                if (rest.startsWith("articles/activity/")) return article(activities, rest);
                if (rest.startsWith("articles/cinema/")) return article(list(platform, "cinemas"), rest);
                return file(rest, request);
        }
    }

    /** Merchants by Floor ("" = all), CategoryId ("0"/"" = all), Keyword (in the name) and Rank (score, comments, newest). */
    private ParkServer.Answer merchants(JSONObject in) throws Exception {
        String floor = str(in, "Floor");
        String category = str(in, "CategoryId");
        String keyword = str(in, "Keyword").trim();
        String rank = str(in, "Rank");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows(list(platform, "merchants"), null)) {
            if (!floor.isEmpty() && !floor.equalsIgnoreCase(row.optString("Floor"))) continue;
            if (!category.isEmpty() && !category.equals("0") && !category.equals(row.optString("CategoryId"))) continue;
            if (!keyword.isEmpty() && !row.optString("Name").contains(keyword)) continue;
            found.add(row);
        }
        if (rank.contains("评")) {
            found.sort(Comparator.comparingDouble((JSONObject row) -> row.optDouble("Score")).reversed());
        } else if (rank.contains("人气")) {
            found.sort(Comparator.comparingInt((JSONObject row) -> -api.commentCount(row.optString("Id"), "1")));
        } else if (rank.contains("最新")) {
            found.sort(Comparator.comparingInt((JSONObject row) -> -row.optInt("Id")));
        }
        return page(in, pickedList(found, "ImagePath", "Name", "Location", "Score", "Id"));
    }

    // ------------------------------------------------------------------ venues

    private ParkServer.Answer venue(JSONObject venue, String rest, ParkServer.Request request) throws Exception {
        JSONArray articles = list(venue, "articles");
        JSONArray activities = list(venue, "activities");
        switch (rest) {
            case "api/hbcads/getadslist":
                return ok("获取成功", list(venue, "ads"));
            case "api/hbcads/getadsablum":
                return ok("获取成功", list(venue, "adsAblum"));
            case "api/hbcarticle/getindexrecarticle":
                return ok("获取成功", picked(rows(articles, "Rec"), "ImagePath", "Id", "Title", "Info"));
            case "api/hbcarticle/getindexrecactivity":
                return ok("获取成功", picked(rows(activities, "Rec"), "Id", "ImagePath", "Title"));
            case "api/hbcarticle/getarticlepagelist":
                return page(input(request), pickedList(rows(articles, null), "AddTime", "Author", "Title", "Id", "ImagePath", "Info"));
            case "api/hbcarticle/getsouveniractivity":
                return ok("获取成功", picked(rows(activities, "Souvenir"), "ImagePath", "Id", "Title"));
            case "api/hbcticket/getticketlist":
                return ok("获取成功", list(venue, "tickets"));
            case "api/hbcticket/getticketprompt":
                if (!venue.has("ticketPrompt")) return fail("暂无购票提示");
                return ok("获取成功", venue.getJSONObject("ticketPrompt"));
            case "api/hbcreservehelicopters/gethelicopterslist":
                return ok("获取成功", list(venue, "helicopters"));
            case "api/hbcproduct/getproductbyid": {
                JSONObject product = product(venue, str(input(request), "Id"));
                if (product == null) return fail("商品不存在");
                return ok("获取成功", pick(product, "Id", "ListAblum", "IsShelves", "Name", "Description", "OldPrice", "Price",
                        "Tags", "Image", "Summary"));
            }
            case "api/hbcproduct/getproductlist": {
                List<JSONObject> categories = new ArrayList<>();
                for (JSONObject category : rows(list(venue, "productCategories"), null)) {
                    JSONObject out = new JSONObject();
                    out.put("CategoryName", category.getString("CategoryName"));
                    out.put("ListProduct", picked(rows(category.getJSONArray("ListProduct"), null),
                            "Image", "Name", "Summary", "Id", "OldPrice", "Price"));
                    categories.add(out);
                }
                return page(input(request), categories);
            }
            case "api/hbccourse/getcourselist":
                return ok("获取成功", list(venue, "courses"));
            case "api/hbccourse/coursesubscribe":
                return api.courseSubscribe(venue, input(request));
            default:
                if (rest.startsWith("articles/activity/")) return article(activities, rest);
                if (rest.startsWith("articles/knowledge/")) return article(articles, rest);
                return file(rest, request);
        }
    }

    static JSONObject product(JSONObject venue, String id) throws Exception {
        JSONArray categories = list(venue, "productCategories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject row = find(categories.getJSONObject(i).optJSONArray("ListProduct"), "Id", id);
            if (row != null) return row;
        }
        return null;
    }

    // ------------------------------------------------------------------ cinema

    private ParkServer.Answer cinema(String rest, ParkServer.Request request) throws Exception {
        JSONArray movies = list(cinema, "movies");
        switch (rest) {
            case "api/hbcticket/getmovielist": {
                String cinemaId = str(input(request), "Id");
                if (find(list(platform, "cinemas"), "Id", cinemaId) == null) return fail("影院不存在");
                List<JSONObject> showing = new ArrayList<>();
                for (JSONObject movie : rows(movies, null)) {
                    JSONArray in = movie.optJSONArray("CinemaIds");
                    for (int i = 0; in != null && i < in.length(); i++) {
                        if (in.optString(i).equals(cinemaId)) showing.add(movie);
                    }
                }
                return ok("获取成功", picked(showing, "No", "Name", "CoverPath", "Summary", "Score", "Long", "Id", "CineMovieId"));
            }
            case "api/hbcticket/getdetail": {
                JSONObject movie = find(movies, "Id", str(input(request), "Id"));
                if (movie == null) return fail("影片不存在");
                return ok("获取成功", pick(movie, "Name", "EnName", "CoverPath", "FileCover", "FileTrailer", "Score", "Long",
                        "ReleaseTime", "Tags", "Area", "Attributes", "Introduction", "Lang", "Subtitles", "ListAblum",
                        "ListActors", "Id"));
            }
            default:
                return file(rest, request);
        }
    }

    // ------------------------------------------------------------------ names for the member lists

    /** Name and introduction of what a comment or subscription is about (Type 0 venue, 1 shop, 2 movie). */
    JSONObject target(String type, String channelId) {
        JSONObject row;
        if (type.equals("1")) {
            row = find(list(platform, "merchants"), "Id", channelId);
        } else if (type.equals("2")) {
            row = find(list(cinema, "movies"), "Id", channelId);
        } else {
            row = find(list(service, "channels"), "Id", channelId);
        }
        return row == null ? new JSONObject() : row;
    }
}
