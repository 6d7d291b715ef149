/*
 * Tests resident validation and vehicle adding, vehicle search by the last four characters, and
 * RFID tagging through a stub reader over TCP. The shared steps come from RecordsTestSteps: the
 * application, building the last started screen, polling with await, the camera stub and a plain
 * backend post. Before each test setUp starts and clears the stub backend and installs the camera.
 * The two RFID tests choose a free port and store it under TCPPORT; the screen's server listens
 * there and a stub RfidReader connects and sends a tag. MyServerHandler.CONNECT_STATUS is a static
 * flag that the tests poll after setup, recreate and stop, so each change of server state is
 * awaited before the next step.
 */
package com.pelnonix.society.societyserviceprovider;

import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.answerCamera;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.app;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.await;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.installCamera;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.nextStarted;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.open;
import static com.pelnonix.society.societyserviceprovider.RecordsTestSteps.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.MyServerHandler;
import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.RfidReaderTcpServer;
import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.RfidTagger;
import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.VehicleSQLStore;
import com.pelnonix.society.societyserviceprovider.BarrierUtility.Server.VehicleSociety;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.HashMap;

import stubhost.backend.Backend;
import stubhost.devices.RfidReader;

/** Resident validation, adding and searching vehicles, and tagging a vehicle with the RFID reader. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VehicleRecordsTest {

    @Before
    public void setUp() throws Exception {
        // Start then reset, so lists such as vehicle_passes and rfid_tags begin empty and index 0
        // is this test's record.
        Backend.start();
        Backend.reset();
        // The camera stub that answerCamera later replies through.
        installCamera();
    }

    /**
     * Opens validation as a security guard in the add_vehicle journey, submits the email and
     * builds the confirm screen it started; the unknown-email test shows that screen opens for any
     * email and reports the error itself.
     */
    private static ConfirmResidentDetails validate(String email) throws Exception {
        Intent tile = new Intent(app(), ValidateUserAsResident.class).putExtra("role", "security_guard")
                .putExtra("society_id", "101").putExtra("society_name", "Green Meadows").putExtra("journey", "add_vehicle");
        ValidateUserAsResident validate = Robolectric.buildActivity(ValidateUserAsResident.class, tile).setup().get();
        ((EditText) validate.findViewById(R.id.customer_email)).setText(email);
        validate.findViewById(R.id.rellayout_next).performClick();
        // open infers the screen type from the variable it is assigned to.
        return open(nextStarted());
    }

    @Test
    public void residentGetsAVehicleWithPhotoAndPass() throws Exception {
        ConfirmResidentDetails confirm = validate("asha@residents.example");
        assertEquals("Name: Asha Menon", ((TextView) confirm.findViewById(R.id.resident_name)).getText().toString());
        confirm.findViewById(R.id.rellayout_next).performClick();
        AddVehicle add = open(nextStarted());
        // The car choice is stored as vehicle_type "4w", as asserted below.
        add.findViewById(R.id.radio_car).performClick();
        ((EditText) add.findViewById(R.id.vehicle_1)).setText("ka05mn4321");
        ((EditText) add.findViewById(R.id.vehicle_brand)).setText("Maruti");
        ((EditText) add.findViewById(R.id.vehicle_model)).setText("Swift");
        ((EditText) add.findViewById(R.id.vehicle_colour)).setText("Red");
        add.findViewById(R.id.my_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        answerCamera(add);
        add.findViewById(R.id.btn_next).performClick();
        // The screen finishing marks the save as done, after which the toast is checked.
        await(add::isFinishing);
        assertEquals("Passes have been emailed to Residents Email Address", ShadowToast.getTextOfLatestToast());

        JSONArray vehicles = Backend.find("residents", "email", "asha@residents.example").getJSONArray("vehicle");
        // The resident may already have vehicles, so the last element of the array is the one just
        // added.
        JSONObject added = vehicles.getJSONObject(vehicles.length() - 1);
        // Typed in lower case, stored in upper case.
        assertEquals("KA05MN4321", added.getString("registration_no"));
        assertEquals("4w", added.getString("vehicle_type"));
        assertEquals("KA05MN4321", Backend.data().getJSONArray("vehicle_passes").getJSONObject(0).getString("registration_no"));
    }

    @Test
    public void anUnknownEmailShowsTheErrorAndNoNext() throws Exception {
        ConfirmResidentDetails confirm = validate("nobody@residents.example");
        assertEquals("No resident with email nobody@residents.example in this society",
                ((TextView) confirm.findViewById(R.id.error_text)).getText().toString());
        // With no resident found, the next button is hidden entirely (GONE), so the flow cannot go
        // on.
        assertEquals(View.GONE, confirm.findViewById(R.id.rellayout_next).getVisibility());
    }

    @Test
    public void searchByLastFourCharactersListsResidentAndGuestVehicles() throws Exception {
        Intent tile = new Intent(app(), SearchVehicle.class).putExtra("society_id", "101")
                .putExtra("society_name", "Green Meadows").putExtra("scan_type", "Entry");
        SearchVehicle search = Robolectric.buildActivity(SearchVehicle.class, tile).setup().get();
        RecyclerView list = search.findViewById(R.id.recycler_view);
        EditText number = search.findViewById(R.id.vehicle_number);
        // Four characters start a search; results come back later, hence the wait.
        number.setText("1234");
        await(() -> list.getAdapter().getItemCount() == 1);
        number.setText("9012");
        // Also waiting for the last request to carry "9012" keeps a late reply to the "1234"
        // search, which also has one row, from ending the wait.
        await(() -> list.getAdapter().getItemCount() == 1
                && "9012".equals(Backend.lastRequest("services/search/anonymous/vehicle").get("last_4_digits_of_vehicle")));
        assertEquals(1, list.getAdapter().getItemCount());
        number.setText("0000");
        // A search with no match shows the no-data layout and leaves the list empty.
        await(() -> search.findViewById(R.id.layout_nodatafound).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aTagReadByTheReaderIsStoredAgainstTheVehicle() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port number that is free for the
        // screen's server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Both the tagger's server and RfidReader.portFromSettings read the port from this
        // preference.
        app().getSharedPreferences("TCPPORT", 0).edit().putString("TCPPORT", String.valueOf(port)).commit();
        // As the dashboard's "RFID Tagger" tile does: the society's vehicles are kept locally first.
        HashMap<String, String> ask = new HashMap<>();
        ask.put("society_id", "101");
        // The vehicles are fetched from the backend and copied into the local store, which the
        // tagger's suggestions read.
        JSONArray all = new JSONObject(post("https://backend.example/service/resident/vehicle/list", ask)).getJSONArray("data");
        VehicleSQLStore store = new VehicleSQLStore(app());
        // Clearing first leaves the store holding only this society's current list.
        store.deleteAllVehicles();
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            store.addVehiclesVerified(new VehicleSociety(v.getString("email"), v.getString("firstname"), " ",
                    v.getString("mobile"), v.getString("registration_no")));
        }

        ActivityController<RfidTagger> controller = Robolectric.buildActivity(RfidTagger.class,
                new Intent().putExtra("society_id", "101").putExtra("society_name", "Green Meadows")).setup();
        RfidTagger tagger = controller.get();
        // The server has to be listening before the reader can connect.
        await(() -> MyServerHandler.CONNECT_STATUS);
        TextView shown = tagger.findViewById(R.id.m_tv_showMessage);
        // The reader connects to the port in the settings and sends one tag; the screen shows the
        // tag text once received.
        try (RfidReader reader = new RfidReader(RfidReader.portFromSettings(app()))) {
            reader.read("E28011700000020A1B2C3D4E");
            await(() -> shown.getText().toString().equals("E28011700000020A1B2C3D4E"));
        }
        // Typing part of a number filters the suggestions; the ListView only wraps the adapter so
        // the click listener gets an AdapterView holding those suggestions.
        tagger.myAutoComplete.setText("AB12");
        ListView dropDown = new ListView(tagger);
        dropDown.setAdapter(tagger.myAdapter);
        assertEquals("KA01AB1234", dropDown.getItemAtPosition(0));
        // Same as a tap on the first suggestion in the drop-down.
        tagger.myAutoComplete.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // The tag button posts the shown tag with the chosen vehicle.
        tagger.findViewById(R.id.m_bt_tag).performClick();
        await(() -> Backend.data().optJSONArray("rfid_tags").length() == 1);
        JSONObject tag = Backend.data().getJSONArray("rfid_tags").getJSONObject(0);
        assertEquals("KA01AB1234", tag.getString("vehicle_number"));
        // The owner's email comes from the local vehicle record picked above.
        assertEquals("asha@residents.example", tag.getString("email"));
        assertEquals("E28011700000020A1B2C3D4E", tag.getString("rfid_number"));
        // made anew (the phone turned): the new screen starts its own server
        controller.recreate();
        // recreate destroys the old screen and builds a new one; the flag must read true again
        // from the new server.
        await(() -> MyServerHandler.CONNECT_STATUS);
        new RfidReader(RfidReader.portFromSettings(app())).close();
        controller.pause().stop().destroy();
        // Destroying the screen shuts its server down, which clears the static flag.
        await(() -> !MyServerHandler.CONNECT_STATUS);
    }

    @Test
    public void theReaderServerShowsTheReaderAndItsTagsUntilStopped() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        app().getSharedPreferences("TCPPORT", 0).edit().putString("TCPPORT", String.valueOf(port)).commit();
        ActivityController<RfidReaderTcpServer> controller = Robolectric.buildActivity(RfidReaderTcpServer.class,
                new Intent().putExtra("role", "security_guard").putExtra("society_id", "101")).setup();
        RfidReaderTcpServer server = controller.get();
        await(() -> MyServerHandler.CONNECT_STATUS);
        TextView readers = server.findViewById(R.id.m_tv_showClient);
        TextView shown = server.findViewById(R.id.m_tv_showMessage);
        try (RfidReader reader = new RfidReader(port)) {
            // Once a reader connects, the client view shows its address, which begins with the
            // loopback address and a colon.
            await(() -> readers.getText().toString().startsWith("127.0.0.1:"));
            reader.read("E2801170000002");
            await(() -> shown.getText().toString().equals("E2801170000002"));
            assertEquals("E2801170000002", shown.getText().toString());
        }
        // Closing the reader at the end of the try block clears the client view.
        await(() -> readers.getText().toString().isEmpty());
        // made anew (the phone turned): the new screen's server takes the reader
        controller.recreate();
        // After recreate, controller.get returns the new screen; views looked up on the old one
        // would no longer be on screen.
        server = controller.get();
        await(() -> MyServerHandler.CONNECT_STATUS);
        new RfidReader(port).close();
        // The monitor button stops the running server, after which its label offers to start it
        // again.
        server.findViewById(R.id.m_bt_monitor).performClick();
        await(() -> !MyServerHandler.CONNECT_STATUS);
        assertEquals("Start Server", ((TextView) server.findViewById(R.id.m_bt_monitor)).getText().toString());
        controller.pause().stop().destroy();
    }
}
