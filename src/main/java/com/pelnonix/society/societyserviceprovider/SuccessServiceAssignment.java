/*
 * Confirmation screen after a service order is assigned, walking the operator through two WhatsApp
 * notifications. Order and party details arrive as intent extras and are kept in fields. Tapping
 * the service-provider row turns its dot green and reveals the resident row. Tapping the resident
 * row turns its dot green and reveals the done button, which finishes the screen. Each tap builds
 * a message stamped with the current time and hands it to sendMessageToResident, which appends a
 * society signature read from shared preferences and opens a WhatsApp send link.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;

public class SuccessServiceAssignment extends AppCompatActivity {

    PackageManager packageManager = null;
    Intent whatsappIntent = null;

    String serviceType = null;
    String customerName = null;
    String customerAddress = null;
    String customerMobile = null;
    String orderDescription = null;
    String spMobile = null;
    String spName = null;

    boolean spNotified;
    boolean residentNotified;

    /**
     * Empty override, so the back key does nothing; finish is called only from the done button.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_service_assignment);

        final RelativeLayout doneBtn, notifyResidentBtn, notifySpBtn;
        doneBtn = findViewById(R.id.layout_done);
        notifyResidentBtn = findViewById(R.id.layout_notify_resident);
        notifySpBtn = findViewById(R.id.layout_notify_sp);

        final ImageView notifySpDot, notifyResidentDot;
        notifySpDot = findViewById(R.id.notify_sp_dot);
        notifyResidentDot = findViewById(R.id.notify_resident_dot);

        Intent i = getIntent();

        final String orderId = i.getStringExtra("order_id");
        final String societyId = i.getStringExtra("society_id");

        serviceType = i.getStringExtra("servicetype");
        customerName = i.getStringExtra("customer_name");
        customerAddress = i.getStringExtra("customer_address");
        customerMobile = i.getStringExtra("customer_mobile");
        orderDescription = i.getStringExtra("order_description");
        final String statusToUpdate = i.getStringExtra("status_to_update");
        spMobile = i.getStringExtra("sp_mobile");
        spName = i.getStringExtra("sp_name");


        notifySpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timestamp uses the device locale's default date-time format, so its text
                // varies between devices.
                String sendingTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                // The dot turns green before the message is sent, so it stays green even if
                // WhatsApp can't be opened.
                notifySpDot.setBackground(getResources().getDrawable(R.drawable.green_dot));
                spNotified = true;
                notifyResidentBtn.setVisibility(View.VISIBLE);

                String message = "Dear " + spName + ",\n\n" +
                        "Service assigned at: " + sendingTime + "\n" +
                        "Service Type: " + serviceType + "\n" + "Order Description: " + orderDescription +
                        "\n\nCustomer Name: " + customerName + "\n" + "Customer Address: " + customerAddress + "\n" +
                        "Customer Mobile: " + customerMobile + "\n" +
                        "\nPlease resolve the complaint and take OTP after completion" + "\n" +
                        "\nBest Regards," + "\n" + "Service Center Team";

                // Adds the +91 prefix when the number lacks it, e.g. "9876543210" becomes
                // "+919876543210". The field itself is updated, so the resident message built
                // later shows the prefixed number.
                if(!spMobile.contains("+91")){
                    spMobile = "+91" + spMobile;
                }

                // The same sender serves the provider; only the number passed in changes who
                // receives the message.
                sendMessageToResident(message, spMobile);
            }
        });

        notifyResidentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sendingTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                residentNotified = true;
                notifyResidentDot.setBackground(getResources().getDrawable(R.drawable.green_dot));
                doneBtn.setVisibility(View.VISIBLE);

                // The message carries spMobile as it stands now, prefixed only if the provider row
                // was tapped first.
                String message = "Dear Sir/Madam" + ",\n\n" +
                        "Service has been assigned at: " + sendingTime + " for service Type: '"
                        + serviceType + "'" + " as requested by you. Below are the details of the handyman: \n\n" +
                        "Order Description: " + orderDescription + "\n" +
                        "Service Provider Name: " + spName + "\n" +
                        "Service Provider Mobile: " + spMobile + "\n" + "\n" +
                        "Once the complaint is fully resolved, we request you to share the 'Closure OTP' shared to you in the Gatewise app." + "\n" +
                        "\nBest Regards," + "\n" + "Service Center Team";

                // Unlike the provider's number, customerMobile gets no prefix. Only '+' and spaces
                // are stripped when the link is built.
                sendMessageToResident(message, customerMobile);
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Returns the stored society name, or a single space when none is saved, so the signature line
     * stays blank instead of reading "null".
     */
    public String readsSelectedSocietyName(){
        SharedPreferences settings =
                getSharedPreferences("selected_society_name",
                        Context.MODE_PRIVATE);
        String fetchedSocietyName = null;
        if(settings.getString("selected_society_name", null)!= null){
            fetchedSocietyName = settings.getString("selected_society_name", " ");
        } else {
            fetchedSocietyName = " ";
        }

        return fetchedSocietyName;
    }


    /**
     * Appends the signature, then builds a WhatsApp send URL aimed at the WhatsApp app package.
     * The number loses '+' and spaces, e.g. "+91 98765 43210" becomes "919876543210", and the text
     * is URL-encoded as UTF-8.
     */
    public void sendMessageToResident(String message, String mobileNumber){
        String confirmAtTheGate = "\n\nRegards," + "\n"
                + "Service Team," + "\n" + readsSelectedSocietyName() + "\n\n\n" + "powered by www.gatewise.example";
        message = message + confirmAtTheGate;
        packageManager = getPackageManager();
        whatsappIntent = new Intent(Intent.ACTION_VIEW);
        try {
            String url = "https://api.whatsapp.com/send?phone="+mobileNumber.replace("+", "").replace(" ", "") +"&text=" + URLEncoder.encode(message, "UTF-8");
            whatsappIntent.setPackage("com.whatsapp");
            whatsappIntent.setData(Uri.parse(url));
            // The activity starts only when an installed WhatsApp can handle the intent; otherwise
            // nothing happens and no message is shown.
            if (whatsappIntent.resolveActivity(packageManager) != null){
                startActivity(whatsappIntent);
            }

        } catch (Exception e){
            // Encoding or launch failures are only logged; the caller has already updated the dots
            // and buttons.
            e.printStackTrace();
        }


    }
}
