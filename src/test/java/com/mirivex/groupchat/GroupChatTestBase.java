package com.mirivex.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.services.BackgroundUpdateIntentService;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.group.GroupWelcome;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ServerTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Walks the way into a group, with the group chat server stand-in answering. */
public abstract class GroupChatTestBase extends ServerTestBase {
    @Before
    public void signedOut() throws Exception {
        forgetSession();
    }

    @After
    public void signOut() throws Exception {
        forgetSession();
    }

    /** The app's singletons outlive one test's application: each test starts and ends signed out. */
    private static void forgetSession() throws Exception {
        for (Class<?> c : new Class<?>[]{DataManager.class, GroupDB.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Constants.GroupUID = "";
        ApplicationController.securityToken = null;
    }

    /** Signs in on the welcome screen; returns the intent it starts (the group list). */
    protected Intent signIn(String email, String password) {
        GroupWelcome welcome = Robolectric.buildActivity(GroupWelcome.class).setup().get();
        ((EditText) welcome.findViewById(R.id.et_email)).setText(email);
        ((EditText) welcome.findViewById(R.id.et_password)).setText(password);
        welcome.findViewById(R.id.tv_sign_in).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in, opens the group named in the list and returns its TabActivity with the messages loaded. */
    protected FragmentActivity openGroup(String email, String group) {
        GroupListActivity list = open(signIn(email, "secret"));
        ListView groups = list.findViewById(R.id.lv_groups);
        waitFor(() -> position(groups, group) >= 0);
        groups.performItemClick(null, position(groups, group), 0);
        FragmentActivity tabs = open(shadowOf(list).getNextStartedActivity());
        waitFor(() -> tabs.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return tabs;
    }

    private static int position(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith(name)) return i;
        }
        return -1;
    }

    /** Opens the screen the tab started for a result, lets fill act on it, and hands its result back. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> void answer(Activity tabs, java.util.function.Consumer<T> fill) {
        Intent started = shadowOf(tabs).getNextStartedActivityForResult().intent;
        T screen = (T) open(started);
        fill.accept(screen);
        shadowOf(tabs).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Runs the background updates the screen started, as the system would. */
    protected void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(BackgroundUpdateIntentService.class.getName())) {
                // Robolectric hands results to a ResultReceiver on the sender's thread: run the work on the main thread.
                ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(BackgroundUpdateIntentService.class, intent)
                        .create().get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }
    }

    /** Runs the main looper with its clock moving until the condition holds (uploads answer after 2 s). */
    protected static void waitLong(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(20_000_000L);
        }
    }

    /** Rows of the messages list as its adapter draws them, each "sender|text|attachment". */
    protected static String rows(Activity tabs) {
        RecyclerView list = tabs.findViewById(R.id.rv_data);
        RecyclerView.Adapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            sb.append(text(holder.itemView, R.id.tv_sender)).append('|').append(text(holder.itemView, R.id.tv_message_text))
                    .append('|').append(text(holder.itemView, R.id.tv_attachment)).append('\n');
        }
        return sb.toString();
    }

    private static String text(android.view.View row, int id) {
        android.widget.TextView t = row.findViewById(id);
        return t.getVisibility() == android.view.View.VISIBLE ? t.getText().toString() : "";
    }

}
