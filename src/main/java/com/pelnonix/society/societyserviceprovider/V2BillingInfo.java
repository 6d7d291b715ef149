/*
 * Shows one bill, described by JSON passed in the launching Intent, as a scrolling column of
 * styled text rows followed by four action buttons, and sends requests to fetch the bill as a PDF,
 * record a payment, or email the bill. onCreate reads the extras and then calls buildBillView,
 * which also sets fullyPaid for the "Mark as Paid" button to read. Each request shows a fresh
 * progress dialog, sets whichOp and names this activity as the AsyncHttpPost delegate.
 * processFinish dismisses that progress dialog and uses whichOp to decide how to handle the reply.
 * The two inner dialog builders write straight into the activity's fields (paymentMode, calendar,
 * dateEditText and the two dialog fields) so that the activity's callbacks can use them later.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that implements AsyncResponse so that its processFinish can handle the replies to the
 * requests it starts.
 */
public class V2BillingInfo extends AppCompatActivity implements AsyncResponse {
    /**
     * societyId and entityId come from extras and are sent with every request; billJson is the raw
     * "output" extra; paymentMode is written by the spinner listener and checked when the payment
     * form is submitted.
     */
    String societyId = null, billJson = null, entityId = null, paymentMode = null;
    /**
     * Index 0 is a placeholder that submit rejects. Spinner positions index straight into this
     * array because the spinner adapter is built from the same array, so the two must stay in the
     * same order.
     */
    String[] paymentModes = {"---Select---", "Cheque", "Cash", "DD", "Online", "POS"};
    DSendEmail sendEmailHelper;
    DConfirmPayment confirmPaymentHelper;
    /**
     * Held as fields so that processFinish can dismiss whichever dialog started the request once a
     * non-null reply arrives.
     */
    Dialog sendEmailDialog, confirmPaidDialog;
    /**
     * Replaced each time the payment dialog opens; the date listener and updateLabel act on
     * whatever these currently point to.
     */
    Calendar calendar;
    EditText dateEditText;
    /**
     * A new instance is created for each request; processFinish dismisses the latest one before
     * doing anything else.
     */
    private SpotsDialog progress;
    /**
     * One of "view_bill", "update_details" or "send_email". processFinish ignores any other value
     * apart from dismissing progress.
     */
    private String whichOp = null;
    /**
     * Becomes true as soon as any row's value is "full_paid" or "paid_excess" and is never set
     * back to false.
     */
    boolean fullyPaid = false;

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the system says a rationale should be shown, only a toast appears and no request is
     * made; otherwise it asks with request code 100, the code that onRequestPermissionsResult
     * checks for.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to read files. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        }
    }

    /**
     * Writes calendar into dateEditText as day/month/year with two-digit day and month. Calendar
     * months are zero-based, but the pattern prints them one-based. Locale.ENGLISH keeps the
     * digits ASCII.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        dateEditText.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Expects an object with a "data" array whose elements each carry string fields type, name,
     * value, color, alignment and size. getString throws on any missing field, and the outer catch
     * then shows only a toast, so no content view is set.
     */
    void buildBillView() {
        try {
            String type, name, value, color, alignment, size;
            JSONObject jsonObject = new JSONObject(billJson);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            ScrollView scrollView = new ScrollView(this);
            scrollView.setLayoutParams(new ScrollView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Each array element becomes one TextView whose id is its array index, so rows use ids
            // 0 to length-1.
            for (int i = 0; i < jsonArray.length(); i++) {
                // Creating a text view
                JSONObject curObj = jsonArray.getJSONObject(i);
                type = curObj.getString("type");
                name = curObj.getString("name");
                value = curObj.getString("value");
                color = curObj.getString("color");
                alignment = curObj.getString("alignment");
                size = curObj.getString("size");
                // Checks every row, not just one named field, so any row carrying either status
                // value marks the bill as paid.
                if (value.equals("full_paid") || value.equals("paid_excess")) {
                    fullyPaid = true;
                }
                TextView textView = new TextView(V2BillingInfo.this);
                textView.setId(i);
                switch (type) {
                    // "data" rows join name and value with no separator; for example, name "Total:
                    // " and value "500" gives "Total: 500".
                    case "data":
                        textView.setText(name + value);
                        break;
                    case "heading":
                    case "line":
                        textView.setText(value);
                        break;
                    // A blank string gives the row one line of height, which works as a vertical
                    // gap.
                    case "space":
                        textView.setText("        ");
                        break;
                    // Rows of unknown type are still added, as empty TextViews.
                    default:
                        break;
                }
                // LayoutParams for alignment
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Horizontal placement comes from the LayoutParams gravity within the vertical
                // LinearLayout; unknown values leave the default placement.
                switch (alignment) {
                    case "left":
                        params.gravity = Gravity.START;
                        break;
                    case "center":
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    case "right":
                        params.gravity = Gravity.END;
                        break;
                    default:
                        break;
                }
                // Unknown or missing colour names fall back to light grey, the same as
                // "light_grey".
                switch (color) {
                    case "green":
                        textView.setTextColor(Color.GREEN);
                        break;
                    case "blue":
                        textView.setTextColor(Color.BLUE);
                        break;
                    case "red":
                        textView.setTextColor(Color.RED);
                        break;
                    case "dark_grey":
                        textView.setTextColor(Color.DKGRAY);
                        break;
                    case "light_grey":
                        textView.setTextColor(Color.LTGRAY);
                        break;
                    default:
                        textView.setTextColor(Color.LTGRAY);
                        break;
                }
                // Sizes are in scaled pixels, so they follow the user's font-size setting; unknown
                // codes keep the TextView's default size.
                switch (size) {
                    case "S":
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        break;
                    case "M":
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        break;
                    case "L":
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        break;
                    case "XL":
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        break;
                    case "XXL":
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                        break;
                    case "XXXL":
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                        break;
                    default:
                        break;
                }
                // Add TextView to LinearLayout
                linearLayout.addView(textView, params);
            }
            // Button 1 for marking as paid
            Button button = new Button(this);
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            button.setText("Mark as Paid");
            // Button ids start after the last row id, which is length-1. For example, with 10 rows
            // this button gets id 11.
            button.setId(jsonArray.length() + 1);
            linearLayout.addView(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads fullyPaid at click time; the loop above has already finished setting
                    // it.
                    if (fullyPaid) {
                        Toast.makeText(V2BillingInfo.this, "This bill is already fully paid", Toast.LENGTH_SHORT).show();
                    } else {
                        confirmPaymentHelper = new DConfirmPayment();
                        confirmPaymentHelper.showDialog(V2BillingInfo.this, "We will soon enable this feature for you");
                    }
                }
            });

            // Button 2 for Collect using POS
            Button button1 = new Button(this);
            button1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            button1.setText("Collect using POS");
            button1.setId(jsonArray.length() + 2);
            linearLayout.addView(button1);

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only shows a toast; no request is sent.
                    Toast.makeText(V2BillingInfo.this, "Feature coming up soon...", Toast.LENGTH_SHORT).show();
                }
            });

            // Button 3 for send copy to customer
            Button button2 = new Button(this);
            button2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            button2.setText("Send Copy to Customer");
            button2.setId(jsonArray.length() + 5);
            linearLayout.addView(button2);

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendEmailHelper = new DSendEmail();
                    sendEmailHelper.showDialog(V2BillingInfo.this, "We will soon enable this feature for you");
                }
            });

            // Button 4 for view bill as pdf
            Button button3 = new Button(this);
            button3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            button3.setText("View Bill");
            button3.setId(jsonArray.length() + 5);
            linearLayout.addView(button3);

            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress dialog cannot be cancelled, so the user waits until
                    // processFinish dismisses it.
                    progress = new SpotsDialog(V2BillingInfo.this, R.style.BallsDialog);
                    progress.show();
                    progress.setCancelable(false);
                    HashMap<String, String> data = new HashMap<>();
                    // Sends only the society and entity ids. processFinish expects the reply to be
                    // JSON with the PDF in Base64 under "data".
                    String mapUrl = "https://billing-backend.example/" + "services/accounts/bill/getpdf";
                    data.put("society_id", societyId);
                    data.put("entity_id", entityId);

                    AsyncHttpPost asyncHttpSubmitBill = new AsyncHttpPost(data);
                    asyncHttpSubmitBill.delegate = V2BillingInfo.this;
                    // Set before execute so that processFinish takes the PDF branch for this
                    // reply.
                    whichOp = "view_bill";
                    asyncHttpSubmitBill.execute(mapUrl);
                }
            });

            // Adding the layout to scrollView
            scrollView.addView(linearLayout);

            // Set the primary view to be our ScrollView
            setContentView(scrollView);
        } catch (Exception e) {
            // Any failure while parsing the JSON or building the views ends here with a generic
            // message.
            Toast.makeText(this, "Some error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be read before buildBillView, because it parses billJson and the button
        // handlers send societyId and entityId.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        billJson = intent.getStringExtra("output");
        entityId = intent.getStringExtra("entity_id");
        buildBillView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // 100 matches the code used in requestPermission; the outcome is only logged.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("value", "Permission Granted, Now you can use local drive .");
            } else {
                Log.e("value", "Permission Denied, You cannot use local drive .");
            }
        }
    }

    @Override
    public void processFinish(String result) {
        // Dismissed first, for every branch, including a null result.
        progress.dismiss();
        String toastMsg;
        // A null result is treated as a failed request, with the same message whatever whichOp is.
        if (result != null) {
            if (whichOp.equals("view_bill")) {
                byte[] pdfAsBytes = null;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String data = jsonObject.getString("data");
                    // java.util.Base64 exists only from API level 26, so decoding is guarded;
                    // below that level pdfAsBytes stays null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pdfAsBytes = Base64.getDecoder().decode(data);
                    }
                } catch (Exception e) {
                }
                // The PDF is written to a "mypdf" folder at the root of external storage, and the
                // folder is created when it is absent.
                String filePath = Environment.getExternalStorageDirectory().getPath() + "/mypdf/";
                File dir = new File(filePath);
                if (!dir.exists())
                    dir.mkdirs();
                // A random UUID name means each "View Bill" tap writes a new file instead of
                // replacing the last one.
                String fileName = UUID.randomUUID().toString() + ".pdf";
                String filePathFull = filePath + fileName;
                try {
                    OutputStream output = new FileOutputStream(filePathFull);
                    output.write(pdfAsBytes);
                    output.close();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Rebuilds the same directory and file name that were just written, so the URI
                    // points to the new PDF.
                    File file = new File(Environment.getExternalStorageDirectory() + "/mypdf/", fileName);
                    // FileProvider turns the file into a content URI. The authority string must
                    // match a provider declared by the app, and the folder must be inside one of
                    // that provider's configured paths.
                    Uri uri = FileProvider.getUriForFile(this, "com.pelnonix.society.societyserviceprovider.fileprovider", file);
                    intent.setDataAndType(uri, "application/pdf");
                    // The viewer app reads the file through the content URI, so it needs this
                    // temporary read grant.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (IOException e) {
                    Log.e("main", "error " + e.toString());
                    Toast.makeText(this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
                }
            } else if (whichOp.equals("update_details")) {
                // A successful payment update only closes the form; no message is shown.
                confirmPaidDialog.dismiss();
            } else if (whichOp.equals("send_email")) {
                sendEmailDialog.dismiss();
                toastMsg = "Email sent successfully";
                Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
            }
        } else {
            toastMsg = "Error happened while updating records.";
            Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Spinner listener and builder for the "mark as paid" form. It writes the outer fields
     * paymentMode, confirmPaidDialog, calendar and dateEditText, and the submit handler reads
     * them.
     */
    public class DConfirmPayment implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position is valid for paymentModes because the adapter below is built from that
            // same array.
            paymentMode = paymentModes[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // An empty string is rejected by the submit check in the same way as the placeholder.
            paymentMode = "";
        }

        public void showDialog(final Activity activity, String msg) {
            // Creates a new dialog on each call and replaces the field, so processFinish dismisses
            // the most recent form.
            confirmPaidDialog = new Dialog(activity);
            confirmPaidDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmPaidDialog.setCancelable(true);
            confirmPaidDialog.setContentView(R.layout.dialog_confirm_paid);
            confirmPaidDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            confirmPaidDialog.show();

            final EditText amountField, confirmAmountField, referenceField, bankNameField;
            Spinner spinnerMode = confirmPaidDialog.findViewById(R.id.spinnerMode);
            spinnerMode.setOnItemSelectedListener(this);
            ArrayAdapter aa = new ArrayAdapter(V2BillingInfo.this, android.R.layout.simple_spinner_item, paymentModes);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerMode.setAdapter(aa);

            amountField = confirmPaidDialog.findViewById(R.id.amount);
            confirmAmountField = confirmPaidDialog.findViewById(R.id.confirm_amount);
            referenceField = confirmPaidDialog.findViewById(R.id.reference_editTxt);
            bankNameField = confirmPaidDialog.findViewById(R.id.bankName_editTxt);

            // A new Calendar at the current time, so the date picker opens on today until a date
            // is chosen.
            calendar = Calendar.getInstance();
            dateEditText = confirmPaidDialog.findViewById(R.id.date_payment_edittext);
            final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear from the picker is zero-based, like Calendar.MONTH, so it is
                    // copied without adjustment.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateLabel();
                }

            };

            dateEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens at the calendar's current value, which is the last chosen
                    // date or else today.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(V2BillingInfo.this, date, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }
            });

            LinearLayout itemSubmit = confirmPaidDialog.findViewById(R.id.layout_mark_as_paid);
            itemSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String toastMsg = null;
                    // The checks run in order and the first one that fails decides the message.
                    // For example, amount "500", confirm "50", a chosen mode and a date give
                    // "Amount & confirm amount shall match". The amounts are compared as text, so
                    // "500" and "500.0" also count as a mismatch.
                    if (amountField.getText().toString().isEmpty() || confirmAmountField.getText().toString().isEmpty()) {
                        toastMsg = "Amount/Confirm Amount cannot be empty";
                    } else if (paymentMode.isEmpty() || paymentMode.equals("---Select---")) {
                        toastMsg = "Select a mode";
                    } else if (dateEditText.getText().toString().isEmpty()) {
                        toastMsg = "Select a valid date";
                    } else if (!amountField.getText().toString().equals(confirmAmountField.getText().toString())) {
                        toastMsg = "Amount & confirm amount shall match";
                    }
                    if (toastMsg != null) {
                        Toast.makeText(V2BillingInfo.this, toastMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String payment_reference = referenceField.getText().toString();
                    // Optional fields that are left empty are sent as "-".
                    if (referenceField.getText().toString().isEmpty())
                        payment_reference = "-";

                    String bank_name = bankNameField.getText().toString();
                    if (bankNameField.getText().toString().isEmpty())
                        bank_name = "-";

                    progress = new SpotsDialog(V2BillingInfo.this, R.style.BallsDialog);
                    progress.show();
                    progress.setCancelable(false);
                    HashMap<String, String> data = new HashMap<>();
                    String mapUrl = "https://billing-backend.example/" + "services/accounts/confirm_bill_payment";
                    data.put("society_id", societyId);
                    data.put("entity_id", entityId);
                    // The mode is the label text from paymentModes, such as "Cheque", not its
                    // index.
                    data.put("mode", paymentMode);
                    data.put("amount", amountField.getText().toString());
                    data.put("payment_reference", payment_reference);
                    data.put("bank_name", bank_name);
                    // The date is sent in the dd/MM/yyyy text that updateLabel wrote.
                    data.put("date_of_payment", dateEditText.getText().toString());

                    AsyncHttpPost asyncHttpUpdatePaymentInfo = new AsyncHttpPost(data);
                    asyncHttpUpdatePaymentInfo.delegate = V2BillingInfo.this;
                    asyncHttpUpdatePaymentInfo.execute(mapUrl);
                    whichOp = "update_details";
                }
            });
        }
    }

    /**
     * Builds the dialog that asks for an address and requests that the bill be emailed there.
     */
    public class DSendEmail {

        public void showDialog(final Activity activity, String msg) {
            sendEmailDialog = new Dialog(activity);
            sendEmailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sendEmailDialog.setCancelable(true);
            sendEmailDialog.setContentView(R.layout.dialog_send_email);
            sendEmailDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            sendEmailDialog.show();

            final EditText emailField;
            emailField = sendEmailDialog.findViewById(R.id.email);
            LinearLayout linearLayout = sendEmailDialog.findViewById(R.id.layout_submit_send_email);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String toastMsg;
                    // An empty field is rejected first with the same message the pattern check
                    // uses.
                    if (emailField.getText().toString().isEmpty()) {
                        toastMsg = "Invalid email address";
                        Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!emailField.getText().toString().matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")) {
                        toastMsg = "Invalid email address";
                        Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String email = emailField.getText().toString();
                    progress = new SpotsDialog(V2BillingInfo.this, R.style.BallsDialog);
                    progress.show();
                    progress.setCancelable(false);
                    HashMap<String, String> data = new HashMap<>();
                    // Uses the same endpoint as "View Bill", with "send_email_at" added. A
                    // non-null reply closes this dialog and shows a success toast.
                    String mapUrl = "https://billing-backend.example/" + "services/accounts/bill/getpdf";
                    data.put("society_id", societyId);
                    data.put("entity_id", entityId);
                    data.put("send_email_at", email);

                    AsyncHttpPost asyncHttpSubmitBill = new AsyncHttpPost(data);
                    asyncHttpSubmitBill.delegate = V2BillingInfo.this;
                    asyncHttpSubmitBill.execute(mapUrl);
                    whichOp = "send_email";
                }
            });
        }
    }
}
