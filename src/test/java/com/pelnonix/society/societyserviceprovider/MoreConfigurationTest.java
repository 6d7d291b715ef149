/*
 * Checks that MoreConfiguration stores the CCTV and ANPR addresses in their own preference files
 * and stores the TCP port. A malformed ANPR address is refused: the stored value is kept and the
 * field shows "Invalid ANPR IP". Turning on the override switch clears the stored CCTV address and
 * reports the override as "YES" and DHCP discovery as "DISABLED".
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreConfigurationTest {

    @Test
    public void addressesAndPortAreStoredAndABadAddressIsRefused() {
        MoreConfiguration screen = Robolectric.buildActivity(MoreConfiguration.class).setup().get();

        ((EditText) screen.findViewById(R.id.input_ip)).setText("127.0.0.1");
        screen.findViewById(R.id.submit_layout).performClick();
        ((EditText) screen.findViewById(R.id.anpr_input_ip)).setText("127.0.0.1");
        screen.findViewById(R.id.anpr_submit_layout).performClick();
        ((EditText) screen.findViewById(R.id.input_port)).setText("9995");
        screen.findViewById(R.id.port_submit_layout).performClick();

        // The CCTV address is under "ipaddress" in the "CCTV" file and the ANPR address under
        // "ipaddress_anpr" in the "ANPR" file; the port is read back through readsTCPPort.
        assertEquals("127.0.0.1", screen.getSharedPreferences("CCTV", Context.MODE_PRIVATE).getString("ipaddress", null));
        assertEquals("127.0.0.1", screen.getSharedPreferences("ANPR", Context.MODE_PRIVATE).getString("ipaddress_anpr", null));
        assertEquals("9995", screen.readsTCPPort());

        // a bad address keeps the stored one and shows the error
        ((EditText) screen.findViewById(R.id.anpr_input_ip)).setText("127.0.0.300");
        screen.findViewById(R.id.anpr_submit_layout).performClick();
        assertEquals("Invalid ANPR IP", String.valueOf(((TextInputLayout) screen.findViewById(R.id.anpr_ip_address_layout)).getError()));
        assertEquals("127.0.0.1", screen.getSharedPreferences("ANPR", Context.MODE_PRIVATE).getString("ipaddress_anpr", null));

        // the override switch drops the discovered CCTV address and stops discovery
        ((android.widget.Switch) screen.findViewById(R.id.servicetype_switch_status)).setChecked(true);
        assertNull(screen.getSharedPreferences("CCTV", Context.MODE_PRIVATE).getString("ipaddress", null));
        // After the switch turns on, the screen reports the override as "YES" and DHCP discovery
        // as "DISABLED".
        assertEquals("YES", screen.readsoverideIPStatus());
        assertEquals("DISABLED", screen.readsDHCPIP());
    }
}
