/*
 * Holds at most one pending session string, encrypted with AES-GCM under a fresh Android Keystore
 * key. This lets the entry travel in a saved-instance Bundle as ciphertext, IV, capture ID and
 * creation time. prepare replaces any earlier entry and key. consume decrypts at most once and
 * then always deletes both, whether it succeeds, fails or finds nothing. The capture ID and
 * creation time are bound in as additional authenticated data, so a changed entry fails
 * decryption.
 */
package com.solnenix.mobile;

import android.os.Bundle;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class CameraSessionState {
    private static final String ALIAS = "solnenix-camera-handoff-v1";
    /**
     * Fifteen minutes in milliseconds, compared against elapsedRealtime.
     */
    private static final long TTL_MS = 15 * 60 * 1000L;
    private Bundle pending;

    CameraSessionState(Bundle pending) {
        this.pending = pending;
    }

    synchronized void prepare(String captureId, String session) throws Exception {
        // Deletes the previous key first, because the new one is generated under the same alias.
        clear();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        SecretKey key = generator.generateKey();
        // elapsedRealtime restarts from zero at boot, and consume rejects the negative age this
        // would produce.
        long created = SystemClock.elapsedRealtime();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad(captureId, created));
        Bundle storage = new Bundle();
        storage.putString("id", captureId);
        storage.putLong("created", created);
        storage.putByteArray("iv", cipher.getIV());
        storage.putByteArray("data", cipher.doFinal(session.getBytes(StandardCharsets.UTF_8)));
        pending = storage;
    }

    synchronized String consume(String captureId) throws Exception {
        Bundle storage = pending;
        try {
            if (storage == null || !captureId.equals(storage.getString("id"))) return null;
            long created = storage.getLong("created");
            long age = SystemClock.elapsedRealtime() - created;
            if (age < 0 || age > TTL_MS) return null;
            SecretKey key = (SecretKey) keyStore().getKey(ALIAS, null);
            // The key is gone after clear, so nothing can be decrypted once it has been removed.
            if (key == null) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, storage.getByteArray("iv")));
            cipher.updateAAD(aad(captureId, created));
            return new String(cipher.doFinal(storage.getByteArray("data")), StandardCharsets.UTF_8);
        } finally {
            clear();
        }
    }

    synchronized void finish(String captureId) throws Exception {
        if (pending != null && captureId.equals(pending.getString("id"))) clear();
    }

    synchronized Bundle save() {
        // Returns a new Bundle built from the entry, or null when nothing is pending, for
        // onSaveInstanceState.
        return pending == null ? null : new Bundle(pending);
    }

    synchronized void clear() throws Exception {
        pending = null;
        keyStore().deleteEntry(ALIAS);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null opens the Android Keystore provider, which takes no stream or
        // password.
        store.load(null);
        return store;
    }

    private static byte[] aad(String captureId, long created) {
        return (captureId + ":" + created).getBytes(StandardCharsets.UTF_8);
    }
}
