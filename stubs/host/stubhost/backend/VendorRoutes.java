// Stand-in backend routes for vendor and delivery entry and for pub-sub (GTS) linking.
// The store's "vendor_whitelist" rows say which delivery brands a flat has whitelisted
// (society_id, address, vendor_name, status "whitelisted" or "removed"); the search screens ask
// for the brands still whitelisted for the picked resident's address. service/gts/subscribe tags
// a pub-sub QR code to a resident ("gts_links"), which service/society/update_gts resolves later.
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VendorRoutes {

    private VendorRoutes() {}

    public static void register() {
        Backend.route("services/karyakarta/vendor/whitelist/status", req -> {
            String societyId = req.get("society_id");
            if (DashboardRoutes.society(societyId) == null) return Backend.error("Unknown society");
            if (!req.has("address")) return Backend.error("address missing");
            JSONArray out = new JSONArray();
            for (JSONObject w : DashboardRoutes.rows("vendor_whitelist", societyId)) {
                if (w.optString("address").equalsIgnoreCase(req.get("address").trim())
                        && w.optString("status").equals("whitelisted")) {
                    out.put(new JSONObject().put("vendor_name", w.optString("vendor_name"))
                            .put("whitelisted_on", w.optString("whitelisted_on")));
                }
            }
            return Backend.ok(out);
        });

        Backend.route("service/gts/subscribe", req -> {
            String societyId = req.get("society_id");
            if (DashboardRoutes.society(societyId) == null) return Backend.error("Unknown society");
            String qr = req.get("gts_qr_code", "").trim();
            if (qr.isEmpty()) return Backend.error("gts_qr_code missing");
            JSONObject resident = DashboardRoutes.resident(societyId, req.get("customer_mobile"));
            if (resident == null) return Backend.error("Resident not found");
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject link = null;
                for (JSONObject l : DashboardRoutes.rows("gts_links", societyId)) {
                    if (l.optString("gts_qr_code").equals(qr)) link = l;
                }
                if (link != null && !link.optString("resident_mobile").equals(resident.optString("mobile"))) {
                    return Backend.error("QR code already tagged to another resident");
                }
                if (link == null) {
                    link = new JSONObject().put("society_id", societyId).put("gts_qr_code", qr);
                    Backend.list("gts_links").put(link);
                }
                link.put("resident_mobile", resident.optString("mobile")).put("tagged_at", System.currentTimeMillis());
                return Backend.ok(new JSONObject(link.toString()).put("customer_name", resident.optString("name"))
                        .put("customer_address", resident.optString("address_string")));
            }
        });
    }
}
