package live.openmedia.calendaros;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Hands a document, passed in as base64, to whatever viewer the phone already
 * has. The bytes are written under cacheDir/shared and shared through the
 * FileProvider with a read grant.
 */
@CapacitorPlugin(name = "FileViewer")
public class FileViewerPlugin extends Plugin {
    // ~25 MiB of raw file.
    private static final long MAX_BYTES = 25L * 1024 * 1024;

    @PluginMethod
    public void open(PluginCall call) {
        String b64 = call.getString("base64");
        String mime = call.getString("mimeType", "application/octet-stream");
        String name = call.getString("name", "file");
        // Base64 of n bytes is 4·ceil(n/3) characters, so 25 MiB (26214400 bytes) allows 34952533
        // + 4 = 34952537 characters. Checking the length before decoding keeps oversized input out
        // of memory.
        if (b64 == null || b64.length() > MAX_BYTES * 4 / 3 + 4) {
            call.reject("File too large or missing.");
            return;
        }

        // A display name, not a path: anything that looks like one is stripped.
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A leading dot is prefixed too, so the file is never hidden. "../x" becomes ".._x", then
        // "file.._x". An empty name becomes "file".
        if (safe.isEmpty() || safe.startsWith(".")) safe = "file" + safe;

        try {
            File dir = new File(getContext().getCacheDir(), "shared");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("no cache dir");
            // Clear whatever a previous open left behind.
            File[] old = dir.listFiles();
            // Only the latest file is kept in the folder. Failed deletes are ignored.
            if (old != null) for (File f : old) f.delete();

            File out = new File(dir, safe);
            try (FileOutputStream s = new FileOutputStream(out)) {
                s.write(Base64.decode(b64, Base64.DEFAULT));
            }

            // The authority must equal the provider's declared one, and cacheDir/shared must be
            // covered by its paths. Otherwise this throws and the call is rejected.
            Uri uri = FileProvider.getUriForFile(
                getContext(), getContext().getPackageName() + ".fileprovider", out);
            Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser carries the grant flag as well, so the app the user picks can read the
            // URI.
            getActivity().startActivity(Intent.createChooser(view, null)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // The "no_viewer" code lets the caller tell a missing viewer apart from other
            // failures.
            call.reject("No app on this phone can open this file.", "no_viewer");
        } catch (Exception e) {
            call.reject("Could not open the file.");
        }
    }
}
