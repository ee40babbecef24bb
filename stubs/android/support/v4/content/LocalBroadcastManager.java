/*
 * Stand-in for the Android support library's LocalBroadcastManager (not served here): delivers
 * intents to receivers registered in this process, on the main looper, matched by IntentFilter.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    /**
     * The support library keeps one instance for the whole process once made, but this stub makes
     * a new, empty instance whenever the context's application context differs from the one it
     * holds.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // one per application (a test's new application gets a new one)
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** Queues the intent for every matching receiver; returns whether any matched. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = matching(intent);
        if (targets.isEmpty())
            return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(intent, targets);
            }
        });
        return true;
    }

    private synchronized List<BroadcastReceiver> matching(Intent intent) {
        List<BroadcastReceiver> targets = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0)
                targets.add(receivers.get(i));
        }
        return targets;
    }

    private void deliver(Intent intent, List<BroadcastReceiver> targets) {
        for (BroadcastReceiver receiver : targets) {
            synchronized (this) {
                if (!receivers.contains(receiver))
                    continue;
            }
            receiver.onReceive(appContext, intent);
        }
    }
}
