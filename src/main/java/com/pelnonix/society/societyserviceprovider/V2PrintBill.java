/*
 * Shows one bill passed in as JSON and lets the user print it on a Bluetooth receipt printer, open
 * it as a PDF fetched from the server, or send a text summary to a resident over WhatsApp.
 * onCreate parses the bill into the String fields, and the print, dialog and message code all read
 * those fields afterwards. The PDF path runs through AsyncHttpPost and returns in processFinish,
 * where pendingAction tells the callback what was requested. The WhatsApp path runs from the
 * DSendWhatsapp dialog to sendMessageToResident, which stores message and phoneNumber and, when
 * there is an image, hands off to AsyncGettingBitmapFromUrl, whose result arrives in getBitmap.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class V2PrintBill extends AppCompatActivity implements AsyncResponse, AsyncBitmapResponse {
    /**
     * Spinner shown while the PDF request runs; it is created on each tap of the PDF card and
     * dismissed in processFinish.
     */
    private SpotsDialog progress;
    /**
     * Bill values copied from the incoming JSON in onCreate; each one stays null if parsing stops
     * before reaching its key.
     */
    String ownerName=null;
    String unitNumber=null;
    String address=null;
    String netPayable=null;
    String currentReadingImage=null;
    String previousReading=null;
    String currentReading=null;
    String consumption=null;
    String waterRatePerUnit=null;
    String totalWaterCharges = null;
    String sewerageUnitFixed=null;
    String sewerageRatePerUnit=null;
    String sewerageCharges=null;
    String unitSize=null;
    String maintenanceRatePerSqFt=null;
    String maintenanceCharges=null;
    String customerGstNo=null;
    String totalCharges=null;
    String consumerNumber = null;
    String cgstCharges=null;
    String sgstCharges=null;
    String dueDateText=null;
    String invoiceNumber=null;
    String invoicePeriod=null;
    /**
     * Tag set just before a request starts, so processFinish knows which response it is handling;
     * only "view_bill" is acted on.
     */
    String pendingAction=null;
    String previousOutstanding=null;
    DSendWhatsapp sendWhatsapp;
    PackageManager packageManager = null;
    Intent whatsappIntent = null;
    /**
     * phoneNumber and message are set by sendMessageToResident and read later by getBitmap, so
     * they must be filled in before the bitmap task finishes.
     */
    String phoneNumber = null;
    Uri imageUri = null;
    String message = null;
    String entityId = null;

    /**
     * Created by DSendWhatsapp.showDialog and dismissed by its submit handler.
     */
    Dialog whatsappDialog;

    /**
     * Callback from AsyncGettingBitmapFromUrl that builds a send intent aimed at the WhatsApp
     * package, using the phoneNumber and message stored earlier by sendMessageToResident. With a
     * bitmap, the image is saved to the media store and attached as EXTRA_STREAM with read
     * permission; if saving fails or no bitmap arrived, only text is sent. Any exception,
     * including WhatsApp not being installed, is caught and nothing is shown to the user.
     */
    @Override
    public void getBitmap(Bitmap bitmap) {
        String phoneNumberWithoutPlus = phoneNumber.replace("+", "").replace(" ", "");
        Intent whatsappIntent = new Intent("Intent.ACTION_VIEW");
        try {
            if(bitmap!=null){
                imageUri = getImageUri(this, bitmap);
                if (imageUri != null) {
                    whatsappIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
                    whatsappIntent.setType("image/*");
                }
                else {
                    whatsappIntent.setType("text/plain");
                }
                // The receiving app needs this flag to read the content URI of the stored image.
                whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                whatsappIntent.putExtra("jid", phoneNumberWithoutPlus+"@s.whatsapp.net");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
                whatsappIntent.setAction(Intent.ACTION_SEND);
                //sends to the particular number
            } else {
                whatsappIntent.setType("text/plain");
                whatsappIntent.putExtra("jid", phoneNumberWithoutPlus +"@s.whatsapp.net");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
                whatsappIntent.setAction(Intent.ACTION_SEND);
            }
            // Restricting the intent to the WhatsApp package makes startActivity throw if it is
            // not installed; the catch below absorbs that.
            whatsappIntent.setPackage("com.whatsapp");
            startActivity(whatsappIntent);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Saves the bitmap into the shared image collection through MediaStore and returns its content
     * URI. insertImage returns null on failure, which becomes a null URI and makes getBitmap fall
     * back to a text-only send.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        //Compresses the image
        inImage.compress(Bitmap.CompressFormat.JPEG, 20, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views below are looked up after the layout is set; findViewById would return null
        // before this.
        setContentView(R.layout.activity_v2_print_bill);

        Intent incoming = getIntent();
        String society_id = incoming.getStringExtra("society_id");
        entityId = incoming.getStringExtra("entity_id");
        // The bill arrives as a JSON string under the "output" extra, with its fields in a nested
        // "data" object keyed by display labels.
        String output_json = incoming.getStringExtra("output");
        try {
            // getString throws when a key is missing, so one absent label stops the remaining
            // fields and the header views from being filled; the catch leaves them null and the
            // screen partly empty rather than failing.
            JSONObject json = new JSONObject(output_json);
            JSONObject data = json.getJSONObject("data");
            ownerName = data.getString("Name");
            unitNumber = data.getString("Unit Number");
            address = data.getString("Address");
            netPayable = data.getString("Net Payable");
            currentReadingImage = data.getString("Current Reading Image");
            previousReading = data.getString("Previous Reading");
            currentReading = data.getString("Current Meter Reading");
            consumption = data.getString("Consumption");
            waterRatePerUnit = data.getString("Water Charges Per Unit");
            totalWaterCharges = data.getString("Total Water Charges");
            sewerageUnitFixed = data.getString("Sewerage Unit Fixed");
            sewerageRatePerUnit = data.getString("Sewerage Rates Per Unit");
            sewerageCharges = data.getString("Sewerage Charges");
            unitSize = data.getString("Unit Size");
            maintenanceRatePerSqFt = data.getString("Maintenance Rate Per Sq Ft");
            maintenanceCharges = data.getString("Maintenance Charges");
            cgstCharges = data.getString("CGST Charges");
            sgstCharges = data.getString("SGST Charges");
            data.getString("Maintenance Fixed or Size Wise");
            customerGstNo=data.getString("Customer GST No");
            dueDateText=data.getString("Due Date Text");
            invoiceNumber=data.getString("Invoice Number");
            invoicePeriod=data.getString("Invoice Period");
            data.getString("Email address");
            consumerNumber = data.getString("Consumer Number");
            totalCharges = data.getString("Total Charges");
            previousOutstanding = data.getString("Previous Outstanding Amount");

            TextView name = (TextView)findViewById(R.id.name);
            name.setText(ownerName);
            TextView unitNo = (TextView)findViewById(R.id.unit_no);
            unitNo.setText(unitNumber);
            TextView addr = (TextView) findViewById(R.id.address);
            addr.setText(address);
            TextView netPay = (TextView)findViewById(R.id.net_pay);
            // Only the header views are filled here; the other fields are used by the print, PDF
            // and message handlers.
            netPay.setText("Net Pay: "+netPayable);
            TextView dueDate = (TextView) findViewById(R.id.due_date);
            dueDate.setText("Due Date: "+dueDateText);

        }
        catch (Exception e){
        }

        // Builds the whole receipt as ESC/POS formatted text on each tap, using the library's [L],
        // [C] and [R] tags for left, centre and right alignment.
        CardView printView = (CardView) findViewById(R.id.card_view_print);
        printView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The meter block, with readings, rate and a QR code of the reading image, is
                // printed only when a current reading exists and is not the "-" placeholder;
                // otherwise the water section shows just its total.
                String reading = "";
                if(currentReading!=null && !currentReading.equals("-"))
                    reading = "[L]   New Reading : "+currentReading+"\n[L]   Old Reading : "+previousReading+"\n[L]   Rate : Rs "+ waterRatePerUnit +"/unit"
                            +"\n[C]<qrcode size='10'>"+currentReadingImage+"</qrcode>\n[C]Scan for proof\n";
                try {
                    // Connects to the first paired Bluetooth printer and describes it as 203 dpi,
                    // 48 mm printable width and 32 characters per line. If no printer is paired
                    // the call fails and the catch shows a toast.
                    EscPosPrinter printer = new EscPosPrinter(BluetoothPrintersConnections.selectFirstPaired(), 203, 48f, 32);
                    // The logo drawable is loaded at medium density and converted to the hex image
                    // form that the parser expects inside img tags.
                    printer.printFormattedText(
                            "[C]<img>"+ PrinterTextParserImg.bitmapToHexadecimalString(printer, getResources().getDrawableForDensity(R.drawable.jlpl_logo, DisplayMetrics.DENSITY_MEDIUM))+"</img>\n"+
                                    "[L]\n" +
                                    "[C]<u><b>Example Estates Pvt. Ltd.</b></u>\n" +
                                    "[C]<font size='medium'>Plot 1 Sector 1 Example City</font>\n" +
                                    "[C]<font size='medium'>GSTIN - 00AAAAA0000A0Z0</font>\n" +
                                    "[L]\n" +
                                    "[C]================================\n" +
                                    "[L]\n" +
                                    "[R]Invoice Number : "+entityId+"/"+invoiceNumber+"\n" +
                                    "[R]Due Date : "+dueDateText+"\n" +
                                    "[R]From : "+invoicePeriod+"\n" +
                                    "[L]\n" +
                                    "[C]--------------------------------\n" +
                                    "[L]<b>Maintenance Charges</b>[R]Rs "+maintenanceCharges+"\n" +
                                    "[L]   Maint. Rate : Rs "+maintenanceRatePerSqFt+"/sqft\n" +
                                    "[L]\n" +
                                    "[L]<b>Water Charges</b>[R]Rs "+totalWaterCharges+"\n" +
                                    reading +
                                    "[L]\n" +
                                    "[L]<b>Sewerage Charges</b>[R]Rs "+sewerageCharges+"\n" +
                                    "[L]   Units : "+sewerageUnitFixed+" units\n" +
                                    "[L]   Rate : Rs "+sewerageRatePerUnit+"/unit\n" +
                                    "[L]\n" +
                                    "[C]--------------------------------\n" +
                                    "[L]<b>Prev. Outstanding</b>[R]Rs "+previousOutstanding+"\n" +
                                    "[C]--------------------------------\n" +
                                    "[R]AMOUNT :[R]"+totalCharges+"\n" +
                                    "[R]CGST @ 9% :[R]"+cgstCharges+"\n" +
                                    "[R]SGST @ 9% :[R]"+sgstCharges +"\n"+
                                    "[R]<font size='big'>Total :[R]Rs "+netPayable+"</font>\n" +
                                    "[L]\n" +
                                    "[C]================================\n" +
                                    "[L]\n" +
                                    "[L]<font size='tall'>Customer :</font>\n" +
                                    "[L]Name : "+ownerName+"\n" +
                                    "[L]Unit : "+unitNumber+"\n" +
                                    "[L]Unit Size : "+unitSize+" sqft.\n" +
                                    "[L]Customer GST : "+customerGstNo+"\n" +
                                    "[L]Consumer No : "+consumerNumber+"\n" +
                                    "[L]Entity Id : "+entityId+"\n" +
                                    "[L]\n" +
                                    "[C]<qrcode size='20'>http://www.society-services.example/app-download.html</qrcode>\n" +
                                    "[C]Scan to download app\n" +
                                    "[C]Powered by www.society-services.example \n"
                    );
                }
                catch (Exception e) {
                    // Any failure in connecting, converting the logo or printing ends here and
                    // shows the exception text to the user.
                    Toast.makeText(V2PrintBill.this, "Problem while printing"+e, Toast.LENGTH_SHORT).show();
                }
            }
        });

        CardView viewPdf = (CardView) findViewById(R.id.card_view);
        viewPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is made non-cancelable so the user waits for processFinish, which
                // dismisses it.
                progress = new SpotsDialog(V2PrintBill.this, R.style.BallsDialog);
                progress.show();
                progress.setCancelable(false);
                HashMap<String, String> networkCredentials = new HashMap<String, String>();
                // Asks the server for the PDF of this society's bill for this entity; the reply
                // comes back to processFinish as a JSON string.
                String server_url_to_connect = "https://society-services.example/" + "services/accounts/bill/getpdf";
                networkCredentials.put("society_id", society_id);
                networkCredentials.put("entity_id", entityId);
                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(networkCredentials);
                asyncHttpPost.delegate = V2PrintBill.this;
                // Set before execute so the tag is already in place when the callback arrives.
                pendingAction = "view_bill";
                asyncHttpPost.execute(server_url_to_connect);
            }
        });

        CardView whatsapp = (CardView) findViewById(R.id.card_view_whatsapp);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialog that collects a mobile number and then calls
                // sendMessageToResident.
                sendWhatsapp = new DSendWhatsapp();
                sendWhatsapp.showDialog(V2PrintBill.this, "We will soon enable this feature for you");
            }
        });

    }

    /**
     * Receives the server reply for the PDF request. The base64 "data" field is decoded, written
     * to a fixed file in the app's external documents folder, and opened in a PDF viewer through a
     * FileProvider URI. A missing or unparsable reply, or a decode failure, leaves binaryPDF null
     * and shows a toast.
     */
    @Override
    public void processFinish(String output) {
        progress.dismiss();
        if(pendingAction.equals("view_bill"))
        {
            /* download pdf */
            byte[] binaryPDF = null;
            try{
                JSONObject json = new JSONObject(output);
                String data = json.getString("data");
                // java.util.Base64 exists only from API 26, so on older devices binaryPDF stays
                // null and the user sees the error toast.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    binaryPDF = Base64.getDecoder().decode(data);
            } catch (Exception e) {  }
            if (binaryPDF == null) {
                Toast.makeText(V2PrintBill.this, "Something wrong", Toast.LENGTH_LONG).show();
                return;
            }

            // Because the file name is fixed, each download overwrites the previous one.
            String path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/";
            File dirs = new File(path);
            if (!dirs.exists())
                dirs.mkdirs();
            path = path + "bill_society.pdf";

            OutputStream os;
            try {
                os = new FileOutputStream(path);
                // The finally block closes the stream even when the write fails, before the
                // IOException reaches the outer catch.
                try {
                    os.write(binaryPDF);
                } finally {
                    os.close();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority string must match a FileProvider declared for this app, and the
                // file must sit under a path that provider exposes, or getUriForFile throws.
                intent.setDataAndType(
                        FileProvider.getUriForFile(V2PrintBill.this,
                                "com.pelnonix.society.societyserviceprovider.fileprovider",new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/bill_society.pdf")), "application/pdf");
                // Grants the viewer app temporary read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);

            } catch (IOException e) {
                Log.e("main", "error " + e.toString());
                Toast.makeText(V2PrintBill.this, "Something wrong: " + e.toString(),  Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the stored "auto_whitelist" string, or a single space when none is stored; the first
     * read, with a null default, only tests whether a value is present.
     */
    public String readsAutoWhitelist() {
        SharedPreferences preferences = this.getSharedPreferences("auto_whitelist", MODE_PRIVATE);
        String user = null;
        if (preferences.getString("auto_whitelist", null) != null)
            user = preferences.getString("auto_whitelist", " ");

        if(user!= null)
            return user;
        else
            return " ";
    }

    /**
     * Same pattern as readsAutoWhitelist, for the selected society name that is appended to
     * outgoing messages; a missing value yields a single space.
     */
    public String readsSelectedSocietyName() {
        SharedPreferences preferences = this.getSharedPreferences("selected_society_name", MODE_PRIVATE);
        String user = null;
        if (preferences.getString("selected_society_name", null) != null)
            user = preferences.getString("selected_society_name", " ");

        if (user != null)
            return user;
        else
            return " ";
    }

    /**
     * Appends a signature with the society name, stores the message and number for getBitmap, and
     * prepares a WhatsApp link intent carrying the URL-encoded text. When an image URL is given
     * and is not "NA", the bitmap is fetched asynchronously and getBitmap sends its own intent
     * instead. Otherwise the link intent starts only if some activity can resolve it, so nothing
     * happens when WhatsApp is absent.
     */
    public void sendMessageToResident (String output_message, String number, String image_url) {
        output_message = output_message+"\n\nRegards,\nAccount Team," +
                "\n"+readsSelectedSocietyName() +"\n\n\npowered by www.society-services.example";
        message = output_message;
        packageManager = getPackageManager();
        whatsappIntent = new Intent(Intent.ACTION_VIEW);
        phoneNumber = number;
        try {
            // The number is stripped of plus signs and spaces, and the text is UTF-8 URL-encoded
            // so that line breaks and symbols survive as a query parameter; encode can throw
            // UnsupportedEncodingException, which is caught below.
            String url = "https://api.whatsapp.com/send?phone="+ phoneNumber.replace("+", "").replace(" ", "") +"&text=" + URLEncoder.encode(output_message, "UTF-8");
            whatsappIntent.setPackage("com.whatsapp");
            whatsappIntent.setData(Uri.parse(url));
            if(image_url!=null && !image_url.equals("NA")) {
                AsyncGettingBitmapFromUrl bitmapTask = new AsyncGettingBitmapFromUrl();
                bitmapTask.delegate = V2PrintBill.this;
                bitmapTask.execute(image_url);
            }
            else if (whatsappIntent.resolveActivity(packageManager) != null) {
                startActivity(whatsappIntent);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inner class, so it can read the bill fields and set the activity's whatsappDialog.
     */
    public class DSendWhatsapp {

        /**
         * Shows a cancelable dialog with no title and a mobile number field; its submit row builds
         * a plain-text bill summary and sends it.
         */
        public void showDialog(Activity activity, String msg){
            whatsappDialog = new Dialog(activity);
            whatsappDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            whatsappDialog.setCancelable(true);
            whatsappDialog.setContentView(R.layout.dialog_send_whastapp);
            whatsappDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            whatsappDialog.show();

            // The field is read when submit is tapped, not when the dialog opens.
            final EditText mobile = (EditText) whatsappDialog.findViewById(R.id.mobile);
            LinearLayout next_layout = (LinearLayout) whatsappDialog.findViewById(R.id.layout_submit_send_whatsapp);
            next_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String output_message = "Message timestamp: " + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime())
                            +"\nOwner Name: "+ownerName
                            +"\nEntity Id: "+entityId
                            +"\nUnit No: "+unitNumber
                            +"\nInvoice Period: "+invoicePeriod
                            +"\nInvoice Period: "+invoicePeriod
                            +"\nDue Date: "+dueDateText
                            +"\nInvoice Number: "+invoiceNumber
                            +"\n\n\n------------ Bill Details ------------"
                            +"\nMaintenance Rate (per sqft): "+maintenanceRatePerSqFt
                            +"\nArea(sqft): "+unitSize
                            +"\nTotal Maintenance Amount: "+maintenanceCharges
                            +"\n\n\nPrevious Meter Reading: "+previousReading
                            +"\nCurrent Meter Reading: "+currentReading
                            +"\nConsumption: "+consumption
                            +"\nWater Charges per unit: "+ waterRatePerUnit
                            +"\nTotal Water Charges: "+ totalWaterCharges
                            +"\n\n\nSewerage Units(Fixed): "+sewerageUnitFixed
                            +"\nSewerage Rate per unit "+sewerageRatePerUnit
                            +"\nTotal Sewerage Charges: "+sewerageCharges
                            +"\n\n\nCGST: "+cgstCharges
                            +"\nSGST: "+sgstCharges
                            +"\n-------------------------"
                            +"\n\nNet Payable: "+netPayable;
                    // The entered digits get a "+91" prefix, so "12345" becomes "+9112345", which
                    // later code strips back to "9112345". The reading image is passed as the
                    // image URL, so a value of "NA" or null sends text only.
                    sendMessageToResident(output_message, "+91"+mobile.getText().toString(), currentReadingImage);
                    whatsappDialog.dismiss();
                }
            });
        }
    }

}
