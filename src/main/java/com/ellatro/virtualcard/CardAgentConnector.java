/*
 * Binds one virtual card to a card agent. The constructor either uses the built-in NoOpAgent with
 * supplied persistent data, or reads agent code from the store (downloading it when absent),
 * optionally checks its MD5 against a given hash, loads it through a DexClassLoader and keeps the
 * first class that extends Agent. The instance is restored from serialized preferences when
 * present, and creation continues on a CardCreateTask thread. Each lifecycle call starts a task
 * thread kept in its own Thread field and is refused with CLASS_BUSY while the earlier thread of
 * that kind is alive. persistState writes code, ODEX and the serialized instance under storageKey
 * with an encrypt flag kept in SharedPreferences, and fetchPersistentData and sendPersistentData
 * exchange state with the card's server.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javacard.framework.APDU;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardAgentConnector {
	/**
	 * Set once the constructor finds a class assignable to Agent, or NoOpAgent. initAgent resets
	 * it to null on any reflective failure, and every task checks it before invoking anything.
	 */
	Class<?> agentClass = null;		// Agent class
	/**
	 * The object that tasks invoke by reflection; it is restored from preferences in the
	 * constructor or set through setInstance.
	 */
	Object agentInstance = null;	// Agent instance
	
	private CardTransceiver transceiver = null;	// Transceiver
	
	VirtualCardConnection store = null;	// Store connection
	VirtualCard card = null;	// Card
	private String cardName = null;	// Card name
	
	APDU apdu = null;	// APDU buffer
	/**
	 * Only markBusy and markNotBusy change this, and each also posts the matching message.
	 */
	private boolean busy = false;	// Busy indicator

	
	Context context = null;	// Application context
	private Pin pin = null;	// Card pin
	private String token = null;	// Agent token
	private OAuthConsumer consumer = null;	// Card consumer
	/**
	 * Holds serialized agent instances as Base64 strings keyed by the agent class's canonical
	 * name. The constructor and CardCreateTask test this key to choose between restoring and
	 * installing.
	 */
	DataSource prefs = null;	// Agent preferences
	
	private String deviceId = null;	// Device id
	/**
	 * Raw agent code, read from the store or downloaded; persistState writes it back under the
	 * "_agent" suffix.
	 */
	private byte[] agentData = null;	// Agent code
	/**
	 * Replaced in the constructor by the contents of the ODEX file the loader produced, so
	 * persistState stores the optimized form.
	 */
	private byte[] odexData = null;		// Agent ODEX
	/**
	 * Prefix for the stored file names and name of the SharedPreferences file that holds the
	 * "encrypt" flag.
	 */
	private String storageKey = null;	// Storage key
	
	// Threads for lifecycle functions
	Thread apduThread = null;
	/**
	 * Each thread field guards one lifecycle call: its starter refuses with CLASS_BUSY while the
	 * thread is alive, and the matching task sets the field back to null when it ends.
	 */
	Thread disconnectThread = null;
	Thread activateThread = null;
	Thread deactivateThread = null;
	Thread transactionFinishedThread = null;
	Thread transactionStartedThread = null;
	Thread sentApduThread = null;
	Thread approvalThread = null;
	Thread messageThread = null;
	
	/*****************************************************************
	 * CONSTRUCTOR
	 * @throws IOException
	 * Throws exceptions for:
	 * BAD_CONSUMER, BAD_PARAM, BAD_CONNECTION, CRYPTO_ERROR, BAD_DEVICE,
	 * BAD_HASH, BAD_FILE_HANDLE, INIT_ERROR, CLASS_NOT_FOUND
	 *****************************************************************/

	CardAgentConnector(VirtualCardConnection my_store, 
    VirtualCard myCard,
    String myCardName,
    JSONObject myPersistentData,
    Context myContext, 
    String myToken, 
    Pin myPin,
    OAuthConsumer myConsumer,
    String myDeviceId,
    String hash) throws IOException {

		// Construction ends with the agent class chosen and creation started on another thread.
		// Every failure surfaces as an IOException whose message is one of the listed codes, and
		// several of them clear the stored card first.
		FileInputStream odexReader = null;
		
		// Setup local variables
		this.store = my_store;
		
		// Characters other than letters, digits, dot and hyphen become underscores, so base URL
		// "api/v1/" with card name "my card" gives the key "api_v1_my_card".
		storageKey = (myCard.getApiBaseUrl() + myCardName).replaceAll(
				"[^a-zA-Z0-9\\.\\-]", "_");
		this.cardName = myCardName;
		this.card = myCard;
		this.context = myContext;
		this.pin = myPin;
		this.token = myToken;
		this.consumer = myConsumer;
		this.deviceId = myDeviceId;

		// Supplied persistent data skips loading code: the built-in NoOpAgent is used, and
		// CardCreateTask installs and initializes it with that data.
		if (myPersistentData != null) {
			// Use the local agent class with the supplied persistent data
			agentClass = NoOpAgent.class;
			transceiver = new CardTransceiver(this);
			apdu = new APDU();
			try {
				prefs = new DataSource(this);
			} catch (IOException e) {
				agentClass = null;
				throw new IOException("INIT_ERROR");
			}
			startCreation(myPersistentData);
		} else {
			// Try to pull agent data from local store
			try {
				// readAgent throws NO_AGENT when nothing is stored. That skips readAgentOdex and
				// leaves both arrays null, so the code is downloaded below. Only CRYPTO_ERROR
				// aborts here, after the stored card is cleared.
				agentData = readAgent();
				odexData = readAgentOdex();
			} catch (IOException e) {
				if (e.getMessage().equals("CRYPTO_ERROR")) {
					store.clearStoredCard();
					throw new IOException("CRYPTO_ERROR");
				}
			}

			if (agentData == null) {
				// Fetch agent code
				String myURLString;
				// Starts at HTTP_OK, so an IOException raised before any response code is read
				// maps to BAD_CONNECTION. A failure after a non-200 code maps to BAD_DEVICE.
				int responseCode = HttpURLConnection.HTTP_OK;

				try {
					// Each query value is URL-encoded as ISO-8859-1. The registration id comes
					// from obtainClientId, which may register with GCM on first use.
					myURLString = card.getApiBaseUrl() + "GetSpec?DEVICE="
							+ URLEncoder.encode(deviceId, "ISO-8859-1");
					myURLString += "&REG_ID="
							+ URLEncoder.encode(obtainClientId(context),
									"ISO-8859-1");
					if (cardName != null) {
						myURLString += "&CARD="
								+ URLEncoder.encode(cardName, "ISO-8859-1");
					}
					if (myPin != null) {
						myURLString += "&PIN="
								+ URLEncoder
										.encode(myPin.getPin(), "ISO-8859-1");
					}
					if (token != null) {
						myURLString += "&TOKEN="
								+ URLEncoder.encode(token, "ISO-8859-1");
					}

					// With a consumer set, signpost's sign(String) returns the URL with OAuth
					// parameters added, and that replaces the unsigned URL.
					if (myConsumer != null) {
						myURLString = myConsumer.sign(myURLString);
					}
				} catch (UnsupportedEncodingException e) {
					throw new IOException("BAD_PARAM");
				} catch (OAuthMessageSignerException e) {
					throw new IOException("BAD_CONSUMER");
				} catch (OAuthCommunicationException e) {
					throw new IOException("BAD_CONSUMER");
				} catch (OAuthExpectationFailedException e) {
					throw new IOException("BAD_CONSUMER");
				}

				InputStream in = null;
				try {
					URL url = new URL(myURLString);
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					responseCode = urlConnection.getResponseCode();
					in = urlConnection.getInputStream();

					try {
						byte[] buffer = new byte[4096];
						byte[] toAppend;
						byte[] tmpBuf = new byte[0];
						byte[] tmpData;
						int y;
						int totalSize = 0;

						// Each pass copies tmpBuf and the new chunk into a fresh array; for
						// example, reads of 4096 and then 100 bytes give arrays of 4096 and then
						// 4196 bytes.
						while ((y = in.read(buffer)) != -1) {
							totalSize = tmpBuf.length;
							toAppend = new byte[y];

							System.arraycopy(buffer, 0, toAppend, 0, y);

							tmpData = new byte[tmpBuf.length + toAppend.length];

							System.arraycopy(tmpBuf, 0, tmpData, 0, tmpBuf.length);
							System.arraycopy(toAppend, 0, tmpData, totalSize,
									toAppend.length);

							tmpBuf = tmpData;
						}
						agentData = tmpBuf;
					} finally {
						if (in != null) {
							in.close();
						}
					}
				} catch (IOException e) {
					if (responseCode != 200) {
						throw new IOException("BAD_DEVICE");
					} else {
						throw new IOException("BAD_CONNECTION");
					}
				}
			}

			// hash must be the lowercase 32-character hex MD5 of agentData; a mismatch clears the
			// stored card and fails with BAD_HASH.
			if (hash != null) {
				String md5String = null;
				MessageDigest md = null;
				try {
					md = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					throw new IOException("BAD_HASH");
				}

				byte[] digest = md.digest(agentData);
				// Signum 1 makes the digest read as positive. toString(16) drops leading zeros, so
				// a digest starting with byte 0x0A gives 31 hex characters and gets one "0"
				// prefixed below.
				BigInteger bigInt = new BigInteger(1, digest);
				md5String = bigInt.toString(16);

				// Now we need to zero pad it if you actually want the full 32
				// chars.
				while (md5String.length() < 32) {
					md5String = "0" + md5String;
				}

				// Throw error if hash doesn't match
				if (!md5String.equals(hash)) {
					store.clearStoredCard();
					throw new IOException("BAD_HASH");
				}
			}

			// Construct temp files for agent code
			File agentCode = null;
			try {
				// Both temp files are created in the app cache dir. deleteOnExit is a fallback;
				// after loading they are also deleted explicitly.
				agentCode = File.createTempFile("tmp", ".jar", 
						myContext.getCacheDir());
				agentCode.deleteOnExit();
			} catch (IOException e) {
				throw new IOException("BAD_FILE_HANDLE");
			}

			// Construct temp files for agent ODEX
			File odex = null;
			try {
				odex = File.createTempFile("tmp", ".odex", 
						myContext.getCacheDir());
				odex.deleteOnExit();
			} catch (IOException e) {
				throw new IOException("BAD_FILE_HANDLE");
			}

			// Write data to temporary files

			FileOutputStream fos = null;

			try {
				try {
					fos = new FileOutputStream(agentCode);
					fos.write(agentData, 0, agentData.length);
					fos.close();
					
					// The ODEX file is written only when a stored ODEX was read. Otherwise it
					// stays empty until loadDex writes its optimized output there.
					if (odexData != null) {
						fos = new FileOutputStream(odex);
						fos.write(odexData, 0, odexData.length);
						fos.close();
					}
				} catch (FileNotFoundException e) {
					try {
						agentCode.delete();
						odex.delete();
					} finally {
						if (fos != null) {
							fos.close();
						}
					}
					throw new IOException("BAD_FILE_HANDLE");
				} catch (IOException e) {
					try {
						agentCode.delete();
						odex.delete();
					} finally {
						if (fos != null) {
							fos.close();
						}
					}
					throw new IOException("BAD_FILE_HANDLE");
				}
			} finally {
				if (fos != null) {
					fos.close();
				}
			}

			DexFile dexFile;
			try {
				// Load the stored ODEX if there is one, otherwise the agent
				// code
				if (odexData != null) {
					// With a stored ODEX, the ODEX file is both source and output. Otherwise
					// loadDex optimizes the agent jar into the ODEX path.
					dexFile = DexFile.loadDex(odex.getAbsolutePath(),
							odex.getAbsolutePath(), 0);
				} else {
					dexFile = DexFile.loadDex(agentCode.getAbsolutePath(),
							odex.getAbsolutePath(), 0);
				}

				// Reads the resulting ODEX back so odexData holds what persistState will store. An
				// empty file leaves odexData null, because the array is only allocated on the
				// first chunk.
				odexReader = new FileInputStream(odex);

				// Rebuild byte array from generated ODEX file

				byte[] buffer = new byte[64000];
				byte[] toAppend;
				byte[] tmpBuf = new byte[0];
				byte[] tmpData;
				int y;

				odexData = null;

				while ((y = odexReader.read(buffer, 0, buffer.length)) != -1) {
					if (odexData == null) {
						odexData = new byte[0];
					}
					toAppend = new byte[y];

					System.arraycopy(buffer, 0, toAppend, 0, y);

					tmpBuf = odexData;
					tmpData = new byte[tmpBuf.length + toAppend.length];

					System.arraycopy(tmpBuf, 0, tmpData, 0, tmpBuf.length);
					System.arraycopy(toAppend, 0, tmpData,
							tmpBuf.length, toAppend.length);

					tmpBuf = tmpData;

					odexData = tmpBuf;
				}
			} catch (IOException e) {
				agentCode.delete();
				odex.delete();
				store.clearStoredCard();
				throw new IOException("CLASS_NOT_FOUND");
			} finally {
				if (odexReader != null) {
					odexReader.close();
				}
			}

			// ------------------------------- //
			// INITIALIZE PROPRIETARY CLASS(ES)
			// ------------------------------- //

			DexClassLoader tmpLoader = new DexClassLoader(
					agentCode.getAbsolutePath(), 
					myContext.getCacheDir().getAbsolutePath(), 
					null, myContext.getClassLoader());

			// Walks the class names in the dex. The first class that loads and is assignable to
			// Agent is kept and the loop stops; classes that fail to load or deserialize are
			// skipped with agentClass cleared.
			Enumeration<String> entries = dexFile.entries();

			while (entries.hasMoreElements()) {
				try {
					agentClass = tmpLoader.loadClass(entries.nextElement());

					// Continue looping if class does not extend Agent (i.e.
					// not the sought agent class)
					if (!Agent.class.isAssignableFrom(agentClass)) {
						agentClass = null;
						continue;
					}

					transceiver = new CardTransceiver(this);

					apdu = new APDU();
					try {
						prefs = new DataSource(this);
					} catch (IOException e) {
						agentClass = null;
						agentCode.delete();
						odex.delete();
						store.clearStoredCard();
						throw new IOException("INIT_ERROR");
					}

					// Check to see whether the agent has a
					// persistent
					// instance available
					if (prefs
							.getString(agentClass.getCanonicalName(), null) != null) {
						byte[] buffer = Base64.decode(prefs.getString(
								agentClass.getCanonicalName(), null),
								Base64.DEFAULT);
						ByteArrayInputStream bis = new ByteArrayInputStream(
								buffer);
						ObjectInputStream in = new ClassLoaderObjectInputStream(
								this, bis, tmpLoader);
						agentInstance = in.readObject();
						in.close();

						initAgent(null);
					}

					// Runs whether or not an instance was restored; CardCreateTask installs a new
					// instance only when no saved one exists.
					startCreation(null);
					break;
				} catch (ClassNotFoundException e) {
					agentClass = null;
					continue;
				} catch (NoClassDefFoundError e) {
					agentClass = null;
					continue;
				} catch (IOException e) {
					agentClass = null;
					continue;
				}
			}

			dexFile.close();

			// Clean up temporary files
			agentCode.delete();
			odex.delete();

			// No agent class was found in the scan, so the stored card is cleared and construction
			// fails with INIT_ERROR.
			if (agentClass == null) {
				store.clearStoredCard();
				throw new IOException("INIT_ERROR");
			}
		}
	}

	/**
	 * Client ids are cached in the "GcmData" preferences per notification sender id, so cards with
	 * different sender ids keep separate registrations.
	 */
	private String readClientId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("GcmData",
				Context.MODE_PRIVATE);
		return prefs.getString(
				"client_id_" + card.getNotificationSenderId(), null);
	}

	/**
	 * Progress and error reports from the task classes go through this method to the store's
	 * message queue, tagged with this card and card name.
	 */
	void sendMessage(String message, short code, Exception exception) {
		VirtualCardInterface.Message msg = new VirtualCardInterface.Message(card,
				this.cardName, message, code, exception);
		store.enqueueMessage(msg);
	}

	/**
	 * Calls the agent's init(VirtualCardConnection, JSONObject) by reflection. Any failure,
	 * including a missing class or instance, clears both fields so later tasks report errors
	 * instead of invoking, and surfaces as INIT_ERROR.
	 */
	void initAgent(JSONObject persistentData) throws IOException {
		try {
			if (agentClass == null || agentInstance == null) {
				agentClass = null;
				agentInstance = null;
				throw new IOException("INIT_ERROR");
			}

			Class<?>[] args = new Class[2];
			args[0] = VirtualCardConnection.class;
			args[1] = JSONObject.class;

			agentClass.getMethod("init", args).invoke(agentInstance,
					store, persistentData);
		} catch (IllegalAccessException e) {
			agentClass = null;
			agentInstance = null;
			throw new IOException("INIT_ERROR");
		} catch (NoSuchMethodException e) {
			agentClass = null;
			agentInstance = null;
			throw new IOException("INIT_ERROR");
		} catch (InvocationTargetException e) {
			agentClass = null;
			agentInstance = null;
			throw new IOException("INIT_ERROR");
		} catch (IllegalArgumentException e) {
			agentClass = null;
			agentInstance = null;
			throw new IOException("INIT_ERROR");
		} catch (SecurityException e) {
			agentClass = null;
			agentInstance = null;
			throw new IOException("INIT_ERROR");
		}
	}

	private void saveClientId(String clientId, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("GcmData",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("client_id_" + card.getNotificationSenderId(), clientId);
		edit.commit();
	}

	/**
	 * Lets tasks report an APDU result without checking for a null callback themselves.
	 */
	final void notifyCallback(CardTransaction callback, 
			                  byte[] response, 
			                  boolean transactionSuccess, 
			                  IOException error) {
		if (callback != null) {
			callback.setResponse(response, transactionSuccess, error);
		}
	}
	
	/**
	 * Uses the cached id when one exists and only otherwise registers with GCM, caching the new
	 * id. Registration errors propagate as IOException.
	 */
	private String obtainClientId(Context context) throws IOException {
		String clientId = readClientId(context);

		if (clientId == null) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging
					.getInstance(context);
			clientId = gcm.register(card.getNotificationSenderId());

			saveClientId(clientId, context);
		}

		return clientId;
	}

	/**
	 * Creation runs asynchronously and may still be in progress when the constructor returns.
	 */
	private void startCreation(JSONObject persistentData) {
		new Thread(new CardCreateTask(this, persistentData)).start();
	}
	
	/**
	 * Serializes the agent instance and stores it under the "_agentData" suffix, encrypted with
	 * the current encrypt flag.
	 */
	private void writeAgentData() throws IOException {
		int encrypt = 0;
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(byteStream);
		oos.writeObject(this.agentInstance);
		oos.close();
		
		// Load agent data with current encryption status
		readAgent();
		SharedPreferences settings = 
				context.getSharedPreferences(storageKey, 
						Context.MODE_PRIVATE);
		encrypt = settings.getInt("encrypt", 0);
		
		store.writeStoredFile(
				storageKey + "_agentData", 
				store.encryptData(
						byteStream.toByteArray(), 
						encrypt),
				encrypt);
	}

	/**
	 * Reads back what writeAgentData stored. A missing file throws NO_AGENT_DATA, and decryption
	 * uses the same flag the file was read with.
	 */
	private byte[] readAgentData() throws IOException {
		byte[] buffer = null;
		SharedPreferences settings = 
				context.getSharedPreferences(storageKey, 
						Context.MODE_PRIVATE);
		buffer = store.readStoredFile(
				storageKey + "_agentData", 
				settings.getInt("encrypt", 0));
		
		if (buffer == null) {
			throw new IOException("NO_AGENT_DATA");
		}
		
		buffer = store.decryptData(
				buffer, 
				settings.getInt("encrypt", 0));

		return buffer;
	}
	
	/**
	 * Missing stored code throws NO_AGENT, which the constructor treats as a signal to download
	 * the code.
	 */
	private byte[] readAgent() throws IOException {
		byte[] buffer = null;
		SharedPreferences settings = context
				.getSharedPreferences(storageKey, Context.MODE_PRIVATE);

		buffer = store.readStoredFile(storageKey + "_agent", settings.getInt(
				"encrypt", 0));

		if (buffer == null) {
			throw new IOException("NO_AGENT");
		}

		buffer = store.decryptData(buffer,
				settings.getInt("encrypt", 0));

		return buffer;
	}
	
	/**
	 * Unlike the other readers, a missing ODEX is not an error and yields null.
	 */
	private byte[] readAgentOdex() throws IOException {
		byte[] buffer = null;

		SharedPreferences settings = context
				.getSharedPreferences(storageKey, Context.MODE_PRIVATE);

		buffer = store.readStoredFile(storageKey + "_agentOdex", settings
				.getInt("encrypt", 0));

		if (buffer != null) {
			buffer = store.decryptData(buffer,
					settings.getInt("encrypt", 0));
		}

		return buffer;
	}
	
	/**
	 * With an agent class loaded, returns local state as {canonicalName: {type:
	 * "java.lang.String", value: Base64 of the stored instance}}. Otherwise, or when the local
	 * data can't be read, it asks the server.
	 */
	JSONObject fetchPersistentData() {
		try {
			JSONObject json = null;
			JSONObject result = null;
			
			// Check for local agent instance
			if (agentClass != null) {
				try {
					json = new JSONObject();
					JSONObject element = new JSONObject();
					element.put("type", String.class.getCanonicalName());
					element.put("value", 
							Base64.encodeToString(
									this.readAgentData(), 
									Base64.DEFAULT));
					json.put(agentClass.getCanonicalName(), element);
					return json;
				} catch (JSONException e) { } catch (IOException e) {
					// Only CRYPTO_ERROR aborts. Other read failures, such as NO_AGENT_DATA, fall
					// through to the server request.
					if (e.getMessage().equals("CRYPTO_ERROR")) {
						store.clearStoredCard();
						throw new IOException("CRYPTO_ERROR");
					}
				}
			}
			
			// -------------------------------------------------------
			// ATTEMPT TO GET LATEST STATE INFO FROM REMOTE SERVER
			// -------------------------------------------------------

			HttpClient httpclient = null;
			HttpGet httpget = null;
			HttpResponse response = null;
			String myURLString = "";
			String responseString = "";

			// Setup HTTP request data

			try {
				httpclient = new DefaultHttpClient();
				// Sends the same query fields as the code download except the registration id; the
				// HttpGet itself is signed when a consumer is set.
				myURLString = card.getApiBaseUrl() + "GetPersistentData?DEVICE="
						+ URLEncoder.encode(deviceId, "ISO-8859-1");
				if (cardName != null) {
					myURLString += "&CARD="
							+ URLEncoder.encode(cardName, "ISO-8859-1");
				}
				if (pin != null) {
					myURLString += "&PIN="
							+ URLEncoder.encode(pin.getPin(), "ISO-8859-1");
				}
				if (token != null) {
					myURLString += "&TOKEN="
							+ URLEncoder.encode(token, "ISO-8859-1");
				}

				httpget = new HttpGet(myURLString);

				if (consumer != null) {
					consumer.sign(httpget);
				}

				response = httpclient.execute(httpget);

				// A non-200 status, like any transport failure, becomes BAD_CONNECTION through the
				// catch below.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException();
				} else {
					responseString = EntityUtils.toString(response.getEntity());
				}
			} catch (UnsupportedEncodingException e) {
				throw new IOException("BAD_PARAM");
			} catch (IOException e) {
				throw new IOException("BAD_CONNECTION");
			} catch (OAuthMessageSignerException e) {
				throw new IOException("BAD_CONSUMER");
			} catch (OAuthCommunicationException e) {
				throw new IOException("BAD_CONSUMER");
			} catch (OAuthExpectationFailedException e) {
				throw new IOException("BAD_CONSUMER");
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}

			try {
				JSONObject r = new JSONObject(responseString);
				String status = r.getString("status");
				// The status must be one character. Code 0x30 is the only value that lets the
				// method return; 0x31, 0x32, 0x33, 0x35 and 0x36 map to the named errors, and any
				// other value fails without a message.
				if (status == null || status.length() != 1) {
					throw new IOException();
				}
				byte statusCode = (byte) status.toCharArray()[0];
				if (statusCode == 0x31) {
					throw new IOException("BAD_CREDENTIAL");
				} else if (statusCode == 0x32) {
					throw new IOException("BAD_DEVICE");
				} else if (statusCode == 0x35) {
					throw new IOException("NO_PIN");
				} else if (statusCode == 0x36) {
					throw new IOException("BAD_PIN");
				} else if (statusCode == 0x33) {
					throw new IOException("NO_CARD");
				} else if (statusCode != 0x30) {
					throw new IOException();
				}
				
				try {
					// A missing "data" field leaves result null, and null is what the method then
					// returns.
					result = (JSONObject) r.get("data");
				} catch (JSONException e) { }

				return result;
			} catch (JSONException e) {
				throw new IOException();
			}
		} catch (IOException e) {
			// The method does not declare IOException, so sneakyThrow rethrows it unchecked;
			// callers still receive the IOException with its code as the message.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Encodes encryptionMode into the stored encrypt flag. The low nibble picks 0, 1, 2 or 3, and
	 * the STORE_IN_SE bit in the high nibble adds 0x10; for example, ENCRYPT_WITH_TOKEN_SECRET
	 * combined with STORE_IN_SE gives 0x13.
	 */
	void persistState(int encryptionMode) throws IOException {
		int encrypt = 0;
		
		// Reject serialization request if instance is not available
		if (agentInstance == null) {
			throw new IOException("SAVE_STATE_LOCAL_ERROR");
		}
		
		// Reject serialization request if class is not available
		if (agentClass == null) {
			throw new IOException("SAVE_STATE_LOCAL_ERROR");
		}
		
		// Update settings
		
		SharedPreferences settings = 
				context.getSharedPreferences(storageKey, 
						Context.MODE_PRIVATE);
		
		// Adjust encryption settings
		
		switch (encryptionMode & 0xF) {
		case Agent.NO_ENCRYPTION:
			break;
		case Agent.ENCRYPT_WITH_ANDROID_KEY_STORE_KEY:
			encrypt |= 1;
			break;
		case Agent.ENCRYPT_WITH_PIN_OR_TOKEN_SECRET:
			// The PIN-based value 2 is used only when a PIN string is set; otherwise the flag
			// becomes 3, the same as ENCRYPT_WITH_TOKEN_SECRET.
			if (pin != null && pin.getPin() != null) {
				encrypt |= 2;
			} else {
				encrypt |= 3;
			}
			break;
		case Agent.ENCRYPT_WITH_TOKEN_SECRET:
			encrypt |= 3;
			break;
		default:
			// An unknown low nibble fails before any setting or file is written.
			throw new IOException("CRYPTO_ERROR");
		}
		
		// High-nibble values other than 0 and STORE_IN_SE add nothing to the flag.
		switch (encryptionMode & 0xF0) {
		case 0:
			break;
		case Agent.STORE_IN_SE:
			encrypt |= 0x10;
			break;
		}
		
		// The flag is committed before writing, because the read methods take it from these
		// settings to decode the files later.
		settings.edit().putInt("encrypt", encrypt).commit();
		
		// Write data
		store.writeStoredFile(
				storageKey + "_agent", 
				store.encryptData(agentData, encrypt), 
				encrypt);
		store.writeStoredFile(
				storageKey + "_agentOdex", 
				store.encryptData(odexData, encrypt), 
				encrypt);
		writeAgentData();
		store.saveCardDetails();
	}
	
	void setPin(Pin newPin) {
		// Set instance pin
		this.pin = newPin;
	}

	void transceive(TransceiveData data) throws IOException {
		transceiver.transceive(data);
	}

	void processApdu( 
			CardTransaction transaction, 
		    byte[] data, 
		    short origin) throws IOException {
		// Reject APDU request if previous operation is still in progress
		if (apduThread != null && apduThread.isAlive()) {
			throw new IOException("CLASS_BUSY");
		}

		apduThread = new Thread(new CardApduTask(this, transaction, data, origin));
		apduThread.start();
	}

	void setToken(String newToken) {
		this.token = newToken;
	}

	void setConsumer(OAuthConsumer newConsumer) {
		this.consumer = newConsumer;
	}

	/**
	 * Posts the JSON state as form data to SetPersistentData. Each failure both enqueues a message
	 * and throws the matching code.
	 */
	void sendPersistentData(JSONObject state) throws IOException {
		try {
			HttpClient client = null;
			HttpPost post = null;
			HttpResponse response = null;
			String responseString = "";
			
			// States whose JSON text exceeds 64000 characters are refused before any request is
			// made.
			if (state.toString().length() > 64000) {
				throw new IOException("DATA_LENGTH_ERROR");
			}
			
			try {
				client = new DefaultHttpClient();
				post = new HttpPost(card.getApiBaseUrl()
						+ "SetPersistentData");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						5);

				if (token != null) {
					nameValuePairs.add(new BasicNameValuePair("TOKEN", token));
				}
				if (pin != null) {
					nameValuePairs.add(new BasicNameValuePair("PIN", pin.getPin()));
				}

				if (cardName != null) {
					nameValuePairs.add(new BasicNameValuePair("CARD", cardName));
				}
				nameValuePairs.add(new BasicNameValuePair("DEVICE", deviceId));

				if (state != null) {
					nameValuePairs.add(new BasicNameValuePair("DATA",
							state.toString()));
				}
				
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				if (consumer != null) {
					consumer.sign(post);
				}

				response = client.execute(post);

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
							 this.card,
							 this.cardName,
							  "remote server error", 
							   (short) 11, 
							   null);
					store.enqueueMessage(msg);
					throw new IOException("BAD_CREDENTIAL");
				} else {
					responseString = EntityUtils.toString(response.getEntity());
				}
			} catch (IOException e) {
				// BAD_CREDENTIAL from the status check above passes through unchanged. Without
				// this check, the catch would turn it into BAD_CONNECTION and post a second
				// message.
				if ("BAD_CREDENTIAL".equals(e.getMessage())) {
					throw e;
				}
				VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
						 this.card,
						 this.cardName,
						  "no connection is available", 
						   (short) 8, 
						   null);
				store.enqueueMessage(msg);
				throw new IOException("BAD_CONNECTION");
			} catch (OAuthMessageSignerException e) {
				VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
						 this.card,
						 this.cardName,
						  "consumer data not valid", 
						   (short) 20, 
						   null);
				store.enqueueMessage(msg);
				throw new IOException("BAD_CONSUMER");
			} catch (OAuthCommunicationException e) {
				VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
						this.card, 
						this.cardName,
						 "consumer data not valid", 
						  (short) 20, 
						  null);
				store.enqueueMessage(msg);
				throw new IOException("BAD_CONSUMER");
			} catch (OAuthExpectationFailedException e) {
				VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
						this.card, 
						this.cardName,
						 "consumer data not valid", 
						  (short) 20, 
						  null);
				store.enqueueMessage(msg);
				throw new IOException("BAD_CONSUMER");
			} finally {
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}

			// Uses the same status mapping as fetchPersistentData, with 0x30 the only accepted
			// value, but posts a message for each case.
			try {
				JSONObject r = new JSONObject(responseString);
				String status = r.getString("status");
				if (status == null || status.length() != 1) {
					VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
							this.card, 
							this.cardName,
							 "unknown error", 
							  (short) 9, 
							  null);
					store.enqueueMessage(msg);
					
					throw new IOException();
				}
				byte statusCode = (byte) status.toCharArray()[0];
				if (statusCode == 0x31) {
					VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
							this.card, 
							this.cardName,
							 "credential data is incorrect", 
							  (short) 3, 
							  null);
					store.enqueueMessage(msg);
					
					throw new IOException("BAD_CREDENTIAL");
				} else if (statusCode == 0x32) {
					VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
							this.card, 
							this.cardName,
							 "device does not match in database", 
							  (short) 4, 
							  null);
					store.enqueueMessage(msg);
					
					throw new IOException("BAD_DEVICE");
				} else if (statusCode == 0x35) {
					VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
							this.card, 
							this.cardName,
							 "no pin in database", 
							  (short) 7, 
							  null);
					store.enqueueMessage(msg);
					
					throw new IOException("NO_PIN");
				} else if (statusCode == 0x36) {
					VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
							this.card, 
							this.cardName,
							 "incorrect pin", 
							  (short) 22, 
							  null);
					store.enqueueMessage(msg);
					
					throw new IOException("BAD_PIN");
				} else if (statusCode == 0x33) {
					VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
							this.card, 
							this.cardName,
							 "no card match in database", 
							  (short) 5, 
							  null);
					store.enqueueMessage(msg);
					
					throw new IOException("NO_CARD");
				} else if (statusCode != 0x30) {
					VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
							this.card, 
							this.cardName,
							 "unknown error", 
							  (short) 9, 
							  null);
					store.enqueueMessage(msg);
					
					throw new IOException();
				}
			} catch (JSONException e) {
				VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
						this.card, 
						this.cardName,
						 "unknown error", 
						  (short) 9, 
						  null);
				store.enqueueMessage(msg);
				
				throw new IOException();
			}
		} catch (IOException e) {
			// The method declares IOException, so this rethrows the same exception unchanged.
			throw sneakyThrow(e);
		}
	}

	void requestApproval(boolean approval, ApprovalData data) throws IOException {
		if (approvalThread != null && approvalThread.isAlive()) {
			throw new IOException("CLASS_BUSY");
		}
		
		approvalThread = 
				new Thread(
						new CardApprovalTask(
								this, approval, data));
		approvalThread.start();
	}

	AuthResult getStoreConfig() throws IOException {
		return store.requestAuth(false);
	}

	void setDeviceId(String newDeviceId) {
		this.deviceId = newDeviceId;
	}

	void startTransceiver() throws IOException {
		transceiver.start();
	}

	void startMessageDelivery(String message) throws IOException {
		if (messageThread != null && messageThread.isAlive()) {
			throw new IOException("CLASS_BUSY");
		}
		
		messageThread = new Thread(new CardMessageTask(this, message));
		messageThread.start();
	}
	
	void stopTransceiver() throws IOException {
		transceiver.stop();
	}
	
	AidRegistration getAidRegistration() {
		// These getters cast agentInstance to Agent and need an instance to be set.
		return ((Agent) agentInstance).getAidRegistration();
	}

	boolean getAllowNfcTransactions() {
		return ((Agent) agentInstance).getAllowNfcTransactions();
	}

	boolean getAllowSocketTransactions() {
		return ((Agent) agentInstance).getAllowSocketTransactions();
	}

	boolean getAllowSoftTransactions() {
		return ((Agent) agentInstance).getAllowSoftTransactions();
	}

	boolean isBusy() {
		return busy;
	}
	
	void markBusy() {
		// The flag and the message are always set together, so listeners see every busy change.
		this.busy = true;
		VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
				 this.card,
				 this.cardName,
				 "card is busy", 
				 (short) 1, 
				 null);
		store.enqueueMessage(msg);
	}
	
	void markNotBusy() {
		this.busy = false;
		VirtualCardInterface.Message msg = new VirtualCardInterface.Message(
				 this.card,
				 this.cardName,
				  "card is not busy", 
				  (short) 2, 
				  null);
		store.enqueueMessage(msg);
	}
	
	/**
	 * Saves the instance under the class's canonical name, the key the constructor reads to
	 * restore it and CardCreateTask checks before installing.
	 */
	void persistAgentInstance() throws IOException {
		// Reject serialization request if instance is not available
		if (agentInstance == null) {
			throw new IOException("INIT_ERROR");
		}
	
		// Reject serialization request if class is not available
		if (agentClass == null) {
			throw new IOException("INIT_ERROR");
		}
		
		// Save instance to preferences
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(byteStream);
	
		oos.writeObject(agentInstance);
		oos.close();
		
		Editor ed = prefs.edit();
		ed.put(agentClass
				.getCanonicalName(), Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT));
		ed.commit();
	}
	
	/**
	 * Clears the stored card, but only when an agent class and instance are loaded; otherwise it
	 * throws INIT_ERROR.
	 */
	void resetStore() throws IOException {
		// Reject serialization request if instance is not available
		if (agentInstance == null) {
			throw new IOException("INIT_ERROR");
		}
		
		// Reject serialization request if class is not available
		if (agentClass == null) {
			throw new IOException("INIT_ERROR");
		}
		
		store.clearStoredCard();
	}
	
	void notifyDisconnected() throws IOException {
		if (disconnectThread != null && disconnectThread.isAlive()) {
			throw new IOException("CLASS_BUSY");
		}
		
		disconnectThread = new Thread(new CardDisconnectTask(this));
		disconnectThread.start();
		
	}

	void activateCard() throws IOException {
		if (activateThread != null && activateThread.isAlive()) {
			throw new IOException("CLASS_BUSY");
		}
		
		activateThread = new Thread(new CardActivateTask(this));
		activateThread.start();
	}

	void deactivateCard() throws IOException {
		if (deactivateThread != null && deactivateThread.isAlive()) {
			throw new IOException("CLASS_BUSY");
		}
		
		deactivateThread = new Thread(new CardDeactivateTask(this));
		deactivateThread.start();
	}
	
	void notifyTransactionFinished() throws IOException {
		if (transactionFinishedThread != null && 
				transactionFinishedThread.isAlive()) {
			throw new IOException("CLASS_BUSY");
		}
		
		transactionFinishedThread = 
				new Thread(new CardTransactionFinishedTask(this));
		transactionFinishedThread.start();
	}
	
	void notifyTransactionStarted() throws IOException {
		if (transactionStartedThread != null && 
				transactionStartedThread.isAlive()) {
			throw new IOException("CLASS_BUSY");
		}
		
		transactionStartedThread = 
				new Thread(new CardTransactionStartedTask(this));
		transactionStartedThread.start();
	}
	
	void notifySentApdu() throws IOException {
		if (sentApduThread != null && 
				sentApduThread.isAlive()) {
			throw new IOException("CLASS_BUSY");
		}
		
		sentApduThread = 
				new Thread(new CardSentApduTask(this));
		sentApduThread.start();
	}
	
	/**
	 * Sets the agent instance.
	 */
	public void setInstance(Object agentInstance) {
		// Public, so it can be called from outside this package; the instance set here is what the
		// tasks invoke and what the persist methods serialize.
		this.agentInstance = agentInstance;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable is thrown as it is. The
		// RuntimeException return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
