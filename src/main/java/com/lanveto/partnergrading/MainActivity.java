/*
 * Entry activity for the Capacitor bridge, which registers both local plugins before
 * super.onCreate so the bridge created there exposes them.
 */
package com.lanveto.partnergrading;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WebPrintPlugin.class);
        registerPlugin(ExternalAppPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
