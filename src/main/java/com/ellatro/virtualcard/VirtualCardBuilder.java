/*
 * Builds VirtualCard objects fluently and offers static queries that tell an app which credentials
 * it must supply before building. cardId starts a CardBuilderChain that wraps a fresh
 * VirtualCardBuilder, each chain call records one value, and build() passes them all to
 * VirtualCard's package-private constructor. That constructor falls back to static defaults for
 * nulls and opens no session, so load() must follow. Both queries derive the same preferences name
 * as VirtualCard and read the "encrypt" mode stored there.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;

public class VirtualCardBuilder {
    /**
     * Result codes of whichAuthCredentialsAreRequired.
     */
    public static final int ALL = 3;
    public static final int NONE = 0;
    public static final int PIN_OR_ALL = 1;
    public static final int TOKEN_SECRET_OR_ALL = 2;

    String cardId = null;
    String deviceHardwareId = null;
    String agentCodeHash = null;
    Pin walletPin = null;
    String walletTokenSecret = null;
    String walletAccessToken = null;
    String consumerKey = null;
    String consumerSecret = null;
    VirtualCardMessaging messaging = null;
    String notificationSenderId = null;
    String serviceApiBaseUrl = null;
    Context context = null;

    VirtualCardBuilder() {}

    /**
     * Entry point; it is the only public way to obtain a chain.
     */
    public static VirtualCardBuilder.IBuild cardId(String arg) {
        return new VirtualCardBuilder.CardBuilderChain(arg);
    }

    /**
     * Uses the default base URL as it stands at call time.
     */
    public static boolean isAnyAuthCredentialRequired(String cardId, Context context) {
        return isAnyAuthCredentialRequired(cardId, VirtualCard.getDefaultApiBaseUrl(), context);
    }

    /**
     * The base URL must be the one the card will use, otherwise a different preferences file is
     * checked.
     */
    public static boolean isAnyAuthCredentialRequired(String cardId, String apiBaseUrl, Context context) {
        String cardDirName = (apiBaseUrl + cardId).replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        SharedPreferences sp = context.getSharedPreferences(cardDirName, 0);
        // True when the card is not stored yet, or its encryption mode is above 1, and some
        // default credential is missing. Only the static defaults are checked, not values given to
        // a builder.
        return  ( !VirtualCardConnection.fileExists(cardDirName + "_cardDetails", context, sp.getInt("encrypt", 0)) ||
                ((sp.getInt("encrypt", 0) & 15) > 1) ) &&
                ( VirtualCard.getDefaultConsumerKey() == null || VirtualCard.getDefaultConsumerSecret() == null ||
                        VirtualCard.getDefaultAccessToken() == null ||
                        (VirtualCard.getDefaultPin() == null && VirtualCard.getDefaultTokenSecret() == null) );
    }

    public static int whichAuthCredentialsAreRequired(String cardId, Context context) {
        return whichAuthCredentialsAreRequired(cardId, VirtualCard.getDefaultApiBaseUrl(), context);
    }

    /**
     * A stored card with mode 2 gives PIN_OR_ALL, mode 3 gives TOKEN_SECRET_OR_ALL, mode 5 gives
     * ALL, and mode 0 or 1 gives NONE. An unstored card gives NONE when key, secret, token and a
     * pin or token secret all have defaults, and ALL if, say, the token default is null.
     */
    public static int whichAuthCredentialsAreRequired(String cardId, String apiBaseUrl, Context context) {
        String cardDirName = (apiBaseUrl + cardId).replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

        SharedPreferences sp = context.getSharedPreferences(cardDirName, 0);
        int needs = 0;

        if( VirtualCardConnection.fileExists(cardDirName + "_cardDetails", context, sp.getInt("encrypt", 0))) {
            if((sp.getInt("encrypt", 0) & 15) > 1) {
                needs = (sp.getInt("encrypt", 0) & 15) == 2 ? PIN_OR_ALL :
                        (sp.getInt("encrypt", 0) & 15) == 3 ?
                                TOKEN_SECRET_OR_ALL : ALL;
            }
        } else {
            needs = ( VirtualCard.getDefaultConsumerKey() == null || VirtualCard.getDefaultConsumerSecret() == null ||
                    VirtualCard.getDefaultAccessToken() == null ||
                    (VirtualCard.getDefaultPin() == null && VirtualCard.getDefaultTokenSecret() == null) ) ?
                    ALL : NONE;
        }

        return needs;
    }

    public interface IBuild {
        public VirtualCard build();
        public IBuild cardAgentCodeHash(String arg);
        public IBuild context(Context arg);
        public IBuild deviceHardwareId(String arg);
        public IBuild mobileAppConsumerKey(String arg);
        public IBuild mobileAppConsumerSecret(String arg);
        public IBuild notificationSenderId(String arg);
        public IBuild serviceApiBaseUrl(String arg);
        public IBuild virtualCardMessaging(VirtualCardMessaging msg);
        public IBuild walletAccessToken(String arg);
        public IBuild walletPin(Pin arg);
        public IBuild walletTokenSecret(String arg);
    }

    static class CardBuilderChain implements IBuild {
        /**
         * Each chain owns its own builder. build() may be called repeatedly, and each call makes a
         * new card from the current values.
         */
        private VirtualCardBuilder builder = new VirtualCardBuilder();

        public CardBuilderChain(String arg) {
            builder.cardId = arg;
        }

        @Override
        public VirtualCard build() {
            // Any RuntimeException thrown by the VirtualCard constructor for missing context,
            // messaging or credentials propagates to the caller.
            return new VirtualCard( builder.context, builder.cardId,
                    builder.agentCodeHash, builder.walletPin, builder.walletTokenSecret,
                    builder.walletAccessToken, builder.consumerKey, builder.consumerSecret,
                    builder.messaging, builder.notificationSenderId, builder.serviceApiBaseUrl,
                    builder.deviceHardwareId);
        }

        @Override
        public IBuild cardAgentCodeHash(String arg) {
            builder.agentCodeHash = arg;
            return this;
        }

        @Override
        public IBuild context(Context arg) {
            builder.context = arg;
            return this;
        }

        @Override
        public IBuild deviceHardwareId(String arg) {
            builder.deviceHardwareId = arg;
            return this;
        }

        @Override
        public IBuild mobileAppConsumerKey(String arg) {
            builder.consumerKey = arg;
            return this;
        }

        @Override
        public IBuild mobileAppConsumerSecret(String arg) {
            builder.consumerSecret = arg;
            return this;
        }

        @Override
        public IBuild notificationSenderId(String arg) {
            builder.notificationSenderId = arg;
            return this;
        }

        @Override
        public IBuild serviceApiBaseUrl(String arg) {
            builder.serviceApiBaseUrl = arg;
            return this;
        }

        @Override
        public IBuild virtualCardMessaging(VirtualCardMessaging msg) {
            builder.messaging = msg;
            return this;
        }

        @Override
        public IBuild walletAccessToken(String arg) {
            builder.walletAccessToken = arg;
            return this;
        }

        @Override
        public IBuild walletPin(Pin arg) {
            builder.walletPin = arg;
            return this;
        }

        @Override
        public IBuild walletTokenSecret(String arg) {
            builder.walletTokenSecret = arg;
            return this;
        }
    }
}
