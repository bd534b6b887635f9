package com.ellatro.cardemu;

import com.ellatro.virtualcard.Pin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One card-service command: its JSON is POSTed as DATA to the service's base URL plus the
 * command's name, with TOKEN and PIN when given and signed with the consumer when given. A failure
 * is an IOException whose message is the code the tasks handle. Requests are equal by their data.
 */
public final class ApiRequest {
	static final String API_BASE_URL = "https://www.cardservice.example/accounts/";

	private final JSONObject requestData;
	private JSONObject response = null;

	public ApiRequest(JSONObject requestData) {
		this.requestData = requestData;
	}

	public JSONObject getRequestData() {
		return requestData;
	}

	/**
	 * The "data" of the last answer, null before a successful send.
	 */
	public JSONObject getResponse() {
		return response;
	}

	public void sendWithPinAndConsumer(Pin pin, OAuthConsumer consumer) throws IOException {
		send(null, pin, consumer);
	}

	public void sendWithConsumer(OAuthConsumer consumer) throws IOException {
		send(null, null, consumer);
	}

	public void sendWithTokenAndPin(String token, Pin pin) throws IOException {
		send(token, pin, null);
	}

	private void send(String token, Pin pin, OAuthConsumer consumer) throws IOException {
		String answer;
		try {
			HttpPost post = new HttpPost(API_BASE_URL + requestData.getString("command"));
			List<NameValuePair> params = new ArrayList<NameValuePair>(3);
			if (token != null) {
				params.add(new BasicNameValuePair("TOKEN", token));
			}
			if (pin != null) {
				params.add(new BasicNameValuePair("PIN", pin.getPin()));
			}
			params.add(new BasicNameValuePair("DATA", requestData.toString()));
			post.setEntity(new UrlEncodedFormEntity(params));
			if (consumer != null) {
				consumer.sign(post);
			}
			HttpResponse httpResponse = new DefaultHttpClient().execute(post);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				throw new IOException();
			}
			answer = EntityUtils.toString(httpResponse.getEntity());
		} catch (JSONException e) {
			throw new IOException("BAD_PARAM");
		} catch (UnsupportedEncodingException e) {
			throw new IOException("BAD_PARAM");
		} catch (IOException e) {
			throw new IOException("BAD_CONNECTION");
		} catch (OAuthException e) {
			throw new IOException("BAD_CONSUMER");
		}
		JSONObject status;
		try {
			status = new JSONObject(answer);
		} catch (JSONException e) {
			throw new IOException();
		}
		// Status codes as VirtualCardConnection reads them.
		switch (status.optString("status")) {
			case "0":
				response = status.optJSONObject("data") != null ? status.optJSONObject("data") : new JSONObject();
				break;
			case "1":
				throw new IOException("BAD_CREDENTIAL");
			case "2":
				throw new IOException("BAD_DEVICE");
			case "3":
				throw new IOException("NO_CARD");
			case "5":
				throw new IOException("NO_PIN");
			case "6":
				throw new IOException("BAD_PIN");
			default:
				throw new IOException();
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ApiRequest && ((ApiRequest) o).requestData.toString().equals(requestData.toString());
	}

	@Override
	public int hashCode() {
		return requestData.toString().hashCode();
	}
}
