/*
 * Builds a read-only contact screen from the Contact parcelled into the intent. It fills in name,
 * title and department, then passes phone and e-mail through show. show sets the text, hides the
 * view when the text is empty, and makes a tap start a dial or mail intent. The phone's display
 * format is chosen before show is called.
 */
package com.talredex.Mirivex.Directory.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Directory.Model.Contact;
import com.talredex.Mirivex.R;

/**
 * A directory contact (extra "contact"): name, title, department, phone and e-mail. Tapping the
 * phone dials it, tapping the e-mail writes to it. Without extra "intNatFormatting" the phone is
 * shown in US format.
 */
public class ContactDetails extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.directory_contact_details);
        // The extra is required; if it is missing, contact is null.
        Contact contact = getIntent().getParcelableExtra("contact");
        setActivityTitle(contact.getFullName());
        ((TextView) findViewById(R.id.contact_details_name)).setText(contact.getFullName());
        ((TextView) findViewById(R.id.contact_details_title)).setText(contact.getJobTitle());
        ((TextView) findViewById(R.id.contact_details_department)).setText(contact.getDepartment());
        String phone = contact.getPhone();
        // A null here means show the raw number. That happens when international formatting is
        // requested, or when formatNumber cannot format the number and returns null. Example: a
        // US-formatted "5551234567" shows as "(555) 123-4567".
        String shown = getIntent().getBooleanExtra("intNatFormatting", false) ? null : PhoneNumberUtils.formatNumber(phone, "US");
        // The dial intent always uses the raw number, whatever the screen shows.
        show(R.id.contact_details_phone, shown == null ? phone : shown, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        show(R.id.contact_details_email, contact.getEmail(), new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact.getEmail())));
    }

    private void show(int id, String text, Intent action) {
        TextView view = findViewById(id);
        view.setText(text);
        // Hides a row whose text is empty. The listener is still set, but a view that is GONE
        // cannot be tapped.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setOnClickListener(v -> startActivity(action));
    }
}
