/*
 * Manages one virtual card session. On construction it loads the card's details from an encrypted
 * private file, or fetches them from the server's GetCardDetails endpoint, then parses them and
 * picks either a remote CardAgentConnector or a local CardSession, and many later calls are
 * forwarded to that choice. The instance is registered in the static sessions map under API base
 * URL plus card number. A background thread delivers queued Message objects to the listener until
 * another connection replaces it in that map. requestAuth calls the server's Auth endpoint and
 * reports each failure both as an IOException message and as a queued listener message.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;

import com.ellatro.virtualcard.VirtualCardInterface.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class VirtualCardConnection
{
	/**
	 * Maps API base URL plus card number to the live connection; a newer constructor call for the
	 * same key replaces the entry, which ends the older connection's delivery thread.
	 */
	static ConcurrentHashMap<String, VirtualCardConnection> sessions;
	
    static
    {
    	sessions = new ConcurrentHashMap<String, VirtualCardConnection>();
    }

	private Context appContext;
	private VirtualCard card;
	private String cardNumber;
	private OAuthConsumer consumer;
	/**
	 * Login token sent as TOKEN in request URLs; distinct from accessToken, which comes from the
	 * card details and is what getToken returns.
	 */
	private String token;
	/**
	 * Sent as PIN in request URLs and, under encryption mode 2, hashed to form the storage key.
	 */
	private Pin pin;
	private String deviceId;
	/**
	 * Supplied by the caller or, when null, read from the card details' agent_hash field.
	 */
	private String agentHash;
	/**
	 * Read by the delivery thread for every queued message and replaceable through
	 * setMessageListener.
	 */
	VirtualCardInterface messageListener;
	/**
	 * Set from the details' agent field; after a successful constructor call exactly one of
	 * agentConnector and localAgent is non-null, and this flag says which.
	 */
	private boolean usesAgentConnector;
	private CardAgentConnector agentConnector;
	private CardSession localAgent;
	/**
	 * Derived in the constructor; names both the SharedPreferences file and the prefix of every
	 * stored file for this card.
	 */
	private String prefsName;
	private CardTransaction transaction;
	private String expiry;
	private String number;
	private String brand;
	private String accessToken;
	private String secret;
	private String brandId;
	private String description;
	private String accessUrl;
	private String logo;
	/**
	 * Raw JSON of the card details, either decrypted from storage or taken from the server's data
	 * object; saveCardDetails writes it back.
	 */
	private String cardDetailsJson;
	private String specVersion;
	
	/**
	 * Filled by enqueueMessage from any thread and drained only by the delivery thread started in
	 * the constructor.
	 */
	ConcurrentLinkedQueue<Message> messageQueue;
	
	/**
	 * Fails with NO_CARD or VIRTUAL_CARD_INTERFACE_NOT_IMPLEMENTED when vc_manager or vc_interface
	 * is null. Details fetched from the server are only held in memory here; saveCardDetails must
	 * be called to persist them.
	 */
	VirtualCardConnection(Context context, VirtualCardInterface vc_interface, VirtualCard vc_manager, String card, OAuthConsumer oauthConsumer, String tok, Pin code, String device, String agent) throws IOException
	{
		appContext = null;
		cardNumber = null;
		consumer = null;
		token = null;
		pin = null;
		deviceId = null;
		agentHash = null;
		messageListener = null;
		usesAgentConnector = false;
		agentConnector = null;
		localAgent = null;
		prefsName = null;
		transaction = null;
		expiry = null;
		number = null;
		brand = null;
		accessToken = null;
		secret = null;
		brandId = null;
		description = null;
		accessUrl = null;
		logo = null;
		cardDetailsJson = null;
		specVersion = null;
		messageQueue = new ConcurrentLinkedQueue<Message>();

		if (vc_manager != null)
		{
			if (vc_interface != null)
			{
				// Characters other than letters, digits, dot and hyphen become underscores, e.g.
				// base "a/b:" with card "12 34" gives "a_b_12_34".
				prefsName = (vc_manager.getApiBaseUrl() + card).replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
				pin = code;
				token = tok;
				consumer = oauthConsumer;
				this.card = vc_manager;
				cardNumber = card;
				appContext = context;
				deviceId = device;
				agentHash = agent;
				messageListener = vc_interface;
				
				try
				{
					// A missing file raises NO_CARD_DETAILS, which is swallowed here so the
					// details are fetched from the server below; only CRYPTO_ERROR is treated as
					// fatal.
					cardDetailsJson = readStoredCardDetails();
				}
				catch (IOException e)
				{
					if (e.getMessage().equals("CRYPTO_ERROR"))
					{
						// Undecryptable data is deleted and the encryption mode reset to 0, so the
						// next construction finds no file and fetches from the server.
						clearStoredCard();
						
						throw new IOException("CRYPTO_ERROR");
					}
				}
				
				if (cardDetailsJson == null)
				{
					fetchCardDetails();
				}
				
				// Runs before the session is registered, so a details error leaves any existing
				// session for this card in the map.
				parseCardDetails();
				
				// Putting this instance replaces any older connection for the same key; that older
				// connection's thread sees the change and ends its session.
				sessions.put(vc_manager.getApiBaseUrl() + card, this);
				// Created after registration; the transaction methods further down rely on it
				// being non-null.
				transaction = new CardTransaction(this, vc_manager, card);
				
				final String cacheKey = vc_manager.getApiBaseUrl() + card;

				// Delivers queued messages until this connection is replaced in the session map
				new Thread(new Runnable()
				{
					public void run()
					{
						// Captures the instance registered just before the thread started; the
						// loop runs while the map still holds that same instance.
						VirtualCardConnection sessionStart = sessions.get(cacheKey);
						
						while (sessionStart == sessions.get(cacheKey))
						{
							Message msg = null;
							
							// Listener callbacks therefore run on this background thread, in the
							// order the messages were enqueued.
							while ((msg = messageQueue.poll()) != null)
							{
								messageListener.virtualCardMessage(msg);
							}
							
							try
							{
								// The 1 ms pause between drains keeps the loop from spinning
								// without rest while the queue is empty.
								Thread.sleep(1L);
							}
							catch (InterruptedException e)
							{
							}
						}
						
						// Reached once the map entry for this key is replaced or removed.
						vc_manager.endSession();
					}
				}).start();
			}
			else
			{
				throw new IOException("VIRTUAL_CARD_INTERFACE_NOT_IMPLEMENTED");
			}
		}
		else
		{
			throw new IOException("NO_CARD");
		}
	}
	
	/**
	 * Returns the 16-byte MD5 digest of the modulus of an RSA key held in the Android keystore
	 * under the app's package name, creating a one-year key pair with that alias when none exists;
	 * any failure yields null. The digest stays the same only while the same key pair is kept, so
	 * a regenerated pair does not reproduce the key used for data stored under mode 1.
	 */
	private byte[] loadKeyDigest()
	{
		byte[] key = null;
		
		try
		{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

			// The AndroidKeyStore has to be loaded, with a null parameter, before its entries can
			// be read.
			ks.load(null);
			
			KeyStore.Entry keyEntry = ks.getEntry(appContext.getPackageName(), null);

			if ((keyEntry != null) && (keyEntry instanceof KeyStore.PrivateKeyEntry))
			{
	    		KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry)keyEntry;
	    		RSAPrivateKey rsaKey = (RSAPrivateKey)pke.getPrivateKey();
	    		
	    		// toByteArray gives the two's-complement form, which may carry a leading zero
	    		// byte; that exact byte sequence is what gets digested.
	    		key = MessageDigest.getInstance("MD5").digest(rsaKey.getModulus().toByteArray());
			}
			else
			{
	            Calendar start = Calendar.getInstance();
	            Calendar end = Calendar.getInstance();
	            end.add(Calendar.YEAR, 1);
	            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext)
	                .setAlias(appContext.getPackageName())
	                .setSubject(new X500Principal(String.format("CN=%s, OU=%s", appContext.getPackageName(), appContext.getPackageName())))
	                .setSerialNumber(BigInteger.ONE)
	                .setStartDate(start.getTime())
	                .setEndDate(end.getTime())
	                .build();
	            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

	            kpg.initialize(spec);
	            kpg.generateKeyPair();
				
				keyEntry = ks.getEntry(appContext.getPackageName(), null);
				
				if ((keyEntry != null) && (keyEntry instanceof KeyStore.PrivateKeyEntry))
				{
		    		KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry)keyEntry;
		    		RSAPrivateKey rsaKey = (RSAPrivateKey)pke.getPrivateKey();
		    		
		    		key = MessageDigest.getInstance("MD5").digest(rsaKey.getModulus().toByteArray());
				}
			}
		}
		catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e)
		{
		}
		catch (Throwable e)
		{
		}
		
		return key;
	}
	
	/**
	 * Copies the required fields from cardDetailsJson; if any is missing, all stored files for the
	 * card are cleared and an IOException with no message is thrown. behavior is optional and
	 * passed on as null when absent. An agent value of exactly "true" selects the
	 * CardAgentConnector, anything else a local CardSession.
	 */
	private void parseCardDetails() throws IOException
	{
		JSONObject details;
		String agent;
		
		try
		{
			details = new JSONObject(cardDetailsJson);
			agent = details.getString("agent");
			
			brand = details.getString("brand");
			brandId = details.getString("brand_id");
			description = details.getString("description");
			accessUrl = details.getString("access_url");
			logo = details.getString("logo");
			number = details.getString("number");
			expiry = details.getString("exp");
			accessToken = details.getString("token");
			secret = details.getString("secret");
			specVersion = details.getString("spec_ver");

			// A caller-supplied agent hash takes precedence over the one in the details.
			if (agentHash == null)
			{
				agentHash = details.getString("agent_hash");
			}
		}
		catch (JSONException e)
		{
			clearStoredCard();
			
			throw new IOException();
		}
			
		JSONObject tokenData = null;

		try
		{
			tokenData = (JSONObject)details.get("behavior");
		}
		catch (JSONException e)
		{
		}

		if (agent.equals("true"))
		{
			usesAgentConnector = true;
			agentConnector = new CardAgentConnector(this, card, cardNumber, tokenData, appContext, token, pin, consumer, deviceId, agentHash);
		}
		else
		{
			usesAgentConnector = false;
			localAgent = new CardSession(this, card, cardNumber);
		}
	}

	/**
	 * Sends a GET to GetCardDetails with DEVICE and whichever of CARD, PIN and TOKEN are set, each
	 * encoded as ISO-8859-1, and signs it when a consumer is set. On status "0" it stores the data
	 * object as cardDetailsJson. Status "4" is not recognised here and gives a plain IOException.
	 */
	private void fetchCardDetails() throws IOException
	{
		String response = null;
		
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			String loginUrl = card.getApiBaseUrl() + "GetCardDetails?DEVICE=" + URLEncoder.encode(deviceId, "ISO-8859-1");

			if (cardNumber != null)
			{
				loginUrl = loginUrl + "&CARD=" + URLEncoder.encode(cardNumber, "ISO-8859-1");
			}
			
			if (pin != null)
			{
				loginUrl = loginUrl + "&PIN=" + URLEncoder.encode(pin.getPin(), "ISO-8859-1");
			}
			
			if (token != null)
			{
				loginUrl = loginUrl + "&TOKEN=" + URLEncoder.encode(token, "ISO-8859-1");
			}
			
			HttpGet httpGet = new HttpGet(loginUrl);

			if (consumer != null)
			{
		        consumer.sign(httpGet);
			}
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			if (httpResponse.getStatusLine().getStatusCode() != 200)
			{
				// This IOException is caught just below and rethrown as BAD_CONNECTION, so a
				// non-200 reply and a network failure look the same to callers.
				throw new IOException();
			}
			
			response = EntityUtils.toString(httpResponse.getEntity());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IOException("BAD_PARAM");
		}
		catch (IOException e)
		{
			throw new IOException("BAD_CONNECTION");
		}
		catch (OAuthMessageSignerException e)
		{
			throw new IOException("BAD_CONSUMER");
		}
		catch (OAuthCommunicationException e)
		{
			throw new IOException("BAD_CONSUMER");
		}
		catch (OAuthExpectationFailedException e)
		{
			throw new IOException("BAD_CONSUMER");
		}
		
		JSONObject statusData;
		String statCode;
		
		try
		{
			statusData = new JSONObject(response);
			statCode = statusData.getString("status");
		}
		catch (JSONException e)
		{
			throw new IOException();
		}
		
		// The status must be exactly one character; for example "12" or an empty string falls
		// through to the generic IOException.
		if ((statCode != null) && (statCode.length() == 1))
		{
			byte code = (byte)statCode.toCharArray()[0];
			
			switch (code)
			{
				case 49: // 1
					throw new IOException("BAD_CREDENTIAL");

				case 50: // 2
					throw new IOException("BAD_DEVICE");

				case 51: // 3
					throw new IOException("NO_CARD");

				case 53: // 5
					throw new IOException("NO_PIN");

				case 54: // 6
					throw new IOException("BAD_PIN");

				case 48: // 0
					break;

				default:
					throw new IOException();
			}
		}
		else
		{
			throw new IOException();
		}
		
		try
		{
			// data must be a JSON object; its serialised text is what parseCardDetails and
			// saveCardDetails later use.
			cardDetailsJson = ((JSONObject)statusData.get("data")).toString();
		}
		catch (JSONException e)
		{
			throw new IOException();
		}
	}
	
	/**
	 * Decrypts the details file with the mode held in the encrypt preference, which is 0 when
	 * never set. A missing or empty file gives NO_CARD_DETAILS, and decryption problems surface as
	 * CRYPTO_ERROR.
	 */
	private String readStoredCardDetails() throws IOException
	{
		SharedPreferences p = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		byte[] fileData = readStoredFile(prefsName + "_cardDetails", p.getInt("encrypt", 0));
		
		if (fileData == null)
		{
			throw new IOException("NO_CARD_DETAILS");
		}
		
		// Decodes with the platform default charset, matching the getBytes call in
		// saveCardDetails.
		return new String(decryptData(fileData, p.getInt("encrypt", 0)));
	}
	
	/**
	 * Tests for existence by opening the app-private file and closing it again; only
	 * FileNotFoundException counts as absent.
	 */
	static boolean fileExists(String fileName, Context context, int encType)
	{
		switch (encType & 0xF0)
		{
			case 0x10:
				if (fileName.endsWith("_agent") == true)
				{
				}
				break;
		}
		
		FileInputStream f = null;
		
		try
		{
			f = context.openFileInput(fileName);
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		finally
		{
			if (f != null)
			{
				try
				{
					f.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return true;
	}
	
	private void deleteStoredFile(String fileName, int encType)
	{
		switch (encType & 0xF0)
		{
			case 0x10:
				if (fileName.endsWith("_agent") == true)
				{
				}
				break;
		}
		
		appContext.deleteFile(fileName);
	}

	/**
	 * The old mode is read before being reset to 0 because deleteStoredFile receives it;
	 * afterwards saveCardDetails writes unencrypted until the mode is set again. The blocked flag
	 * in the same preferences is left unchanged.
	 */
	void clearStoredCard()
	{
		SharedPreferences p = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		int encType = p.getInt("encrypt", 0);
		
		e.putInt("encrypt", 0);
		// commit writes synchronously, so the reset mode is stored before the files are removed.
		e.commit();
		
		deleteStoredFile(prefsName + "_cardDetails", encType);
		deleteStoredFile(prefsName + "_agent", encType);
		deleteStoredFile(prefsName + "_agentData", encType);
		deleteStoredFile(prefsName + "_agentOdex", encType);
	}

	/**
	 * Encrypts the current details with the stored mode and overwrites the details file. Under
	 * modes 2 or 3 the file can only be read back while the same PIN or token secret is set.
	 */
	void saveCardDetails() throws IOException
	{
		SharedPreferences p = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		byte[] cardData = cardDetailsJson.getBytes();
		
		cardData = encryptData(cardData, p.getInt("encrypt", 0));
		writeStoredFile(prefsName + "_cardDetails", cardData, p.getInt("encrypt", 0));
	}

	/**
	 * isBusy and the capability getters below forward to whichever implementation parseCardDetails
	 * chose.
	 */
	boolean isBusy()
	{
		return (usesAgentConnector == true) ? agentConnector.isBusy() : localAgent.isBusy();
	}

	AidRegistration getAidRegistration()
	{
		return (usesAgentConnector == true) ? agentConnector.getAidRegistration() : localAgent.createPaymentRegistration();
	}

	boolean getAllowNfcTransactions()
	{
		return (usesAgentConnector == true) ? agentConnector.getAllowNfcTransactions() : localAgent.getAllowNfcTransactions();
	}

	boolean getAllowSocketTransactions()
	{
		return (usesAgentConnector == true) ? agentConnector.getAllowSocketTransactions() : localAgent.getAllowSocketTransactions();
	}

	boolean getAllowSoftTransactions()
	{
		return (usesAgentConnector == true) ? agentConnector.getAllowSoftTransactions() : localAgent.getAllowSoftTransactions();
	}

	/**
	 * Agent-only operation: for a local CardSession card it fails with NO_CLASS_FOUND, as do
	 * closeConnection, sync, resetAgent, persistState, transceive, approve and deliverMessage.
	 */
	void openConnection() throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.startTransceiver();
		}
		else
		{
			throw new IOException("NO_CLASS_FOUND");
		}
	}

	void closeConnection() throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.stopTransceiver();
		}
		else
		{
			throw new IOException("NO_CLASS_FOUND");
		}
	}

	void sync() throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.persistAgentInstance();
		}
		else
		{
			throw new IOException("NO_CLASS_FOUND");
		}
	}

	void resetAgent() throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.resetStore();
		}
		else
		{
			throw new IOException("NO_CLASS_FOUND");
		}
	}

	/**
	 * IOExceptions from the agent connector are dropped here and in the two notify methods that
	 * follow, so these notifications never throw.
	 */
	void notifyTransactionFinished()
	{
		if (usesAgentConnector == false)
		{
			localAgent.endTransaction();
		}
		else
		{
			try
			{
				agentConnector.notifyTransactionFinished();
			}
			catch (IOException e)
			{
			}
		}
	}

	void notifyTransactionStarted()
	{
		if (usesAgentConnector == false)
		{
			localAgent.startTransaction();
		}
		else
		{
			try
			{
				agentConnector.notifyTransactionStarted();
			}
			catch (IOException e)
			{
			}
		}
	}

	void notifySentApdu()
	{
		if (usesAgentConnector == false)
		{
			localAgent.flagCacheRequired();
		}
		else
		{
			try
			{
				agentConnector.notifySentApdu();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Returns a new LocalDatabase on each call, or null when no card number was given.
	 */
	LocalDatabase getLocalDatabase()
	{
		return (cardNumber != null) ? new LocalDatabase(appContext, cardNumber) : null;
	}

	CardAgentConnector getAgentConnector()
	{
		return agentConnector;
	}

	/**
	 * Calls the Auth endpoint in the same way as fetchCardDetails, adds TRANSACT=1 when transact
	 * is set, and enqueues a listener message before each failure throw. On the local CardSession
	 * path it loads the trans value into the session and returns null. On the agent path it
	 * returns the ip, ssl_port and auth values, all of which must be present.
	 */
	AuthResult requestAuth(boolean transact) throws IOException
	{
		String response = null;
		// Marks the non-200 case so the IOException handler below rethrows it unchanged instead of
		// enqueueing a second, connection-failure message.
		boolean serverError = false;
		
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			String loginUrl = card.getApiBaseUrl() + "Auth?DEVICE=" + URLEncoder.encode(deviceId, "ISO-8859-1");

			if (cardNumber != null)
			{
				loginUrl = loginUrl + "&CARD=" + URLEncoder.encode(cardNumber, "ISO-8859-1");
			}
			
			if (transact == true)
			{
				loginUrl = loginUrl + "&TRANSACT=" + URLEncoder.encode("1", "ISO-8859-1");
			}
			
			if (pin != null)
			{
				loginUrl = loginUrl + "&PIN=" + URLEncoder.encode(pin.getPin(), "ISO-8859-1");
			}
			
			if (token != null)
			{
				loginUrl = loginUrl + "&TOKEN=" + URLEncoder.encode(token, "ISO-8859-1");
			}
			
			HttpGet httpGet = new HttpGet(loginUrl);
			
			if (consumer != null)
			{
		        consumer.sign(httpGet);
			}
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			if (httpResponse.getStatusLine().getStatusCode() != 200)
			{
				enqueueMessage(new Message(card, cardNumber, "remote server error", (short) 11, null));
				serverError = true;
				// Thrown with no message, so callers see a null message while the listener
				// receives code 11.
				throw new IOException();
			}
			
			response = EntityUtils.toString(httpResponse.getEntity());
		}
		catch (UnsupportedEncodingException e)
		{
			enqueueMessage(new Message(card, cardNumber, "parameter error", (short) 21, null));
			throw new IOException("BAD_PARAM");
		}
		catch (IOException e)
		{
			if (serverError)
			{
				throw e;
			}
			
			enqueueMessage(new Message(card, cardNumber, "no connection is available", (short) 8, null));
			throw new IOException("BAD_CONNECTION");
		}
		catch (OAuthMessageSignerException e)
		{
			enqueueMessage(new Message(card, cardNumber, "consumer data not valid", (short) 20, null));
			throw new IOException("BAD_CONSUMER");
		}
		catch (OAuthCommunicationException e)
		{
			enqueueMessage(new Message(card, cardNumber, "consumer data not valid", (short) 20, null));
			throw new IOException("BAD_CONSUMER");
		}
		catch (OAuthExpectationFailedException e)
		{
			enqueueMessage(new Message(card, cardNumber, "consumer data not valid", (short) 20, null));
			throw new IOException("BAD_CONSUMER");
		}
		
		JSONObject authData;
		String statCode;
		
		try
		{
			authData = new JSONObject(response);
			statCode = authData.getString("status");
		}
		catch (JSONException e)
		{
			enqueueMessage(new Message(card, cardNumber, "unknown error", (short) 9, null));
			throw new IOException();
		}
		
		if ((statCode != null) && (statCode.length() == 1))
		{
			byte code = (byte)statCode.toCharArray()[0];
			
			switch (code)
			{
				case 49: // 1
				{
					enqueueMessage(new Message(card, cardNumber, "credential data is incorrect", (short) 3, null));
					throw new IOException("BAD_CREDENTIAL");
				}

				case 50: // 2
				{
					enqueueMessage(new Message(card, cardNumber, "device does not match in database", (short) 4, null));
					throw new IOException("BAD_DEVICE");
				}

				case 51: // 3
				{
					enqueueMessage(new Message(card, cardNumber, "no card match in database", (short) 5, null));
					throw new IOException("NO_CARD");
				}

				case 52: // 4
				{
					enqueueMessage(new Message(card, cardNumber, "remote socket error", (short) 6, null));
					throw new IOException("SOCKET_ERR");
				}

				case 53: // 5
				{
					enqueueMessage(new Message(card, cardNumber, "no pin in database", (short) 7, null));
					throw new IOException("NO_PIN");
				}

				case 54: // 6
				{
					enqueueMessage(new Message(card, cardNumber, "incorrect pin", (short) 22, null));
					throw new IOException("BAD_PIN");
				}

				case 48: // 0
				{
					break;
				}

				default:
				{
					enqueueMessage(new Message(card, cardNumber, "unknown error", (short) 9, null));
					throw new IOException();
				}
			}
		}
		else
		{
			enqueueMessage(new Message(card, cardNumber, "unknown error", (short) 9, null));
			throw new IOException();
		}
		
		JSONObject result = null;
		
		try
		{
			result = (JSONObject)authData.get("data");
		}
		catch (JSONException e)
		{
			enqueueMessage(new Message(card, cardNumber, "unknown error", (short) 9, null));
			throw new IOException();
		}
		
		if (usesAgentConnector == false)
		{
			try
			{
				// A missing trans value keeps whatever card data the session already held, and
				// loadCache then uses that.
				localAgent.setCardData((String)result.get("trans"));
			}
			catch (JSONException e)
			{
			}
			
			localAgent.loadCache(localAgent.getCardData());
		}
		else
		{
			String ip = null;
			
			try
			{
				ip = (String)result.get("ip");
			}
			catch (JSONException e)
			{
				enqueueMessage(new Message(card, cardNumber, "no card match in database", (short) 5, null));
				throw new IOException("NO_CARD");
			}
			
			int sslPort = -1;
			
			try
			{
				// ssl_port must be a JSON string holding a decimal integer, e.g. "443" gives 443;
				// a missing or non-numeric value is reported as NO_CARD.
				sslPort = Integer.parseInt((String)result.get("ssl_port"));
			}
			catch (JSONException e)
			{
				enqueueMessage(new Message(card, cardNumber, "no card match in database", (short) 5, null));
				throw new IOException("NO_CARD");
			}
			catch (NumberFormatException e)
			{
				enqueueMessage(new Message(card, cardNumber, "no card match in database", (short) 5, null));
				throw new IOException("NO_CARD");
			}
			
			String data = null;
			
			try
			{
				data = (String)result.get("auth");
			}
			catch (JSONException e)
			{
				enqueueMessage(new Message(card, cardNumber, "no card match in database", (short) 5, null));
				throw new IOException("NO_CARD");
			}
			
			// An auth value shorter than 48 characters is rejected in the same way as a missing
			// card.
			if (data.length() < 48)
			{
				enqueueMessage(new Message(card, cardNumber, "no card match in database", (short) 5, null));
				throw new IOException("NO_CARD");
			}
			
			return new AuthResult(this, data, ip, sslPort);
		}
		
		// Reached only on the local CardSession path.
		return null;
	}

	void persistState(int encryptionMode) throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.persistState(encryptionMode);
		}
		else
		{
			throw new IOException("NO_CLASS_FOUND");
		}
	}

	/**
	 * The new PIN is used by later requests and by mode 2 encryption, and is pushed to the agent
	 * connector when one exists; setToken and setDeviceId follow the same pattern.
	 */
	void setPin(Pin code)
	{
		pin = code;
		
		if (agentConnector != null)
		{
			agentConnector.setPin(pin);
		}
	}

	/**
	 * processSoftPcd and startNfcTransaction hand their work to the CardTransaction built for this
	 * card.
	 */
	void processSoftPcd(SoftPcd softPcd) throws IOException
	{
		transaction.startSoftTransaction(softPcd);
	}

	void transceive(TransceiveData requestData) throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.transceive(requestData);
		}
		else
		{
			throw new IOException("NO_CLASS_FOUND");
		}
	}

	/**
	 * May be called from any thread; the listener sees the message later, on the delivery thread.
	 */
	synchronized void enqueueMessage(Message msg)
	{
		messageQueue.add(msg);
	}

	/**
	 * The delivery thread reads this field for each message, so the new listener receives the
	 * messages drained after the change.
	 */
	void setMessageListener(VirtualCardMessaging listener)
	{
		messageListener = listener;
	}

	void startNfcTransaction(ApduChannel channel) throws IOException
	{
		transaction.startNfcTransaction(channel);
	}

	/**
	 * Routes a command to the local session's response path or to the agent connector, passing the
	 * transaction and origin through unchanged.
	 */
	void transmit(CardTransaction transaction, byte[] command, short origin) throws IOException
	{
		if (usesAgentConnector == false)
		{
			localAgent.sendResponse(transaction, command, origin);
		}
		else
		{
			agentConnector.processApdu(transaction, command, origin);
		}
	}

	void setToken(String tok)
	{
		token = tok;
		
		if (agentConnector != null)
		{
			agentConnector.setToken(token);
		}
	}

	void notifyApproval(String message, boolean urgent, ApprovalData data)
	{
		enqueueMessage(new Message(card, cardNumber, message, (short) 24, urgent, data));
	}

	/**
	 * Overwrites the app-private file with data exactly as given; any encryption is applied by the
	 * caller beforehand, as in saveCardDetails. Open and write errors reach the caller, while
	 * close errors are ignored.
	 */
	void writeStoredFile(String fileName, byte[] data, int encType) throws IOException
	{
		FileOutputStream f = null;
		
		switch (encType & 0xF0)
		{
			case 0x10:
				if (fileName.endsWith("_agent") == true)
				{
				}
				break;
		}

		try
		{
			f = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);			
			f.write(data);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (f != null)
			{
				try
				{
					f.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Forwarded in the same way as setPin; the consumer also signs later requests and supplies the
	 * key for mode 3 encryption.
	 */
	void setConsumer(OAuthConsumer oauthConsumer)
	{
		consumer = oauthConsumer;
		
		if (agentConnector != null)
		{
			agentConnector.setConsumer(consumer);
		}
	}

	void approve(boolean ok, ApprovalData data) throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.requestApproval(ok, data);
		}
		else
		{
			throw new IOException("NO_CLASS_FOUND");
		}
	}

	/**
	 * Reads the whole app-private file in chunks of up to 64000 bytes and grows the result by
	 * copying after each read. Returns null when the file is missing, empty, or fails before any
	 * bytes arrive.
	 */
	byte[] readStoredFile(String fileName, int encType)
	{
		FileInputStream f = null;
		byte[] data = null;
		
		switch (encType & 0xF0)
		{
			case 0x10:
				if (fileName.endsWith("_agent") == true)
				{
				}
				break;
		}

		try
		{
			f = appContext.openFileInput(fileName);
			
			byte[] buffer = new byte[64000];
			
			int i = 0;
			
			while ((i = f.read(buffer, 0, buffer.length)) != -1)
			{
				// data stays null until the first successful read, which is what makes an empty
				// file return null.
				if (data == null)
				{
					data = new byte[0];
				}
				
				byte[] tempData = new byte[data.length + i];
				
				System.arraycopy(data, 0, tempData, 0, data.length);
				System.arraycopy(buffer, 0, tempData, data.length, i);
				
				data = tempData;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (f != null)
			{
				try
				{
					f.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return data;
	}
	
	/**
	 * The low nibble of encType picks the key: 0 returns the data unchanged, 1 uses the keystore
	 * digest, 2 the MD5 of the PIN and 3 the MD5 of the consumer token secret. Any other value, or
	 * a missing key source, fails with CRYPTO_ERROR. Output is DESede in CBC mode with PKCS5
	 * padding, so 20 bytes become 24 and 16 become 24.
	 */
	byte[] encryptData(byte[] data, int encType) throws IOException
	{
		MessageDigest md5;
		
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		
		byte[] key = null;
		
		// Only the low four bits are compared, so for example encType 0x12 selects the PIN key.
		switch (encType & 0x0F)
		{
			case 0: // No encryption
				return data;
			
			case 1: // Encrypt using a digest of the device key pair
				key = loadKeyDigest();
				
				if (key == null)
				{
					throw new IOException("CRYPTO_ERROR");
				}
				
				break;
			
			case 2: // Encrypt using pin
				if ((pin == null) || (pin.getPin() == null))
				{
					throw new IOException("CRYPTO_ERROR");
				}
				
				// getBytes uses the platform default charset, so decryption must see the same PIN
				// text encoded the same way.
				key = md5.digest(pin.getPin().getBytes());
				
				break;
			
			case 3: // Encrypt using consumer
				if ((consumer == null) || (consumer.getTokenSecret() == null))
				{
					throw new IOException("CRYPTO_ERROR");
				}
				
				key = md5.digest(consumer.getTokenSecret().getBytes());
				
				break;
				
			default:
				throw new IOException("CRYPTO_ERROR");
		}
		
		// The 16-byte MD5 key fills bytes 0 to 15, and its first 8 bytes are copied again into 16
		// to 23, giving the 24 bytes DESedeKeySpec needs.
		byte[] tripleDesKey = new byte[24];

		System.arraycopy(key, 0, tripleDesKey, 0, key.length);
		System.arraycopy(key, 0, tripleDesKey, key.length, tripleDesKey.length - key.length);
		
		try
		{
			DESedeKeySpec keySpec = new DESedeKeySpec(tripleDesKey);
			SecretKey triKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
			Cipher desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			// The IV is fixed, so decryptData has to build the identical IV for the round trip to
			// work.
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			desCipher.init(Cipher.ENCRYPT_MODE, triKey, ivSpec);
			
			return desCipher.doFinal(data);
		}
		catch (InvalidKeyException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (InvalidKeySpecException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (NoSuchPaddingException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (IllegalBlockSizeException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (BadPaddingException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
	}
	
	CardSession getLocalAgent()
	{
		return localAgent;
	}

	void setDeviceId(String device)
	{
		deviceId = device;
		
		if (agentConnector != null)
		{
			agentConnector.setDeviceId(deviceId);
		}
	}

	/**
	 * Mirrors encryptData with the same key selection, key expansion and IV. A wrong key usually
	 * shows up as BadPaddingException and is reported as CRYPTO_ERROR, which the constructor
	 * answers by clearing the stored data.
	 */
	byte[] decryptData(byte[] fileData, int encType) throws IOException
	{
		MessageDigest md5;
		
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		
		byte[] key = null;
		
		switch (encType & 0x0F)
		{
			case 0: // No encryption
				return fileData;
			
			case 1: // Decrypt using a digest of the device key pair
				key = loadKeyDigest();
				
				if (key == null)
				{
					throw new IOException("CRYPTO_ERROR");
				}
				
				break;
			
			case 2: // Decrypt using pin
				if ((pin == null) || (pin.getPin() == null))
				{
					throw new IOException("CRYPTO_ERROR");
				}
				
				key = md5.digest(pin.getPin().getBytes());
				
				break;
			
			case 3: // Decrypt using consumer
				if ((consumer == null) || (consumer.getTokenSecret() == null))
				{
					throw new IOException("CRYPTO_ERROR");
				}
				
				key = md5.digest(consumer.getTokenSecret().getBytes());
				
				break;
				
			default:
				throw new IOException("CRYPTO_ERROR");
		}
		
		byte[] tripleDesKey = new byte[24];

		System.arraycopy(key, 0, tripleDesKey, 0, key.length);
		System.arraycopy(key, 0, tripleDesKey, key.length, tripleDesKey.length - key.length);
		
		try
		{
			DESedeKeySpec keySpec = new DESedeKeySpec(tripleDesKey);
			SecretKey triKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
			Cipher desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
			desCipher.init(Cipher.DECRYPT_MODE, triKey, ivSpec);
			
			return desCipher.doFinal(fileData);
		}
		catch (InvalidKeyException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (InvalidKeySpecException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (NoSuchPaddingException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (IllegalBlockSizeException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (BadPaddingException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new IOException("CRYPTO_ERROR");
		}
	}
	
	void deliverMessage(String message) throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.startMessageDelivery(message);
		}
		else
		{
			throw new IOException("NO_CLASS_FOUND");
		}
	}
	
	/**
	 * Transaction state queries and setTransactionFailed go to the CardTransaction created in the
	 * constructor.
	 */
	boolean isTransactionEnded()
	{
		return transaction.isEnded();
	}

	short getTransactionStatus()
	{
		return transaction.getStatus();
	}

	boolean isTransactionStarted()
	{
		return transaction.isStarted();
	}

	void setTransactionFailed()
	{
		transaction.setStatus((short)0x0010);
	}
	
	void markBusy()
	{
		if (usesAgentConnector == true)
		{
			agentConnector.markBusy();
		}
		else
		{
			localAgent.markBusy();
		}
	}
	
	void markNotBusy()
	{
		if (usesAgentConnector == true)
		{
			agentConnector.markNotBusy();
		}
		else
		{
			localAgent.markIdle();
		}
	}
	
	/**
	 * The flag is stored in the card's preferences, so isBlocked reports it across connections and
	 * app restarts until markUnblocked clears it; listeners also receive code 13.
	 */
	void markBlocked()
	{
		SharedPreferences.Editor e = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		
		e.putBoolean("blocked", true);
		e.commit();
		
		enqueueMessage(new Message(card, cardNumber, "card started a remote transaction", (short) 13, null));
	}

	void markUnblocked()
	{
		SharedPreferences.Editor e = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		
		e.putBoolean("blocked", false);
		e.commit();
		
		enqueueMessage(new Message(card, cardNumber, "card finished a remote transaction", (short) 14, null));
	}
	
	/**
	 * Defaults to false when the flag was never written.
	 */
	boolean isBlocked()
	{
		return appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("blocked", false);
	}
	
	/**
	 * Activation is forwarded to whichever implementation was chosen; unlike the agent-only
	 * methods, the local path is supported here and in endPolling.
	 */
	void startPolling() throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.activateCard();
		}
		else
		{
			localAgent.activate();
		}
	}
	
	void endPolling() throws IOException
	{
		if (usesAgentConnector == true)
		{
			agentConnector.deactivateCard();
		}
		else
		{
			localAgent.deactivate();
		}
	}
	
	String getDeviceId()
	{
		return deviceId;
	}
	
	String getCardNumber()
	{
		return cardNumber;
	}
	
	String getExpiry()
	{
		return expiry;
	}
	
	/**
	 * number comes from the card details, while getCardNumber returns the identifier the
	 * connection was opened with.
	 */
	String getNumber()
	{
		return number;
	}
	
	String getBrand()
	{
		return brand;
	}
	
	/**
	 * Returns accessToken from the card details, not the login token passed to the constructor.
	 */
	String getToken()
	{
		return accessToken;
	}
	
	String getSecret()
	{
		return secret;
	}
	
	String getBrandId()
	{
		return brandId;
	}
	
	String getAccessUrl()
	{
		return accessUrl;
	}
	
	String getLogo()
	{
		return logo;
	}
	
	String getSpecVersion()
	{
		return specVersion;
	}
	
	/**
	 * Returns either the caller's value or the one read from agent_hash in parseCardDetails.
	 */
	String getAgentHash()
	{
		return agentHash;
	}
	
	String getDescription()
	{
		return description;
	}
}
