/*
 * Screen that links a vehicle to an RFID tag. The user picks a vehicle number from autocomplete
 * suggestions read from VehicleSQLStore. A TCP server started at creation reports readings through
 * MyServerHandler, which is built over this screen's views. The tag button then posts the chosen
 * vehicle with the reading shown in the message view over HTTP. onCreate must build the views and
 * handler before the server starts, because MyServer reports through that handler. The text
 * listener replaces the item array and adapter, a list click fills the vehicle fields, and
 * processFinish resets the screen for the next vehicle.
 */
package com.pelnonix.society.societyserviceprovider.BarrierUtility.Server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.AsyncHttpPost;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.CustomAutoCompleteView;
import com.pelnonix.society.societyserviceprovider.R;

import dmax.dialog.SpotsDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class RfidTagger extends AppCompatActivity implements AsyncResponse {
    private MyServerHandler handler;// 定义Handler
    private ServerThread serverThread;// 定义线程
    private MyServer myServer;// 定义Server

    private TextView et_port, tv_showClient, tv_showMessage, tv_ip;
    private EditText et_message;
    private Button bt_monitor, bt_tag, bt_send, bt_clear;
    private String port;
    /**
     * Placeholder suggestion shown until the first search. It is public because
     * CustomerAutoCmpltTxtChLstnr replaces it with each query's results.
     */
    public String[] item = {"Please search..."};
private SpotsDialog progress;

    public ArrayAdapter<String> myAdapter;
    CustomerAutoCmpltTxtChLstnr textListener = null;
    public CustomAutoCompleteView myAutoComplete;
    VehicleSQLStore vehicleStore;

    /**
     * Set when a suggestion is clicked and read by the tag button. They keep the previous pick's
     * values until the next click.
     */
    String email = null, ownerName = null, vehicleNumber = null, mobile = null;

    private String GetLocalIP() {
        //获取wifi服务
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getIpAddress packs the address with the first octet in the lowest byte, so 0x0101A8C0
        // gives 192.168.1.1. A value of 0 means no address; the loopback text is then shown as
        // well as returned.
        int ipAddress = wifiInfo.getIpAddress();
        if (ipAddress == 0) {
            tv_ip.setText("127.0.0.1");
            return "127.0.0.1";
        }
        String ip = (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
        return ip;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Find the currently focused view, so we can grab the correct window token
        // from it.
        View view = activity.getCurrentFocus();

        // If no view currently has focus, create a new one, just so we can grab a
        // window token from it
        if (view == null) {
            view = new View(activity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // 初始化控件
    private void initView() {
        et_port = (TextView) findViewById(R.id.m_et_port);
        et_message = (EditText) findViewById(R.id.m_et_message);
        bt_monitor = (Button) findViewById(R.id.m_bt_monitor);
        bt_tag = (Button) findViewById(R.id.m_bt_tag);
        bt_send = (Button) findViewById(R.id.m_bt_send);
        bt_clear = (Button) findViewById(R.id.m_bt_clear);
        tv_showClient = (TextView) findViewById(R.id.m_tv_showClient);
        tv_showMessage = (TextView) findViewById(R.id.m_tv_showMessage);
        tv_ip = (TextView) findViewById(R.id.m_tv_ipShow);
        handler = new MyServerHandler(RfidTagger.this, tv_showClient, tv_showMessage,
                bt_monitor, bt_send);
        tv_showMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_showClient.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Built without a socket. This instance is used only to close client connections when the
        // server stops.
        serverThread = new ServerThread();
    }

    void initAutoComplete() {

        myAutoComplete.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(myAutoComplete, InputMethodManager.SHOW_IMPLICIT);

        textListener = new CustomerAutoCmpltTxtChLstnr(this);

        // The listener queries vehicleStore, so the store must exist before any text is typed;
        // onCreate creates it first.
        myAutoComplete.addTextChangedListener(textListener);

        myAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, item);

        myAutoComplete.setAdapter(myAdapter);

        // set on item click listener
        myAutoComplete
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        try {
                            hideKeyboard(RfidTagger.this);

                            bt_tag.setVisibility(View.VISIBLE);
                            bt_clear.setVisibility(View.VISIBLE);
                            // Locking the field keeps the selection fixed until the clear button
                            // or processFinish enables it again.
                            myAutoComplete.setEnabled(false);

                            //get the key
                            String searchkey = (String) parent.getItemAtPosition(position);
                            VehicleSociety product = vehicleStore.getDetailByVehicleNo(searchkey);

                            email = product.getEmail();
                            ownerName = product.getName();
                            vehicleNumber = product.getVehicleNumber();
                            mobile = product.getMobile();

                        } catch (Exception e) {
                            // Any failure in the lookup, such as a null record making a getter
                            // throw, undoes these UI changes so the user can pick again.
                            bt_tag.setVisibility(View.GONE);
                            bt_clear.setVisibility(View.GONE);
                            myAutoComplete.setEnabled(true);
                        }
                    }

                });
    }

    /**
     * Replaces item with the vehicle numbers that readBy returns, in the same order, and returns
     * that same array. An empty result gives an empty array, so no suggestions show.
     */
    public String[] getItemsFromDb(String searchTerm) {

        // add items on the array dynamically
        List<VehicleSociety> products = vehicleStore.readBy(searchTerm);
        int rowCount = products.size();

        item = new String[rowCount];
        int x = 0;

        for (VehicleSociety record : products) {

            item[x] = record.vehicleNumber;
            x++;
        }

        return item;
    }

    void submitRfid(String email,String name,String mobile,String vehicleNo,String rfid) {

        HashMap<String, String> postData = new HashMap<String, String>();
        String baseUrl = "https://provider.example/";
        String submitOrderUrl = baseUrl + "service/rfid/insert/rfid";

        // The society_id comes from the intent that started this screen. It is null when that
        // intent carries no such extra.
        postData.put("society_id", getIntent().getStringExtra("society_id"));
        postData.put("email", email);
        postData.put("vehicle_number", vehicleNo);
        postData.put("rfid_number",  rfid);

        // The dialog cannot be cancelled, so the screen stays blocked until processFinish
        // dismisses it after the post ends.
        progress = new SpotsDialog(this, R.style.BallsDialog);

        progress.show();
        progress.setCancelable(false);

        AsyncHttpPost asyncTask = new AsyncHttpPost(postData);
        // Setting the delegate routes the HTTP result back to processFinish.
        asyncTask.delegate = this;
        asyncTask.execute(submitOrderUrl);
    }

    public void initiateTCPServer() {
        // Works as a toggle. When not connected it starts listening; otherwise it stops the server
        // and drops every client.
        if (!MyServerHandler.CONNECT_STATUS) {
            // If this comes back as a single space, it trims to empty and the toast is shown
            // instead of starting the server.
            port = readsTCPPort().toString().trim();
            myServer = new MyServer(handler);
            if (!port.equals("")) {

                //此处由于主线程不能做网络和耗时操作,所以新建线程
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // initServer blocks in its accept loop, hence the separate thread. A
                            // non-numeric port makes Integer.valueOf throw NumberFormatException,
                            // an IllegalArgumentException, which is caught here like a bind
                            // failure.
                            myServer.initServer(Integer.valueOf(port));
                        } catch (IOException | IllegalArgumentException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(0x190);
                        }
                    }
                }).start();

            } else {
                Toast.makeText(RfidTagger.this, "Please enter the port！", Toast.LENGTH_LONG).show();
            }
        } else {
            handler.sendEmptyMessage(0X12C);
            myServer.closeMyServer();
            serverThread.closeAll();
            // clientSockets is static, so it is emptied here to keep old sockets from outliving
            // the stopped server.
            MyServer.clientSockets.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfid_tagger);

        //初始化控件
        initView();
        // The store must exist before initAutoComplete wires up the listener that queries it.
        vehicleStore = new VehicleSQLStore(this);

        // Must be looked up before initAutoComplete, which calls methods on it.
        myAutoComplete = (CustomAutoCompleteView) findViewById(R.id.myautocomplete);
        initAutoComplete();

        //启动Server
        initiateTCPServer();
        // The IP and port shown are what clients must connect to. The port comes from the same
        // preference the server was started with.
        tv_ip.setText(GetLocalIP());
        et_port.setText(readsTCPPort());

        bt_tag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // processFinish resets the message view to "Searching for EPC Code", so tagging is
                // refused until a new reading replaces that text. The text shown is what gets
                // posted as the RFID number.
                if(tv_showMessage.getText().toString().contains("Searching")){
                    Toast.makeText(RfidTagger.this, "Invalid RFID", Toast.LENGTH_SHORT).show();
                }else {
                    submitRfid(email, ownerName, mobile, vehicleNumber, tv_showMessage.getText().toString());
                }
            }
        });

        bt_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                bt_tag.setVisibility(View.GONE);
                bt_clear.setVisibility(View.GONE);
                myAutoComplete.setEnabled(true);
                myAutoComplete.setText("");
                myAutoComplete.requestFocus();

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.sendEmptyMessage(0X12C);
        // The status flag is static and outlives this activity. It is reset here so that a new
        // instance starts the server again.
        MyServerHandler.CONNECT_STATUS = false;
        myServer.closeMyServer();
        serverThread.closeAll();
        MyServer.clientSockets.clear();
    }

    @Override
    public void processFinish(String output) {
        progress.dismiss();
        // Resets the screen for the next vehicle, whatever the outcome.
        myAutoComplete.setText("");
        myAutoComplete.setEnabled(true);
        myAutoComplete.requestFocus();

        tv_showMessage.setText("Searching for EPC Code");
        bt_tag.setVisibility(View.GONE);
        bt_clear.setVisibility(View.GONE);

        // Any non-null response counts as success; only null brings up the failure dialog.
        if (output != null) {
            new AlertDialog.Builder(this)

                    .setTitle("Tagging Successful")
                    .setMessage("RFID will be synced with in 3 minutes")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            new AlertDialog.Builder(this)

                    .setTitle("Tagging Failed")
                    .setMessage("Check duplication in the RFID")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    public String readsTCPPort(){
        SharedPreferences sp = this.getSharedPreferences("TCPPORT", MODE_PRIVATE);
        // Returns the port saved under TCPPORT, or 9995 when none is saved.
        return sp.getString("TCPPORT", "9995") != null ? sp.getString("TCPPORT", "9995") : " ";
    }
}
