/*
 * Part of the park server stand-in (not the park's real server): the native screens' API under
 * service_url ("api/..."): members, SMS codes, avatars, comments, subscriptions, orders, shopping
 * carts, points and sign-in, system messages; plus the two writes under other bases (feedback on
 * the platform, course booking at the skating rink). State lives in memory for one server run;
 * members come only from Register. Answers are {Status ("1"/"0"), Info, Obj[, TotalCount]}.
 * The catalogue (platform, venues, cinema) is NativeCatalog; the ticket partner is PartnerApi.
 */
package parkserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static parkserver.NativeSupport.dbl;
import static parkserver.NativeSupport.digits;
import static parkserver.NativeSupport.fail;
import static parkserver.NativeSupport.find;
import static parkserver.NativeSupport.input;
import static parkserver.NativeSupport.list;
import static parkserver.NativeSupport.now;
import static parkserver.NativeSupport.num;
import static parkserver.NativeSupport.ok;
import static parkserver.NativeSupport.page;
import static parkserver.NativeSupport.str;

public final class NativeApi {

    /**
     * service_url's path: the app puts "/ticketPic@3x.png" after service_url, and a request for
     * "//ticketPic@3x.png" at the root would never reach a handler.
     */
    static final String BASE = "/service";

    /** The text of the last text message sent to a phone (the host's phone reads it: step sms:ID). */
    public static volatile String lastTextMessage;

    /** Whether the platform has a start-page ad running; tests switch it off (LogoActivity's other branch). */
    public static volatile boolean startPageAd = true;

    private static final String NOT_LOGGED_IN = "登录已失效，请重新登录";
    /** Channel ids (1..7) of the member flags IsAquarium ... IsFasterCar. */
    private static final String[][] FLAGS = {{"IsAquarium", "1"}, {"IsMovie", "2"}, {"IsSkatingRink", "3"},
            {"IsFlyingClub", "4"}, {"IsDinosaur", "5"}, {"IsMagic", "6"}, {"IsFasterCar", "7"}};

    private final NativeCatalog catalog;
    private final Object lock = new Object();
    private int nextId = 1;

    private final List<JSONObject> members = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final List<JSONObject> subscriptions = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> carts = new ArrayList<>();
    private final List<JSONObject> credits = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> courseBookings = new ArrayList<>();
    private int orderSeq = 0;

