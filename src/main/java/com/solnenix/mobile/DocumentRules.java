/*
 * Checks PDF bytes for size and a leading %PDF- signature. Turns a caller's filename into letters,
 * digits, dots, underscores and dashes, cut to 80 characters, with .pdf added when missing.
 */
package com.solnenix.mobile;

import java.util.Locale;

public final class DocumentRules {
    public static final int MAX_BYTES = 20 * 1024 * 1024;

    private DocumentRules() {}

    public static void validatePdf(byte[] bytes) {
        if (bytes.length > MAX_BYTES || bytes.length < 5 || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D' || bytes[3] != 'F' || bytes[4] != '-') {
            throw new IllegalArgumentException("Choose a valid PDF no larger than 20 MB.");
        }
    }

    public static String filename(String value) {
        String cleaned = (value == null ? "document" : value).replaceAll("[^A-Za-z0-9._-]", "_");
        if (cleaned.length() > 80) cleaned = cleaned.substring(0, 80);
        if (cleaned.isEmpty()) cleaned = "document";
        // Example: "Lease 2.PDF" becomes Lease_2.PDF and keeps its suffix, while "notes" becomes
        // notes.pdf.
        return cleaned.toLowerCase(Locale.ROOT).endsWith(".pdf") ? cleaned : cleaned + ".pdf";
    }
}
