package com.fendabex.pkard.sdk;

import android.app.Activity;

/** Waits for the token's key aliases; exempt from the screen lock. */
public class PKWaitForKeyAliasesActivity extends Activity {
}
