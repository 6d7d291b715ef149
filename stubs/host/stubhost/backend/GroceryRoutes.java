// Stand-in backend routes for grocery distribution (job 10): a society's grocery orders (pending "P",
// closed "C"), nearest first from a posted location, closing and notifying a customer's orders, the item
// totals over a date range, and the instructor's message to a batch's subscribers. Store keys:
// "covid_orders", "covid_notifications", "batch_subscribers", "batch_notifications".
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class GroceryRoutes {

    private GroceryRoutes() {}

    public static void register() {
        Backend.route("services/covid/order/list", GroceryRoutes::list);
        Backend.route("services/covid/order/close", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                int closed = 0;
                for (JSONObject o : orders(req.get("society_id"))) {
                    if (o.optString("email").equals(req.get("email")) && o.optString("status").equals("P")) {
                        o.put("status", "C").put("closed_at", OrderRoutes.now());
                        closed++;
                    }
                }
                if (closed == 0) return Backend.error("No pending order for " + req.get("email"));
                return Backend.ok(new JSONObject().put("closed", closed));
            }
        });
        Backend.route("services/covid/order/notify", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject order = null;
                for (JSONObject o : orders(req.get("society_id")))
                    if (o.optString("email").equals(req.get("email")) && o.optString("status").equals("P")) order = o;
                if (order == null) return Backend.error("No pending order for " + req.get("email"));
                JSONObject note = new JSONObject().put("email", order.optString("email"))
                        .put("mobile", order.optString("customer_mobile")).put("society_id", req.get("society_id"))
                        .put("message", "Your grocery order is ready for pick-up").put("time", OrderRoutes.now());
                Backend.list("covid_notifications").put(note);
                return Backend.ok(note);
            }
        });
        Backend.route("services/covid/order/get_estimates", GroceryRoutes::estimates);
        Backend.route("service/society/instructor/notify_subscribers", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONArray subs = Backend.list("batch_subscribers");
                for (int i = 0; i < subs.length(); i++) {
                    JSONObject s = subs.getJSONObject(i);
                    if (!s.optString("society_id").equals(req.get("society_id")) || !s.optString("slotid").equals(req.get("slotid"))) continue;
                    if (!req.has("message")) return Backend.error("message missing");
                    JSONArray residents = s.optJSONArray("residents");
                    int n = residents == null ? 0 : residents.length();
                    Backend.list("batch_notifications").put(new JSONObject().put("society_id", req.get("society_id"))
                            .put("slotid", req.get("slotid")).put("message", req.get("message"))
                            .put("residents", residents == null ? new JSONArray() : residents).put("time", OrderRoutes.now()));
                    return Backend.ok(new JSONObject().put("notified", n));
                }
                return Backend.error("No such batch: " + req.get("slotid"));
            }
        });
    }

    /** Orders with the posted status; with latitude/longitude, nearest first and (with distance_in_metres) only those within it. */
    static Object list(Backend.Request req) throws Exception {
        if (!req.has("society_id")) return Backend.error("society_id missing");
        boolean located = req.has("latitude") && req.has("longitude");
        double lat = located ? Double.parseDouble(req.get("latitude")) : 0, lng = located ? Double.parseDouble(req.get("longitude")) : 0;
        double range = req.has("distance_in_metres") ? Double.parseDouble(req.get("distance_in_metres")) : Double.MAX_VALUE;
        JSONObject d = Backend.data();
        synchronized (d) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : orders(req.get("society_id"))) {
                if (req.has("status") && !o.optString("status").equals(req.get("status"))) continue;
                JSONObject row = new JSONObject(o.toString());
                if (located) {
                    if (!o.has("latitude") || !o.has("longitude")) continue;
                    double m = metres(lat, lng, o.getDouble("latitude"), o.getDouble("longitude"));
                    if (m > range) continue;
                    row.put("distance_in_metres", Math.round(m));
                }
                out.add(row);
            }
            out.sort((a, b) -> located ? Long.compare(a.optLong("distance_in_metres"), b.optLong("distance_in_metres"))
                    : a.optString("order_date").compareTo(b.optString("order_date")));
            return Backend.ok(new JSONArray(out));
        }
    }

    /** Total quantity of each item over the society's orders placed from start_date (to end_date), dates dd/MM/yyyy. */
    static Object estimates(Backend.Request req) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        day.setLenient(false);
        Date from = null, to = null;
        try {
            if (req.has("start_date")) from = day.parse(req.get("start_date"));
            if (req.has("end_date")) to = new Date(day.parse(req.get("end_date")).getTime() + 24L * 3600 * 1000);
        } catch (ParseException e) {
            return Backend.error("Dates must be dd/MM/yyyy");
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject d = Backend.data();
        synchronized (d) {
            Map<String, Integer> totals = new TreeMap<>();
            for (JSONObject o : orders(req.get("society_id"))) {
                Date placed = utc.parse(o.getString("order_date"));
                if (from != null && placed.before(from)) continue;
                if (to != null && !placed.before(to)) continue;
                JSONArray items = o.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    totals.merge(it.getString("item_name"), it.getInt("quantity"), Integer::sum);
                }
            }
            JSONArray out = new JSONArray();
            for (Map.Entry<String, Integer> e : totals.entrySet())
                out.put(new JSONObject().put("item_name", e.getKey()).put("quantity", e.getValue()));
            return Backend.ok(out);
        }
    }

    static List<JSONObject> orders(String society) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = Backend.list("covid_orders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.optString("society_id").equals(society)) out.add(o);
        }
        return out;
    }

    /** Great-circle distance in metres (haversine, mean earth radius). */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
