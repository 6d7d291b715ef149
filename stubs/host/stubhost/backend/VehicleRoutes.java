// Stand-in backend routes for residents' vehicles: a resident found by email, a vehicle added to a
// resident (kept in the resident's "vehicle" rows with its picture as media), a vehicle pass
// requested for it ("vehicle_passes"), the society's vehicle list, a search by the last four
// characters of a number (residents' and guests' vehicles) and an RFID tag stored against a
// vehicle ("rfid_tags").
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class VehicleRoutes {

    private VehicleRoutes() {}

    public static void register() {
        Backend.route("service/society/user/validate", req -> {
            JSONObject r = resident(req.get("society_id"), req.get("customer_email"));
            if (r == null) return Backend.error("No resident with email " + req.get("customer_email") + " in this society");
            return Backend.ok(new JSONObject().put("firstname", r.optString("firstname"))
                    .put("lastname", r.optString("lastname")).put("email", r.optString("email"))
                    .put("mobile", r.optString("mobile")).put("address", r.optString("address")));
        });
        Backend.route("service/resident/add_vehicle", VehicleRoutes::addVehicle);
        Backend.route("service/resident/vehicle/pass/request", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject owner = null, vehicle = null;
                for (JSONObject r : rows("residents", null)) {
                    if (!r.optString("email").equalsIgnoreCase(req.get("email", ""))) continue;
                    vehicle = vehicleOf(r, req.get("vehicle_registration_no"));
                    if (vehicle != null) { owner = r; break; }
                }
                if (vehicle == null) return Backend.error("No vehicle " + req.get("vehicle_registration_no") + " for " + req.get("email"));
                JSONObject pass = new JSONObject().put("pass_id", "VP-" + (Backend.list("vehicle_passes").length() + 1))
                        .put("society_id", owner.optString("society_id")).put("email", owner.optString("email"))
                        .put("registration_no", vehicle.getString("registration_no"))
                        .put("requested_at", System.currentTimeMillis()).put("emailed_to", owner.optString("email"));
                Backend.list("vehicle_passes").put(pass);
                vehicle.put("pass_id", pass.getString("pass_id"));
                return Backend.ok(pass);
            }
        });
        Backend.route("service/resident/vehicle/list", req -> {
            JSONArray out = new JSONArray();
            for (JSONObject r : rows("residents", req.get("society_id"))) {
                JSONArray vs = r.optJSONArray("vehicle");
                for (int i = 0; vs != null && i < vs.length(); i++) {
                    out.put(new JSONObject().put("firstname", r.optString("firstname")).put("email", r.optString("email"))
                            .put("mobile", r.optString("mobile")).put("address", r.optString("address"))
                            .put("registration_no", vs.getJSONObject(i).getString("registration_no")));
                }
            }
            return Backend.ok(out);
        });
        Backend.route("services/search/anonymous/vehicle", req -> {
            String last4 = req.get("last_4_digits_of_vehicle", "").trim().toUpperCase(Locale.ROOT);
            if (last4.length() != 4) return Backend.error("Give the last 4 characters of the vehicle number");
            String society = req.get("society_id");
            JSONArray out = new JSONArray();
            for (JSONObject r : rows("residents", society)) {
                JSONArray vs = r.optJSONArray("vehicle");
                for (int i = 0; vs != null && i < vs.length(); i++) {
                    String no = vs.getJSONObject(i).getString("registration_no");
                    if (no.toUpperCase(Locale.ROOT).endsWith(last4)) out.put(row("Resident", no, r));
                }
            }
            for (JSONObject g : rows("guests", society)) {
                String no = g.optString("vehicle_number");
                if (!no.toUpperCase(Locale.ROOT).endsWith(last4)) continue;
                JSONObject host = null;
                for (JSONObject r : rows("residents", society)) if (r.optString("mobile").equals(g.optString("resident_mobile"))) host = r;
                JSONObject o = row(g.optString("guest_type", "Guest"), no, host == null ? new JSONObject() : host)
                        .put("visitor_mobile", g.optString("guest_mobile"));
                // the app reads entry times as yyyy-MM-dd'T'HH:mm:ss.S'Z'
                String at = g.optString("entry_timestamp");
                if (at.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) at = at.replace(' ', 'T') + ".0Z";
                if (!at.isEmpty()) o.put("entry_timestamp", at);
                out.put(o);
            }
            return Backend.ok(out);
        });
        Backend.route("service/rfid/insert/rfid", req -> {
            String rfid = req.get("rfid_number", "").trim();
            if (rfid.isEmpty()) return Backend.error("RFID missing");
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject r = resident(req.get("society_id"), req.get("email"));
                JSONObject vehicle = r == null ? null : vehicleOf(r, req.get("vehicle_number"));
                if (vehicle == null) return Backend.error("No vehicle " + req.get("vehicle_number") + " for " + req.get("email"));
                JSONArray tags = Backend.list("rfid_tags");
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject t = tags.getJSONObject(i);
                    if (t.getString("rfid_number").equals(rfid) && !t.getString("vehicle_number").equals(vehicle.getString("registration_no")))
                        return Backend.Reply.json(409, Backend.error("RFID " + rfid + " is already tagged to " + t.getString("vehicle_number")));
                }
                JSONObject tag = new JSONObject().put("society_id", req.get("society_id")).put("email", r.optString("email"))
                        .put("vehicle_number", vehicle.getString("registration_no")).put("rfid_number", rfid)
                        .put("time", System.currentTimeMillis());
                tags.put(tag);
                vehicle.put("rfid", rfid);
                return Backend.ok(tag);
            }
        });
    }

    private static Object addVehicle(Backend.Request req) throws Exception {
        String regNo = req.get("reg_no", "").trim().toUpperCase(Locale.ROOT);
        if (regNo.length() < 6) return Backend.error("Registration number needs at least 6 characters");
        String type = req.get("vehicle_type", "");
        if (!type.equals("2w") && !type.equals("4w")) return Backend.error("Vehicle type must be 2w or 4w");
        if (!req.has("profile_image_base_64")) return Backend.error("Picture of the vehicle missing");
        if (!req.has("brand") || !req.has("model") || !req.has("colour")) return Backend.error("Brand, model and colour are needed");
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONObject r = resident(req.get("society_id"), req.get("email"));
            if (r == null) return Backend.error("No resident with email " + req.get("email") + " in this society");
            for (JSONObject other : rows("residents", req.get("society_id")))
                if (vehicleOf(other, regNo) != null) return Backend.error("Vehicle " + regNo + " is already registered");
            String image = "vehicle-" + regNo + "-" + System.nanoTime() + ".jpg";
            Backend.storeMedia(image, Base64.getMimeDecoder().decode(req.get("profile_image_base_64")));
            JSONObject vehicle = new JSONObject().put("registration_no", regNo).put("vehicle_type", type)
                    .put("brand", req.get("brand")).put("model", req.get("model")).put("colour", req.get("colour"))
                    .put("image_url", "https://media.example/folder/" + image);
            JSONArray vs = r.optJSONArray("vehicle");
            if (vs == null) r.put("vehicle", vs = new JSONArray());
            vs.put(vehicle);
            return Backend.ok(vehicle);
        }
    }

    // ------------------------------------------------------------------ store

    /** Rows of a top-level array of the society (all rows for a null society). */
    static List<JSONObject> rows(String key, String society) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = Backend.list(key);
        synchronized (Backend.data()) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && (society == null || society.equals(o.optString("society_id")))) out.add(o);
            }
        }
        return out;
    }

    static JSONObject resident(String society, String email) {
        if (society == null || email == null) return null;
        for (JSONObject r : rows("residents", society)) if (r.optString("email").equalsIgnoreCase(email.trim())) return r;
        return null;
    }

    static JSONObject vehicleOf(JSONObject resident, String regNo) {
        JSONArray vs = resident.optJSONArray("vehicle");
        for (int i = 0; regNo != null && vs != null && i < vs.length(); i++) {
            JSONObject v = vs.optJSONObject(i);
            if (v != null && v.optString("registration_no").equalsIgnoreCase(regNo.trim())) return v;
        }
        return null;
    }

    private static JSONObject row(String category, String regNo, JSONObject r) throws Exception {
        return new JSONObject().put("category", category).put("vehicle_reg_no", regNo)
                .put("resident_name", r.optString("name", (r.optString("firstname") + " " + r.optString("lastname")).trim()))
                .put("resident_email", r.optString("email")).put("resident_address", r.optString("address"))
                .put("resident_mobile", r.optString("mobile"));
    }
}
