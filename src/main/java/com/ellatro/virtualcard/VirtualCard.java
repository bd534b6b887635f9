/*
 * Represents one stored payment card on the device and forwards its operations to a
 * VirtualCardConnection session. The public constructors check their required arguments and open
 * the session at once through startSession. The package-private constructor, which
 * VirtualCardBuilder uses, only resolves credentials against the static defaults and builds an
 * OAuth consumer; it leaves session null until load() is called. Static setters install
 * process-wide defaults that any card built later falls back to when an argument is null. Most
 * accessors throw "CARD HAS NOT BEEN LOADED" while session is null, and CredentialSetter pushes
 * new credentials into both the card and its live session.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Represents a credit card or some other payment or authentication credential.
 */
public class VirtualCard {
	/**
	 * These static defaults are shared by every instance. Pin, token and OAuth defaults are copied
	 * when a card is constructed, so changing them later does not alter a card already built.
	 * getApiBaseUrl and getNotificationSenderId read their defaults on each call whenever the
	 * instance value is null.
	 */
	private static Pin defaultPin = null;
    private static String defaultConsumerKey = null;
    private static String defaultConsumerSecret = null;
    private static String defaultAccessToken = null;
    private static String defaultTokenSecret = null;
	private static Context defaultContext = null;
	private static VirtualCardMessaging defaultMessaging = null;
	private static String defaultNotificationSenderId = "YOUR_NOTIFICATION_SENDER_ID";
	private static String defaultApiBaseUrl = "https://www.cardservice.example/accounts/";

	/**
	 * Null until startSession runs and again after endSession; nearly every public method checks
	 * it first.
	 */
	VirtualCardConnection session;

    private String virtualCardId;
    private Context context;
    private String virtualCardAgentHash;
    private String notificationSenderId;
    private String apiBaseUrl;
    String walletAccessToken;
    OAuthConsumer consumer;
    String deviceHardwareId;
    Pin walletPin;
	VirtualCardInterface virtualCardInterface;
	VirtualCard self = this;

	/**
	 * Minimal form that requires only the context, interface and id; consumer, token, pin and
	 * device id reach the connection as null. Arguments are checked in the order shown, and the
	 * first null one throws an IOException carrying a code string.
	 */
	public VirtualCard(Context cx, VirtualCardInterface vci, String id) throws IOException {
		if(cx == null) throw new IOException("CONTEXT_REQUIRED");
		if(id == null) throw new IOException("ID_REQUIRED");
		if(vci == null) throw new IOException("INTERFACE_REQUIRED");
		startSession(cx, vci, id, null, null, null, null, null);
	}

    /**
     * Consumer form with an agent hash. In every consumer form the access-token argument to
     * startSession is null, while pin and agent hash may be null.
     */
    public VirtualCard(Context cx, VirtualCardInterface vci, String id, Pin pin, OAuthConsumer c, String deviceId, String agentCodeHash) throws IOException {
    	if(cx == null) throw new IOException("CONTEXT_REQUIRED");
    	if(id == null) throw new IOException("ID_REQUIRED");
    	if(c == null) throw new IOException("CONSUMER_REQUIRED");
    	if(vci == null) throw new IOException("INTERFACE_REQUIRED");
    	if(deviceId == null) throw new IOException("HARDWARE_ID_REQUIRED");
    	startSession(cx, vci, id, c, null, pin, deviceId, agentCodeHash);
    }

    public VirtualCard(Context cx, VirtualCardInterface vci, String id, Pin pin, OAuthConsumer c, String deviceId) throws IOException {
    	if(cx == null) throw new IOException("CONTEXT_REQUIRED");
    	if(id == null) throw new IOException("ID_REQUIRED");
    	if(c == null) throw new IOException("CONSUMER_REQUIRED");
    	if(vci == null) throw new IOException("INTERFACE_REQUIRED");
    	if(deviceId == null) throw new IOException("HARDWARE_ID_REQUIRED");
    	startSession(cx, vci, id, c, null, pin, deviceId, null);
    }

