/*
 * A phone dialpad view that inflates its layout, labels each digit key and the three action
 * buttons from static tables, and reports presses to one registered listener. A tap on a digit key
 * reports its keycode and digit value; a tap on a button reports one of the negative ButtonEvent
 * codes. Long presses are wired only on zero, which reports the plus keycode, and on delete, which
 * reports the long-delete event. Nothing is reported until setOnDialpadKeyListener has been
 * called.
 */
package com.ralmevia.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmevia.dialer.R;

import java.util.HashMap;
import java.util.Map;

public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Each entry holds the digit value, keycode, digit-label string and letter-label string, with
     * -1 for star and pound, which have no letter label; star and pound use digit values 10 and
     * 11.
     */
    private static final Map<Integer, int[]> KEYPAD_MAP = new HashMap<Integer, int[]>() {
        private static final long serialVersionUID = -6640726621906396734L;

        {
            put(R.id.zero, new int[]{0, KeyEvent.KEYCODE_0, R.string.dialpad_zero_digit, R.string.dialpad_zero_letter});
            put(R.id.one, new int[]{1, KeyEvent.KEYCODE_1, R.string.dialpad_one_digit, R.string.dialpad_one_letter});
            put(R.id.two, new int[]{2, KeyEvent.KEYCODE_2, R.string.dialpad_two_digit, R.string.dialpad_two_letter});
            put(R.id.three, new int[]{3, KeyEvent.KEYCODE_3, R.string.dialpad_three_digit, R.string.dialpad_three_letter});
            put(R.id.four, new int[]{4, KeyEvent.KEYCODE_4, R.string.dialpad_four_digit, R.string.dialpad_four_letter});
            put(R.id.five, new int[]{5, KeyEvent.KEYCODE_5, R.string.dialpad_five_digit, R.string.dialpad_five_letter});
            put(R.id.six, new int[]{6, KeyEvent.KEYCODE_6, R.string.dialpad_six_digit, R.string.dialpad_six_letter});
            put(R.id.seven, new int[]{7, KeyEvent.KEYCODE_7, R.string.dialpad_seven_digit, R.string.dialpad_seven_letter});
            put(R.id.eight, new int[]{8, KeyEvent.KEYCODE_8, R.string.dialpad_eight_digit, R.string.dialpad_eight_letter});
            put(R.id.nine, new int[]{9, KeyEvent.KEYCODE_9, R.string.dialpad_nine_digit, R.string.dialpad_nine_letter});
            put(R.id.star, new int[]{10, KeyEvent.KEYCODE_STAR, R.string.dialpad_star_digit, -1});
            put(R.id.pound, new int[]{11, KeyEvent.KEYCODE_POUND, R.string.dialpad_pound_digit, -1});
        }
    };
    /**
     * Maps each action button to the image drawn on it; containsId also uses this map to tell
     * buttons from digit keys.
     */
    private static final Map<Integer, Integer> BUTTON_MAP = new HashMap<Integer, Integer>() {
        private static final long serialVersionUID = -6640726621486396734L;

        {
            put(R.id.btnAddContact, R.drawable.button_contract);
            put(R.id.btnCall, R.drawable.button_call);
            put(R.id.btnDel, R.drawable.button_backspace);
        }
    };
    /**
     * All four codes are negative, unlike the KeyEvent keycodes sent through the same callback, so
     * a listener can tell button events from key presses.
     */
    public static final int ButtonEvent_CALL = -15624;
    public static final int ButtonEvent_ADDCONTACT = -1324;
    public static final int ButtonEvent_DELETE = -110324;
    public static final int ButtonEvent_DELETE_LONG = -110323;

    private Context mContext;

    private OnDialpadKeyListener dialpadKeyListener;

    public Dialpad(Context context) {
        super(context);
        init(context);
        // The framework calls onFinishInflate only for views inflated from XML, so a view built in
        // code calls it here to label the keys and attach listeners.
        onFinishInflate();
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialpad_layout, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every id in both maps must exist in the inflated layout with the expected child views,
        // or the lookups here return null and setup fails.
        for (int id : KEYPAD_MAP.keySet()) {
            View dialpadKey = findViewById(id);
            TextView digit = dialpadKey.findViewById(R.id.dialpad_number_digit);
            TextView letter = dialpadKey.findViewById(R.id.dialpad_number_letter);
            digit.setText(mContext.getString(KEYPAD_MAP.get(id)[2]));
            if (KEYPAD_MAP.get(id)[3] != -1)
                letter.setText(mContext.getString(KEYPAD_MAP.get(id)[3]));

            dialpadKey.setOnClickListener(this);
            // Only zero gets a long-press listener among the digit keys, which is how onLongClick
            // can send the plus keycode.
            if (id == R.id.zero)
                dialpadKey.setOnLongClickListener(this);
        }

        for (int id : BUTTON_MAP.keySet()) {
            View dialpadButton = findViewById(id);
            ImageView image = dialpadButton.findViewById(R.id.dialpad_button);
            image.setImageResource(BUTTON_MAP.get(id));

            dialpadButton.setOnClickListener(this);
            if (id == R.id.btnDel)
                dialpadButton.setOnLongClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not in the button map are looked up in the keypad map.
        if (!containsId(v.getId()))
            simulateKeyPress(v.getId(), true);
        else
            simulateButtonPress(v.getId());
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no ordinary click is reported for the same
        // press.
        simulateKeyPress(v.getId(), false);
        return true;
    }

    public void simulateKeyPress(int id, boolean hasToEmulateDialpadClick) {
        if (this.dialpadKeyListener != null) {
            if (hasToEmulateDialpadClick) {
                // Assumes id is a keypad id; an id in neither map gives a null entry here.
                int[] value = KEYPAD_MAP.get(id);
                dialpadKeyListener.onClick(value[1], value[0]);
            } else {
                if (id == R.id.zero) {
                    // The plus keycode is sent with digit value 0.
                    dialpadKeyListener.onClick(KeyEvent.KEYCODE_PLUS, 0);
                } else if (id == R.id.btnDel) {
                    dialpadKeyListener.onClick(ButtonEvent_DELETE_LONG, -1);
                }
            }
        }
    }

    /**
     * Button events carry -1 as the digit value; ids that are not buttons are ignored.
     */
    public void simulateButtonPress(int id) {
        if (this.dialpadKeyListener != null) {
            switch (id) {
                case R.id.btnCall:
                    dialpadKeyListener.onClick(ButtonEvent_CALL, -1);
                    break;
                case R.id.btnDel:
                    dialpadKeyListener.onClick(ButtonEvent_DELETE, -1);
                    break;
                case R.id.btnAddContact:
                    dialpadKeyListener.onClick(ButtonEvent_ADDCONTACT, -1);
                    break;
            }
        }
    }

    public interface OnDialpadKeyListener {
        public void onClick(int code, int digitValue);
    }

    /**
     * Scans the key set linearly; the map holds only three entries.
     */
    public boolean containsId(int id) {
        for (int buttonId : BUTTON_MAP.keySet()) {
            if (buttonId == id)
                return true;
        }

        return false;
    }

    public void setOnDialpadKeyListener(OnDialpadKeyListener onDialpadKeyListener) {
        this.dialpadKeyListener = onDialpadKeyListener;
    }
}
