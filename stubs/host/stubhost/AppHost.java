// The phone's screen and finger for the start command (stubs/host/start.sh): not part of the app.
// It opens the app's launcher activity in Robolectric the way a phone would, prints each screen and
// reads commands from standard input (a file of lines replays a run). Devices plug in their own
// commands through COMMANDS and take the intents meant for them through INTENT_HANDLERS.
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** A command typed at the prompt; args is the rest of the line. */
    public interface Command { void run(AppHost host, String args) throws Exception; }

    /** Takes an intent the app started that is not one of its screens; true when it took it. */
    public interface IntentHandler { boolean take(AppHost host, Activity from, Intent intent, int requestCode) throws Exception; }

    /** Extra commands by name: device classes add theirs in their static plugIn(). */
    public static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    public static final List<IntentHandler> INTENT_HANDLERS = new ArrayList<>();

    /** One screen on the back stack. */
    static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> c, Activity caller, Intent intent, int requestCode) {
            this.controller = c; this.caller = caller; this.intent = intent; this.requestCode = requestCode;
        }
    }

    /** A question the phone puts to the person (permission, default phone app): allow or deny. */
    static final class Question {
        final String text;
        final Command onAllow, onDeny;
        Question(String text, Command onAllow, Command onDeny) { this.text = text; this.onAllow = onAllow; this.onDeny = onDeny; }
    }

    public final Deque<Screen> stack = new ArrayDeque<>();
    final Deque<Question> questions = new ArrayDeque<>();
    final Map<Intent, Integer> forResult = new IdentityHashMap<>();
    final Map<Activity, Object> seenPermissionRequests = new IdentityHashMap<>();
    Toast lastToast;
    public Application app;

    public Activity top() { return stack.isEmpty() ? null : stack.peek().controller.get(); }

    /** Puts a question to the person; the next allow/deny answers it. */
    public void ask(String text, Command onAllow, Command onDeny) {
        questions.add(new Question(text, onAllow, onDeny));
    }

    /** start.sh runs this: the one test below, quietly. */
    public static void main(String[] args) {
        org.junit.runner.Result r = new org.junit.runner.JUnitCore().run(AppHost.class);
        for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println("! " + f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        keepStorage();
        setUpPhone();
        plugInDevices();
        String pkg = app.getPackageName();
        String first = System.getProperty("apphost.activity", "");
        Intent launch = first.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(pkg)
                : new Intent(Intent.ACTION_MAIN).setClassName(pkg, className(pkg, first));
        if (launch == null) launch = new Intent(Intent.ACTION_MAIN).setClassName(pkg, pkg + ".SplashScreen");
        for (String kv : System.getProperty("apphost.extras", "").split("\\s+"))
            if (kv.contains("=")) launch.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        open(launch, null, -1);
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String cmd = line.split("\\s+", 2)[0];
            String args = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
            if (cmd.equals("quit")) break;
            try {
                command(cmd, args);
            } catch (Throwable t) {
                System.out.println("! " + t);
                if (System.getProperty("apphost.trace") != null) t.printStackTrace(System.out);
            }
            settle();
            if (stack.isEmpty()) { System.out.println("(the app has closed)"); break; }
            show();
        }
    }

    /** "NoNetwork", ".VisitorManagement.VMSPlaceCall" or a full class name. */
    static String className(String pkg, String name) {
        String relative = pkg + (name.startsWith(".") ? "" : ".") + name;
        try {
            Class.forName(relative);
            return relative;
        } catch (ClassNotFoundException e) {
            return name;
        }
    }

    void command(String cmd, String args) throws Exception {
        if (!questions.isEmpty() && (cmd.equals("tap") || cmd.equals("type") || cmd.equals("enter") || cmd.equals("back")))
            throw new IllegalStateException("the phone asks first: allow or deny");
        switch (cmd) {
            case "tap": tap(args); break;
            case "type": {
                String[] p = args.split("\\s+", 2);
                View v = find(p[0]);
                if (!(v instanceof TextView)) throw new IllegalArgumentException("no text field " + p[0]);
                v.requestFocus();
                ((TextView) v).setText(p.length > 1 ? p[1] : "");
                if (v instanceof EditText) ((EditText) v).setSelection(((EditText) v).length());
                break;
            }
            case "back": back(); break;
            case "enter": {   // the keyboard's Enter key, to the focused field (the one last typed into)
                long t = SystemClock.uptimeMillis();
                for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP})
                    topWindow().dispatchKeyEvent(new android.view.KeyEvent(t, t, action, android.view.KeyEvent.KEYCODE_ENTER, 0));
                break;
            }
            case "wait": pass((long) (Double.parseDouble(args.isEmpty() ? "1" : args) * 1000)); break;
            case "shot": shot(new File(args.isEmpty() ? "screen.png" : args)); break;
            case "allow": case "deny": {
                Question q = questions.poll();
                if (q == null) throw new IllegalStateException("nothing is asked");
                (cmd.equals("allow") ? q.onAllow : q.onDeny).run(this, args);
                break;
            }
            default: {
                Command c = COMMANDS.get(cmd);
                if (c == null) throw new IllegalArgumentException("commands: tap ID|TEXT, type ID TEXT, enter, back, wait SECONDS, "
                        + "shot FILE.png, allow, deny, quit" + (COMMANDS.isEmpty() ? "" : ", " + String.join(", ", COMMANDS.keySet())));
                c.run(this, args);
            }
        }
    }

    // ------------------------------------------------------------------ the phone

    /** Wi-Fi reports 127.0.0.1 (address and gateway), and the backend stand-in runs beside the app. */
    void setUpPhone() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = dhcp.ipAddress = dhcp.dns1 = 0x0100007f; // 127.0.0.1, low byte first
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        try {
            Class.forName("stubhost.backend.Backend").getMethod("start").invoke(null);
        } catch (ClassNotFoundException e) {
            System.out.println("(no backend stand-in)");
        } catch (java.lang.reflect.InvocationTargetException e) {
            System.out.println("! backend stand-in: " + e.getCause());
        }
    }

    /**
     * The app's storage (files, preferences, databases) stays from one start to the next, as on a phone:
     * Robolectric's fresh data directory, deleted at exit, becomes a link to apphost.dataDir (start.sh).
     */
    void keepStorage() throws Exception {
        String kept = System.getProperty("apphost.dataDir", "");
        if (kept.isEmpty()) return;
        Path store = Files.createDirectories(Paths.get(kept).toAbsolutePath()), data = app.getDataDir().toPath();
        try (Stream<Path> fresh = Files.walk(data)) {
            fresh.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Files.createSymbolicLink(data, store);
    }

    /** Each class in stubhost.devices with a static plugIn() adds its commands and intent handlers. */
    static void plugInDevices() {
        try {
            URL dir = AppHost.class.getClassLoader().getResource("stubhost/devices");
            File[] files = dir == null ? new File[0] : new File(dir.toURI()).listFiles();
            for (File f : files) {
                String n = f.getName();
                if (!n.endsWith(".class") || n.contains("$")) continue;
                try {
                    Class.forName("stubhost.devices." + n.replace(".class", "")).getMethod("plugIn").invoke(null);
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Exception e) {
            System.out.println("! devices: " + e);
        }
    }

    // ------------------------------------------------------------------ screens

    /** Opens one of the app's activities on top of the stack, as the phone does for startActivity. */
    public Activity open(Intent intent, Activity caller, int requestCode) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Screen below = stack.peek();
        if (below != null && !below.stopped) bounded(0, () -> below.controller.windowFocusChanged(false).pause());
        Screen s = new Screen(Robolectric.buildActivity(cls, intent), caller, intent, requestCode);
        stack.push(s);
        bounded(0, () -> s.controller.setup().windowFocusChanged(true));
        if (below != null && !below.stopped) { below.controller.stop(); below.stopped = true; }
        return s.controller.get();
    }

    /** Runs what is due on the main looper and follows what the app did, until nothing more happens. */
    public void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            bounded(0, () -> shadowOf(Looper.getMainLooper()).idle());
            if (!followApp()) break;
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != lastToast) {
            lastToast = t;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Runs idling that lets the main looper's clock go on by millis (0: runs only what is due), bounded: the
     * frames of an animation that never ends (a SpotsDialog) move the clock on and would keep it going for ever,
     * so after ANIMATION_MS of the wall clock they are held back, the screen is printed and takes commands, and
     * the animation goes on when the clock next moves, as a phone keeps drawing while it takes the next touch.
     * A screen that goes idle (its spinner closed by a reply, say) idles as before.
     */
    static void bounded(long millis, Runnable idling) {
        Handler main = new Handler(Looper.getMainLooper());
        long until = System.currentTimeMillis() + ANIMATION_MS;
        boolean[] stopped = {false};
        Runnable check = new Runnable() {   // falls due only while frames move the clock on
            @Override
            public void run() {
                if (System.currentTimeMillis() < until) main.postDelayed(this, 1000);
                else { stopped[0] = true; ShadowChoreographer.setPaused(true); }
            }
        };
        main.postDelayed(check, millis + 1000);
        try {
            idling.run();
        } finally {
            main.removeCallbacks(check);
            if (stopped[0]) {   // the frame held back falls due, for the next idling
                ShadowChoreographer.setPaused(false);
                ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
            }
        }
    }

    static final long ANIMATION_MS = 1000;

    static void idleFor(long millis) {
        bounded(millis, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)));
    }

    /** Lets time pass on the main looper and the background threads alike. */
    public void pass(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idleFor(50);
            Thread.sleep(50);
            settle();
        }
    }

    boolean followApp() throws Exception {
        boolean changed = false;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
            // Robolectric logs every start twice: in order, and with its request code (-1 without one).
            if (top() != null)
                for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; )
                    forResult.put(r.intent, r.requestCode);
            Integer code = forResult.remove(i);
            started(top(), i, code == null ? -1 : code);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) startService(i);
        // Activity.requestPermissions (ActivityCompat) is recorded by Robolectric rather than started.
        for (Screen s : stack) {
            Activity a = s.controller.get();
            ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
            if (p != null && seenPermissionRequests.get(a) != p) {
                seenPermissionRequests.put(a, p);
                askPermissions(p.requestedPermissions, granted -> a.onRequestPermissionsResult(p.requestCode,
                        p.requestedPermissions, results(p.requestedPermissions.length, granted)));
            }
        }
        // finish(): the screen goes, its result goes to the screen that asked for one.
        for (Screen s : new ArrayList<>(stack)) {
            Activity a = s.controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) continue;
            boolean wasTop = s == stack.peek();
            stack.remove(s);
            changed = true;
            if (!s.stopped) s.controller.pause().stop();
            if (!a.isDestroyed()) s.controller.destroy();
            reply(s.caller, s.intent, s.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            Screen now = stack.peek();
            if (wasTop && now != null && now.stopped) { bounded(0, () -> now.controller.restart().resume().windowFocusChanged(true)); now.stopped = false; }
        }
        return changed;
    }

    interface Answer { void give(boolean granted) throws Exception; }

    void askPermissions(String[] names, Answer answer) {
        ask("allow " + String.join(", ", names).replace("android.permission.", "") + "?",
                (h, a) -> { shadowOf(app).grantPermissions(names); answer.give(true); },
                (h, a) -> { shadowOf(app).denyPermissions(names); answer.give(false); });
    }

    static int[] results(int n, boolean granted) {
        int[] r = new int[n];
        java.util.Arrays.fill(r, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        return r;
    }

    void started(Activity from, Intent i, int requestCode) throws Exception {
        String pkg = app.getPackageName();
        // a library's screen (e.g. the Places search) carries the app's package: its stand-in takes it first
        for (IntentHandler h : INTENT_HANDLERS) if (h.take(this, from, i, requestCode)) return;
        if (i.getComponent() != null && i.getComponent().getPackageName().equals(pkg)) {
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                for (Screen s : stack) s.controller.get().finish();
            open(i, from, requestCode);
            return;
        }
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            // Activity/Fragment.requestPermissions: answered back through dispatchActivityResult.
            String[] names = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            // Activity.requestPermissions is also recorded by Robolectric: followApp asks that one, once.
            ShadowActivity.PermissionsRequest recorded = shadowOf(from).getLastRequestedPermission();
            if (recorded != null && java.util.Arrays.equals(recorded.requestedPermissions, names)) return;
            askPermissions(names, granted -> shadowOf(from).receiveResult(i, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results(names.length, granted))));
            return;
        }
        System.out.println("-> another app: " + describe(i));
    }

    /** Hands a result to the screen that started intent for one (requestCode >= 0), as the phone does. */
    public void reply(Activity from, Intent intent, int requestCode, int resultCode, Intent data) {
        if (requestCode >= 0 && from != null && !from.isDestroyed()) shadowOf(from).receiveResult(intent, resultCode, data);
    }

    void startService(Intent i) {
        if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("-> another app's service: " + describe(i));
            return;
        }
        try {
            Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            bounded(0, () -> Robolectric.buildService(cls, i).create().startCommand(0, 1));
            System.out.println("(service " + cls.getSimpleName() + " started)");
        } catch (Throwable t) {
            System.out.println("! service " + i.getComponent().getShortClassName() + ": " + t);
        }
    }

    public static String describe(Intent i) {
        StringBuilder b = new StringBuilder(i.getAction() == null ? "(no action)" : i.getAction());
        if (i.getData() != null) b.append(" ").append(i.getData());
        if (i.getType() != null) b.append(" type=").append(i.getType());
        if (i.getPackage() != null) b.append(" package=").append(i.getPackage());
        if (i.getExtras() != null)
            for (String k : i.getExtras().keySet()) {
                Object v = i.getExtras().get(k);
                b.append("\n     ").append(k).append(" = ").append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v);
            }
        return b.toString();
    }

    public void back() {
        View dialog = topWindow();
        if (dialog != null && dialog != top().getWindow().getDecorView()) {
            long t = SystemClock.uptimeMillis();
            dialog.dispatchKeyEvent(new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK, 0));
            dialog.dispatchKeyEvent(new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK, 0));
        } else {
            top().onBackPressed();
        }
    }

    // ------------------------------------------------------------------ windows, views, touch

    /** The top activity's windows, bottom first: its own, then dialogs and pop-ups over it. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity top = top();
        if (top == null) return out;
        Object wmg = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        for (View root : new ArrayList<>((List<View>) ReflectionHelpers.getField(wmg, "mViews")))
            if (root.getVisibility() == View.VISIBLE && activityOf(ownerContext(root)) == top) out.add(root);
        if (out.isEmpty()) out.add(top.getWindow().getDecorView());
        return out;
    }

    View topWindow() {
        List<View> w = windows();
        return w.isEmpty() ? null : w.get(w.size() - 1);
    }

    /** An activity's or dialog's window root answers through its Window; a pop-up has its own context. */
    static Context ownerContext(View root) {
        try {
            return ((android.view.Window) ReflectionHelpers.getField(root, "mWindow")).getContext();
        } catch (Exception e) {
            return root.getContext();
        }
    }

    static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A shown view by id name, else by its text (exact, then contained), top window first. As a person
     * would, it scrolls the containers (RecyclerView, ScrollView, NestedScrollView, ListView) to look for
     * one that isn't on the screen, and brings the view found into its containers' view.
     */
    public View find(String key) {
        if (key.length() > 1 && key.startsWith("\"") && key.endsWith("\"")) key = key.substring(1, key.length() - 1);
        View v = lookUp(key);
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0 && v == null; i--)
            for (ViewGroup c : scrollers(w.get(i), new ArrayList<>()))
                for (int dir = 1; dir >= -1 && v == null; dir -= 2)
                    for (int n = 0; n < 50 && v == null && c.canScrollVertically(dir); n++) {
                        swipe(c, dir);
                        v = lookUp(key);
                    }
        if (v == null) throw new IllegalArgumentException("no view " + key + " on the screen");
        List<ViewGroup> outerFirst = new ArrayList<>();
        for (ViewParent p = v.getParent(); p instanceof ViewGroup; p = p.getParent())
            if (scrolls((View) p)) outerFirst.add(0, (ViewGroup) p);
        for (ViewGroup c : outerFirst)
            for (int n = 0, dir; n < 50 && (dir = offside(v, c)) != 0 && c.canScrollVertically(dir); n++) swipe(c, dir);
        return v;
    }

    View lookUp(String key) {
        List<View> w = windows();
        for (int pass = 0; pass < 3; pass++)
            for (int i = w.size() - 1; i >= 0; i--) {
                View v = find(w.get(i), key, pass);
                if (v != null) return v;
            }
        return null;
    }

    static boolean scrolls(View v) {
        return v instanceof ViewGroup && v.isShown() && (v.canScrollVertically(1) || v.canScrollVertically(-1));
    }

    static List<ViewGroup> scrollers(View v, List<ViewGroup> out) {
        if (scrolls(v)) out.add((ViewGroup) v);
        if (v instanceof ViewGroup && v.isShown())
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scrollers(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** 1 when the view's centre lies below what the container shows, -1 above, 0 inside. */
    static int offside(View v, ViewGroup c) {
        Rect shown = new Rect();
        if (!c.getGlobalVisibleRect(shown)) return 0;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int y = at[1] + v.getHeight() / 2;
        return y >= shown.bottom ? 1 : y < shown.top ? -1 : 0;
    }

    /** A finger drags over the container by half its shown height, then rests and lifts (no fling); dir 1 shows what lies below. */
    void swipe(ViewGroup c, int dir) {
        Rect shown = new Rect();
        if (!c.getGlobalVisibleRect(shown)) return;
        View root = c.getRootView();
        float x = shown.exactCenterX(), from = shown.top + shown.height() * (dir > 0 ? 0.75f : 0.25f);
        float by = -dir * shown.height() * 0.5f;
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, from);
        for (int i = 1; i <= 10; i++) {
            idleFor(16);
            touch(root, down, MotionEvent.ACTION_MOVE, x, from + by * i / 10);
        }
        idleFor(200);
        touch(root, down, MotionEvent.ACTION_MOVE, x, from + by);
        touch(root, down, MotionEvent.ACTION_UP, x, from + by);
        idleFor(ViewConfiguration.getDoubleTapTimeout());
    }

    static void touch(View root, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    static View find(View v, String key, int pass) {
        if (!v.isShown()) return null;
        if (pass == 0 && key.equals(idName(v))) return v;
        if (pass > 0 && v instanceof TextView) {
            String t = String.valueOf(((TextView) v).getText()).trim();
            if (pass == 1 ? t.equalsIgnoreCase(key) : t.toLowerCase().contains(key.toLowerCase())) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key, pass);
                if (f != null) return f;
            }
        return null;
    }

    /** A finger down and up at the view's centre, dispatched to its window. */
    public void tap(String key) {
        View v = find(key);
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        idleFor(60);
        e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        // the tap's own short delays (pressed state, a list item's click) pass before the next command
        idleFor(ViewConfiguration.getDoubleTapTimeout());
    }

    // ------------------------------------------------------------------ what the person sees

    public void show() {
        Activity top = top();
        if (top == null) return;
        System.out.println("[" + top.getClass().getSimpleName() + "]");
        for (View root : windows()) {
            boolean isActivity = root == top.getWindow().getDecorView();
            List<String> texts = new ArrayList<>(), taps = new ArrayList<>(), fields = new ArrayList<>();
            collect(root, texts, taps, fields);
            List<String> more = new ArrayList<>();
            for (ViewGroup c : scrollers(root, new ArrayList<>()))
                more.add((idName(c) == null ? c.getClass().getSimpleName() : idName(c)) + " ("
                        + (c.canScrollVertically(-1) ? c.canScrollVertically(1) ? "above and below" : "above" : "below") + ")");
            String indent = isActivity ? "  " : "  [dialog] ";
            if (!isActivity) System.out.println("  ---- dialog ----");
            if (!texts.isEmpty()) System.out.println(indent + String.join("  ", texts));
            if (!taps.isEmpty()) System.out.println(indent + "tap: " + String.join(", ", taps));
            if (!fields.isEmpty()) System.out.println(indent + "type: " + String.join(", ", fields));
            if (!more.isEmpty()) System.out.println(indent + "more lies: " + String.join(", ", more));
        }
        for (Question q : questions) System.out.println("? " + q.text + "  (allow / deny)");
    }

    static void collect(View v, List<String> texts, List<String> taps, List<String> fields) {
        if (!v.isShown()) return;
        String id = idName(v);
        String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()).trim().replace('\n', ' ') : "";
        if (v instanceof EditText) {
            fields.add((id == null ? "?" : id) + "=\"" + text + "\"" + (text.isEmpty() && ((EditText) v).getHint() != null ? " (" + ((EditText) v).getHint() + ")" : ""));
        } else {
            if (!text.isEmpty()) texts.add("\"" + text + "\"");
            if (v.isClickable() || v.isLongClickable() || v instanceof AdapterView || v.getClass().getName().endsWith("RecyclerView"))
                taps.add(id == null ? (text.isEmpty() ? v.getClass().getSimpleName() : "\"" + text + "\"")
                        : text.isEmpty() ? id : id + " \"" + text + "\"");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, taps, fields);
    }

    /** The screen as a picture: the activity's window, then each dialog over it. */
    public void shot(File file) throws Exception {
        List<View> w = windows();
        View base = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        for (View root : w) {
            int left = 0, top = 0;
            if (root != base) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                    canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
                left = (bmp.getWidth() - root.getWidth()) / 2;
                top = (bmp.getHeight() - root.getHeight()) / 2;
            }
            canvas.save();
            canvas.translate(left, top);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen written to " + file.getAbsolutePath() + ")");
    }
}
