/*
 * Stand-in for the phone's verification prompt (android.hardware.biometrics.BiometricPrompt).
 * It keeps the CryptoObject, cancellation signal and callback given to authenticate. The person's
 * answer then calls onAuthenticationSucceeded with a result carrying that same CryptoObject, or
 * onAuthenticationError when they cancel; cancelling the signal closes the prompt the same way.
 */
package com.solnenix.mobile.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class ShadowVerificationPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        ShadowVerificationPrompt.crypto = crypto;
        ShadowVerificationPrompt.executor = executor;
        ShadowVerificationPrompt.callback = callback;
        cancel.setOnCancelListener(() -> answer(false));
    }

    /** The person verifies (true) or cancels (false); returns false when no prompt is open. */
    public static boolean answer(boolean verified) {
        BiometricPrompt.AuthenticationCallback open = callback;
        if (open == null) return false;
        callback = null;
        if (verified) executor.execute(() -> open.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
        else executor.execute(() -> open.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Verification was cancelled."));
        return true;
    }
}
