// Stand-in backend routes for job 1 (start and sign-in): minimum version, login per role, forgotten
// password, push token upload. Answers from the users and settings in stubs/backend/data.json.
package stubhost.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public final class LoginRoutes {

    private LoginRoutes() {}

    public static void register() {
        Backend.route("service/utility/min/version", req -> {
            JSONObject d = Backend.data();
            synchronized (d) {
                // The minimum version comes from the store's single paramvalue ("0" when it is
                // absent). The reply echoes whatever operating_system was posted (Android by
                // default), so every system gets the same number.
                return Backend.ok(new JSONObject().put("paramname", "min_version")
                        .put("paramvalue", d.optString("paramvalue", "0"))
                        .put("operating_system", req.get("operating_system", "Android")));
            }
        });
        Backend.route("service/society/sp/login", LoginRoutes::login);
        Backend.route("service/society/instructor/login", LoginRoutes::login);
        // the "accounts" role posts to the base URL itself
        Backend.route("", LoginRoutes::login);
        Backend.route("service/society/sp/forgot_passwd", req -> {
            String mobile = req.get("mobile");
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONObject user = Backend.find("users", "mobile", mobile);
                if (user == null) return Backend.error("This mobile number is not registered");
                // This stub only records the request and its time in password_resets and answers
                // success. Nothing is sent to the mobile number.
                Backend.list("password_resets").put(new JSONObject().put("mobile", mobile)
                        .put("time", System.currentTimeMillis()));
                return Backend.ok("success");
            }
        });
        Backend.route("service/society/sp/token/save", req -> {
            String token = req.get("fcm_token");
            if (token == null || token.isEmpty()) return Backend.error("fcm_token missing");
            JSONObject d = Backend.data();
            synchronized (d) {
                JSONArray tokens = Backend.list("tokens");
                for (int i = 0; i < tokens.length(); i++) {
                    if (token.equals(tokens.getJSONObject(i).optString("token"))) return Backend.ok("success");
                }
                JSONObject entry = new JSONObject().put("token", token).put("time", System.currentTimeMillis());
                if (req.has("mobile")) entry.put("mobile", req.get("mobile"));
                tokens.put(entry);
                // the device's user (when the post names one) keeps its latest token too
                JSONObject user = Backend.find("users", "mobile", req.get("mobile"));
                if (user != null) user.put("fcm_token", token);
                return Backend.ok("success");
            }
        });
    }

    /** The latest push token stored through token/save, or null (for the push routes and tests). */
    public static String latestToken() {
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONArray tokens = d.optJSONArray("tokens");
            return tokens == null || tokens.length() == 0 ? null
                    : tokens.optJSONObject(tokens.length() - 1).optString("token", null);
        }
    }

    private static Object login(Backend.Request req) throws Exception {
        String mobile = req.get("mobile");
        String password = req.get("password");
        String role = req.get("role_user");
        if (mobile == null || password == null || role == null) return Backend.error("mobile, password and role are required");
        JSONObject d = Backend.data();
        synchronized (d) {
            JSONObject user = Backend.find("users", "mobile", mobile);
            if (user == null || !password.equals(user.optString("password"))) {
                return Backend.error("Invalid mobile number or password");
            }
            if (!hasRole(user, role)) return Backend.error("You are not registered as " + role);
            // the place the role logs in at must fit the role
            boolean instructorPath = req.path.contains("instructor");
            if (instructorPath != role.equals("instructor")
                    || (req.path.isEmpty() && !role.equals("accounts"))) {
                return Backend.error("Wrong login for role " + role);
            }
            // Login only stamps last_login on the stored user row. No session or token is issued:
            // the reply is the user's own fields without password, also_roles and fcm_token, plus
            // role, name and master_skills.
            user.put("last_login", System.currentTimeMillis());
            JSONObject out = new JSONObject();
            for (Iterator<String> it = user.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("password") && !k.equals("also_roles") && !k.equals("fcm_token")) out.put(k, user.get(k));
            }
            out.put("role", role);
            if (!out.has("name")) out.put("name", user.optString("firstname") + " " + user.optString("lastname"));
            // the helpers' professions (FillDetailsHelper's list): the skills of the user's societies
            JSONArray masterSkills = new JSONArray(), skills = Backend.data().optJSONArray("skills");
            JSONArray societies = user.optJSONArray("society_associated_with");
            for (int i = 0; skills != null && societies != null && i < skills.length(); i++)
                for (int j = 0; j < societies.length(); j++)
                    if (skills.getJSONObject(i).optString("society_id").equals(societies.getJSONObject(j).optString("society_id")))
                        masterSkills.put(new JSONObject().put("skill", skills.getJSONObject(i).optString("skill")));
            out.put("master_skills", masterSkills);
            return Backend.ok(out);
        }
    }

    private static boolean hasRole(JSONObject user, String role) {
        if (role.equals(user.optString("role"))) return true;
        JSONArray also = user.optJSONArray("also_roles");
        for (int i = 0; also != null && i < also.length(); i++) if (role.equals(also.optString(i))) return true;
        return false;
    }
}
