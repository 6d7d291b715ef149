// Stand-in backend routes for visitors who come to the gate without a pass: the guard registers the
// visit (older flow: unknown_visitor/register, with the visitor's mobile checked by an OTP that this
// stand-in makes and checks; V2 flow: visitor_entry_new), the resident answers (update_status by the
// guard, or answer() from a test or the start host for the resident himself), and the exit is
// recorded. Also the resident search, the search of guests still inside, the vehicle whitelist, the
// toll-free OTP and delivery people's brands. Visits live under "unknown_visits", entries under
// "visitor_entries", OTPs under "visitor_otps" and "tollfree_otps", texts under "visitor_sms".
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class VisitorRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private VisitorRoutes() {}

    public static void register() {
        Backend.route("services/karyakarta/get_distinct_address_residents", req -> {
            if (DashboardRoutes.society(req.get("society_id")) == null) return Backend.error("Unknown society");
            String q = req.get("substring", "").trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty()) return Backend.error("substring missing");
            JSONArray out = new JSONArray();
            for (JSONObject r : DashboardRoutes.rows("residents", req.get("society_id"))) {
                String mobile = r.optString("mobile");
                if (!(r.optString("name").toLowerCase(Locale.ROOT).contains(q) || r.optString("address").toLowerCase(Locale.ROOT).contains(q)
                        || mobile.contains(q) || ("+91" + mobile).equals(q))) continue;
                String landline = r.optString("landline");
                out.put(new JSONObject().put("resident_email", r.optString("email")).put("resident_name", r.optString("name"))
                        .put("resident_mobile", mobile).put("resident_address", r.optString("address"))
                        .put("landline_no", landline.isEmpty() ? "NA" : landline)
                        .put("preferred_contact_mode", landline.isEmpty() ? "NA" : r.optString("comm_mode").equalsIgnoreCase("landline") ? "Landline" : "Mobile"));
            }
            return Backend.ok(out);
        });

        // The visitor's mobile is checked with a one-time code: verify makes it and "texts" it.
        Backend.route("services/karyakarta/unknown_visitor/mobile/verify", req -> {
            String mobile = req.get("visitor_mobile");
            if (mobile == null || mobile.replaceAll("[^0-9]", "").length() < 10) return Backend.error("Invalid mobile");
            String otp = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
            String text = "Your code for entering " + req.get("society_name", "the society") + " is " + otp;
            JSONObject d = Backend.data();
            synchronized (d) {
                Backend.list("visitor_otps").put(new JSONObject().put("visitor_mobile", mobile).put("otp", otp).put("used", false));
                Backend.list("visitor_sms").put(new JSONObject().put("visitor_mobile", mobile).put("message", text).put("time", now()));
            }
            System.out.println("[stub backend] SMS to " + mobile + ": " + text);
            return Backend.ok(new JSONObject().put("visitor_mobile", mobile).put("sms", text));
        });
        Backend.route("services/karyakarta/unknown_visitor/mobile/verify_challenge", req -> {
            if (!otpMatches(req.get("visitor_mobile"), req.get("visitor_mobile_otp"))) return Backend.error("Incorrect OTP");
            JSONObject visit = Backend.find("unknown_visits", "visit_id", req.get("visit_id"));
            if (visit != null) {
                synchronized (Backend.data()) {
                    visit.put("visitor_mobile", req.get("visitor_mobile")).put("mobile_verified", true);
                }
            }
            return Backend.ok(new JSONObject().put("visitor_mobile", req.get("visitor_mobile")).put("verified", true));
        });

        Backend.route("services/karyakarta/unknown_visitor/register", req -> {
            String societyId = req.get("society_id");
            if (DashboardRoutes.society(societyId) == null) return Backend.error("Unknown society");
            if (!req.has("visit_id") || !req.has("resident_address")) return Backend.error("visit_id and resident_address are required");
            String mobile = req.get("visitor_mobile");
            if (mobile != null && !otpMatches(mobile, req.get("visitor_mobile_otp"))) {
                System.out.println("[stub backend] visit " + req.get("visit_id") + " refused: wrong OTP for " + mobile);
                return Backend.error("Incorrect OTP");
            }
            JSONObject visit = new JSONObject(req.form).put("approval_state", "unapproved").put("entry_time", now())
                    .put("mobile_verified", mobile != null);
            synchronized (Backend.data()) {
                Backend.list("unknown_visits").put(visit);
            }
            return Backend.ok(visit);
        });
        Backend.route("services/karyakarta/approval/status", req -> {
            JSONObject visit = Backend.find("unknown_visits", "visit_id", req.get("visit_id"));
            JSONArray out = new JSONArray();
            if (visit != null) out.put(new JSONObject().put("visit_id", visit.getString("visit_id"))
                    .put("approval_state", visit.optString("approval_state")).put("approver_name", visit.optString("approver_name", "")));
            return Backend.ok(out);
        });
        Backend.route("services/resident/unknown_visitor/update_status", req -> {
            JSONObject visit = Backend.find("unknown_visits", "visit_id", req.get("visit_id"));
            if (visit == null) return Backend.error("Unknown visit");
            if (!req.has("approval_state")) return Backend.error("approval_state missing");
            synchronized (Backend.data()) {
                visit.put("approval_state", req.get("approval_state")).put("approver_name", req.get("approver_name", ""));
            }
            System.out.println("[stub backend] visit " + req.get("visit_id") + ": " + req.get("approval_state") + " by " + req.get("approver_name", ""));
            return Backend.ok(visit);
        });
        Backend.route("services/karyakarta/unknown_visitor/sms", req -> {
            if (!req.has("visitor_mobile") || !req.has("message")) return Backend.error("visitor_mobile and message are required");
            synchronized (Backend.data()) {
                Backend.list("visitor_sms").put(new JSONObject().put("visitor_mobile", req.get("visitor_mobile"))
                        .put("message", req.get("message")).put("time", now()));
            }
            System.out.println("[stub backend] SMS to " + req.get("visitor_mobile") + ": " + req.get("message"));
            return Backend.ok(new JSONObject().put("sent", true));
        });

        // V2 flow: one entry per visitor let in (or turned away), with how it was decided.
        Backend.route("services/karyakarta/visitor_entry_new", req -> {
            if (DashboardRoutes.society(req.get("society_id")) == null) return Backend.error("Unknown society");
            if (!req.has("visit_id") || !req.has("approval_state")) return Backend.error("visit_id and approval_state are required");
            JSONObject entry = new JSONObject(req.form).put("entry_time", now());
            synchronized (Backend.data()) {
                Backend.list("visitor_entries").put(entry);
            }
            return Backend.ok(entry);
        });

        // Exit: the guard searches the guests still inside, then records the exit of one of them.
        Backend.route("services/karyakarta/get_distinct_guest_details", req -> {
            String societyId = req.get("society_id");
            if (DashboardRoutes.society(societyId) == null) return Backend.error("Unknown society");
            String q = req.get("substring", "").trim().toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            for (JSONObject v : DashboardRoutes.rows("unknown_visits", societyId)) {
                if (v.has("exit_time") || v.optString("approval_state").startsWith("disapproved")) continue;
                JSONObject r = residentByAddress(societyId, v.optString("resident_address"));
                String guestMobile = v.optString("visitor_mobile", "NA");
                String vehicle = v.optString("vehicle_registration_no", "NOT_BY_VEHICLE");
                String text = (guestMobile + " " + vehicle + " " + v.optString("resident_name") + " " + v.optString("resident_address")).toLowerCase(Locale.ROOT);
                if (q.isEmpty() || !text.contains(q)) continue;
                out.put(new JSONObject().put("resident_email", r == null ? "NA" : r.optString("email"))
                        .put("resident_name", v.optString("resident_name")).put("resident_mobile", v.optString("resident_mobile"))
                        .put("resident_address", v.optString("resident_address")).put("guest_mobile", guestMobile)
                        .put("guest_vehicle", vehicle).put("visit_id", v.getString("visit_id")));
            }
            return Backend.ok(out);
        });
        Backend.route("services/karyakarta/unknown_visitor/exit", req -> {
            JSONObject visit = Backend.find("unknown_visits", "visit_id", req.get("visit_id"));
            if (visit == null || !visit.optString("society_id").equals(req.get("society_id"))) return Backend.error("Unknown visit");
            if (visit.has("exit_time")) return Backend.error("Exit already recorded");
            synchronized (Backend.data()) {
                visit.put("exit_time", now()).put("exit_location", req.get("scan_location", ""));
            }
            return Backend.ok(visit);
        });

        // Vehicles that residents whitelisted ("whitelisted_vehicles": society_id, vehicle_number,
        // customer_* of the resident, date_whitelisted); each hit is a new visit.
        Backend.route("services/karyakarta/visitor/check_whitelisting", req -> {
            String plate = req.get("vehicle_registration_number", "").replaceAll("\\s", "").toUpperCase(Locale.ROOT);
            for (JSONObject w : DashboardRoutes.rows("whitelisted_vehicles", req.get("society_id"))) {
                if (!w.optString("vehicle_number").equalsIgnoreCase(plate)) continue;
                JSONObject out = new JSONObject(w.toString()).put("is_whitelisted", "true")
                        .put("updated_on", w.optString("updated_on", w.optString("date_whitelisted")))
                        .put("visit_id", "visitid[" + java.util.UUID.randomUUID());
                synchronized (Backend.data()) {
                    w.put("updated_on", now());
                }
                return Backend.ok(out);
            }
            return Backend.error("Vehicle not whitelisted");
        });

        // A guest calls the society's toll-free number and is told a code (tollfreeCall); the guard
        // types it and gets the caller's mobile back. Each code works once.
        Backend.route("service/tollfree/otp", req -> {
            JSONArray out = new JSONArray();
            synchronized (Backend.data()) {
                JSONArray codes = Backend.list("tollfree_otps");
                for (int i = 0; i < codes.length(); i++) {
                    JSONObject c = codes.getJSONObject(i);
                    if (c.optString("otp").equals(req.get("otp")) && !c.optBoolean("used")) {
                        c.put("used", true);
                        out.put(new JSONObject().put("guest_mobile", c.getString("guest_mobile")));
                        break;
                    }
                }
            }
            return Backend.ok(out);
        });

        Backend.route("service/visitor/delivery/write_brand", req -> {
            if (DashboardRoutes.society(req.get("society_id")) == null) return Backend.error("Unknown society");
            String mobile = req.get("ten_digit_mobile_number", "");
            if (mobile.replaceAll("[^0-9]", "").length() != 10) return Backend.error("Invalid mobile");
            if (!req.has("brand")) return Backend.error("brand missing");
            String photo = null;
            if (req.has("pic_base_64")) {
                photo = "delivery_" + mobile + ".jpg";
                Backend.storeMedia(photo, java.util.Base64.getMimeDecoder().decode(req.get("pic_base_64")));
            }
            JSONObject person = new JSONObject().put("society_id", req.get("society_id")).put("mobile", mobile)
                    .put("brand", req.get("brand")).put("guest_type", req.get("guest_type", "delivery"))
                    .put("photo_url", photo == null ? "NA" : "https://media-store.example/folder/" + photo);
            synchronized (Backend.data()) {
                Backend.list("delivery_people").put(person);
            }
            return Backend.ok(person);
        });
    }

    /**
     * The resident answers about an unknown visitor (from a test or the start host): the visit's
     * approval_state becomes "approved" or "disapproved". False when there is no such visit.
     */
    public static boolean answer(String visitId, boolean approved) throws Exception {
        JSONObject visit = Backend.find("unknown_visits", "visit_id", visitId);
        if (visit == null) return false;
        synchronized (Backend.data()) {
            visit.put("approval_state", approved ? "approved" : "disapproved").put("approver_name", "resident");
        }
        return true;
    }

    /** The id of the latest visit still waiting for the resident ("unapproved"), or null. */
    public static String waitingVisit() {
        JSONArray a = Backend.list("unknown_visits");
        synchronized (Backend.data()) {
            for (int i = a.length() - 1; i >= 0; i--) {
                JSONObject v = a.optJSONObject(i);
                if (v != null && v.optString("approval_state").equals("unapproved")) return v.optString("visit_id");
            }
        }
        return null;
    }

    /** A guest calls the toll-free number from this mobile; returns the code he is told. */
    public static String tollfreeCall(String guestMobile) throws Exception {
        String otp = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        synchronized (Backend.data()) {
            Backend.list("tollfree_otps").put(new JSONObject().put("guest_mobile", guestMobile).put("otp", otp).put("used", false));
        }
        System.out.println("[stub backend] toll-free call from " + guestMobile + ": code " + otp);
        return otp;
    }

    /** The latest code texted to this mobile, or null (what the visitor reads on his phone). */
    public static String lastOtp(String mobile) {
        JSONArray a = Backend.list("visitor_otps");
        synchronized (Backend.data()) {
            for (int i = a.length() - 1; i >= 0; i--) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && o.optString("visitor_mobile").equals(mobile)) return o.optString("otp");
            }
        }
        return null;
    }

    /** True when code is the latest unused one made for mobile; it is then used up. */
    private static boolean otpMatches(String mobile, String code) throws Exception {
        if (mobile == null || code == null) return false;
        synchronized (Backend.data()) {
            JSONArray a = Backend.list("visitor_otps");
            for (int i = a.length() - 1; i >= 0; i--) {
                JSONObject o = a.getJSONObject(i);
                if (!o.optString("visitor_mobile").equals(mobile)) continue;
                if (o.optBoolean("used") || !o.optString("otp").equals(code.trim())) return false;
                o.put("used", true);
                return true;
            }
        }
        return false;
    }

    private static JSONObject residentByAddress(String societyId, String address) {
        for (JSONObject r : DashboardRoutes.rows("residents", societyId)) if (r.optString("address").equals(address)) return r;
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
