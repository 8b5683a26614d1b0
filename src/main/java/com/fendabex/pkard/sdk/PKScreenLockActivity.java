/*
 * Shows a branded unlock screen and closes it only after both the PIN and the recorded card
 * signature check out, then tells the SDK the app is unlocked. The activity holds an SDK instance
 * from onCreate until onDestroy.
 */
package com.fendabex.pkard.sdk;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendabex.pkard.sdk.tsspki.PKSignatureRecord;

/**
 * The screen lock PKardSDK puts over the app: the card's PIN unlocks it when the card still makes the
 * recorded signature. Back does not leave it.
 */
public class PKScreenLockActivity extends Activity {

    public interface PKScreenLockCallbacks {
        void onLockScreenDidReset();

        void onLockScreenStateChanged(int state);

        void onLockScreenUnlocked();
    }

    private PKardSDK sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = PKardSDK.getCurrentInstance();
        // Without an SDK there is nothing to check against, so the activity closes at once. sdk
        // stays null, which keeps onDestroy from releasing an instance it never took.
        if (sdk == null) {
            finish();
            return;
        }
        setContentView(R.layout.pkard_screen_lock);
        findViewById(R.id.pkard_lock_root).setBackgroundResource(sdk.getLockScreenBackgroundRes());
        ((ImageView) findViewById(R.id.pkard_lock_logo)).setImageResource(sdk.getLockScreenLogoRes());
        Button unlock = findViewById(R.id.pkard_lock_unlock);
        unlock.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(sdk.getLockScreenButtonColor())));
        unlock.setTextColor(getResources().getColor(sdk.getLockScreenTextColor()));
        unlock.setOnClickListener(v -> unlock());
    }

    private void unlock() {
        TextView message = findViewById(R.id.pkard_lock_message);
        EditText pin = findViewById(R.id.pkard_lock_pin);
        // The PIN is checked first, and the signature check runs only after it succeeds. A failed
        // signature check shows the verifier's status number in the message.
        if (!sdk.verifyPIN(pin.getText().toString())) {
            message.setText(R.string.pkard_lock_wrong_pin);
            return;
        }
        int status = PKSignatureRecord.verifyRecordedSignature();
        if (status == PKSignatureRecord.kTSSPKISignatureVerifySuccess) {
            sdk.onLockScreenUnlocked();
            finish();
        } else {
            message.setText(getString(R.string.pkard_lock_wrong_card, status));
        }
    }

    /**
     * Left empty so that Back cannot dismiss the lock.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sdk != null) {
            PKardSDK.finishedWithInstance();
        }
    }
}
