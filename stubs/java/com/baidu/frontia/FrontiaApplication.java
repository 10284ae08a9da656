// Stand-in for Baidu Frontia's FrontiaApplication (push SDK set-up), no network.
package com.baidu.frontia;

import android.app.Application;
import android.content.Context;

public class FrontiaApplication extends Application {

    /**
     * Does nothing here, unlike the SDK's initialization.
     */
    public static void initFrontiaApplication(Context context) {
    }
}
