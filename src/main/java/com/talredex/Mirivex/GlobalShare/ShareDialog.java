/*
 * Lists the targets the provider allows and, on a pick, turns the provider's ShareData into an
 * intent for that target. The dialog is built on the passed context, but intents start from the
 * constructor's activity. The data is fetched at pick time, so changes made while the dialog is
 * open are still sent.
 */
package com.talredex.Mirivex.GlobalShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.talredex.Mirivex.GlobalShare.Model.ShareData;

import java.util.ArrayList;

/** A chooser of share targets: e-mail and SMS when the provider enables them, and "More". */
public class ShareDialog {
    private final Activity activity;
    private final ShareDataProvider provider;

    public ShareDialog(Activity activity, ShareDataProvider provider) {
        this.activity = activity;
        this.provider = provider;
    }

    public void showDialog(Context context) {
        // The tap handler captures this list, so the tapped index maps back to its label even when
        // Email or SMS is left out.
        final ArrayList<String> targets = new ArrayList<>();
        if (provider.isEmailEnabled()) targets.add("Email");
        if (provider.isSMSEnabled()) targets.add("SMS");
        targets.add("More");
        new AlertDialog.Builder(context)
                .setTitle(provider.getDialogTitle())
                .setItems(targets.toArray(new String[0]), (dialog, which) -> share(targets.get(which)))
                .show();
    }

    private void share(String target) {
        ShareData data = provider.getData();
        // Message and URL are joined with a space, and trim drops that space when either is empty:
        // "Visit us" with "" gives "Visit us".
        String text = (data.getMessage() + " " + data.getUrlResource()).trim();
        Intent intent;
        if (target.equals("Email")) {
            intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                    .putExtra(Intent.EXTRA_SUBJECT, data.getEmailSubject())
                    .putExtra(Intent.EXTRA_TEXT, data.getEmailBody());
        } else if (target.equals("SMS")) {
            intent = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms")
                    .putExtra("sms_body", text);
        } else {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, data.getName())
                    .putExtra(Intent.EXTRA_TEXT, text);
        }
        // SMS goes straight to the messaging app; e-mail and More go through a system chooser
        // titled like the dialog.
        activity.startActivity(target.equals("SMS") ? intent : Intent.createChooser(intent, provider.getDialogTitle()));
    }
}
