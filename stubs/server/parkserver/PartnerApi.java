/*
 * Part of the park server stand-in (not the real ticketing partner): the cinema ticket partner
 * under service_seaside_test_url (/partner/). Form POSTs with cid (the cinema's CinemaId), format,
 * pid (the partner id) and _sig = md5 (lower-case hex) of the other fields sorted by name as
 * "k=v&k=v" (raw values) followed by the partner's code; answers {res: {status, errorMessage, data}}.
 * Showtimes come from the seed's daily schedule (partner.json) for the asked date; a seat sold once
 * (per showing) is not sold again for the rest of the server run. A showing's hall has its
 * seatTotalNum seats in rows of SEATS_PER_ROW; seat numbers run 1.. row by row.
 */
package parkserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static parkserver.NativeSupport.TIME;
import static parkserver.NativeSupport.digits;
import static parkserver.NativeSupport.find;
import static parkserver.NativeSupport.list;
import static parkserver.NativeSupport.md5;
import static parkserver.NativeSupport.seed;

final class PartnerApi {

    /** Seats in one row of every hall. */
    private static final int SEATS_PER_ROW = 10;

    private final JSONObject partner = seed("partner");
    private final NativeCatalog catalog;
    /** Sold seats by play id. */
    private final Map<String, Set<String>> sold = new HashMap<>();
    /** Ticket flags by partner_buy_ticket_id (a repeated purchase answers the same flags). */
    private final Map<String, JSONObject> purchases = new HashMap<>();

    private PartnerApi(NativeCatalog catalog) {
        this.catalog = catalog;
    }

    static void register(ParkServer server, NativeCatalog catalog) {
        PartnerApi api = new PartnerApi(catalog);
        server.routePrefix("/partner/", request -> {
            synchronized (api) {
                return api.serve(NativeCatalog.rest(request, "/partner"), request.params);
            }
        });
    }

    private static ParkServer.Answer res(String status, String errorMessage, Object data) throws Exception {
        JSONObject res = new JSONObject();
        res.put("status", status);
        res.put("errorMessage", errorMessage);
        res.put("data", data == null ? "" : data);
        JSONObject answer = new JSONObject();
        answer.put("res", res);
        return ParkServer.Answer.json(answer.toString());
    }

    private static ParkServer.Answer error(String message) throws Exception {
        return res("0", message, "");
    }

