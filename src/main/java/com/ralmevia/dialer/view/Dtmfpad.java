/*
 * A DTMF keypad view shown during a call: each key tap types its digit into an on-screen text
 * field and sends a fixed code for that key through the shared native library as a SIP INFO
 * message. Keys are labelled and wired from a static table when inflation finishes, which also
 * finds the text field that simulateKeyPress writes into.
 */
package com.ralmevia.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmevia.dialer.R;
import com.ralmevia.dialer.StateManager;

import java.util.HashMap;
import java.util.Map;

public class Dtmfpad extends LinearLayout implements View.OnClickListener{
	
	private Context mContext;
	private EditText mDtmfEditText;
	
    /**
     * Same layout as the dialpad table: digit value, keycode, digit-label string and letter-label
     * string, with -1 where star and pound have no letter label.
     */
    private static final Map<Integer, int[]> KEYPAD_MAP = new HashMap<Integer, int[]>() {
		private static final long serialVersionUID = -6640726691906396774L;

		{
            put(R.id.dtmfzero, new int[]{0, KeyEvent.KEYCODE_0, R.string.dialpad_zero_digit, R.string.dialpad_zero_letter});
            put(R.id.dtmfone, new int[]{1, KeyEvent.KEYCODE_1, R.string.dialpad_one_digit, R.string.dialpad_one_letter});
            put(R.id.dtmftwo, new int[]{2, KeyEvent.KEYCODE_2, R.string.dialpad_two_digit, R.string.dialpad_two_letter});
            put(R.id.dtmfthree, new int[]{3, KeyEvent.KEYCODE_3, R.string.dialpad_three_digit, R.string.dialpad_three_letter});
            put(R.id.dtmffour, new int[]{4, KeyEvent.KEYCODE_4, R.string.dialpad_four_digit, R.string.dialpad_four_letter});
            put(R.id.dtmffive, new int[]{5, KeyEvent.KEYCODE_5, R.string.dialpad_five_digit, R.string.dialpad_five_letter});
            put(R.id.dtmfsix, new int[]{6, KeyEvent.KEYCODE_6, R.string.dialpad_six_digit, R.string.dialpad_six_letter});
            put(R.id.dtmfseven, new int[]{7, KeyEvent.KEYCODE_7, R.string.dialpad_seven_digit, R.string.dialpad_seven_letter});
            put(R.id.dtmfeight, new int[]{8, KeyEvent.KEYCODE_8, R.string.dialpad_eight_digit, R.string.dialpad_eight_letter});
            put(R.id.dtmfnine, new int[]{9, KeyEvent.KEYCODE_9, R.string.dialpad_nine_digit, R.string.dialpad_nine_letter});
            put(R.id.dtmfstar, new int[]{10, KeyEvent.KEYCODE_STAR, R.string.dialpad_star_digit, -1});
            put(R.id.dtmfpound, new int[]{11, KeyEvent.KEYCODE_POUND, R.string.dialpad_pound_digit, -1});
        }
    };
	
    public Dtmfpad(Context context) {
        super(context);
        init(context);
        // onFinishInflate is not called by the framework for a view built in code, so it is run
        // here to find the text field and wire the keys.
        onFinishInflate();
    }

    public Dtmfpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dtmf_layout, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must be set before any key press, since simulateKeyPress writes into this field.
        mDtmfEditText = findViewById(R.id.dtmfEditText);
        for (int id : KEYPAD_MAP.keySet()) {
            View dtmfKey = findViewById(id);
            TextView digit = dtmfKey.findViewById(R.id.dtmf_number_digit);
            TextView letter = dtmfKey.findViewById(R.id.dtmf_number_letter);
            digit.setText(mContext.getString(KEYPAD_MAP.get(id)[2]));
            if (KEYPAD_MAP.get(id)[3] != -1)
                letter.setText(mContext.getString(KEYPAD_MAP.get(id)[3]));

            dtmfKey.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        simulateKeyPress(v.getId());
    }

    public void simulateKeyPress(int id) {
    	// Once ten characters are shown, the field is cleared before the next one is added, e.g.
    	// the eleventh press leaves just that one digit.
    	if(mDtmfEditText.getText().toString().length() >= 10)
    		mDtmfEditText.getText().clear();
    	
    	int[]value = KEYPAD_MAP.get(id);
    	// A synthetic key-down is fed to the text field, so the field inserts the character for
    	// the keycode as if it had been typed.
    	KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, value[1]);
    	mDtmfEditText.onKeyDown(value[1], event);
    	
    	// Each of the twelve keycodes maps to its own fixed code for the native library; any other
    	// keycode sends nothing.
    	switch (value[1])
    	{
    	case KeyEvent.KEYCODE_0:
    		// Relies on StateManager.mCksLibrary having been set before the pad is used.
    		StateManager.mCksLibrary.SendDtmfSipInfo(48);
    		break;
    	case KeyEvent.KEYCODE_1:
    		StateManager.mCksLibrary.SendDtmfSipInfo(49);
    		break;
    	case KeyEvent.KEYCODE_2:
    		StateManager.mCksLibrary.SendDtmfSipInfo(50);
    		break;
    	case KeyEvent.KEYCODE_3:
    		StateManager.mCksLibrary.SendDtmfSipInfo(51);
    		break;
    	case KeyEvent.KEYCODE_4:
    		StateManager.mCksLibrary.SendDtmfSipInfo(52);
    		break;
    	case KeyEvent.KEYCODE_5:
    		StateManager.mCksLibrary.SendDtmfSipInfo(53);
    		break;
    	case KeyEvent.KEYCODE_6:
    		StateManager.mCksLibrary.SendDtmfSipInfo(54);
    		break;
    	case KeyEvent.KEYCODE_7:
    		StateManager.mCksLibrary.SendDtmfSipInfo(55);
    		break;
    	case KeyEvent.KEYCODE_8:
    		StateManager.mCksLibrary.SendDtmfSipInfo(56);
    		break;
    	case KeyEvent.KEYCODE_9:
    		StateManager.mCksLibrary.SendDtmfSipInfo(57);
    		break;
    	case KeyEvent.KEYCODE_STAR:
    		StateManager.mCksLibrary.SendDtmfSipInfo(42);
    		break;
    	case KeyEvent.KEYCODE_POUND:
    		StateManager.mCksLibrary.SendDtmfSipInfo(35);
    		break;
		default:
    	}
    } 	
}
