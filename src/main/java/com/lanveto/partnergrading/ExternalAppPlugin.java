/*
 * Exposes three calls to the web layer through the Capacitor bridge. open tries a list of URLs
 * with a view intent and resolves with the first one an installed app accepts. openInPackage aims
 * one intent at an optional package and then tries a fallback link. copyOwnApk copies the app's
 * installed package file into the cache directory. A launch failure is detected only through
 * ActivityNotFoundException from startActivity, and every path ends in a resolve or a reject.
 */
package com.lanveto.partnergrading;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens URLs in external apps, tried in the order given.
 */
@CapacitorPlugin(name = "ExternalApp")
public class ExternalAppPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        JSArray urls = call.getArray("urls");
        if (urls == null || urls.length() == 0) {
            call.reject("No URL given");
            return;
        }
        for (int i = 0; i < urls.length(); i++) {
            String url;
            try {
                url = urls.getString(i);
            } catch (JSONException e) {
                continue;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                JSObject ret = new JSObject();
                ret.put("opened", url);
                call.resolve(ret);
                return;
            } catch (ActivityNotFoundException ignored) {
                // No app registered for this URL; try the next one.
            }
        }
        // Reached only when every entry was unreadable or had no handler.
        call.reject("No app could open these links");
    }

    /**
     * Opens the URL, restricted to the given package if one is set. mailto links use a
     * SENDTO intent. If nothing can handle it, the fallback link is opened instead.
     */
    @PluginMethod
    public void openInPackage(PluginCall call) {
        String url = call.getString("url");
        String pkg = call.getString("package");
        String fallback = call.getString("fallback");
        if (url == null) {
            call.reject("No URL given");
            return;
        }
        Uri target = Uri.parse(url);
        // mailto links use SENDTO so that mail composers handle them; every other scheme uses
        // VIEW.
        String action = "mailto".equals(target.getScheme())
            ? Intent.ACTION_SENDTO
            : Intent.ACTION_VIEW;
        try {
            Intent intent = new Intent(action, target);
            // With a package set, only that app may take the intent, so a missing app raises
            // ActivityNotFoundException and leads to the fallback.
            if (pkg != null) intent.setPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            JSObject ret = new JSObject();
            // The result names the package when one was given, otherwise the URL.
            ret.put("opened", pkg != null ? pkg : url);
            call.resolve(ret);
            return;
        } catch (ActivityNotFoundException ignored) {
            // App not installed or no target for this scheme; use the fallback.
        }
        // The fallback always uses VIEW with no package, whatever the first URL's scheme.
        if (fallback != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                JSObject ret = new JSObject();
                ret.put("opened", fallback);
                call.resolve(ret);
                return;
            } catch (ActivityNotFoundException ignored) {
                // Fall through to the reject below.
            }
        }
        call.reject("No app could open this link");
    }

    /**
     * Copies the app's own installed APK to the cache dir on a background thread and returns
     * its file:// URI and size in bytes.
     */
    @PluginMethod
    public void copyOwnApk(PluginCall call) {
        String name = call.getString("fileName", "WifeSuitability.apk");
        // The copy runs on a new thread so it does not block the calling thread, and the call is
        // settled from there.
        new Thread(() -> {
            try {
                File src = new File(
                    getContext().getApplicationInfo().sourceDir
                );
                File cacheDir = getContext().getCacheDir();
                File dst = new File(cacheDir, name);
                // Comparing canonical paths rejects names such as "../x" that would land outside
                // the cache directory. The trailing separator stops a sibling directory whose name
                // merely starts with the cache path.
                if (!dst.getCanonicalPath().startsWith(
                    cacheDir.getCanonicalPath() + File.separator
                )) {
                    call.reject("Could not prepare the app file");
                    return;
                }
                try (
                    InputStream in = new FileInputStream(src);
                    OutputStream out = new FileOutputStream(dst)
                ) {
                    // Copies in 64 KiB chunks until read signals end of file. Try-with-resources
                    // closes both streams even if a write fails.
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                JSObject ret = new JSObject();
                ret.put("uri", Uri.fromFile(dst).toString());
                // bytes is read back from the finished copy on disk.
                ret.put("bytes", dst.length());
                call.resolve(ret);
            } catch (Exception e) {
                // Any failure, such as a missing source or a failed write, rejects with the
                // exception attached.
                call.reject("Could not prepare the app file", e);
            }
        }).start();
    }
}
