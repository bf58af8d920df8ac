/*
 * A started background service that does no work of its own and accepts no binding.
 */
package com.jj.weexhost.weex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 应用启动时开启的后台服务
 */
public class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives bindService callers no interface, so the service is used only
        // through startService.
        return null;
    }

    /**
     * START_STICKY: the system restarts the service if it kills the process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
