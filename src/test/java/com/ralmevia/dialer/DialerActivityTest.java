/*
 * Exercises the dial pad without placing a call. Digits, a long press on zero and both delete
 * gestures edit the number field, and add-contact starts an insert intent that carries the number.
 * A Dialpad built in code and wired to the activity edits the same field, and call with an empty
 * number starts nothing. It also checks that creating the activity asks for RECORD_AUDIO.
 */
package com.ralmevia.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.ralmevia.dialer.view.Dialpad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {
    @Test
    public void dialpadEditsTheNumberAndAddsItAsContact() {
        DialerActivity activity = Robolectric.buildActivity(DialerActivity.class).setup().get();
        EditText number = activity.findViewById(R.id.number);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Drops anything started during setup, so the next started activity read is the contact
        // insert.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.one).performClick();
        activity.findViewById(R.id.two).performClick();
        activity.findViewById(R.id.three).performClick();
        // The test expects a long press on zero to type a plus sign.
        activity.findViewById(R.id.zero).performLongClick();
        assertEquals("123+", number.getText().toString());
        activity.findViewById(R.id.btnDel).performClick();
        assertEquals("123", number.getText().toString());

        activity.findViewById(R.id.btnAddContact).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("123", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // The new pad is not in the layout; only the listener links it to the activity's field.
        Dialpad dialpad = new Dialpad(activity);
        dialpad.setOnDialpadKeyListener(activity);
        dialpad.findViewById(R.id.seven).performClick();
        assertEquals("1237", number.getText().toString());
        activity.findViewById(R.id.btnDel).performLongClick();
        assertEquals("", number.getText().toString());
        // The number was cleared, so the call is skipped: nothing starts and the DTMF pad stays
        // hidden.
        activity.findViewById(R.id.btnCall).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.dtmfpad).getVisibility());
    }
}