	public VirtualCard(Context cx, VirtualCardInterface vci, String id, String agentCodeHash) throws IOException {
		if(cx == null) throw new IOException("CONTEXT_REQUIRED");
		if(id == null) throw new IOException("ID_REQUIRED");
		if(vci == null) throw new IOException("INTERFACE_REQUIRED");
		startSession(cx, vci, id, null, null, null, null, agentCodeHash);
	}

	/**
	 * Token form, which requires both an access token and a pin and passes a null consumer to the
	 * connection.
	 */
	public VirtualCard(Context cx, VirtualCardInterface vci, String id, String accessToken, Pin pin, String deviceId, String agentCodeHash) throws IOException {
		if(cx == null) throw new IOException("CONTEXT_REQUIRED");
		if(id == null) throw new IOException("ID_REQUIRED");
		if(accessToken == null) throw new IOException("TOKEN_REQUIRED");
		if(pin == null) throw new IOException("PIN_REQUIRED");
		if(vci == null) throw new IOException("INTERFACE_REQUIRED");
		if(deviceId == null) throw new IOException("HARDWARE_ID_REQUIRED");
		startSession(cx, vci, id, null, accessToken, pin, deviceId, agentCodeHash);
	}

	public VirtualCard(Context cx, VirtualCardInterface vci, String id, String accessToken, Pin pin, String deviceId) throws IOException {
		if(cx == null) throw new IOException("CONTEXT_REQUIRED");
		if(id == null) throw new IOException("ID_REQUIRED");
		if(accessToken == null) throw new IOException("TOKEN_REQUIRED");
		if(pin == null) throw new IOException("PIN_REQUIRED");
		if(vci == null) throw new IOException("INTERFACE_REQUIRED");
		if(deviceId == null) throw new IOException("HARDWARE_ID_REQUIRED");
		startSession(cx, vci, id, null, accessToken, pin, deviceId, null);
	}

    public VirtualCard(Context cx, VirtualCardInterface vci, String id, OAuthConsumer c, String deviceId, String agentCodeHash) throws IOException {
    	if(cx == null) throw new IOException("CONTEXT_REQUIRED");
    	if(id == null) throw new IOException("ID_REQUIRED");
    	if(c == null) throw new IOException("CONSUMER_REQUIRED");
    	if(vci == null) throw new IOException("INTERFACE_REQUIRED");
    	if(deviceId == null) throw new IOException("HARDWARE_ID_REQUIRED");
    	startSession(cx, vci, id, c, null, null, deviceId, agentCodeHash);
    }

    public VirtualCard(Context cx, VirtualCardInterface vci, String id, OAuthConsumer c, String deviceId) throws IOException {
    	if(cx == null) throw new IOException("CONTEXT_REQUIRED");
    	if(id == null) throw new IOException("ID_REQUIRED");
    	if(c == null) throw new IOException("CONSUMER_REQUIRED");
    	if(vci == null) throw new IOException("INTERFACE_REQUIRED");
    	if(deviceId == null) throw new IOException("HARDWARE_ID_REQUIRED");
    	startSession(cx, vci, id, c, null, null, deviceId, null);
    }

