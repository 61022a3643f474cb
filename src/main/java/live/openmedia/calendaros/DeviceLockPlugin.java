package live.openmedia.calendaros;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Asks the operating system to confirm the device owner with the phone's own
 * lock (biometric, PIN, pattern or password). The result comes back as
 * {ok, reason?}; the app never sees or stores the credential.
 */
@CapacitorPlugin(name = "DeviceLock")
public class DeviceLockPlugin extends Plugin {
    private KeyguardManager keyguard() {
        return (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
    }

    /** {available}: true when the phone has *any* lock — a prompt can be shown. */
    @PluginMethod
    public void status(PluginCall call) {
        KeyguardManager km = keyguard();
        JSObject out = new JSObject();
        // A missing keyguard service counts the same as no lock.
        out.put("available", km != null && km.isDeviceSecure());
        call.resolve(out);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        KeyguardManager km = keyguard();
        if (km == null || !km.isDeviceSecure()) {
            // No lock screen at all: there is nothing to prove.
            done(call, false, "unavailable");
            return;
        }
        String title = call.getString("title", "Calendar OS");
        String subtitle = call.getString("subtitle", "");
        Activity activity = getActivity();

        // The prompt path needs API 29. Older phones use the confirm-credential screen further
        // down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(activity).setTitle(title);
            // An empty subtitle is skipped rather than shown as a blank line.
            if (subtitle != null && !subtitle.isEmpty()) b.setSubtitle(subtitle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Any biometric, with the screen-lock credential as an alternative.
                b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                // On API 29 this is the only way to offer the screen lock. From API 30
                // setAllowedAuthenticators takes its place.
                b.setDeviceCredentialAllowed(true);
            }
            BiometricPrompt prompt = b.build();
            // The CancellationSignal is not kept, so only the user or the system can end the
            // prompt.
            prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        done(call, true, null);
                    }
                    // onAuthenticationFailed is not overridden, so a rejected attempt leaves the
                    // prompt open. Only success or an error settles the call. The error code comes
                    // back as a decimal string in reason.
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        done(call, false, String.valueOf(code));
                    }
                });
            return;
        }

        // Below API 29: the built-in credential confirmation screen.
        @SuppressWarnings("deprecation")
        Intent intent = km.createConfirmDeviceCredentialIntent(title, subtitle);
        // With a null intent nothing is shown, and the call resolves ok=true.
        if (intent == null) {
            done(call, true, null);
        } else {
            // "confirmed" names the @ActivityCallback method below and must match it.
            startActivityForResult(call, intent, "confirmed");
        }
    }

    @ActivityCallback
    private void confirmed(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Any result other than RESULT_OK, including backing out, gives ok=false with no reason.
        done(call, result.getResultCode() == Activity.RESULT_OK, null);
    }

    /**
     * Every outcome resolves, never rejects. Callers read ok, plus reason when it is present.
     */
    private static void done(PluginCall call, boolean ok, String reason) {
        JSObject out = new JSObject();
        out.put("ok", ok);
        if (reason != null) out.put("reason", reason);
        call.resolve(out);
    }
}
