package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * First step of adding a new helper: reads the number printed on the helper's card, checks with
 * the server that no helper holds that card yet, and opens FillDetailsHelper with the card number
 * and the sign-in JSON (its "master_skills" fill the profession list). ResultHelperAdd restarts
 * here without the sign-in JSON, so the last one received is kept in preferences.
 */
public class FetchCardNo extends AppCompatActivity implements AsyncResponse {

    private SpotsDialog progress;
    TextInputLayout cardNoLayout = null;
    EditText cardNoInput = null;
    String societyId = null;
    String societyName = null;
    String incomingJSON = null;
    String cardNo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fetch_card_no);

        cardNoLayout = (TextInputLayout) findViewById(R.id.card_no_layout);
        cardNoInput = (EditText) findViewById(R.id.card_no);

        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        societyName = intent.getStringExtra("society_name");
        incomingJSON = intent.getStringExtra("incomingJSON");
        if (incomingJSON != null) {
            writeSkillJson(incomingJSON);
        } else {
            incomingJSON = readSkillJson();
        }

        cardNoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cardNoLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.rellayout_next);
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card numbers are numeric (the server keeps them as numbers).
                cardNo = cardNoInput.getText().toString().trim();
                if (cardNo.isEmpty() || !cardNo.matches("[0-9]+")) {
                    cardNoLayout.setError("Enter valid Card No. of the helper");
                    return;
                }
                progress = new SpotsDialog(FetchCardNo.this, R.style.BallsDialog);
                progress.show();
                progress.setCancelable(false);

                HashMap<String, String> postData = new HashMap<String, String>();
                String url = "https://api.example/" + "service/society/maid/details/by_card_no";
                postData.put("society_id", societyId);
                postData.put("card_no", cardNo);

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                asyncHttpPost.delegate = FetchCardNo.this;
                asyncHttpPost.execute(url);
            }
        });
    }

    @Override
    public void processFinish(String output) {
        progress.dismiss();
        if (output == null) {
            Toast.makeText(this, "Your request cannot be processed at the moment", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject reply = new JSONObject(output);
            // A card that already belongs to a named helper cannot be given to a new one. A card
            // that is unknown, or known only from a partial registration, can.
            JSONObject data = reply.optJSONObject("data");
            if (data != null && !data.optString("maid_name", "").isEmpty()) {
                cardNoLayout.setError("Card No. " + cardNo + " is already given to " + data.getString("maid_name"));
                return;
            }
        } catch (Exception e) {
            Toast.makeText(this, "Your request cannot be processed at the moment", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(FetchCardNo.this, FillDetailsHelper.class);
        intent.putExtra("society_id", societyId);
        intent.putExtra("society_name", societyName);
        intent.putExtra("card_no", cardNo);
        intent.putExtra("incomingJSON", incomingJSON);
        startActivity(intent);
    }

    void writeSkillJson(String json) {
        SharedPreferences.Editor editor = getSharedPreferences("helper_skill_json", MODE_PRIVATE).edit();
        editor.putString("helper_skill_json", json);
        editor.apply();
    }

    String readSkillJson() {
        return getSharedPreferences("helper_skill_json", MODE_PRIVATE).getString("helper_skill_json", null);
    }
}