	/**
	 * Used by the builder; it resolves values but opens no session, so load() must follow. Null
	 * messaging or context are accepted only when the matching static default is set, otherwise a
	 * RuntimeException is thrown. A null hwId is replaced by Settings.Secure.ANDROID_ID read
	 * through whichever context is in effect.
	 */
	VirtualCard(Context cx, String vcId, String cardAgent, Pin pin, String secret, String accToken, String CKey, String CSecret, VirtualCardMessaging msgr, String sId, String baseUrl, String hwId) {
		if(msgr == null && defaultMessaging == null) throw new RuntimeException("VIRTUAL_CARD_MESSAGING_REQUIRED");
		if(cx == null && defaultContext == null) throw new RuntimeException("CONTEXT_REQUIRED");
		if(hwId == null) hwId = Settings.Secure.getString((cx != null ? cx : defaultContext).getContentResolver(),
                Settings.Secure.ANDROID_ID);
		this.context = cx;
		if(cx == null) context = defaultContext;
		this.virtualCardId = vcId;
		this.deviceHardwareId = hwId;
		// The messaging object becomes the card's interface, so getVirtualCardInterface returns it
		// and load() hands it to the connection.
		this.virtualCardInterface = msgr;
		if(msgr == null) virtualCardInterface = defaultMessaging;
		virtualCardAgentHash = cardAgent;
		this.notificationSenderId = sId;
		this.apiBaseUrl = baseUrl;

		String cardDirName = (getApiBaseUrl() + vcId).replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

		SharedPreferences sp = context.getSharedPreferences(cardDirName, 0);

		// Without stored card details every credential is needed; otherwise the stored encryption mode decides.
		if(!VirtualCardConnection.fileExists(cardDirName + "_cardDetails", context, sp.getInt("encrypt", 0))) {
			// For a card not yet stored, the consumer key, consumer secret and access token must
			// each come from an argument or a default, and either a pin or a token secret must be
			// present.
			if(CKey == null && defaultConsumerKey == null) { throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED"); }
			if(CSecret == null && defaultConsumerSecret == null) { throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED"); }
			if(accToken == null && defaultAccessToken == null) { throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED"); }
			if(pin == null && defaultPin == null && secret == null && defaultTokenSecret == null) { throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED"); }
		} else if((sp.getInt("encrypt", 0) & 15) == 2) {
			// Stored mode 2, taken from the low four bits of "encrypt", demands only a pin.
			if(pin == null && defaultPin == null) { throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED"); }
		} else if((sp.getInt("encrypt", 0) & 15) == 3 && secret == null && defaultTokenSecret == null) {
			throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED");
		}

		// Explicit arguments win over defaults. Values a stored card does not require may stay
		// null; for example, mode 2 with no token anywhere yields a consumer whose token is null.
		this.walletPin = pin;
		if(pin == null) { this.walletPin = defaultPin; }

		this.walletAccessToken = accToken;
		if(accToken == null) { this.walletAccessToken = defaultAccessToken; }

		if(CKey == null) { CKey = defaultConsumerKey; }
		if(CSecret == null) { CSecret = defaultConsumerSecret; }
		if(secret == null) { secret = defaultTokenSecret; }

		// The consumer is built from the resolved values and reaches the connection only when
		// load() runs.
		consumer = new CommonsHttpOAuthConsumer(CKey, CSecret);
		consumer.setTokenWithSecret(walletAccessToken, secret);
	}


    /**
     * Buffers replacement values in its own fields and applies nothing until set(); a field left
     * null means the card's current value is kept.
     */
    class CredentialSetter implements ISet {
        final VirtualCard card;
        private String deviceHardwareId;
        private VirtualCardMessaging messaging;
        private Pin walletPin;
        private String walletAccessToken;
        private String walletTokenSecret;
        private String consumerKey;
        private String consumerSecret;

        CredentialSetter(VirtualCard vc) {
            card = vc;
            deviceHardwareId = null;
            messaging = null;
            walletPin = null;
            walletAccessToken = null;
            walletTokenSecret = null;
            consumerKey = null;
            consumerSecret = null;
        }

        @Override
        public ISet deviceHardwareId(String arg) {
            deviceHardwareId = arg;
            return this;
        }

        @Override
        public ISet mobileAppConsumerKey(String arg) {
            consumerKey = arg;
            return this;
        }

        @Override
        public ISet mobileAppConsumerSecret(String arg) {
            consumerSecret = arg;
            return this;
        }

        @Override
        public void set() {
            // Needs a loaded session. Each non-null value is written to both the card field and
            // the session, so a later load() reuses it.
            if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
            if(deviceHardwareId != null) {
                card.deviceHardwareId = deviceHardwareId;
                session.setDeviceId(deviceHardwareId);
            }
            if(messaging != null) {
                card.virtualCardInterface = messaging;
                session.setMessageListener(messaging);
            }
            if(walletPin != null) {
                card.walletPin = walletPin;
                session.setPin(walletPin);
            }
            if(walletAccessToken != null) {
                card.walletAccessToken = walletAccessToken;
                session.setToken(walletAccessToken);
            }
            // A new consumer is built only when token, token secret, key and secret were all given
            // to this setter; a partial set of OAuth values is ignored.
            if( walletAccessToken != null && walletTokenSecret != null &&
                consumerKey != null && consumerSecret != null) {
                card.consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
                card.consumer.setTokenWithSecret(walletAccessToken, walletTokenSecret);
                session.setConsumer(consumer);
            }
        }

        @Override
        public ISet virtualCardMessaging(VirtualCardMessaging msg) {
            messaging = msg;
            return this;
        }

        @Override
        public ISet walletAccessToken(String arg) {
            walletAccessToken = arg;
            return this;
        }

        @Override
        public ISet walletPin(Pin arg) {
            walletPin = arg;
            return this;
        }

        @Override
        public ISet walletTokenSecret(String arg) {
            walletTokenSecret = arg;
            return this;
        }
    }

    /**
     * Creates a fresh connection on each call and replaces any earlier one. If the connection
     * constructor throws, session, id and interface all keep their old values, because the
     * assignments are never reached.
     */
    private void startSession(Context context, VirtualCardInterface vci, String id, OAuthConsumer c, String accessToken, Pin pin, String deviceId, String agentCodeHash) throws IOException {
    	session = new VirtualCardConnection(context, vci, this, id, c, accessToken, pin, deviceId, agentCodeHash);
		this.virtualCardId = id;
		this.virtualCardInterface = vci;
    }

    /**
     * These package getters let VirtualCardBuilder inspect the defaults when it reports which
     * credentials are required.
     */
    static String getDefaultTokenSecret() { return defaultTokenSecret; }

    static String getDefaultAccessToken() { return defaultAccessToken; }

    static String getDefaultConsumerSecret() { return defaultConsumerSecret; }

    static String getDefaultConsumerKey() { return defaultConsumerKey; }

    static Pin getDefaultPin() { return defaultPin; }

	static VirtualCardMessaging getDefaultMessaging() { return defaultMessaging; }

	static String getDefaultApiBaseUrl() {return defaultApiBaseUrl;}

	/**
	 * Each setter returns the value it stored. The base URL also feeds the preferences name
	 * computed for cards that have no URL of their own.
	 */
	public static String setApiBaseUrl(String url) { defaultApiBaseUrl = url; return defaultApiBaseUrl; }

    public static String setDefaultAccessToken(String token) { defaultAccessToken = token; return defaultAccessToken; }

    public static String setDefaultConsumerKey(String key) { defaultConsumerKey = key; return defaultConsumerKey; }

    public static String setDefaultConsumerSecret(String secret) { defaultConsumerSecret = secret; return defaultConsumerSecret; }

    public static Context setDefaultContext(Context cx) { defaultContext = cx; return defaultContext; }

	public static String setDefaultNotificationSenderId(String senderId) { defaultNotificationSenderId = senderId; return defaultNotificationSenderId; }

	public static Pin setDefaultPin(Pin pin) { defaultPin = pin; return defaultPin; }

    public static String setDefaultTokenSecret(String secret) { defaultTokenSecret = secret; return defaultTokenSecret; }

	public static VirtualCardMessaging setDefaultVirtualCardMessaging(VirtualCardMessaging messaging) { defaultMessaging = messaging; return defaultMessaging; }

	/**
	 * Only drops the reference; a later load() opens a new session from the card's fields.
	 */
	void endSession() {
        session = null;
    }

	void startNfcTransaction(ApduChannel channel) throws IOException {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		session.startNfcTransaction(channel);
	}

    void deliverMessage(String message) throws IOException {
        if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
    	session.deliverMessage(message);
    }

	/**
	 * Enable card readers to access the virtual card.
	 *
	 */
	public void activate() throws IOException {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		session.startPolling();
	}

	/**
	 * Prevent card readers from accessing the virtual card.
	 *
	 */
	public void deactivate() throws IOException {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		session.endPolling();
	}

    /**
     * Returns an empty list when the session has no AID registration, otherwise the result of
     * getAidsCopy.
     */
    public ArrayList<byte[]> getAids() {
    	if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
    	return session.getAidRegistration() != null ? session.getAidRegistration().getAidsCopy() : new ArrayList<byte[]>(0);
    }

	/**
	 * Check the authorization flag for NFC transactions.
	 *
	 * @return A boolean indicating whether NFC transactions are allowed.
	 */
	public boolean getAllowNfcTransactions() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getAllowNfcTransactions();
	}

	public boolean getAllowSocketTransactions() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getAllowSocketTransactions();
	}

	public boolean getAllowSoftTransactions() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getAllowSoftTransactions();
	}

	/**
	 * The instance URL takes precedence; the default is read at call time, so later changes to it
	 * show here.
	 */
	public String getApiBaseUrl() { return apiBaseUrl != null ? apiBaseUrl : defaultApiBaseUrl;  }

	public boolean getBusyFlag() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.isBusy();
	}

	public String getCategory() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getAidRegistration() != null ? session.getAidRegistration().getCategory() : null;
	}

