/*
 * Base class for a card agent: a subclass implements process(APDU) and may override the empty
 * lifecycle callbacks, while the final helpers below give it access to the host. init supplies the
 * connection and the behavior JSON. Nearly every helper forwards to that connection and throws
 * IOException "NO_METHOD_AVAILABLE" while it is null, which includes after deserialization because
 * the field is transient. The permission flags, proprietary marker and AID registration are plain
 * fields that are serialized with the agent. Call useLocalDatabase before init and setAidCategory
 * before registerAid.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.io.Serializable;

import javacard.framework.APDU;

import org.json.JSONObject;

/**
 * An abstract class which must be extended to implement a card-agent for a
 * VirtualCard.
 */
public abstract class Agent implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String VERSION = "3.1.0";
    /**
     * Transient, so a deserialized agent has no connection until init runs again.
     */
    transient private VirtualCardConnection cardConnection;

    /**
     * Values repeat across these groups (NFC_TRANSACTION and ENCRYPT_WITH_ANDROID_KEY_STORE_KEY
     * are both 1), so a value alone does not say which group it belongs to.
     */
    public static final short NO_ENCRYPTION = 0;

    public static final short NFC_TRANSACTION = 1;

    public static final short SOCKET_TRANSACTION = 17;

    public static final short SOFT_TRANSACTION = 33;
    public static final short STORE_IN_SE = 16;
    public static final short ENCRYPT_WITH_ANDROID_KEY_STORE_KEY = 1;
    public static final short ENCRYPT_WITH_PIN_OR_TOKEN_SECRET = 2;
    public static final short ENCRYPT_WITH_TOKEN_SECRET = 3;
    static final public String AID_CATEGORY_PAYMENT = "payment";
    /**
     * Null until init, and also transient, so it is lost on serialization.
     */
    private transient JSONObject mInitialAgentBehavior = null;
    /**
     * These four flags start false and are serialized with the agent, so settings made by the
     * subclass survive a save and restore.
     */
    private boolean mProprietaryApplet = false;
    private boolean mAllowNfcTransactions = false;
    private boolean mAllowSocketTransactions = false;
    private boolean mAllowSoftTransactions = false;
    /**
     * Stays null until setAidCategory, and registerAid throws while it is null.
     */
    private AidRegistration mAidRegistration = null;
    /**
     * Only read by init, so setting it later has no effect until init is called again.
     */
    private boolean useLocalDatabase = false;
    transient private LocalDatabase mLocalDatabase = null;

    /**
     * The callbacks below do nothing by default; subclasses may override them.
     */
    public void create() {
    }

    public void deactivated() {
    }

    public void activated() {
    }

    public void disconnected() {
    }

    public void sentApdu() {
    }

    public void transactionStarted() {
    }

    public void messageApproval(boolean approved, ApprovalData data) {
    }

    public void messageFromRemoteCard(String data) {
    }

    public void transactionFinished() {
    }

    /**
     * Every forwarding helper follows this shape: with no connection from init it throws
     * IOException "NO_METHOD_AVAILABLE" instead of a NullPointerException.
     */
    protected final void disconnect() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.closeConnection();
    }

    /**
     * Processes an APDU command.
     *
     * @param apdu The APDU object containing the APDU command bytes to be
     *             processed.
     */
    public abstract void process(APDU apdu);

    protected final void deactivate() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.endPolling();
    }

    /**
     * Static, so a subclass cannot override it; a subclass method with the same signature only
     * hides it and is chosen by the class named in the call.
     */
    static public void install(CardAgentConnector connector) {
    }

    protected final void setBusy() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.markBusy();
    }

    protected final void clearBusy() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.markNotBusy();
    }

    /**
     * The "do transaction" flag is the connection's blocked state: setting it marks the connection
     * blocked, getDoTransactionFlag reads isBlocked and clearDoTransactionFlag marks it unblocked.
     */
    protected final void setDoTransactionFlag() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.markBlocked();
    }


    protected final boolean getDoTransactionFlag() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            return cardConnection.isBlocked();
    }

    protected final void clearDoTransactionFlag() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.markUnblocked();
    }

    protected final boolean getTransactionFinished() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            return cardConnection.isTransactionEnded();
    }

    protected final boolean getTransacting() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            return cardConnection.isTransactionStarted();
    }

    /**
     * Get the behavior of the agent, supplied as a JSONObject.
     *
     * @return JSONObject containing the agent's behavior.
     */
    protected final JSONObject getAgentBehavior() {
        // Returns the same object init received, not a copy, and null before init.
        return mInitialAgentBehavior;
    }

    protected final void transactionFailure() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.setTransactionFailed();
    }

    protected final void postMessage(String message, boolean urgent, ApprovalData askQuestion) throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.notifyApproval(message, urgent, askQuestion);
    }

    protected final void clearStateLocal() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.resetAgent();
    }


    protected final void saveState() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.sync();
    }


    /**
     * The mode is passed to persistState unchanged, and no range is checked here.
     */
    protected final void saveStateLocal(int mode) throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.persistState(mode);
    }

    protected final void register(CardAgentConnector connector) {
        // Needs no connection, so unlike the forwarding helpers it works before init.
        connector.setInstance(this);
    }

    protected final void connect() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.openConnection();
    }


    protected final void transceive(TransceiveData info) throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            cardConnection.transceive(info);
    }

    /**
     * Must be called before init for getLocalDatabase to return a database.
     */
    protected final void useLocalDatabase() {
        // Only sets the flag; init reads it, so calling this after init leaves getLocalDatabase
        // unchanged until init runs again.
        useLocalDatabase = true;
    }

    protected final LocalDatabase getLocalDatabase() {
        // Null unless useLocalDatabase was called and init then received a non-null connection.
        return mLocalDatabase;
    }

    /**
     * Get the version.
     */
    protected final String getVersion() {
        return VERSION;
    }

    protected final void allowNfcTransactions() {
        // Allow and deny only overwrite the flag, so the last call wins; nothing is checked
        // against the connection here.
        mAllowNfcTransactions = true;
    }

    protected final void allowSocketTransactions() {
        mAllowSocketTransactions = true;
    }

    protected final void allowSoftTransactions() {
        mAllowSoftTransactions = true;
    }

    protected final void denyNfcTransactions() {
        mAllowNfcTransactions = false;
    }

    protected final void denySocketTransactions() {
        mAllowSocketTransactions = false;
    }

    protected final void denySoftTransactions() {
        mAllowSoftTransactions = false;
    }

    protected final boolean getAllowNfcTransactions() {
        return mAllowNfcTransactions;
    }

    protected final boolean getAllowSocketTransactions() {
        return mAllowSocketTransactions;
    }

    protected final boolean getAllowSoftTransactions() {
        return mAllowSoftTransactions;
    }

    protected final String getHardwareId() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            return cardConnection.getDeviceId();
    }

    protected final String getCardId() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        } else
            return cardConnection.getCardNumber();
    }

    /**
     * Sets up your agent's AID category.  This must be called before any AIDs
     * are registered with registerAid.
     *
     * @param category Use AID_CATEGORY_PAYMENT if this agent is a payment card.
     */
    protected final void setAidCategory(String category) {
        // Each call creates a new registration and discards any AIDs registered before, so set the
        // category once and then register.
        mAidRegistration = new AidRegistration(category);
    }

    /**
     * Associates an AID with this agent.
     *
     * @param aid AID bytes.
     * @throws IOException if no AID category has been set.
     */
    protected final void registerAid(byte[] aid) throws IOException {
        if (mAidRegistration == null) {
            throw new IOException("SET_AID_CATEGORY_FIRST");
        }
        // AidRegistration appends without checking, so registering the same AID twice stores it
        // twice.
        mAidRegistration.registerAid(aid);
    }

    /**
     * Marks the agent as using a proprietary applet.
     */
    protected final void setProprietary() {
        mProprietaryApplet = true;
    }

    /**
     * Returns true if the agent is using a proprietary applet.
     */
    protected final boolean getProprietaryApplet() {
        return mProprietaryApplet;
    }

    protected final AidRegistration getAidRegistration() {
        // Returns the live registration, so changes made through it affect this agent.
        return mAidRegistration;
    }

    /**
     * Calling init again replaces both the connection and the behavior; passing a null connection
     * makes the forwarding helpers throw again.
     */
    final public void init(VirtualCardConnection cardConnection, JSONObject behavior) {
        this.cardConnection = cardConnection;
        mInitialAgentBehavior = behavior;

        // When the flag is off or the connection is null, mLocalDatabase keeps whatever an earlier
        // init stored.
        if (useLocalDatabase && cardConnection != null)
            mLocalDatabase = cardConnection.getLocalDatabase();
    }
}
