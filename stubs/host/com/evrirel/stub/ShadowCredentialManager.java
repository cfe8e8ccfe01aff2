// Stand-in for the phone's Google account (a sign-in service, not rebuilt): a Robolectric shadow of
// the framework's CredentialManager, which androidx.credentials calls on SDK 34 and up. It answers
// for the account that the system property evrirel.google.account names, with an ID token that
// carries that account and the request's nonce and server client id; with none set it answers "no
// credential". Tests set cancel to answer as a user who closed the sheet.
package com.evrirel.stub;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    public static volatile boolean cancel = false;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String account = System.getProperty("evrirel.google.account", "");
        if (cancel || account.isEmpty()) {
            String type = cancel ? GetCredentialException.TYPE_USER_CANCELED : GetCredentialException.TYPE_NO_CREDENTIAL;
            executor.execute(() -> callback.onError(new GetCredentialException(type, "no Google sign-in")));
            return;
        }
        try {
            String key = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_";
            Bundle option = request.getCredentialOptions().get(0).getCredentialRetrievalData();
            String claims = new JSONObject().put("email", account).put("nonce", option.getString(key + "NONCE"))
                    .put("aud", option.getString(key + "SERVER_CLIENT_ID")).toString();
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8")) + "."
                    + b64.encodeToString(claims.getBytes("UTF-8")) + ".";
            Bundle data = new GoogleIdTokenCredential.Builder().setId(account).setIdToken(token).build().getData();
            GetCredentialResponse response = new GetCredentialResponse(
                    new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
            executor.execute(() -> callback.onResult(response));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
