// Stand-in for the old support library's Fragment, which Glide 3.7.0 links against; the app uses AndroidX.
package android.support.v4.app;

import android.app.Activity;

public class Fragment {

    public FragmentActivity getActivity() {
        return null;
    }

    public FragmentManager getChildFragmentManager() {
        return null;
    }

    public Fragment getParentFragment() {
        return null;
    }

    public void onAttach(Activity activity) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }
}
