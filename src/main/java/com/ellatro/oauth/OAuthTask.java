package com.ellatro.oauth;

import android.os.AsyncTask;

import oauth.signpost.exception.OAuthException;

/**
 * One leg of the sign-in off the UI thread: without a verifier the request token (its authorize
 * page URL is the result), with one the access token.
 */
class OAuthTask extends AsyncTask<Void, Void, String> {
	final PrepareRequestTokenActivity owner;
	final String verifier;

	OAuthTask(PrepareRequestTokenActivity owner, String verifier) {
		this.owner = owner;
		this.verifier = verifier;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			if (verifier == null) {
				return PrepareRequestTokenActivity.provider.retrieveRequestToken(
						PrepareRequestTokenActivity.consumer, PrepareRequestTokenActivity.CALLBACK_URL);
			}
			PrepareRequestTokenActivity.provider.retrieveAccessToken(PrepareRequestTokenActivity.consumer, verifier);
			return PrepareRequestTokenActivity.consumer.getToken();
		} catch (OAuthException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			owner.finish();
		} else if (verifier == null) {
			owner.openAuthorizePage(result);
		} else {
			owner.signedIn();
		}
	}
}
