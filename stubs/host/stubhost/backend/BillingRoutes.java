// Stand-in backend routes for billing (job 11): a society's unit-id prefix, a unit's details and latest
// bill, a new bill from a water meter reading (priced from the unit's rates in the store), the bill as a
// PDF it draws itself, and recording a payment. Store keys: "billing_units", "bills", "bill_emails".
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class BillingRoutes {

    static final List<String> MODES = Arrays.asList("Cheque", "Cash", "DD", "Online", "POS");
    static final BigDecimal GST_PERCENT = new BigDecimal("9");

    private BillingRoutes() {}

    public static void register() {
        Backend.route("service/society/payment/get_society_prefix", req -> {
            JSONObject society = Backend.find("societies", "society_id", req.get("society_id"));
            if (society == null || !society.has("prefix")) return Backend.Reply.json(404, Backend.error("This society collects no payments"));
            return Backend.ok(society.getString("prefix"));
        });
        Backend.route("services/commercial/show_details", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject u = unit(req.get("society_id"), req.get("entity_id"));
                if (u == null) return Backend.Reply.json(404, Backend.error("No unit " + req.get("entity_id")));
                JSONObject out = new JSONObject();
                for (String k : new String[]{"project_name", "unit_type", "name", "unit_number", "address", "contact_number",
                        "email", "previous_reading_type", "previous_reading", "previous_reading_image", "previous_reading_date"})
                    out.put(k, u.optString(k, "-"));
                return Backend.ok(out);
            }
        });
        Backend.route("services/payment/commercial/generate_inst_bill", BillingRoutes::generate);
        Backend.route("services/fetch_bill", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject bill = latestBill(req.get("society_id"), req.get("entity_id"));
                if (bill == null) return Backend.Reply.json(404, Backend.error("No bill for " + req.get("entity_id")));
                return Backend.ok(rows(bill));
            }
        });
        Backend.route("services/accounts/bill/getpdf", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject bill = latestBill(req.get("society_id"), req.get("entity_id"));
                if (bill == null) return Backend.Reply.json(404, Backend.error("No bill for " + req.get("entity_id")));
                if (req.has("send_email_at")) {
                    Backend.list("bill_emails").put(new JSONObject().put("email", req.get("send_email_at"))
                            .put("entity_id", bill.getString("entity_id")).put("invoice_number", bill.getString("invoice_number"))
                            .put("time", OrderRoutes.now()));
                    return Backend.ok("Bill sent to " + req.get("send_email_at"));
                }
                return Backend.ok(Base64.getEncoder().encodeToString(pdf(bill)));
            }
        });
        Backend.route("services/accounts/confirm_bill_payment", BillingRoutes::confirmPayment);
    }

    static Object generate(Backend.Request req) throws Exception {
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONObject u = unit(req.get("society_id"), req.get("entity_id"));
            if (u == null) return Backend.error("No unit " + req.get("entity_id"));
            String previous = u.optString("previous_reading", "-");
            String current = "-";
            BigDecimal consumption = BigDecimal.ZERO;
            String image = "-";
            if (req.has("meter_reading")) {
                if (previous.equals("-")) return Backend.error("This unit has no water meter");
                BigDecimal cur, prev = new BigDecimal(previous);
                try {
                    cur = new BigDecimal(req.get("meter_reading").trim());
                } catch (NumberFormatException e) {
                    return Backend.error("The meter reading must be a number");
                }
                if (cur.compareTo(prev) < 0)
                    return Backend.error("The new reading (" + cur.toPlainString() + ") is less than the previous reading (" + previous + ")");
                if (!req.has("meter_reading_image")) return Backend.error("The photo of the meter is missing");
                consumption = cur.subtract(prev);
                current = cur.toPlainString();
                String name = "meter_" + u.getString("entity_id") + "_" + System.currentTimeMillis() + ".jpg";
                Backend.storeMedia(name, Base64.getMimeDecoder().decode(req.get("meter_reading_image")));
                image = "https://society-services.example/media/" + name;
            }
            BigDecimal duration = new BigDecimal(req.get("duration", "1"));
            BigDecimal waterRate = num(u, "water_rate_per_unit");
            BigDecimal water = money(consumption.multiply(waterRate));
            BigDecimal sewerage = money(num(u, "sewerage_unit_fixed").multiply(num(u, "sewerage_rate_per_unit")).multiply(duration));
            BigDecimal maintenance = money(num(u, "unit_size").multiply(num(u, "maintenance_rate_per_sqft")).multiply(duration));
            BigDecimal total = water.add(sewerage).add(maintenance);
            BigDecimal cgst = money(total.multiply(GST_PERCENT).movePointLeft(2));
            BigDecimal sgst = cgst;
            JSONObject last = latestBill(u.getString("society_id"), u.getString("entity_id"));
            BigDecimal outstanding = last == null ? num(u, "previous_outstanding") : balance(last).max(BigDecimal.ZERO);
            BigDecimal net = total.add(cgst).add(sgst).add(outstanding);

            SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
            Date today = new Date();
            int seq = Backend.list("bills").length() + 1;
            JSONObject bill = new JSONObject()
                    .put("society_id", u.getString("society_id")).put("entity_id", u.getString("entity_id"))
                    .put("invoice_number", String.format(Locale.ROOT, "INV-%05d", seq))
                    .put("invoice_period", u.optString("previous_reading_date", "-") + " to " + day.format(today))
                    .put("due_date", day.format(new Date(today.getTime() + 15L * 24 * 3600 * 1000)))
                    .put("previous_reading", previous).put("current_reading", current).put("consumption", consumption.toPlainString())
                    .put("current_reading_image", image)
                    .put("water_charges", water.toPlainString()).put("sewerage_charges", sewerage.toPlainString())
                    .put("maintenance_charges", maintenance.toPlainString()).put("total_charges", total.toPlainString())
                    .put("cgst", cgst.toPlainString()).put("sgst", sgst.toPlainString())
                    .put("previous_outstanding", outstanding.toPlainString()).put("net_payable", net.toPlainString())
                    .put("paid", "0").put("payments", new JSONArray());
            Backend.list("bills").put(bill);
            if (!current.equals("-")) {
                u.put("previous_reading", current).put("previous_reading_image", image)
                        .put("previous_reading_date", day.format(today));
            }
            JSONObject out = new JSONObject()
                    .put("Name", u.optString("name")).put("Unit Number", u.optString("unit_number"))
                    .put("Address", u.optString("address")).put("Net Payable", net.toPlainString())
                    .put("Current Reading Image", image).put("Previous Reading", previous)
                    .put("Current Meter Reading", current).put("Consumption", consumption.toPlainString())
                    .put("Water Charges Per Unit", waterRate.toPlainString()).put("Total Water Charges", water.toPlainString())
                    .put("Sewerage Unit Fixed", u.optString("sewerage_unit_fixed", "0"))
                    .put("Sewerage Rates Per Unit", u.optString("sewerage_rate_per_unit", "0"))
                    .put("Sewerage Charges", sewerage.toPlainString()).put("Unit Size", u.optString("unit_size", "0"))
                    .put("Maintenance Rate Per Sq Ft", u.optString("maintenance_rate_per_sqft", "0"))
                    .put("Maintenance Charges", maintenance.toPlainString())
                    .put("CGST Charges", cgst.toPlainString()).put("SGST Charges", sgst.toPlainString())
                    .put("Maintenance Fixed or Size Wise", "Size Wise").put("Customer GST No", u.optString("customer_gst_no", "-"))
                    .put("Due Date Text", bill.getString("due_date")).put("Invoice Number", bill.getString("invoice_number"))
                    .put("Invoice Period", bill.getString("invoice_period")).put("Email address", u.optString("email", "-"))
                    .put("Consumer Number", u.optString("consumer_number", "-")).put("Total Charges", total.toPlainString())
                    .put("Previous Outstanding Amount", outstanding.toPlainString());
            return Backend.ok(out);
        }
    }

    static Object confirmPayment(Backend.Request req) throws Exception {
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONObject bill = latestBill(req.get("society_id"), req.get("entity_id"));
            if (bill == null) return Backend.error("No bill for " + req.get("entity_id"));
            BigDecimal amount;
            try {
                amount = new BigDecimal(req.get("amount", "").trim());
            } catch (NumberFormatException e) {
                return Backend.error("The amount must be a number");
            }
            if (amount.signum() <= 0) return Backend.error("The amount must be more than zero");
            if (!MODES.contains(req.get("mode"))) return Backend.error("Unknown payment mode " + req.get("mode"));
            SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
            day.setLenient(false);
            try {
                day.parse(req.get("date_of_payment", ""));
            } catch (ParseException e) {
                return Backend.error("The date of payment must be dd/MM/yyyy");
            }
            bill.getJSONArray("payments").put(new JSONObject().put("amount", amount.toPlainString()).put("mode", req.get("mode"))
                    .put("payment_reference", req.get("payment_reference", "-")).put("bank_name", req.get("bank_name", "-"))
                    .put("date_of_payment", req.get("date_of_payment")).put("recorded_at", OrderRoutes.now()));
            bill.put("paid", new BigDecimal(bill.optString("paid", "0")).add(amount).toPlainString());
            return Backend.ok(new JSONObject().put("invoice_number", bill.getString("invoice_number"))
                    .put("paid", bill.getString("paid")).put("balance", balance(bill).toPlainString()).put("status", status(bill)));
        }
    }

    // ------------------------------------------------------------------ store

    static JSONObject unit(String society, String entity) throws JSONException {
        JSONArray all = Backend.list("billing_units");
        for (int i = 0; i < all.length(); i++) {
            JSONObject u = all.getJSONObject(i);
            if (u.optString("society_id").equals(society) && u.optString("entity_id").equals(entity)) return u;
        }
        return null;
    }

    static JSONObject latestBill(String society, String entity) throws JSONException {
        JSONObject last = null;
        JSONArray all = Backend.list("bills");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (b.optString("society_id").equals(society) && b.optString("entity_id").equals(entity)) last = b;
        }
        return last;
    }

    static BigDecimal num(JSONObject o, String key) {
        String v = o.optString(key, "0");
        return v.equals("-") || v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
    }

    static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    static BigDecimal balance(JSONObject bill) {
        return num(bill, "net_payable").subtract(num(bill, "paid"));
    }

    static String status(JSONObject bill) {
        int c = balance(bill).signum();
        if (c < 0) return "paid_excess";
        if (c == 0) return "full_paid";
        return num(bill, "paid").signum() > 0 ? "partially_paid" : "unpaid";
    }

    /** The bill as the rows V2BillingInfo draws: type, name, value, color, alignment, size. */
    static JSONArray rows(JSONObject bill) throws JSONException {
        JSONObject u = unit(bill.getString("society_id"), bill.getString("entity_id"));
        JSONArray r = new JSONArray();
        row(r, "heading", "", "Bill " + bill.getString("invoice_number"), "blue", "center", "XL");
        row(r, "data", "Name: ", u == null ? "-" : u.optString("name"), "dark_grey", "left", "M");
        row(r, "data", "Unit: ", u == null ? "-" : u.optString("unit_number"), "dark_grey", "left", "M");
        row(r, "data", "Period: ", bill.getString("invoice_period"), "dark_grey", "left", "S");
        row(r, "data", "Due Date: ", bill.getString("due_date"), "red", "left", "S");
        row(r, "line", "", "--------------------------------", "light_grey", "center", "S");
        if (!bill.optString("current_reading").equals("-"))
            row(r, "data", "Water (" + bill.getString("previous_reading") + " to " + bill.getString("current_reading") + "): Rs ",
                    bill.getString("water_charges"), "dark_grey", "left", "S");
        row(r, "data", "Maintenance: Rs ", bill.getString("maintenance_charges"), "dark_grey", "left", "S");
        row(r, "data", "Sewerage: Rs ", bill.getString("sewerage_charges"), "dark_grey", "left", "S");
        row(r, "data", "CGST + SGST: Rs ", num(bill, "cgst").add(num(bill, "sgst")).toPlainString(), "dark_grey", "left", "S");
        row(r, "data", "Previous Outstanding: Rs ", bill.getString("previous_outstanding"), "dark_grey", "left", "S");
        row(r, "space", "", "", "light_grey", "left", "S");
        row(r, "data", "Net Payable: Rs ", bill.getString("net_payable"), "blue", "right", "L");
        row(r, "data", "Paid: Rs ", bill.optString("paid", "0"), "green", "right", "M");
        row(r, "data", "Status: ", status(bill), status(bill).endsWith("paid_excess") || status(bill).equals("full_paid") ? "green" : "red", "right", "M");
        return r;
    }

    static void row(JSONArray r, String type, String name, String value, String color, String alignment, String size) throws JSONException {
        r.put(new JSONObject().put("type", type).put("name", name).put("value", value).put("color", color)
                .put("alignment", alignment).put("size", size));
    }

    /** A one-page PDF (Helvetica text) of the bill, built by hand: header, objects, xref table, trailer. */
    static byte[] pdf(JSONObject bill) throws JSONException {
        JSONArray rows = rows(bill);
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 16 TL\n");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String line = row.getString("name") + row.getString("value");
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
