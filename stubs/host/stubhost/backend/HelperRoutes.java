// Stand-in backend routes for the helper (maid) records: a helper looked up by card number, a new
// helper with details, photo and identity document, a partial registration with photo, document and
// address proof, the police verification (PV) document, extra details given when a resident tags a
// helper, employment slots and gifts. Helpers live in the store's "maids" rows; uploaded pictures are
// kept as media and the rows get their URLs; gifts come from "helper_gifts".
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

public final class HelperRoutes {

    private HelperRoutes() {}

    public static void register() {
        Backend.route("service/society/maid/details/by_card_no", req -> {
            JSONObject maid = byCard(req.get("society_id"), req.get("card_no"));
            if (maid == null) return Backend.error("No helper with Card No. " + req.get("card_no"));
            return Backend.ok(details(maid));
        });
        Backend.route("service/maids/identity/create", HelperRoutes::createHelper);
        Backend.route("service/society/maid/partial/register", HelperRoutes::partialRegister);
        Backend.route("service/society/pv/upload", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject maid = byCard(req.get("society_id"), req.get("card_no"));
                if (maid == null) return Backend.error("No helper with Card No. " + req.get("card_no"));
                if (!req.has("pv_base_64")) return Backend.error("PV document missing");
                maid.put("maid_pv_url", storeImage(maid, "pv", req.get("pv_base_64")));
                return Backend.ok(details(maid));
            }
        });
        Backend.route("service/maids/submit/extra/details", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                String qr = req.get("maid_qr_code", "").replaceAll("^\\[|\\]$", "");
                if (!qr.contains("maid") || !req.has("society_id")) return Backend.error("Not a helper pass");
                if (!req.has("maid_name") || !req.has("maid_mobile") || !req.has("maid_picture"))
                    return Backend.error("Name, mobile and picture of the helper are needed");
                JSONObject maid = byQr(req.get("society_id"), qr);
                if (maid == null) {
                    // a pass the society did not know yet (tag_with_resident asked for these details)
                    maid = newHelper(req.get("society_id"), "");
                    maid.put("maid_qr", qr);
                }
                maid.put("maid_name", req.get("maid_name")).put("mobile", req.get("maid_mobile"));
                maid.put("maid_pic_url", storeImage(maid, "photo", req.get("maid_picture")));
                tagWith(maid, req.get("resident_email"), req.get("customer_address"));
                return Backend.ok(details(maid));
            }
        });
        Backend.route("service/society/maid/slots", req -> {
            JSONObject maid = byQr(req.get("society_id"), req.get("maid_qr_code"));
            if (maid == null) return Backend.error("Unknown helper pass " + req.get("maid_qr_code"));
            JSONArray slots = maid.optJSONArray("slots");
            return Backend.ok(slots == null ? new JSONArray() : slots);
        });
        Backend.route("service/society/maid/slots/update", HelperRoutes::updateSlots);
        Backend.route("services/helpers/gift/list", req -> {
            if (byQr(req.get("society_id"), req.get("maid_qr_code")) == null)
                return Backend.error("Unknown helper pass " + req.get("maid_qr_code"));
            JSONArray out = new JSONArray();
            JSONArray gifts = Backend.list("helper_gifts");
            for (int i = 0; i < gifts.length(); i++) {
                JSONObject g = gifts.getJSONObject(i);
                if (g.optString("society_id").equals(req.get("society_id"))
                        && g.optString("maid_qr_code").equals(req.get("maid_qr_code"))) out.put(g);
            }
            return Backend.ok(out);
        });
    }

    private static Object createHelper(Backend.Request req) throws Exception {
        String society = req.get("obo_society_id");
        String card = req.get("card_no");
        if (!req.has("obo_society_id") || card == null || !card.matches("[0-9]+"))
            return Backend.error("Society and a numeric Card No. are needed");
        if (!req.has("maid_name") || !req.has("maid_address") || !req.has("maid_picture_base_64"))
            return Backend.error("Name, address and picture of the helper are needed");
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONObject maid = byCard(society, card);
            if (maid != null && !maid.optString("maid_name").isEmpty())
                return Backend.error("Card No. " + card + " is already given to " + maid.getString("maid_name"));
            if (maid == null) maid = newHelper(society, card);
            maid.put("maid_name", req.get("maid_name"))
                    .put("mobile", req.get("maid_mobile", "-"))
                    .put("maid_address", req.get("maid_address"))
                    .put("permanent_address", req.get("permanent_address", "-"))
                    .put("salutation", req.get("salutation", ""))
                    .put("father_name", req.get("father_name", ""))
                    .put("helper_type", req.get("helper_type", ""))
                    .put("profession", req.get("profession", ""))
                    .put("updated_by", req.get("updated_by", ""));
            maid.put("maid_pic_url", storeImage(maid, "photo", req.get("maid_picture_base_64")));
            if (req.has("maid_doc_base_64")) maid.put("maid_doc_url", storeImage(maid, "doc", req.get("maid_doc_base_64")));
            return Backend.ok(details(maid));
        }
    }

    private static Object partialRegister(Backend.Request req) throws Exception {
        String card = req.get("card_no");
        if (!req.has("society_id") || card == null || !card.matches("[0-9]+"))
            return Backend.error("Society and a numeric Card No. are needed");
        if (!req.has("photo_base_64") && !req.has("doc_base_64") && !req.has("address_proof_base_64"))
            return Backend.error("Nothing to register: no photo, document or address proof");
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONObject maid = byCard(req.get("society_id"), card);
            if (maid == null) maid = newHelper(req.get("society_id"), card);
            if (req.has("photo_base_64")) maid.put("maid_pic_url", storeImage(maid, "photo", req.get("photo_base_64")));
            if (req.has("doc_base_64")) maid.put("maid_doc_url", storeImage(maid, "doc", req.get("doc_base_64")));
            if (req.has("address_proof_base_64"))
                maid.put("maid_address_proof_url", storeImage(maid, "address", req.get("address_proof_base_64")));
            return Backend.ok(details(maid));
        }
    }

    private static Object updateSlots(Backend.Request req) throws Exception {
        String mobile = req.get("mobile_number", "");
        String profession = req.get("profession", "");
        if (mobile.length() < 10) return Backend.error("Mobile number must have 10 digits");
        if (!profession.equals("cook") && !profession.equals("maid")) return Backend.error("Profession must be cook or maid");
        JSONArray asked = new JSONObject(req.get("available_slots", "{}")).optJSONArray("available_hour_json_array");
        if (asked == null) return Backend.error("available_slots missing");
        JSONArray slots = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject s = asked.getJSONObject(i);
            int start = Integer.parseInt(s.getString("start_duration"));
            int end = Integer.parseInt(s.getString("end_duration"));
            if (start < 0 || start > 23 || end != (start + 1) % 24) return Backend.error("Bad slot " + s);
            slots.put(new JSONObject().put("slot_name", s.getString("slot_name"))
                    .put("start_duration", s.getString("start_duration")).put("end_duration", s.getString("end_duration")));
        }
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONObject maid = byQr(req.get("society_id"), req.get("maid_qr_code"));
            if (maid == null) return Backend.error("Unknown helper pass " + req.get("maid_qr_code"));
            maid.put("slots", slots).put("employment", new JSONObject().put("profession", profession)
                    .put("mobile_number", mobile));
            return Backend.ok(slots);
        }
    }

    // ------------------------------------------------------------------ store

    static JSONObject byCard(String society, String card) {
        return match("card_no", society, card);
    }

    static JSONObject byQr(String society, String qr) {
        // passes are read as "maid-0001" or, from older cards, "[maid-0001]"
        return match("maid_qr", society, qr == null ? null : qr.trim().replaceAll("^\\[|\\]$", ""));
    }

    private static JSONObject match(String field, String society, String value) {
        if (society == null || value == null) return null;
        JSONArray maids = Backend.list("maids");
        synchronized (Backend.data()) {
            for (int i = 0; i < maids.length(); i++) {
                JSONObject m = maids.optJSONObject(i);
                if (m != null && society.equals(m.optString("society_id")) && value.trim().equals(m.optString(field)))
                    return m;
            }
        }
        return null;
    }

    private static JSONObject newHelper(String society, String card) throws Exception {
        JSONObject maid = new JSONObject().put("society_id", society).put("card_no", card)
                .put("maid_qr", "maid-" + card).put("maid_name", "").put("mobile", "")
                .put("entry_status", "GRANTED").put("mail_to", "").put("works_at", "")
                .put("maid_pic_url", "").put("dose_1", "-").put("dose_2", "-");
        Backend.list("maids").put(maid);
        return maid;
    }

    /** Keeps the picture as media (as received: Base64 with line breaks) and returns its URL. */
    private static String storeImage(JSONObject maid, String kind, String base64) throws Exception {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        String name = maid.getString("maid_qr") + "-" + kind + "-" + System.nanoTime() + ".jpg";
        Backend.storeMedia(name, bytes);
        return "https://media.example/folder/" + name;
    }

    private static void tagWith(JSONObject maid, String email, String address) throws Exception {
        JSONArray tags = maid.optJSONArray("tagged_residents");
        if (tags == null) maid.put("tagged_residents", tags = new JSONArray());
        tags.put(new JSONObject().put("email", email).put("address", address));
        if (email != null && !maid.optString("mail_to").contains(email))
            maid.put("mail_to", maid.optString("mail_to").isEmpty() ? email : maid.getString("mail_to") + "," + email);
    }

    private static JSONObject details(JSONObject maid) throws Exception {
        JSONObject out = new JSONObject().put("card_no", maid.optString("card_no"))
                .put("maid_qr_code", maid.optString("maid_qr"))
                .put("maid_name", maid.optString("maid_name"))
                .put("maid_mobile", maid.optString("mobile"))
                .put("maid_address", maid.optString("maid_address", maid.optString("works_at")));
        for (String k : new String[]{"maid_pic_url", "maid_doc_url", "maid_address_proof_url", "maid_pv_url"}) {
            if (!maid.optString(k).isEmpty()) out.put(k.equals("maid_pic_url") ? "maid_picture_url" : k, maid.getString(k));
        }
        return out;
    }
}
