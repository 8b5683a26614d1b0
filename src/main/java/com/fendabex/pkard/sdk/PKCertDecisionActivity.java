package com.fendabex.pkard.sdk;

import android.app.Activity;

/** Asks the user to accept or reject a server certificate; exempt from the screen lock. */
public class PKCertDecisionActivity extends Activity {
}
