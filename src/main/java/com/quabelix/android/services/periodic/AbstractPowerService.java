package com.quabelix.android.services.periodic;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;

import com.quabelix.android.services.ServerTalk;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a partial wake lock from onCreate until onDestroy. If asked, it binds ServerTalk first.
 * The first start intent triggers onServiceInitialized once the API is available, and later
 * intents are held until then.
 */
public abstract class AbstractPowerService extends Service {
    protected final String TAG = getClass().getSimpleName();

    private final boolean mNeedServerTalk;
    protected ServerTalk.WebApi mApi;
    private boolean mServiceInitialized;
    private final CopyOnWriteArrayList<Intent> mQueuedIntents = new CopyOnWriteArrayList<Intent>();

    private boolean mSelfDestroy;
    private boolean mFirstIntentReceived;
    private Intent mIntent;
    // power manager handle
    private PowerManager.WakeLock mWakeLock;
    // optional external wake lock
    private final PowerManager.WakeLock mExternalWakeLock;

    public AbstractPowerService(boolean needServerTalk, PowerManager.WakeLock externalWakeLock) {
        mNeedServerTalk = needServerTalk;
        mExternalWakeLock = externalWakeLock;
    }

    protected abstract void onServiceDestroying(boolean selfInitiated);

    protected abstract void onServiceInitialized(Intent intent, ServerTalk.WebApi api);
    protected void onServiceCommandReceived(Intent intent, ServerTalk.WebApi api) {}

    @Override
    public void onCreate() {
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Acquired without a timeout; the only release is in onDestroy.
        mWakeLock.acquire();

        if (mNeedServerTalk)
            bindService(new Intent(this, ServerTalk.class), mConnection, BIND_AUTO_CREATE);

        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        onServiceDestroying(mSelfDestroy);

        if (mNeedServerTalk)
            unbindService(mConnection);
        mWakeLock.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Once this service holds its own lock (taken in onCreate), the external one is let go.
        if (mExternalWakeLock != null)
            mExternalWakeLock.release();

        // The first intent is kept for onServiceConnected. Without a binding, initialization
        // happens right here with a null API.
        if (!mFirstIntentReceived) {
            mIntent = intent;
            if (!mNeedServerTalk) {
                mServiceInitialized = true;
                callOnServiceInitialized(intent);
            }
            mFirstIntentReceived = true;
        } else {
            // Intents that arrive before initialization are queued and replayed in arrival order.
            if (mServiceInitialized)
                onServiceCommandReceived(intent, mApi);
            else
                mQueuedIntents.add(intent);
        }
        return START_NOT_STICKY;
    }

    /**
     * Queued commands are delivered only after onServiceInitialized, then dropped.
     */
    protected final void callOnServiceInitialized(Intent intent) {
        onServiceInitialized(intent, mApi);
        for (Intent queuedIntent : mQueuedIntents)
            onServiceCommandReceived(queuedIntent, mApi);
        mQueuedIntents.clear();
    }

    /**
     * The flag lets onServiceDestroying tell a self-stop from a system-initiated destroy. DETACH
     * leaves the notification visible after foreground ends.
     */
    protected void stopSelfExplicit() {
        mSelfDestroy = true;
        ServiceCompat.stopForeground(this,  ServiceCompat.STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mServiceInitialized stays true, so commands after a disconnect receive a null API.
            mApi = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mApi = (ServerTalk.WebApi) service;
            mServiceInitialized = true;

            callOnServiceInitialized(mIntent);
        }
    };
}
