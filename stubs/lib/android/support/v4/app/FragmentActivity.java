// Stand-in for the old support library's FragmentActivity, which Glide 3.7.0 links against; no app screen extends it.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return null;
    }
}
