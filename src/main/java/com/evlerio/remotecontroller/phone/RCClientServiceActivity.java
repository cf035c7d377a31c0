/*
 * Shows a fixed description text in the version TextView of the rcs_main layout. It neither starts
 * nor binds RCClientService.
 */
package com.evlerio.remotecontroller.phone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.evlerio.airkan.phone.R;

public class RCClientServiceActivity extends Activity {
    private static final String DESCRIPTION = 
        "\n  Remote Controller Phone Service" +
        "\n" +
        "\n  Version 0.1.0" +
        "\n" +
        "\n  2012.10";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.rcs_main);

        // Set the info text for the description.
        TextView info = (TextView)findViewById(R.id.version);
        info.setText(DESCRIPTION);
    }
}
