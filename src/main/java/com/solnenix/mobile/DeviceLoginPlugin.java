/*
 * Saves a login session encrypted under a Keystore key, and every use of that key needs strong
 * biometrics or the screen lock. The session is read back after the user verifies. remember and
 * unlock both go through begin, which prepares a cipher and shows BiometricPrompt. complete then
 * uses the authenticated cipher to encrypt into, or decrypt from, shared preferences. The active
 * call, its cancellation signal and the encrypting flag are shared state changed on the main
 * thread. Only one verification may be open at a time.
 */
package com.solnenix.mobile;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "DeviceLogin")
public class DeviceLoginPlugin extends Plugin {
    private static final String ALIAS = "solnenix-device-login-v1", PREFS = "device-login-v1";
    /**
     * This is the call whose prompt is open, and callbacks for any other call are ignored.
     */
    private PluginCall active;
    private CancellationSignal cancellation;
    /**
     * Records the direction of the open prompt; prompt reads it for the title and complete for the
     * branch.
     */
    private boolean encrypting;

    private SharedPreferences prefs() { return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    private boolean secure() {
        KeyguardManager keyguard = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Needs API 30, where setUserAuthenticationParameters and device-credential authenticators
        // exist, plus a secure lock screen.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && keyguard != null && keyguard.isDeviceSecure();
    }

    private KeyStore store() throws Exception { KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); return store; }

    /**
     * Removes the key, the PDF folders HQDocumentsPlugin writes under the same cache path, and all
     * saved preferences. A failed preference commit also raises an error.
     */
    private void wipe() throws Exception {
        store().deleteEntry(ALIAS);
        File archives = new File(getContext().getCacheDir(), "hq-documents");
        File[] folders = archives.listFiles();
        if (folders != null) for (File folder : folders) { File[] files = folder.listFiles(); if (files != null) for (File file : files) file.delete(); folder.delete(); }
        if (!prefs().edit().clear().commit()) throw new Exception();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("supported", secure());
        // Reports a saved login from the stored ciphertext alone, without checking that the key
        // still exists.
        result.put("saved", prefs().contains("data"));
        call.resolve(result);
    }

    @PluginMethod
    public void forget(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            PluginCall pending = active;
            active = null;
            // Cancelling also raises onAuthenticationError, but active is already null, so that
            // callback does nothing.
            if (cancellation != null) cancellation.cancel();
            if (pending != null) pending.reject("Device login was removed.");
            try {
                wipe();
                call.resolve();
            } catch (Exception error) {
                call.reject("Device login could not be removed. Clear the app's data if this persists.");
            }
        });
    }

    @PluginMethod
    public void remember(PluginCall call) { begin(call, true); }

    @PluginMethod
    public void unlock(PluginCall call) { begin(call, false); }

    private void begin(PluginCall call, boolean remember) {
        getActivity().runOnUiThread(() -> {
            if (active != null) { call.reject("Phone verification is already open."); return; }
            if (!secure()) { call.reject("Device login needs Android 11 or newer and a phone screen lock."); return; }
            try {
                if (remember) {
                    String payload = call.getString("session", "");
                    JSONObject object = new JSONObject(payload);
                    // The session must be a JSON object of at most 65536 characters with exactly
                    // two keys: a non-empty token and an object user. Otherwise the catch wipes
                    // stored data and rejects.
                    if (payload.length() > 65536 || object.length() != 2 || object.optString("token").isEmpty() || object.optJSONObject("user") == null) throw new IllegalArgumentException();
                    // Clears any earlier login before a new key takes the alias.
                    wipe();
                    KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setUserAuthenticationRequired(true);
                    // A timeout of 0 means each use of the key needs its own authentication, so
                    // the cipher works only through the CryptoObject handed to the prompt.
                    spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
                    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    generator.init(spec.build());
                    generator.generateKey();
                } else if (!prefs().contains("data")) {
                    call.reject("Sign in with your password and enable Remember this device first."); return;
                }
                active = call;
                encrypting = remember;
                prompt(call, cipher(remember));
            } catch (Exception error) {
                // Any setup error wipes stored data, so a later unlock finds nothing saved and
                // asks for the password route.
                fail(call, "Phone login is unavailable. Sign in with your password and enable it again.", true);
            }
        });
    }

    private Cipher cipher(boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = (SecretKey) store().getKey(ALIAS, null);
        if (encrypt) cipher.init(Cipher.ENCRYPT_MODE, key);
        else cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(prefs().getString("iv", ""), Base64.NO_WRAP)));
        return cipher;
    }

    private void prompt(final PluginCall call, Cipher cipher) {
        cancellation = new CancellationSignal();
        BiometricPrompt prompt = new BiometricPrompt.Builder(getActivity())
            .setTitle(encrypting ? "Remember this device" : "Unlock SolneNix")
            .setSubtitle("Use fingerprint, supported face unlock, or your phone PIN/pattern")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), cancellation, getActivity().getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // Ignores a result that arrives after forget, destroy or a failure has cleared
                // active.
                if (active != call) return;
                try { complete(call, result.getCryptoObject().getCipher()); }
                catch (Exception error) { fail(call, "Saved login could not be unlocked. Sign in with your password and enable it again.", true); }
            }
            @Override public void onAuthenticationError(int code, CharSequence message) {
                // Cancellation and errors keep the saved login; only failures in the crypto step
                // wipe it.
                if (active == call) fail(call, "Phone verification was cancelled or unavailable. You can use your password.", false);
            }
        });
    }

    private void complete(PluginCall call, Cipher cipher) throws Exception {
        if (encrypting) {
            String session = call.getString("session", "");
            byte[] data = cipher.doFinal(session.getBytes(StandardCharsets.UTF_8));
            // commit writes synchronously, so the call resolves only after the IV and ciphertext
            // are stored. Both are Base64 without line breaks.
            if (!prefs().edit().putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).putString("data", Base64.encodeToString(data, Base64.NO_WRAP)).commit()) throw new Exception();
            active = null;
            call.resolve();
            return;
        }
        byte[] data = Base64.decode(prefs().getString("data", ""), Base64.NO_WRAP);
        // The decrypted text is the session JSON that remember stored, returned as the result
        // object.
        JSObject result = new JSObject(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
        active = null;
        call.resolve(result);
    }

    private void fail(PluginCall call, String message, boolean delete) {
        // Clears active only while it still belongs to this call, so a stale call cannot drop
        // another call's prompt.
        if (active == call) active = null;
        if (delete) try { wipe(); } catch (Exception ignored) {}
        call.reject(message);
    }

    /**
     * Cancels any open prompt and drops the pending call without resolving or rejecting it.
     */
    @Override protected void handleOnDestroy() { if (cancellation != null) cancellation.cancel(); active = null; }
}
