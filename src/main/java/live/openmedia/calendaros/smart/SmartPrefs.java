package live.openmedia.calendaros.smart;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The smart features' settings and small stores, kept in the app's private
 * SharedPreferences: the toggles the web UI sets, the detected queue, the
 * trusted senders, the deduper's history and the remembered tags.
 */
public final class SmartPrefs {
    private static final String PREFS = "calendaros.smart";
    /** One lock for every read-modify-write, so SMS and UPI detections never lose an update. */
    private static final Object LOCK = new Object();

    private SmartPrefs() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A feature toggle; off until set. */
    public static boolean get(Context context, String name) {
        return prefs(context).getBoolean(name, false);
    }

    public static void set(Context context, String name, boolean value) {
        prefs(context).edit().putBoolean(name, value).apply();
    }

    static String getString(Context context, String name) {
        return prefs(context).getString(name, null);
    }

    static void setString(Context context, String name, String value) {
        prefs(context).edit().putString(name, value).apply();
    }

    /** The backend's base URL as the web UI set it; null when never set. */
    public static String apiBase(Context context) {
        return getString(context, "apiBase");
    }

    /** A context in the app's chosen language, or the given one when none is chosen. */
    public static Context localized(Context context) {
        String tag = getString(context, "language");
        if (tag == null || tag.isEmpty()) return context;
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(config);
    }

    /** Asks the one shared, stored TransactionDeduper whether this transaction was seen. */
    public static boolean isDuplicate(Context context, String source, TransactionParser.Transaction tx,
            long at) {
        synchronized (LOCK) {
            TransactionDeduper deduper = TransactionDeduper.deserialize(getString(context, "deduper"));
            boolean seen = deduper.seen(source, tx.amountMinor, tx.debit, tx.ref, at);
            setString(context, "deduper", deduper.serialize());
            return seen;
        }
    }

    /** The same message always gives the same key: 32 hex characters of its SHA-256. */
    public static String messageKey(String sender, String body, TransactionParser.Transaction tx) {
        return TransactionDeduper.sha256(sender + "\n" + body).substring(0, 32);
    }

    static JSONArray detected(Context context) {
        String raw = getString(context, "detected");
        try {
            return raw == null ? new JSONArray() : new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Queues a detected payload; one whose "key" is already queued replaces that entry. */
    public static void enqueueDetected(Context context, JSONObject payload) {
        synchronized (LOCK) {
            removeDetected(context, Collections.singletonList(payload.optString("key")));
            setString(context, "detected", detected(context).put(payload).toString());
        }
    }

    public static void removeDetected(Context context, List<String> keys) {
        synchronized (LOCK) {
            JSONArray queue = detected(context);
            JSONArray out = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item != null && !keys.contains(item.optString("key"))) out.put(item);
            }
            setString(context, "detected", out.toString());
        }
    }

    private static JSONObject object(Context context, String name) {
        String raw = getString(context, name);
        try {
            return raw == null ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Remembers a sender the user chose to auto-save from. */
    public static void trust(Context context, String key, String label) {
        synchronized (LOCK) {
            try {
                setString(context, "trusted", object(context, "trusted").put(key, label).toString());
            } catch (JSONException ignored) {
                // A null key names no sender.
            }
        }
    }

    public static boolean isTrusted(Context context, String key) {
        return key != null && object(context, "trusted").has(key);
    }

    /** Direction, title (case-insensitive) and amount band: the amount's power of ten in major units. */
    private static String tagKey(boolean debit, long amountMinor, String title) {
        int band = String.valueOf(Math.abs(amountMinor / 100)).length();
        return (debit ? "d|" : "c|") + title.trim().toLowerCase(Locale.ROOT) + "|" + band;
    }

    /** Remembers what was typed for this place and amount; only a non-empty tag and a real category. */
    public static void rememberTag(Context context, boolean debit, long amountMinor, String title,
            String tag, String category) {
        if (title == null) return;
        synchronized (LOCK) {
            try {
                JSONObject given = new JSONObject();
                if (tag != null && !tag.isEmpty()) given.put("tag", tag);
                if (category != null && !"uncategorized".equals(category)) given.put("cat", category);
                JSONObject tags = object(context, "tags");
                String key = tagKey(debit, amountMinor, title);
                if (given.length() == 0) tags.remove(key);
                else tags.put(key, given);
                setString(context, "tags", tags.toString());
            } catch (JSONException ignored) {
                // Nothing to remember.
            }
        }
    }

    /** {"tag", "cat"} with what was remembered, or null. */
    public static JSONObject recallTag(Context context, boolean debit, long amountMinor, String title) {
        if (title == null) return null;
        return object(context, "tags").optJSONObject(tagKey(debit, amountMinor, title));
    }
}
