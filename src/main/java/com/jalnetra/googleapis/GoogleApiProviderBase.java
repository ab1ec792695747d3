/*
 * Manages Google sign-in and OAuth access for subclasses that build an API client, keeping one
 * signed-in account and optional web tokens per subclass in shared preferences. Each instance
 * registers itself in a static list on init(), and the static onActivityResult,
 * onRequestPermissionsResult and onActivityStart entry points fan out to every registered
 * provider. A provider that launches a sign-in or consent screen records the launching activity,
 * so only that provider acts on the result. Token checks run on background threads, and their
 * outcomes are posted back through a Handler before onAuthorizedAccountChanged and callbacks run.
 * Subclasses must call init() after construction so createApi receives a request initializer.
 */
package com.jalnetra.googleapis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.jalnetra.util.DeviceHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Subclasses supply the scopes, build their client in createApi, and react in
 * onAuthorizedAccountChanged; the optional hooks return null or an empty name unless overridden.
 */
public abstract class GoogleApiProviderBase {
    private static final int REQUEST_ACCOUNT_PERMISSION = 5666;
	private static final int REQUEST_AUTHORIZATION_REFRESH = 2423;
	private static final int REQUEST_ACCOUNT_PICKER = 5528;
	private static final int REQUEST_ACCOUNT_PICKER_NEW_API = 5529;
	private static final int REQUEST_AUTHORIZATION = 5444;
	private static final int REQUEST_WEB_SIGIN = 3983;

	protected final Context context;
	private String selectedAccount;

	/**
	 * Shared by all subclasses; the static Activity callbacks iterate it, so a provider only
	 * receives results while it is listed here.
	 */
	private static List<GoogleApiProviderBase> activeProviders = new ArrayList<>();
	private Runnable onSignInRunnable;
	private Activity startingActivity;
	private NotificationDisplayingCredential credential;
	/**
	 * Bound to the thread that constructed the provider, so background sign-in threads post their
	 * results back to that thread.
	 */
	private Handler handler;

	public GoogleApiProviderBase(final Context context) {
		this.context = context;
		this.handler = new Handler();
		FailedAuthorizationNotificationBuilder.cancelNotification(context);

		// Builds the scope string for the legacy credential, e.g. scopes [a, b] give "oauth2: a
		// b".
		String authLine = "oauth2: " + Joiner.on(' ').join(getScopes());
		credential = new NotificationDisplayingCredential(context, authLine);
	}

	protected void init() {
		createApi(createHttpRequestInitializer());
		// Any earlier instance of the same class for the same account, or without one, is dropped,
		// so only the newest one receives activity results.
		for(GoogleApiProviderBase trackedProvider:activeProviders) {
			// Matches on both the concrete class and the stored account, where two null accounts
			// also match. The break is required, because continuing a for-each after removing from
			// the list would fail.
			if (trackedProvider.getClass()==getClass() && ((trackedProvider.getAccount()!=null && trackedProvider.getAccount().equals(getAccount()))
					|| (trackedProvider.getAccount()==null && getAccount()==null))){
				activeProviders.remove(trackedProvider);
				break;
			}
		}
		activeProviders.add(this);
	}

