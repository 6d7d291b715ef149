/*
 * Lets a user choose which of 24 one-hour slots a maid or cook works in a society, and posts that
 * choice to the server. onCreate reads the QR code, society id and a JSON list of already-booked
 * slots from the launching Intent, marks those slots true in slotSelection, and binds the same
 * array and map to a grid. Taps on the grid flip entries in slotSelection. Picking the cook or
 * maid card sets profession and shows the submit button. Submit checks the mobile number,
 * submitSlotUpdate posts the form, and processFinish closes the screen on any non-null reply.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaidEmployment extends AppCompatActivity implements AsyncResponse {
    /**
     * Slot labels in clock order, with index 0 running from midnight to 1am. The same label serves
     * as the key into slotSelection, the array handed to SlotGridAdapter, the slot_name matched
     * against the server's data in onCreate, and the string compared in submitSlotUpdate's chain,
     * so renaming one label breaks the match in every place.
     */
    public static String slotList[] = {
            "12am-1am",
            "1am-2am",
            "2am-3am",
            "3am-4am",
            "4am-5am",
            "5am-6am",
            "6am-7am",
            "7am-8am",
            "8am-9am",
            "9am-10am",
            "10am-11am",
            "11am-12pm",
            "12pm-1pm",
            "1pm-2pm",
            "2pm-3pm",
            "3pm-4pm",
            "4pm-5pm",
            "5pm-6pm",
            "6pm-7pm",
            "7pm-8pm",
            "8pm-9pm",
            "9pm-10pm",
            "10pm-11pm",
            "11pm-12am"};
    /**
     * Maps each label in slotList to whether that slot is chosen. onCreate puts all 24 keys before
     * the grid exists. toggleSlot and submitSlotUpdate unbox these Boolean values, so a label
     * without a key would throw there.
     */
    HashMap<String, Boolean> slotSelection = null;
    /**
     * Filled in onCreate: maidName from the local MaidSQLStore row, and the QR code and society id
     * from the Intent. submitSlotUpdate sends them as they are, and they stay null if the extra is
     * absent or the store lookup throws.
     */
    String maidName = null;
    String maidQrCode = null;
    String societyId = null;
    /**
     * Created and shown by submitSlotUpdate; processFinish dismisses it when the reply arrives.
     */
    private SpotsDialog progress = null;
    CardView cookCard = null;
    CardView maidCard = null;
    GridView slotGrid = null;
    /**
     * Stays "NA" until a card is tapped; the cook and maid cards set it to "cook" or "maid", and
     * submitSlotUpdate sends whichever value is current.
     */
    String profession = "NA";
    TextInputLayout contactNoLayout = null;
    EditText mobileNumberField = null;

    /**
     * Runs on each focus change of the number field. It reads the field's own focus instead of the
     * hasFocus argument, and flags an error only once focus has left and the text is shorter than
     * 10 characters. Only the length is checked, not which characters are typed. The TextWatcher
     * in onCreate clears the error on the next edit.
     */
    private void validateMobileNumber(View v, boolean hasFocus) {
        if (!mobileNumberField.hasFocus()) {
            if (mobileNumberField.getText().toString().isEmpty() ||
                    mobileNumberField.getText().toString().length() < 10) {
                contactNoLayout.setError("Enter Valid Mobile Number");
            }
        }
    }

    /**
     * The grid position indexes straight into slotList because the adapter was built from the same
     * array, so for example position 9 flips "9am-10am" between true and false and toasts that
     * label.
     */
    private void toggleSlot(AdapterView<?> parent, View view, int position, long id) {
        slotSelection.put(slotList[position], !slotSelection.get(slotList[position]).booleanValue());
        Toast.makeText(this, slotList[position], Toast.LENGTH_SHORT).show();
    }

    /**
     * With no focused view there is no window token to pass, so nothing is done.
     */
    protected void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds the form for the slot update and posts it asynchronously; the reply reaches
     * processFinish through the delegate set below. The dialog is made non-cancelable so the user
     * cannot dismiss it before that reply arrives.
     */
    void submitSlotUpdate() {
        // Show a progress dialog box.
        progress = new SpotsDialog(this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);

        // Every field goes as a string; the selected slots travel as JSON text under
        // available_slots.
        HashMap<String, String> values = new HashMap<String, String>();
        String url = "https://society-app.example/" + "service/society/maid/slots/update";

        values.put("society_id", societyId);
        values.put("maid_qr_code", maidQrCode);
        values.put("maid_name", maidName);
        // The number is read at submit time, after the onClick length check has passed.
        values.put("mobile_number", mobileNumberField.getText().toString());
        values.put("profession", profession);

        JSONArray slotArray = new JSONArray();

        try {
            // Wrapper object with the single key available_hour_json_array. Its text is like
            // {"available_hour_json_array":[{"start_duration":"9","end_duration":"10","slot_name":"9am-10am"}]}
            // when only 9am-10am is chosen.
            JSONObject dayArray = new JSONObject();

            // Walking slotList in order puts the array in start-hour order, whatever order the
            // slots were tapped in.
            for (int i = 0; i < slotList.length; i++) {
                // The slot has been selected
                if (slotSelection != null && slotSelection.get(slotList[i])) {
                    // Each label maps to start and end hours on a 24-hour clock. Pm slots add 12,
                    // so "3pm-4pm" gives "15" and "16". Both midnight ends are written "00", so
                    // "12am-1am" starts at "00" and "11pm-12am" ends at "00", not 24. The hours
                    // from 1 to 9 carry no leading zero.
                    if (slotList[i].equals("12am-1am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "00");
                        slotObject.put("end_duration", "01");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("1am-2am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "1");
                        slotObject.put("end_duration", "2");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("2am-3am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "2");
                        slotObject.put("end_duration", "3");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("3am-4am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "3");
                        slotObject.put("end_duration", "4");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("4am-5am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "4");
                        slotObject.put("end_duration", "5");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("5am-6am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "5");
                        slotObject.put("end_duration", "6");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("6am-7am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "6");
                        slotObject.put("end_duration", "7");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("7am-8am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "7");
                        slotObject.put("end_duration", "8");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("8am-9am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "8");
                        slotObject.put("end_duration", "9");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("9am-10am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "9");
                        slotObject.put("end_duration", "10");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("10am-11am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "10");
                        slotObject.put("end_duration", "11");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("11am-12pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "11");
                        slotObject.put("end_duration", "12");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("12pm-1pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "12");
                        slotObject.put("end_duration", "13");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("1pm-2pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "13");
                        slotObject.put("end_duration", "14");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("2pm-3pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "14");
                        slotObject.put("end_duration", "15");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("3pm-4pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "15");
                        slotObject.put("end_duration", "16");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("4pm-5pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "16");
                        slotObject.put("end_duration", "17");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("5pm-6pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "17");
                        slotObject.put("end_duration", "18");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("6pm-7pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "18");
                        slotObject.put("end_duration", "19");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("7pm-8pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "19");
                        slotObject.put("end_duration", "20");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("8pm-9pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "20");
                        slotObject.put("end_duration", "21");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("9pm-10pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "21");
                        slotObject.put("end_duration", "22");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("10pm-11pm")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "22");
                        slotObject.put("end_duration", "23");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    } else if (slotList[i].equals("11pm-12am")) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("start_duration", "23");
                        slotObject.put("end_duration", "00");
                        slotObject.put("slot_name", slotList[i]);
                        slotArray.put(slotObject);
                    }
                }
            }

            // Stringified so the whole array travels as one form field next to the plain string
            // values.
            dayArray.put("available_hour_json_array", slotArray);
            values.put("available_slots", dayArray.toString());

            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(values);
            // The delegate must be set before execute, or the reply has no processFinish to reach.
            asyncHttpPost.delegate = this;
            asyncHttpPost.execute(url);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maid_employment);

        ImageView updateMaidImage = findViewById(R.id.maid_image);
        TextView updateMaidName = findViewById(R.id.maid_name);
        final RelativeLayout submitLayout = findViewById(R.id.layout_submit);
        contactNoLayout = findViewById(R.id.contact_no_full);
        maidCard = findViewById(R.id.maid_card);
        cookCard = findViewById(R.id.cook_card);
        mobileNumberField = findViewById(R.id.mobile_number);
        // Submit stays hidden until a profession card is tapped, and a gone view takes no clicks.
        // So when submit runs from this screen, profession is already "cook" or "maid".
        submitLayout.setVisibility(View.GONE);

        mobileNumberField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error that validateMobileNumber or the submit check left.
                contactNoLayout.setError(null);
            }
        });
        mobileNumberField.setOnFocusChangeListener((v, hasFocus) -> validateMobileNumber(v, hasFocus));

        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same 10-character minimum as validateMobileNumber. It is checked again here
                // because the field can still hold focus when submit is tapped, in which case the
                // focus check has not run.
                if (!mobileNumberField.getText().toString().isEmpty() &&
                        mobileNumberField.getText().toString().length() >= 10) {
                    submitSlotUpdate();
                } else
                    contactNoLayout.setError("Input correct 10 digit Mobile Number");
            }
        });

        cookCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two cards act as a single choice: the tapped card turns orange and the other
                // is reset to white.
                cookCard.setCardBackgroundColor(getResources().getColor(R.color.orange_500));
                maidCard.setCardBackgroundColor(getResources().getColor(R.color.white));
                // slotGrid is assigned later in onCreate, but this runs only on a click, by which
                // time it is set.
                slotGrid.setVisibility(View.VISIBLE);
                profession = "cook";
                hideKeyboard();
                submitLayout.setVisibility(View.VISIBLE);
            }
        });

        maidCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                cookCard.setCardBackgroundColor(getResources().getColor(R.color.white));
                maidCard.setCardBackgroundColor(getResources().getColor(R.color.orange_500));
                slotGrid.setVisibility(View.VISIBLE);
                profession = "maid";
                submitLayout.setVisibility(View.VISIBLE);
            }
        });

        Intent searchIntent = getIntent();
        String qrCode = searchIntent.getStringExtra("qr_code");
        // The local variable shadows the field; this.societyId below stores it.
        String societyId = searchIntent.getStringExtra("society_id");
        maidQrCode = qrCode;
        this.societyId = societyId;
        // Created before the parse so the catch block can still fill it.
        slotSelection = new HashMap<String, Boolean>();

        try {
            // The "output" extra is expected as JSON with a "data" array of objects, each with a
            // slot_name.
            String maidAvailability = searchIntent.getStringExtra("output");
            // Now populate slot availability.
            JSONObject dayAvailableObject = new JSONObject(maidAvailability);
            JSONArray slots = dayAvailableObject.getJSONArray("data");

            // Every slot starts false, so any slot the reply leaves out is shown unselected.
            for (int i = 0; i < slotList.length; i++)
                slotSelection.put(slotList[i], false);

            if (slots.length() > 0) {
                for (int k = 0; k < slots.length(); k++) {
                    JSONObject currentTimeSlot = slots.getJSONObject(k);
                    String slotName = currentTimeSlot.getString("slot_name");
                    // Names that are not labels in slotList are skipped, which keeps the map at
                    // exactly the 24 keys toggleSlot and submitSlotUpdate rely on.
                    if (slotSelection.containsKey(slotName))
                        slotSelection.put(slotName, true);
                }
            }
        } catch (Exception e) {
            // On a missing extra or unreadable JSON, every slot is reset to false. This includes
            // slots already marked true before a later entry failed.
            for (int i = 0; i < slotList.length; i++)
                slotSelection.put(slotList[i], false);
        }

        slotGrid = (GridView) findViewById(R.id.gridViewSlots);
        // The adapter is given the same array and map instances that toggleSlot updates.
        slotGrid.setAdapter(new SlotGridAdapter(this, slotList, slotSelection));
        slotGrid.setOnItemClickListener((parent, view, position, id) -> toggleSlot(parent, view, position, id));

        // Load the maid's picture and name from the local store.
        MaidSQLStore dbConnection = new MaidSQLStore(this);
        Maid outputForCard = null;

        try {
            // If the lookup throws or returns null, the calls below throw and the catch leaves the
            // image and name as the layout has them, with maidName null. The getCardNo result is
            // not used.
            outputForCard = dbConnection.getContactByQRCode(qrCode);

            outputForCard.getCardNo();
            String maidPicResource = outputForCard.getPicURL();
            String maidName = outputForCard.getMaidName();
            this.maidName = maidName;

            // Glide loads the picture in the background and sets it on the ImageView when it is
            // ready.
            Glide.with(MaidEmployment.this)
                    .load(maidPicResource)
                    .into(updateMaidImage);

            updateMaidName.setText(maidName);
        } catch (Exception e) {
        }
    }

    /**
     * A null reply counts as failure and keeps the screen open for another submit. Any other
     * string, whatever it contains, counts as success and closes the activity.
     */
    @Override
    public void processFinish(String output) {
        if (progress != null)
            progress.dismiss();
        if (output != null) {
            Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
            finish();
        } else
            Toast.makeText(this, "Some error occurred", Toast.LENGTH_SHORT).show();
    }

}
