/*
 * Keeps, in one process-wide instance, the Activity the host last set; it is null until
 * setCurrentActivity is called.
 */
package com.weltara.sdk.tools;

import android.app.Activity;

/***
 * 当前Activity, 由宿主设置
 */
public class ActivityUtil {
    private static final ActivityUtil Instance = new ActivityUtil();
    private Activity mCurrentActivity = null;

    public static ActivityUtil getInstance() {
        return Instance;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
