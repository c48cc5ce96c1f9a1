/*
 * Runs a dialer screen. Dial pad events either edit a number field or open the contacts insert
 * screen. The call button starts a call through a new CksNativeLibrary, which is shared in
 * StateManager, and an RTP sender that encodes with G729. A non-null sender means a call is in
 * progress. Pressing back during a call halts the sender, hangs up through the same library and
 * shows the dial pad again.
 */
package com.ralmevia.dialer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.ralmevia.dialer.ckslib.CksNativeLibrary;
import com.ralmevia.dialer.codecs.G729;
import com.ralmevia.dialer.media.RtpStreamSenderNew;
import com.ralmevia.dialer.view.Dialpad;

/**
 * The launcher: a number field above the dial pad, and the DTMF pad in its place during a call.
 */
public class DialerActivity extends Activity implements Dialpad.OnDialpadKeyListener {
    private EditText mNumber;
    private Dialpad mDialpad;
    private View mDtmfpad;
    RtpStreamSenderNew sender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because RtpStreamReceiver.setMode reaches the audio service through this
        // context.
        Receiver.mContext = getApplicationContext();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        setContentView(R.layout.dialer_layout);
        mNumber = findViewById(R.id.number);
        mDialpad = findViewById(R.id.dialpad);
        mDtmfpad = findViewById(R.id.dtmfpad);
        mDialpad.setOnDialpadKeyListener(this);
    }

    @Override
    public void onClick(int code, int digitValue) {
        switch (code) {
            case Dialpad.ButtonEvent_DELETE:
                // A synthetic key-down makes the field delete as a backspace would, at the cursor.
                mNumber.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                break;
            case Dialpad.ButtonEvent_DELETE_LONG:
                mNumber.getText().clear();
                break;
            case Dialpad.ButtonEvent_ADDCONTACT:
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNumber.getText().toString());
                startActivity(intent);
                break;
            case Dialpad.ButtonEvent_CALL:
                // An empty number does nothing: no call is placed and the DTMF pad stays hidden.
                if (mNumber.length() > 0)
                    call(mNumber.getText().toString());
                break;
            default:
                // Any other code is taken as an Android key code and typed into the field.
                mNumber.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }

    private void call(String number) {
        StateManager.mCksLibrary = new CksNativeLibrary();
        StateManager.mCksLibrary.MakeCall(number);
        // With these arguments each encode call gets 160 samples. G729 turns them into two 10-byte
        // frames, so each RTP packet is 12 + 20 = 32 bytes, as CallTest checks.
        sender = new RtpStreamSenderNew(true, new G729(), 50, 160, StateManager.mCksLibrary);
        sender.powerOn();
        showDtmfpad(true);
    }

    @Override
    public void onBackPressed() {
        if (sender == null) {
            super.onBackPressed();
            return;
        }
        // The sender is halted before HangUp closes the library's socket. Clearing sender makes
        // the next back press leave the activity.
        sender.halt();
        sender = null;
        StateManager.mCksLibrary.HangUp();
        showDtmfpad(false);
    }

    private void showDtmfpad(boolean inCall) {
        mDtmfpad.setVisibility(inCall ? View.VISIBLE : View.GONE);
        mDialpad.setVisibility(inCall ? View.GONE : View.VISIBLE);
        mNumber.setVisibility(inCall ? View.GONE : View.VISIBLE);
    }
}
