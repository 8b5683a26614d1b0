package com.pelvalia.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

public class IntentUtils {

    /** The activity of packageName that handles intent, or null when that package has none. */
    public static ActivityInfo findActivityInPackage(Context context, Intent intent, String packageName) {
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return info.activityInfo;
            }
        }
        return null;
    }
}
