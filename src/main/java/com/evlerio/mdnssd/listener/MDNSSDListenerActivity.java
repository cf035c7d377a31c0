package com.evlerio.mdnssd.listener;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.evlerio.airkan.phone.R;

/**
 * Only shows the fixed description text; this activity neither starts nor binds ListenService.
 */
public class MDNSSDListenerActivity extends Activity {
    private static final String DESCRIPTION =
        "\n  mDNS-SD Listener Service" +
        "\n" +
        "\n  Version 1.03" +
        "\n" +
        "\n  2013.10";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Set the info text for the description.
        TextView info = (TextView)findViewById(R.id.version);
        info.setText(DESCRIPTION);
    }
}
