/*
 * Stores short string values for the web layer and returns them on request. Each value is
 * encrypted with AES-GCM under one 256-bit Keystore key and kept in private SharedPreferences as a
 * base64 IV and ciphertext joined by a colon. set, get and remove go through the bridge, and read
 * gives native code the same lookup from a Context. Every entry point checks the name with
 * validName before touching storage.
 */
package live.openmedia.calendaros;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The credential store. Values are sealed with AES-GCM under a key held in the
 * Android Keystore, which cannot be read out as bytes; the ciphertext is kept
 * in private SharedPreferences as "iv:ciphertext" in base64.
 */
@CapacitorPlugin(name = "SecureStore")
public class SecureStorePlugin extends Plugin {
    /**
     * Changing the alias makes key() create a fresh key, so stored entries would fail to decrypt
     * and get would drop them.
     */
    private static final String KEY_ALIAS = "calendaros.securestore";
    private static final String PREFS = "calendaros.securestore";

    /** The one AES key. Created on first use inside the Android Keystore. */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before the AndroidKeyStore can be queried; this provider takes no
        // stream or password.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        // Runs on first use only. It generates the key inside the Keystore with GCM and no
        // padding, the combination the Cipher transformation below expects.
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return gen.generateKey();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Keys are an internal vocabulary, never a view of what was stored. */
    private static boolean validName(String k) {
        // Example: "token.v2" passes, while "Token", "2fa" and any name longer than 41 characters
        // fail.
        return k != null && k.matches("[a-z][a-z0-9_.]{0,40}");
    }

    @PluginMethod
    public void set(PluginCall call) {
        String k = call.getString("key");
        String v = call.getString("value");
        // Values over 4096 UTF-16 chars are rejected, and a null value counts as bad rather than
        // as a delete.
        if (!validName(k) || v == null || v.length() > 4096) {
            call.reject("Bad key or value.");
            return;
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore cipher picks a fresh random one on each call, and
            // getIV returns it for storage.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] ct = c.doFinal(v.getBytes(StandardCharsets.UTF_8));
            String stored = Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(ct, Base64.NO_WRAP);
            // apply writes asynchronously, so the call can resolve before the write reaches disk.
            prefs().edit().putString(k, stored).apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not store it securely.");
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        String k = call.getString("key");
        if (!validName(k)) { call.reject("Bad key."); return; }
        JSObject out = new JSObject();
        String blob = prefs().getString(k, null);
        if (blob != null) {
            try {
                // Base64 never contains a colon, so the first colon cleanly separates the IV from
                // the ciphertext.
                int sep = blob.indexOf(':');
                byte[] iv = Base64.decode(blob.substring(0, sep), Base64.NO_WRAP);
                byte[] ct = Base64.decode(blob.substring(sep + 1), Base64.NO_WRAP);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length matches the default used when sealing. Tampered data or a
                // changed key makes doFinal throw.
                c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
                out.put("value", new String(c.doFinal(ct), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // An entry that can no longer be decrypted is dropped.
                prefs().edit().remove(k).apply();
            }
        }
        // A missing or dropped entry resolves with value null rather than rejecting.
        if (!out.has("value")) out.put("value", org.json.JSONObject.NULL);
        call.resolve(out);
    }

    /**
     * Java-side read for code that runs without a WebView. Same Keystore key,
     * same prefs; returns null when the value is missing or unreadable.
     */
    public static String read(Context ctx, String k) {
        if (!validName(k)) return null;
        SharedPreferences p = ctx.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String blob = p.getString(k, null);
        if (blob == null) return null;
        try {
            int sep = blob.indexOf(':');
            byte[] iv = Base64.decode(blob.substring(0, sep), Base64.NO_WRAP);
            byte[] ct = Base64.decode(blob.substring(sep + 1), Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(c.doFinal(ct), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String k = call.getString("key");
        if (!validName(k)) { call.reject("Bad key."); return; }
        prefs().edit().remove(k).apply();
        call.resolve();
    }
}
