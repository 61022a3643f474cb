package live.openmedia.calendaros.smart;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web UI's door to the smart features: their toggles, the live schedule,
 * the detected queue, and the detections and intents that reach the open app.
 */
@CapacitorPlugin(
    name = "SmartFeatures",
    permissions = {
        @Permission(alias = "sms", strings = {Manifest.permission.RECEIVE_SMS}),
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class SmartFeaturesPlugin extends Plugin {
    private static final String[] TOGGLES = {"smsDetection", "upiDetection", "txNotifications",
        "autoSave", "autoPopup", "liveChoghadiya", "liveMuhurat"};

    /** The loaded plugin, while the app's web UI exists. */
    private static volatile SmartFeaturesPlugin instance;
    private volatile boolean foreground;

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnResume() {
        foreground = true;
    }

    @Override
    protected void handleOnPause() {
        foreground = false;
    }

    @Override
    protected void handleOnDestroy() {
        if (instance == this) instance = null;
    }

    /**
     * Hands a detected transaction to the web UI when it is live in the foreground and listens
     * for "transaction". False when nobody took it, so the caller surfaces it itself.
     */
    static boolean deliver(JSONObject payload, boolean notify) {
        SmartFeaturesPlugin plugin = instance;
        if (plugin == null || !plugin.foreground || !plugin.hasListeners("transaction")) return false;
        try {
            JSObject data = JSObject.fromJSONObject(payload);
            data.put("notify", notify);
            plugin.notifyListeners("transaction", data);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** "More" in the quick-add sheet and the live panel's tap open the app with these actions. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        String action = intent.getAction();
        if (!TransactionNotifier.ACTION_ADD.equals(action)
                && !LiveNotification.ACTION_OPEN_MUHURAT.equals(action)) return;
        JSObject data = new JSObject();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) data.put(key, extras.get(key));
        }
        data.put("action", action);
        // Kept until a listener takes it, for the intent that started the app.
        notifyListeners("appAction", data, true);
    }

    private JSObject current() {
        Context context = getContext();
        JSObject out = new JSObject();
        for (String toggle : TOGGLES) out.put(toggle, SmartPrefs.get(context, toggle));
        out.put("apiBase", SmartPrefs.apiBase(context));
        out.put("language", SmartPrefs.getString(context, "language"));
        return out;
    }

    @PluginMethod
    public void configure(PluginCall call) {
        Context context = getContext();
        for (String toggle : TOGGLES) {
            Boolean value = call.getBoolean(toggle);
            if (value != null) SmartPrefs.set(context, toggle, value);
        }
        String apiBase = call.getString("apiBase");
        if (apiBase != null) SmartPrefs.setString(context, "apiBase", apiBase);
        String language = call.getString("language");
        if (language != null) SmartPrefs.setString(context, "language", language);
        // The live panel follows its toggles at once.
        LiveNotification.refresh(context);
        call.resolve(current());
    }

    @PluginMethod
    public void setLiveSchedule(PluginCall call) {
        JSObject schedule = call.getObject("schedule", null);
        if (schedule == null) {
            call.reject("Missing schedule.");
            return;
        }
        try {
            LiveNotification.saveSchedule(getContext(), schedule.toString());
        } catch (IOException e) {
            call.reject("Could not save the schedule.");
            return;
        }
        LiveNotification.refresh(getContext());
        JSObject out = new JSObject();
        out.put("until", LiveNotification.scheduleUntil(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("canFloat", QuickAdd.canFloat(getContext()));
        out.put("scheduleUntil", LiveNotification.scheduleUntil(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void getDetected(PluginCall call) {
        JSObject out = new JSObject();
        out.put("items", SmartPrefs.detected(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void removeDetected(PluginCall call) {
        JSArray keys = call.getArray("keys", new JSArray());
        List<String> list = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) list.add(keys.optString(i));
        SmartPrefs.removeDetected(getContext(), list);
        call.resolve();
    }
}