    private ParkServer.Answer serve(String rest, Map<String, String> params) throws Exception {
        if (!rest.equals("cinema/plays") && !rest.equals("cinema/goods") && !rest.equals("cinema/seats")
                && !rest.equals("seat/lock-buy")) {
            return ParkServer.Answer.notFound();
        }
        JSONObject account = find(list(partner, "partners"), "pid", String.valueOf(params.get("pid")));
        if (account == null) return error("合作方不存在");
        TreeMap<String, String> sorted = new TreeMap<>(params);
        sorted.remove("_sig");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(e.getKey()).append('=').append(e.getValue());
        }
        if (!md5(query + account.getString("code")).equalsIgnoreCase(String.valueOf(params.get("_sig")))) {
            return error("签名错误");
        }
        if (find(list(catalog.platform, "cinemas"), "CinemaId", String.valueOf(params.get("cid"))) == null) {
            return error("影院不存在");
        }
        switch (rest) {
            case "cinema/plays":
                return plays(params.get("start"));
            case "cinema/goods":
                return res("1", "", list(partner, "goods"));
            case "cinema/seats":
                return seats(String.valueOf(params.get("play_id")));
            default:
                return lockBuy(params);
        }
    }

    /** The showings of one day: the seed's schedule on that date. Play id = yyyyMMdd + 2-digit index. */
    private ParkServer.Answer plays(String start) throws Exception {
        LocalDate date;
        try {
            date = LocalDate.parse(String.valueOf(start));
        } catch (DateTimeParseException e) {
            return error("日期格式错误");
        }
        JSONArray out = new JSONArray();
        JSONArray schedule = list(partner, "plays");
        for (int i = 0; i < schedule.length(); i++) {
            out.put(play(date, schedule.getJSONObject(i)));
        }
        return res("1", "", out);
    }

    private JSONObject play(LocalDate date, JSONObject s) throws Exception {
        String id = date.toString().replace("-", "") + String.format("%02d", s.getInt("index"));
        LocalDateTime begin = LocalDateTime.of(date, LocalTime.parse(s.getString("time")));
        LocalDateTime end = begin.plusMinutes(s.getInt("minutes"));
        int total = s.getInt("seatTotalNum");
        int taken = sold.containsKey(id) ? sold.get(id).size() : 0;
        JSONObject p = new JSONObject();
        p.put("id", id);
        p.put("cinePlayId", "C" + id);
        p.put("hallId", s.getString("hallId"));
        p.put("hallName", s.getString("hallName"));
        p.put("businessDate", date.toString());
        p.put("startTime", begin.format(TIME));
        p.put("endTime", end.format(TIME));
        p.put("priceType", s.getString("priceType"));
        p.put("price", s.get("price"));
        p.put("marketPrice", s.get("marketPrice"));
        p.put("lowestPrice", s.get("lowestPrice"));
        p.put("partnerPrice", s.get("partnerPrice"));
        p.put("seatTotalNum", total);
        p.put("seatAvailableNum", total - taken);
        p.put("allowBook", begin.isAfter(LocalDateTime.now()) && taken < total ? "1" : "0");
        p.put("cineUpdateTime", partner.getString("cineUpdateTime"));
        JSONObject movie = new JSONObject();
        movie.put("cineMovieId", s.getString("cineMovieId"));
        JSONObject m = find(list(catalog.cinema, "movies"), "CineMovieId", s.getString("cineMovieId"));
        movie.put("cineMovieNum", m == null ? "" : m.optString("No"));
        movie.put("movieName", s.getString("movieName"));
        movie.put("movieSubtitle", s.getString("movieSubtitle"));
        movie.put("movieLanguage", s.getString("movieLanguage"));
        movie.put("movieFormat", s.getString("movieFormat"));
        movie.put("movieDimensional", s.getString("movieDimensional"));
        movie.put("movieSize", s.getString("movieSize"));
        movie.put("joinStartTime", begin.format(TIME));
        movie.put("joinEndTime", end.format(TIME));
        p.put("movieInfo", new JSONArray().put(movie));
        return p;
    }

    /** The date of a play id (yyyyMMdd + 2-digit index), or null. */
    private static LocalDate date(String playId) {
        if (!playId.matches("\\d{10}")) return null;
        try {
            return LocalDate.parse(playId.substring(0, 4) + "-" + playId.substring(4, 6) + "-" + playId.substring(6, 8));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The seed schedule row of a play id, or null. */
    private JSONObject schedule(String playId) {
        if (date(playId) == null) return null;
        return find(list(partner, "plays"), "index", String.valueOf(Integer.parseInt(playId.substring(8))));
    }

    /** The hall of a showing: every seat with its number, row and column from 1, "1" when sold. */
    private ParkServer.Answer seats(String playId) throws Exception {
        JSONObject schedule = schedule(playId);
        if (schedule == null) return error("场次不存在");
        Set<String> taken = sold.getOrDefault(playId, new HashSet<>());
        JSONArray out = new JSONArray();
        for (int seatNo = 1; seatNo <= schedule.getInt("seatTotalNum"); seatNo++) {
            JSONObject seat = new JSONObject();
            seat.put("seatNo", seatNo);
            seat.put("rowValue", (seatNo - 1) / SEATS_PER_ROW + 1);
            seat.put("columnValue", (seatNo - 1) % SEATS_PER_ROW + 1);
            seat.put("status", taken.contains(String.valueOf(seatNo)) ? "1" : "0");
            out.put(seat);
        }
        return res("1", "", out);
    }

    /** Locks and buys the seats ("seatKey-fee-price,..." for play_id); answers ticketFlag1/2. */
    private ParkServer.Answer lockBuy(Map<String, String> params) throws Exception {
        String buyId = String.valueOf(params.get("partner_buy_ticket_id"));
        if (purchases.containsKey(buyId)) return res("1", "", purchases.get(buyId));
        String playId = String.valueOf(params.get("play_id"));
        JSONObject schedule = schedule(playId);
        LocalDate date = date(playId);
        if (schedule == null) return error("场次不存在");
        if (!partner.getString("cineUpdateTime").equals(params.get("play_update_time"))) return error("场次信息已更新，请重新选择");
        JSONObject play = play(date, schedule);
        if (!play.getString("allowBook").equals("1")) return error("该场次已停止售票");
        String seatParam = params.get("seat") == null ? "" : params.get("seat").trim();
        if (seatParam.isEmpty()) return error("请选择座位");
        List<String> seats = new ArrayList<>();
        for (String item : seatParam.split(",")) {
            seats.add(item.split("-")[0].trim());
        }
        Set<String> taken = sold.computeIfAbsent(playId, k -> new HashSet<>());
        Set<String> unique = new HashSet<>(seats);
        if (unique.size() != seats.size()) return error("座位重复");
        for (String seat : seats) {
            if (taken.contains(seat)) return error("座位" + seat + "已售出，请重新选择");
        }
        if (taken.size() + seats.size() > schedule.getInt("seatTotalNum")) return error("座位不足");
        taken.addAll(seats);
        JSONObject data = new JSONObject();
        data.put("ticketFlag1", digits(8));
        data.put("ticketFlag2", digits(6));
        purchases.put(buyId, data);
        return res("1", "", data);
    }
}