	/**
	 * Keyed by the subclass name, so each provider class stores exactly one account; null means no
	 * one is signed in.
	 */
	public String getAccount(){
		return context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE).getString("Account_"+getClass().getName(), null);
	}

	protected void setAccount(String account){
		// commit() writes synchronously, so createHttpRequestInitializer can read the new value
		// immediately afterwards.
		context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE).edit().putString("Account_"+getClass().getName(), account).commit();
	}

	protected String getWebAccessToken(){
		return context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE).getString("AccessToken_" + getClass().getName(), null);
	}

	protected void setWebAccessToken(String webAccessToken){
		context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE).edit().putString("AccessToken_" + getClass().getName(), webAccessToken).commit();
	}

	protected String getWebRefreshToken(){
		return context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE).getString("RefreshToken_" + getClass().getName(), null);
	}

	protected void setWebRefreshToken(String webRefreshToken){
		context.getSharedPreferences("GoogleApiProviders", Context.MODE_PRIVATE).edit().putString("RefreshToken_" + getClass().getName(), webRefreshToken).commit();
	}

	/**
	 * Revokes the Google grant only when unregister is true; the local account and tokens are
	 * cleared in either case.
	 */
	public void shutdown(boolean unregister) {
		if (unregister)
			revokeAccess();
		forgetAccount();
		activeProviders.remove(this);
	}

	protected abstract List<String> getScopes();

	protected abstract void createApi(HttpRequestInitializer initializer);

	/**
	 * Used after web sign-in to replace the empty placeholder account; an empty result keeps the
	 * placeholder.
	 */
	protected String queryAccountName() throws IOException {
		return "";
	}


	/**
	 * Call from each Activity's onActivityResult; every provider receives it but ignores it unless
	 * it launched the request from this same activity.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, Runnable callback) {
        for (GoogleApiProviderBase googleApiProviderBase : activeProviders) {
            googleApiProviderBase.onActivityResult0(activity, requestCode, resultCode, data, callback);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (GoogleApiProviderBase googleApiProviderBase : activeProviders) {
            googleApiProviderBase.onRequestPermissionsResult0(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Checks authorization of all providers in order, and only once all pass offers the chooser to
     * the first provider that has no account.
     */
    public static void onActivityStart(final Activity activity) {
		continueRefreshAuthorizations(activity, new Handler(), activeProviders, 0, new Runnable() {
			@Override
			public void run() {
                signInNewProvider(activity, false);
			}
		});
	}

    /**
     * Starts the chooser for at most one provider, the first in registration order whose account
     * is null.
     */
    private static void signInNewProvider(Activity activity, boolean forceAddAnother) {
        for (GoogleApiProviderBase activeProvider : activeProviders) {
            if (activeProvider.getAccount()==null){
                activeProvider.startAccountChooser(activity, forceAddAnother);
                break;
            }
        }
    }

    private boolean useNewAccountApi() {
        return !DeviceHelper.isWatch(context);
    }

    public static void onAddAccountClick(Activity activity, GoogleApiProviderBase aProvider) {
        aProvider.startAccountChooser(activity, false);
    }

    public static void onAddAccountClick(Activity activity) {
        onAddAccountClick(activity, false);
    }

    /**
     * With exactly one provider it is chosen even if already signed in; otherwise only a provider
     * without an account is offered.
     */
    public static void onAddAccountClick(Activity activity, boolean forceAddAnother) {
        if (activeProviders.size()==1)
            activeProviders.get(0).startAccountChooser(activity, forceAddAnother);
        else
            signInNewProvider(activity, forceAddAnother);
    }

    /**
     * Each step runs checkAuthorized on its own new thread and recurses for the next index only on
     * success. A failure stops the chain, and the consent screen it opened leads back here through
     * REQUEST_AUTHORIZATION_REFRESH. The callback is posted only after the last provider passes.
     * An empty list never reaches the callback.
     */
    private static void continueRefreshAuthorizations(final Activity activity, final Handler handler, final List<GoogleApiProviderBase> providers, final int index, final Runnable callback) {
        // checks the providers one after another, stopping at the first one that needs user interaction
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (providers.size() > index && providers.get(index).checkAuthorized(activity, true)) {
                    if (index < providers.size() - 1)
                        continueRefreshAuthorizations(activity, handler, providers, index + 1, callback);
                    else if (callback != null) {
                        handler.post(callback);
                    }
                }
            }
        }).start();
    }

	/**
	 * Web sign-in returns the stored access token as is; the credential path may show a
	 * failed-authorization notification and wraps auth errors in IOException.
	 */
	protected String getAccessToken() throws IOException{
		if (isWebSignIn())
			return getWebAccessToken();

		try {
			return credential.getToken();
		} catch (GoogleAuthException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A stored refresh token is what marks a provider as signed in through the web flow rather
	 * than the device account.
	 */
	private boolean isWebSignIn() {
		return getWebRefreshToken()!=null;
	}

	private HttpRequestInitializer createHttpRequestInitializer() {
		// Without an account, requests are sent unauthenticated.
		if (getAccount() == null){
			return new HttpRequestInitializer() {
				@Override
				public void initialize(HttpRequest request) throws IOException {

				}
			};
		}
		if (isWebSignIn())
			return new HttpRequestInitializer() {
				@Override
				public void initialize(final HttpRequest request) throws IOException {
					class RequestHandler implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler{
						@Override
						public void intercept(HttpRequest request) throws IOException {
							// Reads the token from preferences on every execution, so a token
							// stored by refreshAccessToken applies to the next request.
							request.getHeaders().setAuthorization("Bearer " + getWebAccessToken());
						}

						@Override
						public boolean handleResponse(HttpRequest httpRequest, HttpResponse httpResponse, boolean supportsRetry) {
							
							// Refreshes the stored token on 401 or 403 but returns false, so the
							// failed request itself is not retried.
							if (httpResponse.getStatusCode()==401 || httpResponse.getStatusCode()==403 ){
								refreshAccessToken();
							}
							return false;
						}
					}
					RequestHandler handler = new RequestHandler();
					request.setInterceptor(handler);
					request.setUnsuccessfulResponseHandler(handler);
				}
			};
		else{
			// The legacy credential serves as the initializer and fetches tokens for this account.
			credential.setSelectedAccount(new Account(getAccount(), "com.google"));
			return credential;
		}
	}

	/**
	 * Runs the network refresh on the calling thread and only logs failures, leaving the old token
	 * in place.
	 */
	protected void refreshAccessToken() {
		if (isWebSignIn()){
			try {
				setWebAccessToken(HttpOAuthHelper.getNewAccessToken(getClientId(), getClientSecret(), getWebRefreshToken()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected String getClientId() {
		return null;
	}

	protected String getClientSecret() {
		return null;
	}

	/**
	 * Builds options with the same scopes as sign-in so the client revokes this provider's grant;
	 * nothing is done when no account is stored.
	 */
	private void revokeAccess() {
		if (getAccount()!=null) {
			GoogleSignInOptions.Builder gsoBuilder =
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
							.requestEmail();
			for (String scope: getScopes()){
				gsoBuilder.requestScopes(new Scope(scope));
			}
			GoogleSignInOptions mGoogleSignInOptions = gsoBuilder.build();
			GoogleSignInClient client = GoogleSignIn.getClient(context,
					mGoogleSignInOptions);
			client.revokeAccess();
        }
    }

	private void forgetAccount() {
		setAccount(null);
		setWebRefreshToken(null);
		setWebAccessToken(null);
		// Rebuilds the API so it falls back to the unauthenticated initializer.
		createApi(createHttpRequestInitializer());
		onAuthorizedAccountChanged();

	}

	public void startAccountChooser(final Activity activity, boolean forceAddAnother) {
        // Watches use the legacy account picker; other devices use the GoogleSignIn intent.
        if (useNewAccountApi()) {
            GoogleSignInOptions.Builder gsoBuilder =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail();
            for (String scope : getScopes()) {
                gsoBuilder.requestScopes(new Scope(scope));
            }
            GoogleSignInOptions mGoogleSignInOptions = gsoBuilder.build();
            GoogleSignInClient client = GoogleSignIn.getClient(activity,
                    mGoogleSignInOptions);

            // Clears the client's current sign-in before the sign-in intent is launched.
            client.signOut();
            startActivity(activity, client.getSignInIntent(), REQUEST_ACCOUNT_PICKER_NEW_API);
        } else
        startActivity(activity, credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }
	

	private void onRequestPermissionsResult0(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// Only the provider that requested permissions continues, using the account and runnable
		// saved earlier.
		if (activity==startingActivity){
			startingActivity = null;
			if (requestCode == REQUEST_ACCOUNT_PERMISSION){
                continueSignIn(activity, selectedAccount, onSignInRunnable);
            }
		}
	}

	private void onActivityResult0(Activity activity, int requestCode, int resultCode, Intent data, final Runnable onSignIn) {
		// Clearing startingActivity makes each launched request handled once, even if the same
		// result is dispatched again.
		if (activity==startingActivity) {
			startingActivity = null;

			switch (requestCode) {
				case REQUEST_ACCOUNT_PICKER_NEW_API:
					try {
						GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
								.getResult(ApiException.class);
						String authLine = "oauth2: " + Joiner.on(' ').join(getScopes());
						// A fresh credential is created from the activity and tied to the chosen
						// GoogleSignInAccount before the token check.
						credential = new NotificationDisplayingCredential(activity, authLine);
						credential.setSelectedAccount(account.getAccount());
						continueSignIn(activity, account.getEmail(), onSignIn);
					} catch (ApiException e) {
						// Cancellation by the user is expected and not logged; other failures
						// leave the account unchanged.
						if (e.getStatusCode()!= GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
							Log.e("GSO", "Exception in sign-in result", e);
						}
					}
					break;
				case REQUEST_ACCOUNT_PICKER:
					if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
						String accountName = data.getExtras().getString(
								AccountManager.KEY_ACCOUNT_NAME);

						if (accountName != null) {
							continueSignIn(activity, accountName, onSignIn);
						}
					}
					break;
				case REQUEST_AUTHORIZATION:
					if (resultCode == Activity.RESULT_OK) {
						onAuthorizedAccountChanged();
						if (onSignIn != null) {
							onSignIn.run();
						}
					}else{
						// Declined consent clears the account and reopens the legacy picker.
						forgetAccount();
						startActivity(activity, credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
					}
					break;
				case REQUEST_AUTHORIZATION_REFRESH:
					// Restarts the whole check chain from the first provider, without the final
					// sign-in callback.
					continueRefreshAuthorizations(activity, new Handler(), activeProviders, 0, null);
					break;
				case REQUEST_WEB_SIGIN:
					if (resultCode == Activity.RESULT_OK) {
						String authCode = data.getStringExtra("EXTRA_AUTH_CODE");
						onSignInWithAuthCode(getClientId(), null, authCode, "http://localhost");
					}

			}
		}
	}

	/**
	 * Stores the account and clears any web tokens, so isWebSignIn becomes false and the
	 * credential path is used. Success callbacks only run if the token can be fetched without user
	 * interaction; otherwise checkAuthorized opens the consent screen and REQUEST_AUTHORIZATION
	 * finishes the flow.
	 */
	private void continueSignIn(final Activity activity, final String account, final Runnable onSignIn) {
        setAccount(account);
        setWebRefreshToken(null);
        setWebAccessToken(null);
        createApi(createHttpRequestInitializer());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checkAuthorized(activity, false))
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAuthorizedAccountChanged();
                            if (onSignIn != null) {
                                onSignIn.run();
                            }

                        }
                    });
            }

        }).start();
    }

	private boolean hasPermissions(String... permissions) {
	    for (String permission : permissions) {
		    if (ActivityCompat.checkSelfPermission(context, permission)!= PackageManager.PERMISSION_GRANTED)
			    return false;
	    }
	    return true;
    }

	protected abstract void onAuthorizedAccountChanged();

	/**
	 * Exchanges the auth code for tokens off the main thread; tokens.first is stored as the
	 * refresh token and tokens.second as the access token.
	 */
	private void onSignInWithAuthCode(final String clientId, final String secret, final String authCode, final String redirectUri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Pair<String, String> tokens = HttpOAuthHelper.getTokens(clientId, secret, authCode, redirectUri);
					// The empty account is a non-null placeholder, so together with the refresh
					// token it makes createHttpRequestInitializer build the bearer-token
					// initializer that queryAccountName needs.
					setAccount("");
					setWebRefreshToken(tokens.first);
					setWebAccessToken(tokens.second);
					createApi(createHttpRequestInitializer());
					String name =queryAccountName();
					if (!"".equals(name)) {
						setAccount(name);
						// The tokens are stored again together with the queried name, so the
						// account and its tokens end up written as one set.
						setWebRefreshToken(tokens.first);
						setWebAccessToken(tokens.second);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							onAuthorizedAccountChanged();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Returns true for web sign-in or when no account is stored. Otherwise it fetches a token
	 * without a notification. A user-recoverable error posts the consent screen, with the request
	 * code chosen by refreshScopeEnforcement, and returns false. Other auth and IO errors are only
	 * logged and also return false. It blocks, so it runs on worker threads.
	 */
	private boolean checkAuthorized(final Activity activity, final boolean refreshScopeEnforcement) {
		if (!isWebSignIn()) {
			try {

	    	try {
	    		if (getAccount() != null)
	    		credential.getTokenWithouthNotification();
				return true;
	    	} catch (final UserRecoverableAuthException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (refreshScopeEnforcement)
							startActivity(activity, e.getIntent(), REQUEST_AUTHORIZATION_REFRESH);
						else
							startActivity(activity, e.getIntent(), REQUEST_AUTHORIZATION);
					}
				});
			} catch (GoogleAuthException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
		}
		return true;
	}

	private void startActivity(Activity activity, Intent intent, int requestCode) {
		// Must be set before launching, because the result handlers ignore any result from an
		// activity other than this one.
		startingActivity = activity;
		activity.startActivityForResult(intent, requestCode);
	}

	private class NotificationDisplayingCredential extends GoogleAccountCredential {

		public NotificationDisplayingCredential(Context context, String scopes) {
			super(context, scopes);
		}

		@Override
		public String getToken() throws IOException, GoogleAuthException {
			// With no selected account an empty token is returned instead of calling the account
			// service.
			if (getSelectedAccountName() == null)
				return "";
			else
				try {
					return super.getToken();
				} catch (UserRecoverableAuthException e) {
					// Notifies the user that authorization failed and still rethrows, so the
					// caller sees the failure.
					FailedAuthorizationNotificationBuilder.sendNotification(context, getSelectedAccountName());
					throw e;
				}
		}

		/**
		 * Used by checkAuthorized, which shows the consent screen directly instead of a
		 * notification.
		 */
		public String getTokenWithouthNotification() throws IOException, GoogleAuthException {
			return super.getToken();
		}
	}

	/**
	 * Returns true and posts a notification that opens the app's launch activity only for web
	 * sign-in; device-account sign-in returns false with no notification.
	 */
	public boolean checkReSignInRequired(){
		if (isWebSignIn()) {
			try {
				//create a new intent to re-see the app
				PackageManager pm = context.getPackageManager();
				Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
				// A random request code keeps this PendingIntent from matching an earlier one.
				PendingIntent contentIntent = PendingIntent.getActivity(context, new Random().nextInt(), launchIntent, 0);
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// create a notification
				Notification noti = new NotificationCompat.Builder(context, "other")
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon)
						.setContentTitle(context.getResources().getString(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).labelRes))
						.setContentText(context.getResources().getString(R.string.resignin_required, getAccount()))
						.setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_SOUND)
						.setAutoCancel(true).build();

				// The fixed ID makes repeated calls replace the previous notification instead of
				// stacking.
				final int NOTIFICATION_ID = 4351;
				mNotificationManager.notify(NOTIFICATION_ID, noti);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}else{
			return false;
		}
	}
}
