/*
 * Drives a GoogleApiProviderBase subclass first through account sign-in with consent, then through
 * web sign-in, using the static onAddAccountClick and onActivityResult hooks on a Robolectric
 * activity. A local HTTP server plays the token endpoint and an API: it records each token form in
 * order, answers the first with a refresh and access token and later ones with only a new access
 * token, and lets /api pass only with the second access token. HttpOAuthHelper.tokenUrl is static
 * state shared with the code under test, so it is pointed at the server and restored in finally,
 * where the server also stops.
 */
package com.jalnetra.googleapis;

import static com.jalnetra.wearmessages.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.*;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.*;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** A subclass signs in through the sign-in stand-in, and through the web flow with token refresh. */
@RunWith(RobolectricTestRunner.class)
public class GoogleApiProviderTest {

    /**
     * The test reads initializer to build authorized requests and changes to count calls of
     * onAuthorizedAccountChanged.
     */
    static class Provider extends GoogleApiProviderBase {
        HttpRequestInitializer initializer;
        int changes;

        Provider(Context context) {
            super(context);
            init();
        }

        @Override
        protected List<String> getScopes() {
            return Collections.singletonList("scope.a");
        }

        @Override
        protected void createApi(HttpRequestInitializer initializer) {
            this.initializer = initializer;
        }

        @Override
        protected void onAuthorizedAccountChanged() {
            changes++;
        }

        @Override
        protected String getClientId() {
            return "client";
        }
    }

    @Test
    public void signInAndTokenRefresh() throws Exception {
        // Server handler threads add forms while the test thread reads them, hence a copy-on-write
        // list.
        List<String> forms = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            forms.add(new String(exchange.getRequestBody().readAllBytes()));
            // The first token request (size 1) gets refresh token r1 and access token a1; each
            // later one gets only a2.
            reply(exchange, 200, forms.size() == 1
                    ? "{\"refresh_token\":\"r1\",\"access_token\":\"a1\"}" : "{\"access_token\":\"a2\"}");
        });
        // Only a2 is accepted, so a request still carrying a1 is refused with 401.
        server.createContext("/api", exchange -> reply(exchange,
                "Bearer a2".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, "{}"));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Kept so that finally can restore the shared static URL.
        String tokenUrl = HttpOAuthHelper.tokenUrl;
        HttpOAuthHelper.tokenUrl = base + "/token";
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));
        Provider provider = new Provider(app());
        // A provider of another class, also without an account, leaves the first one active.
        Provider other = new Provider(app()) {};
        List<String> signedIn = new ArrayList<>();
        try {
            // Sign-in: the SDK's chooser, then the consent that the stand-in always asks for.
            GoogleApiProviderBase.onAddAccountClick(activity);
            assertEquals("[scope.a]", shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayListExtra("scopes").toString());
            GoogleApiProviderBase.onActivityResult(activity, 5529, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"), null);
            assertEquals("me@example.com", provider.getAccount());
            other.shutdown(false);
            // The consent activity starts asynchronously after sign-in, so the test polls for it.
            waitFor("the consent screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("com.google.android.gms.auth.CONSENT", consent.intent.getAction());
            GoogleApiProviderBase.onActivityResult(activity, consent.requestCode, Activity.RESULT_OK, null, () -> signedIn.add("me"));
            // One callback run and one account change give "[me] 1".
            assertEquals("[me] 1", signedIn + " " + provider.changes);

            // A token that needs consent again posts the re-sign-in notice.
            try {
                provider.getAccessToken();
                fail();
            } catch (IOException expected) {
            }
            // The notice title names the account that must sign in again.
            assertEquals(app().getString(R.string.resignin_required, "me@example.com"),
                    notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

            // Web sign-in: the code is exchanged for tokens at the token endpoint.
            GoogleApiProviderBase.onAddAccountClick(activity);
            GoogleApiProviderBase.onActivityResult(activity, 3983, Activity.RESULT_OK,
                    new Intent().putExtra("EXTRA_AUTH_CODE", "code1"), null);
            // The code exchange runs asynchronously; the second account change marks its end.
            waitFor("the web sign-in", () -> provider.changes == 2);
            assertEquals("", provider.getAccount());

            // A refused request refreshes the access token, which the next request carries.
            HttpRequestFactory requests = new NetHttpTransport().createRequestFactory(provider.initializer);
            GenericUrl api = new GenericUrl(base + "/api");
            try {
                requests.buildGetRequest(api).execute();
                fail();
            } catch (HttpResponseException refused) {
                assertEquals(401, refused.getStatusCode());
            }
            // Form 0 exchanges code1 for tokens with the client id; form 1 refreshes with r1 after
            // the 401.
            assertTrue(forms.toString(), forms.get(0).contains("grant_type=authorization_code") && forms.get(0).contains("code=code1")
                    && forms.get(0).contains("client_id=client") && forms.get(1).contains("refresh_token=r1"));
            // The retried request carries a2 and passes.
            assertEquals(200, requests.buildGetRequest(api).execute().getStatusCode());

            // A new provider cancels the notice.
            new Provider(app()).shutdown(false);
            // Creating a provider cancels the re-sign-in notice posted earlier.
            assertTrue(notifications.getAllNotifications().isEmpty());
        } finally {
            provider.shutdown(false);
            HttpOAuthHelper.tokenUrl = tokenUrl;
            server.stop(0);
        }
    }

    /**
     * The length goes in the headers before the body is written; close ends the exchange.
     */
    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes();
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
