/*
 * Displays the result of a partial registration as success or failure, using the shared
 * helper-result layout, and sends the user back to PartialRegistration with the society id and
 * name.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ResultPartialRegistration extends AppCompatActivity {

    /**
     * These hold the society extras from onCreate so the button handler can forward them to the
     * next screen; they are null if the extras were never set.
     */
    String societyId = null;
    String societyName = null;

    /**
     * The listener is attached after setContentView in onCreate, since the button view exists only
     * once the layout is inflated.
     */
    void bindButtonListener(){
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.button_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), PartialRegistration.class);
                // CLEAR_TOP pops activities above an existing PartialRegistration, and finish()
                // drops this result screen, so going back from the form skips it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("society_id",societyId);
                intent.putExtra("society_name",societyName);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_helper_add);
        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        societyName = intent.getStringExtra("society_name");
        String status = intent.getStringExtra("status");
        TextView buttonText = (TextView) findViewById(R.id.button_text);
        RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.button_layout);
        ImageView successImage = (ImageView) findViewById(R.id.success_image);
        // The comparison is case-sensitive and requires a non-null status. For example, "success"
        // shows "Add Another Helper" in green, while "error" shows "Try Again" with the failed
        // image.
        if(status.equals("success")){
            buttonText.setText("Add Another Helper");
            buttonLayout.setBackgroundColor(getResources().getColor(R.color.available_green));
            successImage.setImageResource(R.drawable.success_helper);
        }else{
            buttonText.setText("Try Again");
            buttonLayout.setBackgroundColor(getResources().getColor(R.color.aluminum));
            successImage.setImageResource(R.drawable.failed_helper);
        }
        bindButtonListener();
    }
}
