package com.evlerio.airkan.phone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Only shows the fixed description text; this activity neither starts nor binds AirkanClientService.
 */
public class AirkanClientServiceActivity extends Activity {
    private static final String DESCRIPTION =
        "\n  Airkan Phone Service" +
        "\n" +
        "\n  Airkan Protocol Version 1.03" +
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
