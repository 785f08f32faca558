/*
 * Exercises the documents plugin's openPdf. It takes base64 PDF bytes, a filename and an action,
 * writes the file under the cache folder hq-documents, and launches a view or share intent with a
 * content URI. The file also tests DocumentRules' byte check and filename cleaning directly.
 */
package com.solnenix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static com.solnenix.mobile.WebLayer.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * The smallest PDF the tests use: a header line followed by an end-of-file marker.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    private final WebLayer web = new WebLayer();

    private JSONObject open(byte[] bytes, String filename, String action) throws Exception {
        return web.call("HQDocuments", "openPdf", new JSONObject().put("base64", Base64.getEncoder().encodeToString(bytes)).put("filename", filename).put("action", action));
    }

    private Intent launched() {
        // Robolectric records started intents. This pops the next one, or gives null when none is
        // left.
        return shadowOf(web.activity().getApplication()).getNextStartedActivity();
    }

    private byte[] read(Uri uri) throws Exception {
        // Reading through the content resolver proves that the URI resolves to the bytes that were
        // written.
        try (InputStream input = web.activity().getContentResolver().openInputStream(uri)) { return input.readAllBytes(); }
    }

    private File documents() {
        return new File(web.activity().getCacheDir(), "hq-documents");
    }

    @Test
    public void viewsAndSharesThroughFileProvider() throws Exception {
        assertTrue(open(PDF, "Lease 2.PDF", "view").getBoolean("success"));
        Intent view = launched();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The space became an underscore, and the upper-case extension was kept.
        assertTrue(view.getData().toString().endsWith("/Lease_2.PDF"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(PDF, read(view.getData()));

        // A name without an extension gets .pdf appended, as the subject checked below shows.
        assertTrue(open(PDF, "notes", "share").getBoolean("success"));
        // The launched intent carries the send intent in EXTRA_INTENT, the way a chooser does.
        Intent share = launched().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("notes.pdf", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(PDF, read(share.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void rulesCheckBytesAndCleanFilenames() {
        DocumentRules.validatePdf(PDF);
        // The four header bytes on their own are rejected.
        assertThrows(IllegalArgumentException.class, () -> DocumentRules.validatePdf("%PDF".getBytes(StandardCharsets.US_ASCII)));
        byte[] large = new byte[DocumentRules.MAX_BYTES + 1];
        // The buffer starts as the sample PDF but is one byte over MAX_BYTES.
        System.arraycopy(PDF, 0, large, 0, PDF.length);
        assertThrows(IllegalArgumentException.class, () -> DocumentRules.validatePdf(large));
        assertEquals("Lease_2.PDF", DocumentRules.filename("Lease 2.PDF"));
        // A 90-character name is cut to 80 characters before .pdf is added.
        assertEquals("x".repeat(80) + ".pdf", DocumentRules.filename("x".repeat(90)));
        assertEquals("document.pdf", DocumentRules.filename(null));
    }

    @Test
    public void rejectsBadInputAndMissingViewer() throws Exception {
        assertEquals("Unsupported document action.", error(open(PDF, "a", "print")));
        // Five bytes that are not a PDF get the size-or-validity message.
        assertEquals("Choose a valid PDF no larger than 20 MB.", error(open("hello".getBytes(StandardCharsets.US_ASCII), "a", "view")));
        // Characters outside the base64 alphabet make decoding fail, and no action is given.
        JSONObject options = new JSONObject().put("base64", "%%%not base64").put("filename", "a");
        assertEquals("The PDF data could not be read.", error(web.call("HQDocuments", "openPdf", options)));
        // With no PDF viewer installed, starting the view intent throws ActivityNotFoundException,
        // and the plugin reports it with the message below.
        web.pdfApp(false);
        assertEquals("No PDF viewer is installed. Use Share PDF to send it to a PDF app, or install a PDF viewer.", error(open(PDF, "a", "view")));
        // None of the failed opens leaves a file behind in the documents folder.
        assertEquals(0, documents().listFiles().length);
    }

    @Test
    public void sweepsFoldersOlderThanAnHourBeforeWriting() throws Exception {
        File old = new File(documents(), "old"), recent = new File(documents(), "recent");
        assertTrue(old.mkdirs() && recent.mkdirs());
        // Ages of 61 and 59 minutes sit on either side of the one-hour cut, and the open below
        // sweeps the folder before it writes.
        old.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000L);
        recent.setLastModified(System.currentTimeMillis() - 59 * 60 * 1000L);
        open(PDF, "a", "view");
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
