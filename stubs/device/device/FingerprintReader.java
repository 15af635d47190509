package device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executor;

/**
 * Stand-in for the phone's fingerprint reader, as a Robolectric shadow of the system's biometric
 * prompt (registered in robolectric.properties): it holds the prompt the app shows until a finger
 * touches the reader, and then answers the app's callback with the cipher the app handed in, as the
 * phone does once the key store has unlocked it. Robolectric's own shadow answers without the
 * cipher.
 */
@Implements(value = BiometricPrompt.class, minSdk = Build.VERSION_CODES.P)
public class FingerprintReader {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        FingerprintReader.crypto = crypto;
        FingerprintReader.executor = executor;
        FingerprintReader.callback = callback;
        cancel.setOnCancelListener(FingerprintReader::reset);
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    /** Whether a prompt waits for a finger. */
    public static boolean isWaiting() {
        return callback != null;
    }

    /** A finger on the reader: a recognised one ends the prompt, another is refused and it waits on. */
    public static void touch(boolean recognised) {
        BiometricPrompt.AuthenticationCallback answer = callback;
        if (answer == null) {
            throw new IllegalStateException("no fingerprint prompt is shown");
        }
        if (!recognised) {
            executor.execute(answer::onAuthenticationFailed);
            return;
        }
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        Executor answerOn = executor;
        reset();
        answerOn.execute(() -> answer.onAuthenticationSucceeded(result));
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
