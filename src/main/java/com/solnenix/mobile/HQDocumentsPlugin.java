/*
 * Writes a Base64 PDF from the web layer into its own random folder under the cache. It then hands
 * the file to a viewer or the share sheet through a FileProvider URI with read permission. Files
 * stay after a successful launch. Folders older than an hour are swept when the plugin loads and
 * before each write. Any failure removes the folder just written and rejects with a message for
 * the user.
 */
package com.solnenix.mobile;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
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
import java.util.UUID;

@CapacitorPlugin(name = "HQDocuments")
public class HQDocumentsPlugin extends Plugin {
    private File directory() { return new File(getContext().getCacheDir(), "hq-documents"); }

    /**
     * Deletes only the direct children and then the folder itself, which fits the
     * one-file-per-folder layout.
     */
    private void remove(File directory) {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) file.delete();
        directory.delete();
    }

    private void cleanup() {
        File[] directories = directory().listFiles();
        if (directories == null) return;
        // Compares folder modification times, so a folder written at 10:00 is removed by any sweep
        // after 11:00.
        long cutoff = System.currentTimeMillis() - 60 * 60 * 1000L;
        for (File directory : directories) if (directory.lastModified() < cutoff) remove(directory);
    }

    @Override public void load() { cleanup(); }

    @PluginMethod
    public void openPdf(PluginCall call) {
        File prepared = null;
        try {
            String action = call.getString("action", "view");
            if (!action.equals("view") && !action.equals("share")) throw new IllegalArgumentException("Unsupported document action.");
            String encoded = call.getString("base64", "");
            // Rejects oversize input before decoding. Base64 uses 4 characters per 3 bytes, so 20
            // MB allows (20971520 + 2) / 3 * 4 = 27962028 characters.
            if (encoded.length() > ((DocumentRules.MAX_BYTES + 2) / 3) * 4) throw new IllegalArgumentException("Choose a PDF no larger than 20 MB.");
            byte[] bytes;
            // Malformed Base64 throws IllegalArgumentException, which is replaced by a readable
            // message.
            try { bytes = Base64.decode(encoded, Base64.DEFAULT); }
            catch (IllegalArgumentException error) { throw new IllegalArgumentException("The PDF data could not be read."); }
            DocumentRules.validatePdf(bytes);
            cleanup();
            if (!directory().isDirectory() && !directory().mkdirs()) throw new Exception();
            // Each call gets a fresh UUID folder, so identical filenames never collide.
            File folder = new File(directory(), UUID.randomUUID().toString());
            if (!folder.mkdir()) throw new Exception();
            File file = new File(folder, DocumentRules.filename(call.getString("filename", "document.pdf")));
            // Recorded before the write, so a failed write still removes the folder.
            prepared = file;
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
            String name = file.getName();
            // From here on, the launch, the result and the cleanup happen inside this UI-thread
            // lambda, not in the outer catches.
            getActivity().runOnUiThread(() -> {
                try {
                    // The authority has to match the FileProvider declared as the application ID
                    // plus .fileprovider.
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                    Intent intent = action.equals("share")
                        ? new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, name)
                        : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // ClipData carries the URI so the read grant also reaches the app picked in
                    // the chooser.
                    intent.setClipData(ClipData.newRawUri(name, uri));
                    getActivity().startActivity(action.equals("share") ? Intent.createChooser(intent, "Share PDF") : intent);
                    call.resolve();
                } catch (ActivityNotFoundException error) {
                    remove(file.getParentFile());
                    call.reject("No PDF viewer is installed. Use Share PDF to send it to a PDF app, or install a PDF viewer.");
                } catch (Exception error) {
                    remove(file.getParentFile());
                    call.reject(action.equals("share") ? "The share menu could not open this PDF. Please try again." : "The PDF could not be opened. Please try again.");
                }
            });
        } catch (IllegalArgumentException error) {
            if (prepared != null) remove(prepared.getParentFile());
            call.reject(error.getMessage());
        } catch (Exception error) {
            if (prepared != null) remove(prepared.getParentFile());
            call.reject("The PDF could not be prepared. Please try again.");
        }
    }
}
