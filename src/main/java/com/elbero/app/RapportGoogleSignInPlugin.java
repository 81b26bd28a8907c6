/*
 * Exposes Google sign-in through Credential Manager to the web layer as a Capacitor plugin.
 * isAvailable reports whether the build realm and server client ID allow sign-in. signIn asks
 * Credential Manager for a Google ID token credential, checks the token and resolves the call with
 * it. signOut cancels any pending request and clears the stored credential state. An atomic flag
 * allows only one sign-in at a time. The stored cancellation signal marks which request currently
 * owns that flag, so a late callback from an older request cannot release a newer one.
 */
package com.elbero.app;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "RapportGoogleSignIn")
public final class RapportGoogleSignInPlugin extends Plugin {
    /**
     * Tokens longer than this many characters are rejected, as are null or empty ones.
     */
    private static final int MAX_ID_TOKEN_LENGTH = 16384;
    private final AtomicBoolean signInInProgress = new AtomicBoolean(false);
    /**
     * Identifies the request currently in flight; finishSignIn compares against it by reference.
     */
    private CancellationSignal activeCancellationSignal;

    private boolean isConfigured() {
        // Both conditions must hold: the realm is "global" and the client ID is non-empty.
        return "global".equals(BuildConfig.SERVICE_REALM)
            && !BuildConfig.GOOGLE_SERVER_CLIENT_ID.isEmpty();
    }

    private CredentialManager credentialManager(Activity activity) {
        return CredentialManager.create(activity);
    }

    private static GoogleIdTokenCredential parseGoogleCredential(Credential credential) throws GoogleIdTokenParsingException {
        return GoogleIdTokenCredential.createFrom(credential.getData());
    }

    private Executor mainExecutor(Activity activity) {
        return ContextCompat.getMainExecutor(activity);
    }

    private void finishSignIn(CancellationSignal signal) {
        // Example: signIn A starts, signOut cancels A, then signIn B stores signal B. When A's
        // error callback arrives, A differs from B and returns here, so B keeps the flag.
        if (activeCancellationSignal != signal) return;
        activeCancellationSignal = null;
        signInInProgress.set(false);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", isConfigured());
        call.resolve(result);
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        if (!isConfigured()) {
            call.reject("Google sign-in is unavailable.", "GOOGLE_SIGN_IN_UNAVAILABLE");
            return;
        }
        // Atomically claims the flag; a concurrent second call is rejected rather than queued.
        if (!signInInProgress.compareAndSet(false, true)) {
            call.reject("Google sign-in is already in progress.", "GOOGLE_SIGN_IN_IN_PROGRESS");
            return;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            // No request was started, so the flag is released here directly.
            signInInProgress.set(false);
            call.reject("Google sign-in is unavailable.", "GOOGLE_SIGN_IN_UNAVAILABLE");
            return;
        }

        try {
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(BuildConfig.GOOGLE_SERVER_CLIENT_ID).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
            CancellationSignal cancellationSignal = new CancellationSignal();
            // Stored before the request starts so signOut can cancel it.
            activeCancellationSignal = cancellationSignal;

            credentialManager(activity).getCredentialAsync(
                activity,
                request,
                cancellationSignal,
                mainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        // Releases the flag first, so every outcome below leaves sign-in free
                        // again.
                        finishSignIn(cancellationSignal);
                        Credential credential = response.getCredential();
                        // Only a custom credential of the Google ID token type is accepted; any
                        // other credential rejects with GOOGLE_SIGN_IN_FAILED.
                        if (
                            credential instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())
                        ) {
                            try {
                                String idToken = parseGoogleCredential(credential).getIdToken();
                                if (idToken == null || idToken.isEmpty() || idToken.length() > MAX_ID_TOKEN_LENGTH) {
                                    call.reject("Google ID token is unavailable.", "GOOGLE_ID_TOKEN_UNAVAILABLE");
                                    return;
                                }
                                JSObject result = new JSObject();
                                result.put("idToken", idToken);
                                call.resolve(result);
                            } catch (GoogleIdTokenParsingException error) {
                                call.reject("Google ID token is unavailable.", "GOOGLE_ID_TOKEN_UNAVAILABLE");
                            }
                            return;
                        }
                        call.reject("Google sign-in failed.", "GOOGLE_SIGN_IN_FAILED");
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        finishSignIn(cancellationSignal);
                        // User dismissal gets its own code, so the web layer can tell it apart
                        // from failures.
                        if (error instanceof GetCredentialCancellationException) {
                            call.reject("Google sign-in was cancelled.", "GOOGLE_SIGN_IN_CANCELLED");
                        } else {
                            call.reject("Google sign-in failed.", "GOOGLE_SIGN_IN_FAILED");
                        }
                    }
                }
            );
        } catch (RuntimeException error) {
            // Passes the field's own value, so the check always matches and the flag is released,
            // even if the exception came before a signal was stored.
            finishSignIn(activeCancellationSignal);
            call.reject("Google sign-in failed.", "GOOGLE_SIGN_IN_FAILED");
        }
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        // A cancelled request still ends in its callback, which calls finishSignIn with its own
        // signal.
        if (activeCancellationSignal != null) activeCancellationSignal.cancel();
        // Cleared at once, so a new signIn is allowed even before the cancelled request reports
        // back.
        signInInProgress.set(false);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            // Resolves as success without clearing credential state when no usable activity
            // exists.
            call.resolve();
            return;
        }
        credentialManager(activity).clearCredentialStateAsync(
            new ClearCredentialStateRequest(),
            null,
            mainExecutor(activity),
            new CredentialManagerCallback<Void, ClearCredentialException>() {
                @Override
                public void onResult(Void result) {
                    call.resolve();
                }

                @Override
                public void onError(ClearCredentialException error) {
                    call.reject("Google sign-out failed.", "GOOGLE_SIGN_OUT_FAILED");
                }
            }
        );
    }
}
