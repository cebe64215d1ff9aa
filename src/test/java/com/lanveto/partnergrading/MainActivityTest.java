/*
 * Starts the app as Android does and calls its plugins as the web layer does: a message posted to the
 * bridge's androidBridge interface, answered by the JavaScript sent back. Two shadows stand in for the
 * device: a WebView provider's service worker controller, and a print spooler that records the job.
 */
package com.lanveto.partnergrading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.print.*;
import android.webkit.*;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The two shadows listed here replace ServiceWorkerController.getInstance and PrintManager.print
 * for every test in this class, so no test in it reaches the real implementations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.DeviceServiceWorkerController.class, MainActivityTest.PrintSpooler.class})
public class MainActivityTest {

    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Callers get null service worker settings, and any client they set is dropped.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * These fields are static because Robolectric creates the shadow instances and the test
         * holds no reference to them. They keep the last call's values until the next print
         * overwrites them.
         */
        static String jobName;
        static Thread thread;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = name;
            thread = Thread.currentThread();
            // Returning null means no PrintJob exists, so nothing is printed; only the name and
            // the calling thread are recorded.
            return null;
        }
    }

    private MainActivity activity;
    private Bridge bridge;
    // Counts posted calls so that each message gets a fresh callbackId, such as "1" and then "2".
    // An answer left in the WebView by an earlier call then never matches a later one.
    private int calls;

    @Before
    public void start() {
        // The WebView provider package is set before the activity is built, so it is already in
        // place when setup() creates the activity and its bridge.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "140.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        // With this on, startActivity throws when no installed activity resolves the intent. That
        // is what makes links with unknown schemes fail in the open tests.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /** Posts a call as the web layer does and returns its answer, with JSON's "\/" read as "/". */
    private String call(String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        // Only "print" is routed to WebPrint; every other method name goes to ExternalApp.
        String plugin = method.equals("print") ? "WebPrint" : "ExternalApp";
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}"
        );
        // Polls up to 500 rounds with a 10 ms sleep each, so a call that never answers fails after
        // roughly five seconds instead of hanging.
        for (int i = 0; i < 500; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            // Queues a countdown behind the posted message on the bridge's execution thread and
            // waits for it, so the plugin call queued earlier has been dispatched before the main
            // looper is drained.
            bridge.execute(latch::countDown);
            latch.await();
            // Draining the main looper runs work posted to the UI thread, such as print's
            // runOnUiThread block and the JavaScript that carries the answer.
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            // Only the most recent evaluated script is checked, so the answer must carry this
            // call's callbackId to count.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js.replace("\\/", "/");
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    private static void assertAnswer(String expected, String js) {
        // The whole answer is passed as the failure message, so a mismatch shows what actually
        // came back.
        assertTrue(js, js.contains(expected));
    }

    /** Installs an app whose activity takes the action for the scheme. */
    private void install(String pkg, String action, String scheme) throws Exception {
        // The component class is the package plus ".Main", for example com.mail.Main.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // The DEFAULT category is needed because activities started with an implicit intent match
        // only filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void startExposesBothPluginsToTheWebLayer() throws Exception {
        assertNotNull(bridge.getPlugin("WebPrint"));
        // A reject from "open" proves that ExternalApp is registered as well as WebPrint.
        assertAnswer("\"message\":\"No URL given\"", call("open", "{}"));
    }

    @Test
    public void openTakesTheFirstUrlThatAnAppTakes() throws Exception {
        install("com.browser", Intent.ACTION_VIEW, "https");
        assertAnswer("\"opened\":\"https://a.b/\"", call("open", "{\"urls\":[\"app://x\",\"https://a.b/\"]}"));
        assertEquals("https://a.b/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertAnswer("\"message\":\"No URL given\"", call("open", "{\"urls\":[]}"));
        assertAnswer("\"message\":\"No app could open these links\"", call("open", "{\"urls\":[\"app://x\"]}"));
    }

    @Test
    public void openInPackageSendsMailtoAndLimitsToThePackage() throws Exception {
        install("com.mail", Intent.ACTION_SENDTO, "mailto");
        install("com.mail", Intent.ACTION_VIEW, "https");
        // A mailto URL is sent with ACTION_SENDTO, and the answer names the URL.
        assertAnswer("\"opened\":\"mailto:a@b.c\"", call("openInPackage", "{\"url\":\"mailto:a@b.c\"}"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // When a package is given, the answer names that package, not the URL.
        assertAnswer("\"opened\":\"com.mail\"", call("openInPackage", "{\"url\":\"https://a.b/\",\"package\":\"com.mail\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.mail", intent.getPackage());
    }

    @Test
    public void openInPackageFallsBackThenRejects() throws Exception {
        install("com.browser", Intent.ACTION_VIEW, "https");
        // The JSON object is left unclosed so that each call below can append a fallback or just
        // the closing brace.
        String options = "{\"url\":\"https://a.b/\",\"package\":\"com.absent\"";
        assertAnswer("\"opened\":\"https://c.d/\"", call("openInPackage", options + ",\"fallback\":\"https://c.d/\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://c.d/", intent.getDataString());
        // The fallback intent carries no package, so any app that handles the link may take it.
        assertNull(intent.getPackage());
        assertAnswer("\"message\":\"No app could open this link\"", call("openInPackage", options + "}"));
        assertAnswer("\"message\":\"No URL given\"", call("openInPackage", "{}"));
    }

    @Test
    public void copyOwnApkCopiesThePackageFileIntoTheCacheOnly() throws Exception {
        File copy = new File(activity.getCacheDir(), "WifeSuitability.apk");
        byte[] apk = Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath());
        String js = call("copyOwnApk", "{}");
        assertAnswer("\"data\":{\"uri\":\"file://" + copy.getPath() + "\",\"bytes\":" + apk.length + "}", js);
        assertArrayEquals(apk, Files.readAllBytes(copy.toPath()));
        // A name that climbs out of the cache is rejected, and the next line checks that nothing
        // was written beside the cache directory.
        assertAnswer("\"message\":\"Could not prepare the app file\"", call("copyOwnApk", "{\"fileName\":\"../x\"}"));
        assertFalse(new File(activity.getCacheDir().getParentFile(), "x").exists());
    }

    @Test
    public void printHandsThePageToThePrintFramework() throws Exception {
        assertAnswer("\"success\":true", call("print", "{\"name\":\"Report\"}"));
        assertEquals("Report", PrintSpooler.jobName);
        // The job was handed over on the main looper's thread, which shows the plugin's
        // runOnUiThread took effect.
        assertEquals(Looper.getMainLooper().getThread(), PrintSpooler.thread);
    }
}
