// Stand-in backend routes for push messages. The phone's push service cannot be reached, so the
// backend queues each message it would push for the device token that service/society/sp/token/save
// stored; the start host (or a test) takes them with drain() and hands each to the app's
// FirebaseMessagingService as a RemoteMessage whose data is {"data": "<json with title, message, ...>"}.
// Paths: services/send_push/visitor/alerts (a guard asks a resident about a visitor; the resident's
// answer comes back through answerVisitor), services/send_push/society/notification (RWA notice to
// residents). New-order alerts for a service provider are raised with orderAlert.
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PushRoutes {

    private PushRoutes() {}

    /** One message waiting for delivery: the device token and the RemoteMessage data. */
    public static final class Push {
        public final String token;
        public final Map<String, String> data;

        Push(String token, Map<String, String> data) { this.token = token; this.data = data; }

        @Override
        public String toString() { return "push to " + token + ": " + data; }
    }

    private static final List<Push> QUEUE = Collections.synchronizedList(new ArrayList<Push>());

    public static void register() {
        Backend.route("services/send_push/visitor/alerts", req -> {
            String societyId = req.get("society_id");
            String visitId = req.get("visit_id");
            if (DashboardRoutes.society(societyId) == null) return Backend.error("Unknown society");
            if (visitId == null || !visitId.startsWith("visitid[")) return Backend.error("visit_id missing");
            JSONObject resident = DashboardRoutes.resident(societyId, req.get("resident_mobile"));
            if (resident == null) return Backend.error("Resident not found");
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject alert = new JSONObject(req.form).put("status", "pending").put("time", System.currentTimeMillis());
                alert.remove("pic_base64");
                Backend.list("visitor_alerts").put(alert);
            }
            System.out.println("[stub backend] visitor alert " + visitId + " sent to resident " + resident.optString("name"));
            return Backend.ok(new JSONObject().put("visit_id", visitId).put("sent_to", resident.optString("mobile")));
        });
        Backend.route("services/send_push/society/notification", req -> {
            String societyId = req.get("society_id");
            if (DashboardRoutes.society(societyId) == null) return Backend.error("Unknown society");
            if (!req.has("title") || !req.has("message")) return Backend.error("title and message are required");
            String tower = req.get("tower", "ALL");
            int recipients = 0;
            for (JSONObject r : DashboardRoutes.rows("residents", societyId)) {
                if (tower.equals("ALL") || tower.equals(r.optString("tower"))) recipients++;
            }
            if (recipients == 0) return Backend.error("No residents in " + tower);
            JSONObject d = Backend.data();
            synchronized (d) {
                Backend.list("society_notifications").put(new JSONObject().put("society_id", societyId)
                        .put("title", req.get("title")).put("message", req.get("message")).put("tower", tower)
                        .put("role", req.get("role", "")).put("recipients", recipients).put("time", System.currentTimeMillis()));
            }
            return Backend.ok(new JSONObject().put("recipients", recipients));
        });
    }

    /**
     * The resident answers a visitor alert ("approved", "denied"...): the answer goes to the device
     * that sent the alert (its fcm_id_sender, else the latest stored token). False when no such alert.
     */
    public static boolean answerVisitor(String visitId, String status) throws Exception {
        JSONObject alert = null;
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONArray alerts = Backend.list("visitor_alerts");
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = alerts.getJSONObject(i);
                if (a.optString("visit_id").equals(visitId) || a.optString("visit_id").equals("visitid[" + visitId)) alert = a;
            }
            if (alert == null) return false;
            alert.put("status", status);
        }
        String token = alert.optString("fcm_id_sender");
        if (token.isEmpty() || token.equals("NA") || token.equals(" ")) token = LoginRoutes.latestToken();
        String answer = new JSONObject().put("visit_id", alert.getString("visit_id")).put("status", status).toString();
        queue(token, new JSONObject().put("title", "Visitor " + status).put("message", answer));
        return true;
    }

    /**
     * A resident orders a service: "<service> needed in <place>" goes to the latest stored token, as
     * the app's order alert (an EMERGENCY one when emergency is set). Returns the message text.
     */
    public static String orderAlert(String service, String place, boolean emergency) throws Exception {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String message = (emergency ? "EMERGENCY: " : "") + service + " needed at " + place + " (ordered " + now + ")";
        JSONObject d = Backend.data();
        synchronized (d) {
            Backend.list("order_alerts").put(new JSONObject().put("service", service).put("place", place)
                    .put("emergency", emergency).put("time", now));
        }
        queue(LoginRoutes.latestToken(), new JSONObject().put("title", service + " needed in " + place)
                .put("message", message).put("image", "").put("timestamp", now));
        return message;
    }

    /** Queues one message; without a stored token nothing can be pushed. */
    static void queue(String token, JSONObject payload) {
        if (token == null) {
            System.out.println("[stub backend] no device token stored: push dropped: " + payload);
            return;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("data", payload.toString());
        QUEUE.add(new Push(token, data));
        System.out.println("[stub backend] push queued for " + token + ": " + payload.optString("title"));
    }

    /** Takes every queued message, oldest first. */
    public static List<Push> drain() {
        synchronized (QUEUE) {
            List<Push> out = new ArrayList<>(QUEUE);
            QUEUE.clear();
            return out;
        }
    }
}
