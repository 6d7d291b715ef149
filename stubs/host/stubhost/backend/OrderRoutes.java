// Stand-in backend routes for service orders (job 9): the society's handyman orders, the providers free
// to take one, a provider's queue and parked orders, and the status changes the app posts. Orders live in
// the store under "handyman_orders"; providers are the users with role sp plus "handyman_providers".
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class OrderRoutes {

    /** Statuses after which an order is closed for good. */
    static final Set<String> FINAL = new HashSet<>(Arrays.asList("complete", "cancelled_by_customer", "customer_not_available"));
    /** Which status may follow which. */
    static final String[][] MOVES = {
            {"pending", "picked"},
            {"picked", "picked"}, {"picked", "complete"}, {"picked", "temporarily_parked"},
            {"picked", "customer_not_available"}, {"picked", "cancelled_by_customer"},
            {"temporarily_parked", "picked"}, {"temporarily_parked", "complete"},
            {"temporarily_parked", "customer_not_available"}, {"temporarily_parked", "cancelled_by_customer"},
            {"pending", "cancelled_by_customer"},
    };

    private OrderRoutes() {}

    public static void register() {
        Backend.route("service/society/handyman/request/list", OrderRoutes::requestList);
        Backend.route("service/society/handyman/available/list", OrderRoutes::availableList);
        Backend.route("service/society/status/update", OrderRoutes::statusUpdate);
        Backend.route("service/society/order/next", OrderRoutes::nextOrder);
        // Parked orders are matched only by society_id and by updated_by equal to the posted
        // mobile. Any other posted field is ignored.
        Backend.route("service/society/sp/parked_services", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONArray out = new JSONArray();
                for (JSONObject o : orders(req.get("society_id")))
                    if (o.optString("order_status").equals("temporarily_parked") && o.optString("updated_by").equals(req.get("mobile")))
                        out.put(copy(o));
                return Backend.ok(out);
            }
        });
    }

    /** Orders of a society; status (optional) filters; service_preference (a JSON array of names) keeps those service types. */
    static Object requestList(Backend.Request req) throws Exception {
        if (!req.has("society_id")) return Backend.error("society_id missing");
        Set<String> wanted = null;
        if (req.has("service_preference")) {
            try {
                JSONArray prefs = new JSONArray(req.get("service_preference"));
                if (prefs.length() > 0) {
                    wanted = new HashSet<>();
                    for (int i = 0; i < prefs.length(); i++) wanted.add(prefs.getString(i));
                }
            } catch (JSONException notAList) {
                // the app sends " " when no preference is saved: every service type then
            }
        }
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONArray out = new JSONArray();
            for (JSONObject o : orders(req.get("society_id"))) {
                if (req.has("status") && !o.optString("order_status").equals(req.get("status"))) continue;
                if (wanted != null && !wanted.contains(o.optString("servicetype"))) continue;
                out.put(copy(o));
            }
            return Backend.ok(out);
        }
    }

    /** Providers of the society with the order's skill who hold no picked order right now. */
    static Object availableList(Backend.Request req) throws Exception {
        String society = req.get("society_id"), skill = req.get("servicetype");
        if (society == null || skill == null) return Backend.error("society_id and servicetype are required");
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONArray out = new JSONArray();
            for (JSONObject sp : providers(society)) {
                if (!skill.equalsIgnoreCase(sp.optString("skill"))) continue;
                if (busy(society, sp.optString("mobile"))) continue;
                out.put(new JSONObject().put("mobile", sp.optString("mobile")).put("firstname", sp.optString("firstname"))
                        .put("lastname", sp.optString("lastname")).put("skill", sp.optString("skill")));
            }
            return Backend.ok(out);
        }
    }

    static Object statusUpdate(Backend.Request req) throws Exception {
        String to = req.get("status_to_update");
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONObject order = null;
            // The order is looked up only among the posted society's orders. An order_id from
            // another society answers "No such order". When the same order_id appears twice, the
            // last one wins.
            for (JSONObject o : orders(req.get("society_id"))) if (o.optString("order_id").equals(req.get("order_id"))) order = o;
            if (order == null) return Backend.error("No such order");
            String from = order.optString("order_status");
            if (FINAL.contains(from)) return Backend.error("This order is already closed (" + from + ")");
            boolean allowed = false;
            for (String[] m : MOVES) allowed |= m[0].equals(from) && m[1].equals(to);
            if (!allowed) return Backend.error("An order that is " + from + " cannot be marked " + to);
            String by = req.get("updated_by");
            if (by == null || by.isEmpty()) return Backend.error("updated_by missing");
            // A pending order moved to cancelled_by_customer needs only a non-empty updated_by.
            // Neither the provider nor the caller is checked, and updated_by is not recorded on
            // the order.
            if (from.equals("pending")) {
                if (to.equals("picked")) {
                    JSONObject sp = provider(order.optString("society_id"), by);
                    if (sp == null || !sp.optString("skill").equalsIgnoreCase(order.optString("servicetype")))
                        return Backend.error("This service provider does not do " + order.optString("servicetype"));
                    order.put("updated_by", by).put("updated_by_name",
                            req.get("updated_by_name", sp.optString("firstname") + " " + sp.optString("lastname")));
                }
            } else if (!by.equals(order.optString("updated_by"))) {
                return Backend.error("This order is with another service provider");
            }
            if (to.equals("complete") && !order.optString("closure_otp").equals(req.get("closure_otp")))
                return Backend.error("Invalid closure OTP");
            order.put("order_status", to);
            // Status changes only edit the stored order and its timeline. This stub queues no push
            // for them, and timestamps come from the host clock in GMT.
            JSONObject step = new JSONObject().put("status", to.equals("customer_not_available") ? "order_unprocessed" : to)
                    .put("time", now());
            if (req.has("comment_on_status_change")) step.put("comment_on_status_change", req.get("comment_on_status_change"));
            if (!order.has("order_timeline")) order.put("order_timeline", new JSONArray());
            order.getJSONArray("order_timeline").put(step);
            return Backend.ok(copy(order));
        }
    }

    /** The provider's next order: one already assigned to them, else the oldest pending one of their skill. */
    static Object nextOrder(Backend.Request req) throws Exception {
        // None of these fields is required. A missing society_id or servicetype just finds no
        // order and gives the "no order" error.
        String society = req.get("society_id"), skill = req.get("servicetype"), mobile = req.get("sp_mobile");
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONObject next = null;
            for (JSONObject o : orders(society))
                if (o.optString("order_status").equals("picked") && o.optString("updated_by").equals(mobile)) { next = o; break; }
            if (next == null) {
                for (JSONObject o : orders(society)) {
                    if (!o.optString("order_status").equals("pending") || !o.optString("servicetype").equalsIgnoreCase(skill)) continue;
                    if (next == null || o.optString("order_creation_ts").compareTo(next.optString("order_creation_ts")) < 0) next = o;
                }
            }
            if (next == null) return Backend.error("There is no order in your queue");
            return Backend.ok(copy(next));
        }
    }

    // ------------------------------------------------------------------ store

    static List<JSONObject> orders(String society) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = Backend.list("handyman_orders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && o.optString("society_id").equals(society)) out.add(o);
        }
        return out;
    }

    /** Users with role (or extra role) sp at the society, and the society's listed providers. */
    static List<JSONObject> providers(String society) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray users = Backend.list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            boolean sp = u.optString("role").equals("sp") || String.valueOf(u.optJSONArray("also_roles")).contains("\"sp\"");
            if (sp && atSociety(u, society)) out.add(u);
        }
        JSONArray listed = Backend.list("handyman_providers");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject p = listed.getJSONObject(i);
            if (p.optString("society_id").equals(society)) out.add(p);
        }
        return out;
    }

    static JSONObject provider(String society, String mobile) throws JSONException {
        for (JSONObject p : providers(society)) if (p.optString("mobile").equals(mobile)) return p;
        return null;
    }

    static boolean atSociety(JSONObject user, String society) throws JSONException {
        JSONArray a = user.optJSONArray("society_associated_with");
        for (int i = 0; a != null && i < a.length(); i++) if (a.getJSONObject(i).optString("society_id").equals(society)) return true;
        return false;
    }

    static boolean busy(String society, String mobile) {
        for (JSONObject o : orders(society))
            if (o.optString("order_status").equals("picked") && o.optString("updated_by").equals(mobile)) return true;
        return false;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }
}
