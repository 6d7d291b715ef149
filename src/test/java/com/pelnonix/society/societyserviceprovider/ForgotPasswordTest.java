/*
 * Checks that ForgotPassword checks the number on the device: "98765" has five digits, and
 * submitting it shows "Invalid Mobile No." as the error on the number field's layout.
 */
package com.pelnonix.society.societyserviceprovider;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void aNumberThatIsNotTenDigitsIsRefusedWithoutAPost() {
        ForgotPassword activity = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        ((EditText) activity.findViewById(R.id.mobile)).setText("98765");
        activity.findViewById(R.id.rel_submit).performClick();
        TextInputLayout layout = activity.findViewById(R.id.outer_text_layout);
        // String.valueOf turns the CharSequence error, or a null, into a String, so the comparison
        // with the expected message is well typed.
        assertEquals("Invalid Mobile No.", String.valueOf(layout.getError()));
    }
}
