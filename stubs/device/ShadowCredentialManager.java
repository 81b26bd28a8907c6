// Stand-in for the device's credential service together with Google's sign-in provider. The account
// that is signed in on the device is the system property device.googleAccount; with none set there is
// no credential. Each answer comes on the executor that the caller gives.
package device;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowCredentialManager {
    public static final String ACCOUNT_PROPERTY = "device.googleAccount";

    @Implementation
    protected void getCredential(
            Context context,
            GetCredentialRequest request,
            CancellationSignal cancellationSignal,
            Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            String account = System.getProperty(ACCOUNT_PROPERTY);
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Cancelled"));
            } else if (account == null || request.getCredentialOptions().isEmpty()) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential"));
            } else {
                // Only the first option is read, as a Sign in with Google option; the real service
                // offers all options to providers and may show the user a chooser.
                CredentialOption option = request.getCredentialOptions().get(0);
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(account)
                        .setIdToken(idToken(account, GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData())))
                        .build();
                callback.onResult(new GetCredentialResponse(new Credential(credential.getType(), credential.getData())));
            }
        });
    }

    @Implementation
    protected void clearCredentialState(
            ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal,
            Executor executor,
            OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        // Reports success without clearing any state and ignores the request and cancellation
        // signal, unlike the real service, which has providers clear their stored state.
        executor.execute(() -> callback.onResult(null));
    }

    /** An unsigned JWT naming the account, the requesting client and its nonce. */
    static String idToken(String account, GetSignInWithGoogleOption option) {
        try {
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId())
                    .put("sub", account)
                    .put("email", account)
                    .putOpt("nonce", option.getNonce());
            return encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".";
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String encode(String json) {
        return Base64.encodeToString(
                json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
