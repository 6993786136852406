/*
 * Registers both native plugins with the Capacitor bridge before super.onCreate, which is where
 * the bridge loads them.
 */
package com.valmeto.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.registerPlugin(IntentPlugin.class);
        this.registerPlugin(VideoPlayer.class);
        super.onCreate(savedInstanceState);
    }
}
