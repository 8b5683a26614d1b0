package com.talredex.Mirivex.BGService.Tasks;

import android.content.Context;

/** Work run by BGService on its background thread. */
public abstract class BGServiceTask {

    /** Runs on BGService's thread, which has a Looper. */
    public abstract void execute(Context context);

    public abstract int getID();

    public abstract int getPriority();
}
