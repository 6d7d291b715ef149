// Stand-in for the phone's network in the start command: "network off" takes it away and "network on"
// gives it back. Off, ConnectivityManager reports no active network (as AppStatus reads it) and every
// connection the app's HTTP clients (HttpURLConnection, Volley, OkHttp) open fails, its host name
// unresolved, as on a phone without a network; connections already open are left as they are.
package stubhost.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import stubhost.AppHost;

public final class Network {
    /** Where the HTTP clients are sent while the phone has no network: a name that never resolves. */
    private static final Proxy NOWHERE = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("no-network.invalid", 80));
    private static volatile boolean online = true;

    private Network() {}

    public static void plugIn() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        ProxySelector phone = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return online ? phone.select(uri) : Collections.singletonList(NOWHERE);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                if (online) phone.connectFailed(uri, sa, e);
            }
        });
        AppHost.COMMANDS.put("network", (host, args) -> {
            if (!args.equals("on") && !args.equals("off")) {
                System.out.println("usage: network on|off  (the phone's network is " + (online ? "on" : "off") + ")");
                return;
            }
            online = args.equals("on");
            shadowOf(cm).setActiveNetworkInfo(online ? connected : null);
            shadowOf(cm).setDefaultNetworkActive(online);
            System.out.println("[network] the phone is " + (online ? "online" : "offline"));
        });
    }
}