    private NativeApi() {
        catalog = new NativeCatalog(this);
        // Each venue's seed comments (oldest first), as visitors left them.
        try {
            for (JSONObject venue : catalog.venues.values()) {
                JSONArray seeded = list(venue, "comments");
                for (int i = 0; i < seeded.length(); i++) {
                    JSONObject c = new JSONObject(seeded.getJSONObject(i).toString());
                    c.put("Id", nextId++);
                    c.put("UserId", 0);
                    c.put("ChannelId", venue.optString("ChannelId"));
                    c.put("Type", "0");
                    comments.add(c);
                }
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the native API, its catalogue and the ticket partner. */
    public static void register(ParkServer server) {
        NativeApi api = new NativeApi();
        api.catalog.register(server);
        PartnerApi.register(server, api.catalog);
        api.route(server, "/api/Member/Login", api::login);
        api.route(server, "/api/SendSms/SendSmsCode", api::sendSms);
        api.route(server, "/api/Member/Register", api::registerMember);
        api.route(server, "/api/Member/RetrievePwd", api::retrievePwd);
        api.route(server, "/api/Member/PerfectInformation", api::perfectInformation);
        api.routeRaw(server, "/Home/Avatars", api::avatar);
        api.route(server, "/api/Comment/GetFormatPageList", in -> api.commentPage(in, "0"));
        api.route(server, "/api/Comment/GetExtendPageList", in -> api.commentPage(in, str(in, "Type")));
        api.route(server, "/api/Comment/AddComment", api::addComment);
        api.route(server, "/api/Comment/MyComment", api::myComments);
        api.route(server, "/api/Comment/DelByIds", in -> api.deleteOwn(in, api.comments));
        api.route(server, "/api/Subscription/AddSubscription", api::subscribe);
        api.route(server, "/api/Subscription/MySubscription", api::mySubscriptions);
        api.route(server, "/api/Subscription/DelByIds", in -> api.deleteOwn(in, api.subscriptions));
        api.route(server, "/api/Orders/CreateOrder", api::createOrder);
        api.route(server, "/api/Orders/ChangeStatus", api::changeStatus);
        api.route(server, "/api/Orders/GetInfo", api::orderInfo);
        api.route(server, "/api/Orders/GetOrderList", api::orderList);
        api.route(server, "/api/Orders/DelById", api::deleteOrder);
        api.route(server, "/api/ShopCart/AddShopCart", api::addToCart);
        api.route(server, "/api/ShopCart/MyShopCart", api::myCart);
        api.route(server, "/api/ShopCart/DelAllShopCart", in -> api.deleteOwn(in, api.carts));
        api.route(server, "/api/CreditsLog/MyCreditsLog", api::myCredits);
        api.route(server, "/api/CreditsLog/SignInDay", api::signInDay);
        api.route(server, "/api/CreditsLog/SignIn", api::signIn);
        api.route(server, "/api/SysMsg/GetPageList", api::messagePage);
        api.route(server, "/api/SysMsg/ChangeRead", api::changeRead);
        server.route(BASE + "/ticketPic@3x.png", request -> NativeSupport.image("ticketPic@3x.png"));
        server.routePrefix(BASE + "/upload/", api::upload);
    }

    private interface JsonHandler {
        ParkServer.Answer handle(JSONObject in) throws Exception;
    }

    private void route(ParkServer server, String path, JsonHandler handler) {
        server.route(BASE + path, request -> {
            JSONObject in = input(request);
            synchronized (lock) {
                return handler.handle(in);
            }
        });
    }

    private void routeRaw(ParkServer server, String path, ParkServer.Handler handler) {
        server.route(BASE + path, request -> {
            synchronized (lock) {
                return handler.handle(request);
            }
        });
    }

    // ------------------------------------------------------------------ members

    private JSONObject member(String field, String value) {
        for (JSONObject m : members) {
            if (m.optString(field).equals(value)) return m;
        }
        return null;
    }

    /** The member whose current HbToken the request carries (HbToken or HBToken), or null. */
    private JSONObject auth(JSONObject in) {
        String token = str(in, "HbToken");
        return token.isEmpty() ? null : member("HbToken", token);
    }

    private JSONObject memberView(JSONObject m) throws Exception {
        JSONObject out = new JSONObject(m.toString());
        out.remove("Password");
        for (String[] flag : FLAGS) {
            boolean joined = false;
            for (JSONObject s : subscriptions) {
                joined |= s.optInt("UserId") == m.optInt("Id") && s.optString("Type").equals("0")
                        && s.optString("ChannelId").equals(flag[1]);
            }
            out.put(flag[0], joined);
        }
        return out;
    }

    private ParkServer.Answer login(JSONObject in) throws Exception {
        JSONObject m = member("Phone", str(in, "Phone"));
        if (m == null || !m.optString("Password").equalsIgnoreCase(str(in, "Password"))) {
            return fail("手机号或密码错误");
        }
        m.put("HbToken", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT));
        m.put("LastLogin", now());
        m.put("LogonCount", m.optInt("LogonCount") + 1);
        return ok("登录成功", memberView(m));
    }

    private ParkServer.Answer sendSms(JSONObject in) throws Exception {
        String phone = str(in, "Phone").trim();
        if (phone.isEmpty()) return fail("请输入手机号");
        String code = digits(6);
        smsCodes.put(phone, code);
        // the text message the member's phone receives (the SMS gateway's part)
        lastTextMessage = "您的验证码是 " + code;
        System.out.println("[park server] SMS to " + phone + ": " + lastTextMessage);
        JSONObject obj = new JSONObject();
        obj.put("Salt", code);
        return ok("验证码已发送", obj);
    }

    private ParkServer.Answer registerMember(JSONObject in) throws Exception {
        String phone = str(in, "Phone").trim();
        if (phone.isEmpty() || str(in, "Password").isEmpty()) return fail("请输入手机号和密码");
        if (member("Phone", phone) != null) return fail("该手机号已注册");
        int id = nextId++;
        JSONObject m = new JSONObject();
        m.put("Id", id);
        m.put("HbToken", "");
        m.put("UserName", phone);
        m.put("Name", str(in, "Name").isEmpty() ? phone : str(in, "Name"));
        m.put("Sex", true);
        m.put("Phone", phone);
        m.put("Password", str(in, "Password"));
        m.put("Area", "");
        m.put("Integral", 0);
        m.put("IsDelete", false);
        m.put("LastLogin", "");
        m.put("LogonCount", 0);
        m.put("Token", "");
        m.put("IsPush", true);
        m.put("CreateTime", now());
        m.put("HeadPhoto", catalog.service.getString("defaultAvatar"));
        m.put("InviteCode", String.format("%06d", 100000 + id));
        m.put("InvitedBy", str(in, "InviteCode"));
        members.add(m);
        JSONObject welcome = catalog.service.getJSONObject("welcome");
        message(id, "1", welcome.getString("Title"), welcome.getString("Info"), "", "", "");
        return ok("注册成功", "");
    }

    private ParkServer.Answer retrievePwd(JSONObject in) throws Exception {
        JSONObject m = member("Phone", str(in, "Phone").trim());
        if (m == null) return fail("该手机号未注册");
        if (str(in, "Password").isEmpty()) return fail("请输入新密码");
        m.put("Password", str(in, "Password"));
        m.put("HbToken", "");
        return ok("密码已重置，请重新登录", "");
    }

    private ParkServer.Answer perfectInformation(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null || !str(in, "Id").equals(m.optString("Id"))) return fail(NOT_LOGGED_IN);
        for (String field : new String[] {"Name", "Sex", "Area"}) {
            if (NativeSupport.has(in, field)) {
                String value = str(in, field);
                m.put(field, field.equals("Sex") ? (Object) Boolean.valueOf(value) : value);
            }
        }
        return ok("修改成功", "");
    }

    /** Multipart upload (fields "uid" and "file"): stores the image, answers its path. */
    private ParkServer.Answer avatar(ParkServer.Request request) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        multipart(request, parts, fileNames);
        String uid = parts.containsKey("uid") ? new String(parts.get("uid"), StandardCharsets.UTF_8).trim() : "";
        JSONObject m = member("Id", uid);
        if (m == null) return fail("用户不存在");
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) return fail("请选择图片");
        String name = fileNames.getOrDefault("file", "");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".png";
        String path = "/upload/avatar/" + uid + "-" + (uploads.size() + 1) + ext;
        uploads.put(path.toLowerCase(Locale.ROOT), file);
        m.put("HeadPhoto", path);
        return ok("上传成功", path);
    }

    private static void multipart(ParkServer.Request request, Map<String, byte[]> parts, Map<String, String> fileNames) {
        String type = request.contentType == null ? "" : request.contentType;
        int at = type.indexOf("boundary=");
        if (at < 0) return;
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            int dataEnd = next - 2; // the CRLF before the delimiter
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, headersEnd + 4, Math.max(0, dataEnd - headersEnd - 4));
            if (name != null) {
                parts.put(name, data.toByteArray());
                if (fileName != null) fileNames.put(name, fileName);
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        for (String piece : headers.split("[;\r\n]")) {
            String p = piece.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith(key + "=")) {
                return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Uploaded avatars and the seed images under service_url ("upload/..."). */
    private ParkServer.Answer upload(ParkServer.Request request) throws Exception {
        String path = request.path.substring(BASE.length());
        synchronized (lock) {
            byte[] file = uploads.get(path.toLowerCase(Locale.ROOT));
            if (file != null) {
                return new ParkServer.Answer(200, NativeSupport.contentType(path), file);
            }
        }
        return NativeSupport.image(path.substring("/upload/".length()));
    }

    // ------------------------------------------------------------------ comments and subscriptions

    int commentCount(String channelId, String type) {
        synchronized (lock) {
            int n = 0;
            for (JSONObject c : comments) {
                if (c.optString("ChannelId").equals(channelId) && c.optString("Type").equals(type)) n++;
            }
            return n;
        }
    }

    private ParkServer.Answer commentPage(JSONObject in, String type) throws Exception {
        String channelId = str(in, "ChannelId");
        String t = type.isEmpty() ? "0" : type;
        List<JSONObject> rows = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            JSONObject c = comments.get(i);
            if (c.optString("ChannelId").equals(channelId) && c.optString("Type").equals(t)) {
                rows.add(NativeSupport.pick(c, "Id", "UName", "UPhoto", "StarLevel", "Contents", "CreateTime"));
            }
        }
        return page(in, rows);
    }

    private ParkServer.Answer addComment(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        if (str(in, "Contents").trim().isEmpty()) return fail("请输入评论内容");
        JSONObject c = new JSONObject();
        c.put("Id", nextId++);
        c.put("UserId", m.getInt("Id"));
        c.put("ChannelId", str(in, "ChannelId"));
        c.put("Type", str(in, "Type").isEmpty() ? "0" : str(in, "Type"));
        c.put("StarLevel", str(in, "StarLevel"));
        c.put("Contents", str(in, "Contents"));
        c.put("UName", str(in, "UName"));
        c.put("UPhoto", str(in, "UPhoto"));
        c.put("CreateTime", now());
        comments.add(c);
        return ok("评论成功", "");
    }

    private ParkServer.Answer myComments(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            JSONObject c = comments.get(i);
            if (c.optInt("UserId") != m.getInt("Id")) continue;
            JSONObject row = NativeSupport.pick(c, "Contents", "ChannelId", "CreateTime", "Type", "StarLevel", "Id");
            row.put("Name", catalog.target(c.optString("Type"), c.optString("ChannelId")).optString("Name"));
            rows.add(row);
        }
        return page(in, rows);
    }

    /** Deletes the member's own rows named in Ids ("a,b"). */
    private ParkServer.Answer deleteOwn(JSONObject in, List<JSONObject> rows) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        List<String> ids = Arrays.asList(str(in, "Ids").split(","));
        int removed = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject row = rows.get(i);
            if (row.optInt("UserId") == m.getInt("Id") && ids.contains(row.optString("Id"))) {
                rows.remove(i);
                removed++;
            }
        }
        return removed == 0 ? fail("删除失败，记录不存在") : ok("删除成功", "");
    }

    private ParkServer.Answer subscribe(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        String type = str(in, "Type").isEmpty() ? "0" : str(in, "Type");
        String channelId = str(in, "ChannelId");
        for (JSONObject s : subscriptions) {
            if (s.optInt("UserId") == m.getInt("Id") && s.optString("Type").equals(type)
                    && s.optString("ChannelId").equals(channelId)) {
                return fail("您已经订阅过了");
            }
        }
        JSONObject s = new JSONObject();
        s.put("Id", nextId++);
        s.put("UserId", m.getInt("Id"));
        s.put("ChannelId", channelId);
        s.put("Type", type);
        s.put("CreateTime", now());
        subscriptions.add(s);
        // a system message naming what was subscribed (SystemMessage opens it: "8" = merchant)
        String name = catalog.target(type, channelId).optString("Name");
        if (type.equals("0")) message(m.getInt("Id"), "1", "订阅成功", "您已订阅" + name, channelId, "", "");
        if (type.equals("1")) message(m.getInt("Id"), "1", "订阅成功", "您已关注商家" + name, "8", channelId, "");
        return ok("订阅成功", "");
    }

    private ParkServer.Answer mySubscriptions(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            JSONObject s = subscriptions.get(i);
            if (s.optInt("UserId") != m.getInt("Id")) continue;
            JSONObject target = catalog.target(s.optString("Type"), s.optString("ChannelId"));
            JSONObject row = NativeSupport.pick(s, "Type", "ChannelId", "CreateTime", "Id");
            row.put("Name", target.optString("Name"));
            row.put("Introduction", target.optString("Introduction"));
            rows.add(row);
        }
        return page(in, rows);
    }

    // ------------------------------------------------------------------ orders

    private JSONObject order(String orderNo) {
        for (JSONObject o : orders) {
            if (o.optString("OrderNo").equals(orderNo)) return o;
        }
        return null;
    }

    private ParkServer.Answer createOrder(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        JSONArray products = in.optJSONArray("ListProduct");
        // a cinema order (Category set) may hold only its seats, its snacks being the products
        if ((products == null || products.length() == 0) && str(in, "Category").isEmpty()) return fail("订单中没有商品");
        if (products == null) products = new JSONArray();
        int useIntegral = num(in, "UseIntegral", 0);
        if (useIntegral > m.optInt("Integral")) return fail("积分不足");
        int id = nextId++;
        orderSeq++;
        JSONObject o = new JSONObject();
        o.put("Id", id);
        o.put("OrderNo", LocalDate.now().toString().replace("-", "") + String.format("%06d", orderSeq));
        o.put("UserId", m.getInt("Id"));
        o.put("UName", str(in, "UName"));
        o.put("UPhoneNo", str(in, "UPhoneNo"));
        o.put("PayTypes", str(in, "PayTypes"));
        o.put("TotalPrice", in.opt("TotalPrice") == null ? 0 : in.opt("TotalPrice"));
        o.put("Type", str(in, "Type"));
        o.put("ExpandId", str(in, "ExpandId"));
        o.put("UseIntegral", useIntegral);
        o.put("GetIntegral", 0);
        o.put("Remark", str(in, "Remarks"));
        for (String field : new String[] {"Category", "CinemaName", "HallName", "PlayTime", "MovieName", "Exproperty", "Seat"}) {
            o.put(field, str(in, field));
        }
        o.put("Status", "0");
        o.put("RedeemCode", "");
        o.put("TradeNo", "");
        o.put("TicketFlag1", "");
        o.put("TicketFlag2", "");
        o.put("CreateTime", now());
        JSONArray list = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("OrderId", id);
            for (String field : new String[] {"ProName", "Summary", "ProCover"}) {
                row.put(field, str(p, field));
            }
            for (String field : new String[] {"ProId", "Num", "Price", "IntegralPrice", "Integral", "ProType", "ExpandId"}) {
                Object value = p.opt(field);
                row.put(field, value == null || str(p, field).isEmpty() ? 0 : value);
            }
            list.put(row);
        }
        o.put("ListHbcOrderProduct", list);
        orders.add(o);
        return ok("下单成功", o.getString("OrderNo"));
    }

    private ParkServer.Answer changeStatus(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        JSONObject o = order(str(in, "OrderNo"));
        if (o == null || o.optInt("UserId") != m.getInt("Id")) return fail("订单不存在");
        if (!o.optString("Status").equals("0")) return fail("该订单已支付");
        int useIntegral = o.optInt("UseIntegral");
        if (useIntegral > m.optInt("Integral")) return fail("积分不足");
        int getIntegral = 0;
        if (useIntegral == 0) {
            JSONArray products = o.getJSONArray("ListHbcOrderProduct");
            double cash = 0;
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                cash += dbl(p.opt("Price")) * dbl(p.opt("Num"));
            }
            getIntegral = (int) Math.floor(cash);
        }
        o.put("Status", "1");
        o.put("TradeNo", str(in, "TradeNo"));
        o.put("RedeemCode", digits(8));
        o.put("GetIntegral", getIntegral);
        if (NativeSupport.has(in, "TicketFlag1")) o.put("TicketFlag1", str(in, "TicketFlag1"));
        if (NativeSupport.has(in, "TicketFlag2")) o.put("TicketFlag2", str(in, "TicketFlag2"));
        m.put("Integral", m.optInt("Integral") - useIntegral + getIntegral);
        String channel = o.optString("ExpandId");
        if (useIntegral > 0) credit(m, "1", "积分抵扣", useIntegral, "订单" + o.getString("OrderNo") + "使用积分", channel);
        if (getIntegral > 0) credit(m, "0", "消费", getIntegral, "订单" + o.getString("OrderNo") + "消费送积分", channel);
        message(m.getInt("Id"), "2", "订单支付成功", "您的订单" + o.getString("OrderNo") + "已支付成功，兑换码：" + o.getString("RedeemCode"),
                channel, String.valueOf(o.getInt("Id")), o.getString("OrderNo"));
        return ok("支付成功", "");
    }

    private JSONObject orderView(JSONObject o) throws Exception {
        JSONObject out = new JSONObject(o.toString());
        out.remove("UserId");
        if (out.optString("TicketFlag1").isEmpty()) out.remove("TicketFlag1");
        if (out.optString("TicketFlag2").isEmpty()) out.remove("TicketFlag2");
        return out;
    }

    private ParkServer.Answer orderInfo(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        JSONObject o = order(str(in, "OrderNo"));
        if (o == null || o.optInt("UserId") != m.getInt("Id")) return fail("订单不存在");
        return ok("获取成功", orderView(o));
    }

    /** Orders of a tab: Type "0" unpaid, "1" paid and unused, "2" used (order Status the same). */
    private ParkServer.Answer orderList(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        String tab = str(in, "Type");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject o = orders.get(i);
            if (o.optInt("UserId") == m.getInt("Id") && o.optString("Status").equals(tab)) rows.add(orderView(o));
        }
        return page(in, rows);
    }

    private ParkServer.Answer deleteOrder(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        for (int i = 0; i < orders.size(); i++) {
            JSONObject o = orders.get(i);
            if (o.optString("Id").equals(str(in, "OrderId")) && o.optInt("UserId") == m.getInt("Id")) {
                orders.remove(i);
                return ok("删除成功", "");
            }
        }
        return fail("订单不存在");
    }

    // ------------------------------------------------------------------ cart

    private ParkServer.Answer addToCart(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        int count = Math.max(1, num(in, "Num", 1));
        for (JSONObject row : carts) {
            if (row.optInt("UserId") == m.getInt("Id") && row.optString("ProductId").equals(str(in, "ProductId"))
                    && row.optString("ChannelId").equals(str(in, "ChannelId"))) {
                row.put("Num", String.valueOf(row.optInt("Num") + count));
                return ok("已加入购物车", "");
            }
        }
        JSONObject row = new JSONObject();
        row.put("Id", nextId++);
        row.put("UserId", m.getInt("Id"));
        for (String field : new String[] {"ProductName", "ProductImg", "ProductId", "Remarks", "Moneys", "ChannelId"}) {
            row.put(field, str(in, field));
        }
        row.put("Num", String.valueOf(count));
        row.put("CreateTime", now());
        carts.add(row);
        return ok("已加入购物车", "");
    }

    private ParkServer.Answer myCart(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = carts.size() - 1; i >= 0; i--) {
            JSONObject row = carts.get(i);
            if (row.optInt("UserId") == m.getInt("Id")) {
                rows.add(NativeSupport.pick(row, "ProductName", "ProductImg", "ProductId", "Remarks", "Num", "Moneys", "ChannelId", "Id"));
            }
        }
        return page(in, rows);
    }

    // ------------------------------------------------------------------ points, sign-in, messages

    private void credit(JSONObject m, String types, String getTypes, int amount, String remarks, String channelId) throws Exception {
        JSONObject row = new JSONObject();
        row.put("Id", nextId++);
        row.put("UserId", m.getInt("Id"));
        row.put("Types", types);
        row.put("GetTypes", getTypes);
        row.put("CreditsNum", amount);
        row.put("CreateTime", now());
        row.put("Day", LocalDate.now().toString());
        row.put("Remarks", remarks);
        row.put("ChannelId", channelId);
        credits.add(row);
    }

    private ParkServer.Answer myCredits(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        JSONArray rows = new JSONArray();
        for (int i = credits.size() - 1; i >= 0; i--) {
            JSONObject row = credits.get(i);
            if (row.optInt("UserId") == m.getInt("Id")) {
                rows.put(NativeSupport.pick(row, "Types", "GetTypes", "CreditsNum", "CreateTime", "Remarks", "ChannelId", "Id"));
            }
        }
        return ok(rows.length() == 0 ? "暂无积分记录" : "获取成功", rows);
    }

    private boolean signedToday(JSONObject m) {
        String today = LocalDate.now().toString();
        for (JSONObject row : credits) {
            if (row.optInt("UserId") == m.optInt("Id") && row.optString("GetTypes").equals("签到")
                    && row.optString("Day").equals(today)) {
                return true;
            }
        }
        return false;
    }

    private ParkServer.Answer signInDay(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        return signedToday(m) ? fail("今天已签到") : ok("今天还未签到", "");
    }

    private ParkServer.Answer signIn(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        if (signedToday(m)) return fail("今天已经签到过了，明天再来吧");
        int amount = catalog.service.getInt("signInCredits");
        m.put("Integral", m.optInt("Integral") + amount);
        credit(m, "0", "签到", amount, "每日签到", "");
        JSONObject obj = new JSONObject();
        obj.put("CreditsNum", amount);
        return ok("签到成功，获得" + amount + "积分", obj);
    }

    private void message(int userId, String type, String title, String info, String channelId, String expandId,
                         String expandNo) throws Exception {
        JSONObject row = new JSONObject();
        row.put("Id", nextId++);
        row.put("UserId", userId);
        row.put("Type", type);
        row.put("Title", title);
        row.put("Info", info);
        row.put("ChannelId", channelId);
        row.put("ExpandId", expandId);
        row.put("ExpandNo", expandNo);
        row.put("CreatedTime", now());
        row.put("IsRead", false);
        messages.add(row);
    }

    private ParkServer.Answer messagePage(JSONObject in) throws Exception {
        JSONObject m = auth(in);
        if (m == null) return fail(NOT_LOGGED_IN);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject row = messages.get(i);
            if (row.optInt("UserId") == m.getInt("Id") && row.optString("Type").equals(str(in, "Type"))) {
                rows.add(NativeSupport.pick(row, "Id", "Title", "ChannelId", "ExpandId", "ExpandNo", "Info", "CreatedTime", "IsRead"));
            }
        }
        return page(in, rows);
    }

    private ParkServer.Answer changeRead(JSONObject in) throws Exception {
        JSONObject row = find(new JSONArray(messages), "Id", str(in, "Id"));
        if (row == null) return fail("消息不存在");
        row.put("IsRead", true);
        return ok("已读", "");
    }

    // ------------------------------------------------------------------ writes under other bases

    ParkServer.Answer feedback(JSONObject in) throws Exception {
        synchronized (lock) {
            if (str(in, "Info").trim().isEmpty()) return fail("请输入反馈内容");
            JSONObject row = NativeSupport.pick(in, "Uid", "Uname", "UPhoneNo", "Info");
            row.put("CreateTime", now());
            feedback.add(row);
            return ok("提交成功，感谢您的反馈", "");
        }
    }

    ParkServer.Answer courseSubscribe(JSONObject venue, JSONObject in) throws Exception {
        synchronized (lock) {
            JSONObject course = find(list(venue, "courses"), "Id", str(in, "CourseId"));
            if (course == null) return fail("课程不存在");
            if (member("Id", str(in, "Uid")) == null) return fail(NOT_LOGGED_IN);
            JSONObject row = NativeSupport.pick(in, "Uid", "UName", "SubscribeTime", "Num", "PhoneNo", "Address", "Remark", "CourseId");
            row.put("Id", nextId++);
            row.put("CreateTime", now());
            courseBookings.add(row);
            return ok("预约成功，我们会尽快与您联系", "");
        }
    }
}
