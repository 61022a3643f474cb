package live.openmedia.calendaros;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStub;

/**
 * The start: runs the real MainActivity under Robolectric (Android's stand-in here) and plays the
 * web UI's part. It reads plugin calls, one JSON object a line ({pluginId, methodName, options}),
 * from the file named on the command line, hands each to the bridge as the WebView's JavaScript
 * does, and prints the reply the bridge sends back, then the notifications the app has posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static int lastCallbackId;

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the file is handed over as a property.
        System.setProperty("start.calls", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStub.install();
        BridgeActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            System.out.println(send(activity, call.getString("pluginId"), call.getString("methodName"),
                call.optJSONObject("options")));
        }
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Posts one call as the WebView's JavaScript does; returns its callback id. */
    public static String post(BridgeActivity activity, String pluginId, String method, JSONObject options)
            throws Exception {
        String id = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", pluginId).put("methodName", method)
            .put("options", options == null ? new JSONObject() : options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Runs the app's main thread until the condition holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (!done.getAsBoolean()) throw new AssertionError("The app did not get there in time.");
    }

    /** Runs the app's main thread until the bridge sends JavaScript the reply for this callback. */
    public static String reply(BridgeActivity activity, String id) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        String marker = "\"callbackId\":\"" + id + "\"";
        idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(marker));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    public static String send(BridgeActivity activity, String pluginId, String method, JSONObject options)
            throws Exception {
        return reply(activity, post(activity, pluginId, method, options));
    }
}
