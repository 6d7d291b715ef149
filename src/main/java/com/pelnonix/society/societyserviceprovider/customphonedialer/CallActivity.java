/*
 * Shows the in-call screen for a telecom Call and repaints it whenever the call state changes.
 * start() opens it with the call handle as intent data, and onCreate binds the views, the window
 * flags and the answer and hang-up buttons. onStart subscribes to the shared OngoingCall.state
 * stream, and each state it emits runs updateUi. A second subscription closes the screen one
 * second after the first DISCONNECTED state. callConnected records that the call reached ACTIVE,
 * so the later disconnect sends the "CallDisconnectedAfterAcceptance" broadcast. onStop drops both
 * subscriptions.
 */
package com.pelnonix.society.societyserviceprovider.customphonedialer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telecom.Call;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

public class CallActivity extends AppCompatActivity {
    private String number;
    private OngoingCall ongoingCall;
    private CompositeDisposable disposables;
    /**
     * Set once the ACTIVE state has been shown and never reset in this activity, so it marks a
     * call that was actually connected.
     */
    boolean callConnected = false;


    Button answerButton = null;
    TextView callInfoView = null;
    Button hangupButton = null;
    TextView residentNameView = null;
    TextView residentAddressView = null;
    RelativeLayout callLayout = null;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start this screen. The handle,
     * for example "tel:555", becomes the intent data that onCreate reads back.
     */
    public static void start(Context context, Call call) {
        context.startActivity(new Intent(context, CallActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(call.getDetails().getHandle()));
    }

    @SuppressLint("SetTextI18n")
    private Consumer<? super Integer> updateUi(Integer state) {
        int sdk_version = Build.VERSION.SDK_INT;

        callInfoView.setText(Constants.asString(state));

        // The name and address are fixed values, whatever the caller's number is.
        residentNameView.setText("Private Call");
        residentAddressView.setText(" ");

        // Only a ringing call can be answered, so the answer button shows only in RINGING.
        if (state != Call.STATE_RINGING) {
            answerButton.setVisibility(View.GONE);
        }
        else {
            answerButton.setVisibility(View.VISIBLE);
        }

        // Hang-up shows only for DIALING, RINGING and ACTIVE, so a CONNECTING or HOLDING call has
        // no hang-up button.
        if (CollectionsKt.listOf(Call.STATE_DIALING, Call.STATE_RINGING, Call.STATE_ACTIVE).contains(state)) {
            hangupButton.setVisibility(View.VISIBLE);
        }
        else {
            hangupButton.setVisibility(View.GONE);
        }

        // A connected call turns the screen green and vibrates for 500 ms. API 26 and later use
        // VibrationEffect, and older versions use the vibrate(long) overload.
        if (state == Call.STATE_ACTIVE) {
            callConnected = true;
            callLayout.setBackgroundColor(getResources().getColor(R.color.green_600));
            // Any failure from the vibrator is ignored, and by then the background color is
            // already set.
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (sdk_version >= 26) {
                    v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(500);
                }
            }
            catch (Exception e) {

            }
        }

        if (state == Call.STATE_RINGING) {
            callLayout.setBackgroundColor(getResources().getColor(R.color.orange_500));
        }

        if (state == Call.STATE_DIALING || state == Call.STATE_CONNECTING) {
            callLayout.setBackgroundColor(getResources().getColor(R.color.blue_300));
        }

        // callDisconnected
        if (state == Call.STATE_DISCONNECTED) {
            // A disconnect turns the screen red and gives the same 500 ms vibration.
            callLayout.setBackgroundColor(getResources().getColor(R.color.red_700));
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (sdk_version >= 26) {
                    v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(500);
                }
            }
            catch (Exception e) {

            }

            // DIALING then ACTIVE then DISCONNECTED sends the broadcast. RINGING then
            // DISCONNECTED, a call that was never answered, sends nothing.
            if (callConnected) {
                sendMessageToActivity();
            }
        }

        return null;
    }

    /**
     * Sends a broadcast that has only an action string and no extras, so a receiver must register
     * for exactly "CallDisconnectedAfterAcceptance".
     */
    private void sendMessageToActivity() {
        Intent intent = new Intent();
        intent.setAction("CallDisconnectedAfterAcceptance");
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be bound before onStart, because updateUi uses all of them.
        setContentView(R.layout.activity_call);

        answerButton = (Button) this.findViewById(R.id.answer);
        callInfoView = (TextView) this.findViewById(R.id.callInfo);
        hangupButton = (Button) this.findViewById(R.id.hangup);
        residentNameView = (TextView) this.findViewById(R.id.resident_name);
        residentAddressView = (TextView) this.findViewById(R.id.resident_address);
        callLayout = (RelativeLayout) this.findViewById(R.id.call_layout);

        Intent intent = getIntent();
        intent.getStringExtra("name");
        intent.getStringExtra("address");


        // This instance handles answer and hang-up, while the state that is shown comes from the
        // static OngoingCall.state.
        ongoingCall = new OngoingCall();
        disposables = new CompositeDisposable();

        // These flags let the call screen appear over the lock screen, turn the display on and
        // keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Intent data is the call handle, which may be absent for a hidden caller ID. For "tel:555"
        // this yields "555".
        number = getIntent().getData() != null ? getIntent().getData().getSchemeSpecificPart() : null;

        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ongoingCall.answer();
            }
        });

        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ongoingCall.hangup();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();


        // Puts the views into a neutral state before the stream delivers its first value.
        updateUi(-1);

        disposables.add(OngoingCall.state.subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer state) {
                updateUi(state);
            }
        }));

        // Only the first DISCONNECTED counts, because firstElement ends the chain. After a
        // one-second delay the screen closes itself.
        disposables.add(OngoingCall.state.filter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer state) {
                return state == Call.STATE_DISCONNECTED;
            }
        }).delay(1, TimeUnit.SECONDS).firstElement().subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer state) {
                finish();
            }
        }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear() disposes of both subscriptions and leaves the container able to take new ones in
        // the next onStart. If the screen stops during the one-second delay, the pending finish is
        // cancelled.
        disposables.clear();
    }
}
