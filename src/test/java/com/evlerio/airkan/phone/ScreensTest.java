/*
 * Opens three screens with Robolectric and checks the text of their `version` TextView. It also
 * checks that the running application is an AirkanApplication.
 */
package com.evlerio.airkan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;


import com.evlerio.mdnssd.listener.MDNSSDListenerActivity;
import com.evlerio.remotecontroller.phone.RCClientServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Builds the activity and runs `setup` so that its views exist, then returns the text of
     * `R.id.version`. A screen without a TextView of that id makes this throw.
     */
    private static String shown(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        return ((TextView) activity.findViewById(R.id.version)).getText().toString();
    }

    @Test
    public void applicationIsAirkanApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AirkanApplication);
    }

    @Test
    public void airkanScreenShowsItsDescription() {
        assertTrue(shown(AirkanClientServiceActivity.class).contains("Airkan Phone Service"));
    }

    @Test
    public void listenerScreenShowsItsDescription() {
        assertTrue(shown(MDNSSDListenerActivity.class).contains("mDNS-SD Listener Service"));
    }

    @Test
    public void remoteControlScreenShowsItsDescription() {
        // Compared exactly, not with `contains`, so any change to this screen's text, whitespace
        // and newlines included, fails the test.
        assertEquals("\n  Remote Controller Phone Service\n\n  Version 0.1.0\n\n  2012.10",
                shown(RCClientServiceActivity.class));
    }
}
