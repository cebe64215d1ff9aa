/*
 * Exposes one call to the web layer through the Capacitor bridge. print hands the page that the
 * bridge's WebView shows to Android's print framework. The WebView lives on the main thread, so the
 * job is handed over from there, and every path ends in a resolve or a reject.
 */
package com.lanveto.partnergrading;

import android.content.Context;
import android.print.PrintManager;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Prints the page that the app shows, as a print job with the given name.
 */
@CapacitorPlugin(name = "WebPrint")
public class WebPrintPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        String name = call.getString("name", "WifeSuitability");
        getActivity().runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                printManager.print(name, webView.createPrintDocumentAdapter(name), null);
                call.resolve();
            } catch (Exception e) {
                // No print service on this device, or the WebView could not make the document.
                call.reject("Could not print the page", e);
            }
        });
    }
}
