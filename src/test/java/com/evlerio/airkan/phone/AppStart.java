package com.evlerio.airkan.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric (see README): the host creates the application from
 * the manifest, then each launcher screen is opened and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo ri : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            System.out.println("screen " + ri.activityInfo.name + ":"
                    + ((TextView) activity.findViewById(R.id.version)).getText());
        }
    }
}
