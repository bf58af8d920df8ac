/*
 * Rewrites the display density so that the screen width always equals a fixed design width in dp.
 * activate() adjusts the Application's metrics once and registers a lifecycle callback. That
 * callback repeats the adjustment for each activity as it is created, using the stored application
 * and design width.
 */
package com.jj.weexhost.tool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * @类说明  屏幕适配：按设计图宽度改写 density，使屏幕宽度恰好等于设计宽度(dp)
 */
public class RudenessScreenHelper {

    private Application mApplication;
    /** 设计图宽度 */
    private float designWidth;

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Runs inside the activity's super.onCreate, before its layout is inflated.
            resetDensity(mApplication, designWidth);
            // Both the application and the new activity metrics are rewritten, so views inflated
            // from either context see the same density.
            resetDensity(activity, designWidth);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public RudenessScreenHelper(Application application, float width) {
        mApplication = application;
        designWidth = width;
    }

    /**
     * 适配应用本身，并为之后创建的每个 Activity 适配
     */
    public void activate() {
        resetDensity(mApplication, designWidth);
        // Only activities created after this call are adjusted. Nothing here unregisters the
        // callback, so it stays active for the life of the application.
        mApplication.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Sets density so that the screen width in pixels equals designWidth in dp. scaledDensity keeps
     * the user's font scale, and densityDpi follows density (160 dpi per 1.0).
     */
    public static void resetDensity(Context context, float designWidth) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float fontScale = context.getResources().getConfiguration().fontScale;
        // For example, widthPixels 1080 and designWidth 360 give density 3.0 and densityDpi 480.
        // With fontScale 1.15, scaledDensity becomes 3.45. designWidth must be positive for a
        // usable density.
        float density = dm.widthPixels / designWidth;
        dm.density = density;
        dm.scaledDensity = density * fontScale;
        dm.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
