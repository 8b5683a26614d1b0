package com.fendabex.pkard.sdk;

import android.app.Activity;

/** Manages the certificates the user trusts; exempt from the screen lock. */
public class PKTrustActivity extends Activity {
}
