package com.ellatro.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ellatro.cardemu.CardEmu;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Signs the user in with OAuth 1.0a: gets a request token, opens the authorize page in the
 * browser, takes the verifier from the callback intent and gets the access token. The consumer
 * goes to CardEmu and the activity that asked is started again with its extras and auth=true.
 */
public class PrepareRequestTokenActivity extends Activity {
	static final String CONSUMER_KEY = "tapp-consumer-key";
	static final String CONSUMER_SECRET = "tapp-consumer-secret";
	static final String REQUEST_URL = "https://www.cardwallet.example/oauth/request_token";
	static final String ACCESS_URL = "https://www.cardwallet.example/oauth/access_token";
	static final String AUTHORIZE_URL = "https://www.cardwallet.example/oauth/authorize";
	static final String CALLBACK_URL = "x-payflow://signed_in_tapp";

	/**
	 * Kept while the browser has the user: the callback may come to a new instance.
	 */
	static OAuthConsumer consumer = null;
	static OAuthProvider provider = null;
	static Bundle callerExtras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isCallback(getIntent())) {
			consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
			provider = new CommonsHttpOAuthProvider(REQUEST_URL, ACCESS_URL, AUTHORIZE_URL);
			callerExtras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
			new OAuthTask(this, null).execute();
		} else {
			onNewIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (isCallback(intent) && consumer != null) {
			new OAuthTask(this, intent.getData().getQueryParameter(OAuth.OAUTH_VERIFIER)).execute();
		}
	}

	private static boolean isCallback(Intent intent) {
		return intent.getData() != null && intent.getData().toString().startsWith(CALLBACK_URL);
	}

	/**
	 * The request token's authorize page goes to the browser.
	 */
	void openAuthorizePage(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
	}

	/**
	 * Signed in: the consumer goes to CardEmu and the activity that asked starts again.
	 */
	void signedIn() {
		CardEmu.getInstance().setOauthConsumer(consumer);
		try {
			Intent intent = new Intent(this, Class.forName(callerExtras.getString("activity")));
			intent.putExtras(callerExtras);
			intent.putExtra("auth", true);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
		}
		consumer = null;
		finish();
	}
}