	public Context getContext() { return context; }

	/**
	 * Returns a new setter on every call; its values take effect only when set() is called on it.
	 */
	public VirtualCard.ISet getCredentialSetter() { return new CredentialSetter(this); }

	/**
	 * Reports session.isBlocked().
	 */
	public boolean getDoRemoteTransactionFlag() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.isBlocked();
	}

	public short getLastTransactionStatus() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getTransactionStatus();
	}

	public String getNotificationSenderId() { return notificationSenderId != null ? notificationSenderId : defaultNotificationSenderId; }

	public String getVirtualCardAccessSecret() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getSecret();
	}

	public String getVirtualCardAccessToken() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getToken();
	}

	public String getVirtualCardAccessUrl() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getAccessUrl();
	}

	/**
	 * Also works before loading: it returns the hash given at construction, and after loading it
	 * returns the session's value instead.
	 */
	public String getVirtualCardAgentHash() { return  session == null ? virtualCardAgentHash : session.getAgentHash(); }

	public String getVirtualCardBrandId() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getBrandId();
	}

	/**
	 * Access the virtual card description as a string.
	 *
	 * @return Card description string.
	 */
	public String getVirtualCardDescription() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getDescription();
	}

	public String getVirtualCardExpDate() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getExpiry();
	}

	public String getVirtualCardId() {
		return virtualCardId;
	}

	public VirtualCardInterface getVirtualCardInterface() {
		return virtualCardInterface;
	}

	/**
	 * Access the virtual card logo as a string.
	 *
	 * @return Card logo string.
	 */
	public String getVirtualCardLogo() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getLogo();
	}

	/**
	 * Access the virtual card number as a string.
	 *
	 * @return Card number string.
	 */
	public String getVirtualCardNumber() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getNumber();
	}

	public String getVirtualCardSpecVersion() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getSpecVersion();
	}

	/**
	 * Access the virtual card type as a string.
	 *
	 * @return Card type string.
	 */
	public String getVirtualCardType() {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		return session.getBrand();
	}

    /**
     * The required step after building. It opens a session from the current fields, including any
     * changes made by CredentialSetter, and replaces any existing session. It is synchronized, so
     * concurrent calls do not interleave.
     */
    public synchronized void load() throws IOException {
		startSession(context, virtualCardInterface, virtualCardId, consumer, walletAccessToken, walletPin, deviceHardwareId, virtualCardAgentHash);
	}

	/**
	 * Same as the two-argument form with null approval data.
	 */
	public void messageApproval(boolean approved) throws IOException {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		session.approve(approved, null);
	}

	public void messageApproval(boolean approved, ApprovalData data) throws IOException {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		session.approve(approved, data);
	}

    public void transactWithSoftPcd(SoftPcd softPcd) throws IOException {
		if(session == null) throw new RuntimeException("CARD HAS NOT BEEN LOADED");
		session.processSoftPcd(softPcd);
	}

    /**
     * Fluent interface; every method except set() returns the setter so calls can be chained.
     */
    public interface ISet {
        public ISet deviceHardwareId(String arg);
        public ISet mobileAppConsumerKey(String arg);
        public ISet mobileAppConsumerSecret(String arg);
        public void set();
        public ISet virtualCardMessaging(VirtualCardMessaging msg);
        public ISet walletAccessToken(String arg);
        public ISet walletPin(Pin arg);
        public ISet walletTokenSecret(String arg);
    }

}
