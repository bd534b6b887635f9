package com.ellatro.cardemu;

import com.ellatro.virtualcard.ApprovalData;
import com.ellatro.virtualcard.VirtualCard;
import com.ellatro.virtualcard.VirtualCardInterface.Message;

/**
 * Callbacks from CardCommand; nothing is delivered while the emulator has no callback set.
 * CardCommand calls the CardCommand forms, which pass on to the EmulatedCard forms that the
 * screens implement.
 */
public interface CardEventListener {
	/** 
	 * Receives a status code for a card operation
	 * 
	 * @param card : VirtualCard
	 * @param code : Short 
	 * 	1 = Card busy operation started
	 *  2 = Card busy operation ended
	 *  3 = Remote busy operation started
	 *  4 = Remote busy operation ended
	 *  5 = Deactivating operation started
	 *  6 = Deactivating operation ended
	 *  7 = Activating operation started
	 *  8 = Activating operation ended
	 *  9 = Creating operation started
	 *  10 = Creating operation ended
	 *  11 = Transacting operation started
	 *  12 = Transacting operation ended
	 *  13 = Approving operation started
	 *  14 = Approving operation ended
	 *  15 = Card busy operation in progress
	 *  16 = Card busy operation pending
	 *  17 = Remote busy operation in progress
	 *  18 = Remote busy operation pending
	 *  19 = Deactivating operation in progress
	 *  20 = Deactivating operation pending
	 *  21 = Activating operation in progress
	 *  22 = Activating operation pending
	 *  23 = Creating operation in progress
	 *  24 = Creating operation pending
	 *  25 = Transacting in progress
	 *  26 = Transacting pending
	 *  27 = Approving operation in progress
	 *  28 = Approving operation pending
	 */
    void onCardCode(EmulatedCard card, short code);
    default void onCardCode(CardCommand card, short code) { onCardCode((EmulatedCard) card, code); }
    /**
     * Called for every card message, after CardCommand has applied it.
     */
    void onCardMessage(EmulatedCard card, Message msg);
    default void onCardMessage(CardCommand card, Message msg) { onCardMessage((EmulatedCard) card, msg); }
    /**
     * Used for message 24 when no approval is asked and no approval data is present.
     */
    void showMessage(String cardId, String msg);
    void showApprovalRequest(String cardId, String msg, VirtualCard card);
    /**
     * Used whenever approval data is present, whether or not approval was asked.
     */
    void showApprovalWithData(String cardId, String msg, VirtualCard card, ApprovalData data);
}
