/*
 * Emulates a virtual card on top of the base card. It installs a card in the CardEmu singleton
 * only while no card is current. Activation, deactivation and a card waiting its turn pass through
 * state, pendingCard and the deferred flags, and onMessage replays them when the base card reports
 * progress. The seven operations are static, so all instances share them. onMessage starts or
 * enables the operations, and their runners call back into onOperationStarted, onOperationEnded
 * and the notify methods, which send a short code to the emulator's callback.
 */
package com.ellatro.cardemu;

import android.app.Activity;
import android.provider.Settings;

import com.ellatro.virtualcard.Pin;
import com.ellatro.virtualcard.VirtualCard;
import com.ellatro.virtualcard.VirtualCardInterface;
import com.ellatro.virtualcard.VirtualCardInterface.Message;

import java.io.IOException;

import oauth.signpost.OAuthConsumer;

public class CardCommand extends VirtualCard {
	/**
	 * The short codes are powers of two, so ProgressTask can test them as bits of the callback
	 * flags; for example, flags holding 32 hide the transacting dialog. Busy runs until the card's
	 * busy flag clears, remote runs until the remote-transaction flag clears, and the rest wait
	 * for enable(). Transacting is the one operation that is not cancelable. Busy, remote and
	 * transacting have autoRetry, which ties their progress dialog to the card being activated.
	 */
	private static CardOperation busyOperation = new CardOperation ((short) 1, "Card Busy", "Card is busy", true, true, true, true, false);	
	private static CardOperation remoteOperation = new CardOperation ((short) 2, "Card Busy", "Card must contact cloud", true, true, true, false, true);
	private static CardOperation deactivatingOperation = new CardOperation ((short) 4, "Deactivating", "Card is Deactivating", true, true, false);
	private static CardOperation activatingOperation = new CardOperation ((short) 8, "Activating", "Card is Activating", true, true, false);
	private static CardOperation creatingOperation = new CardOperation ((short) 16, "Creating", "Creating Card", true, true, false);
	private static CardOperation transactingOperation = new CardOperation ((short) 32, "Transacting", "Transacting", false, false, true);
	private static CardOperation approvingOperation = new CardOperation ((short) 64, "Approving", "Approving with Authority", true, true, false);
	
	/**
	 * The value is 3 before activation and after message 34 or 39, 0 once activation has been
	 * requested, 1 after message 36, and 2 once deactivation has been sent. isBound tests for 0
	 * and isActivated tests for 1.
	 */
	private byte state = 3;
	/**
	 * deferredDeactivate holds back a deactivate requested while state is 0; message 36 replays it.
	 */
	private boolean deferredDeactivate = false;
	/**
	 * deferredActivate records an activate() made before creation; message 23 replays it.
	 */
	private boolean deferredActivate = false;
	/**
	 * The card to activate once this card's deactivation ends; message 34 or 39 activates it and
	 * then clears it.
	 */
	private CardCommand pendingCard = null;
	/**
	 * Set by message 23; until then activate() only defers and deactivate() throws.
	 */
	private boolean created = false;
	/**
	 * These flags follow the shared operations: onOperationStarted sets them and onOperationEnded
	 * clears them, and isTransacting reads transactingFlag.
	 */
	private boolean busyFlag = false;
	private boolean remoteFlag = false;
	private boolean activatingFlag = false;
	private boolean deactivatingFlag = false;
	private boolean transactingFlag = false;
	private boolean approvingFlag = false;
	private boolean creatingFlag = false;
	
	/**
	 * Each constructor passes the device's ANDROID_ID as the last argument. The activity must
	 * implement VirtualCardInterface, or the cast throws ClassCastException.
	 */
	public CardCommand(Activity activity, String cardId, Pin pin, OAuthConsumer consumer) throws IOException {
		super(activity, (VirtualCardInterface)activity, cardId, pin, consumer, Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
	
	public CardCommand(Activity activity, String cardId, String token, Pin pin) throws IOException {
		super(activity, (VirtualCardInterface)activity, cardId, token, pin, Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
	}	

	public CardCommand(Activity activity, String cardId, OAuthConsumer consumer) throws IOException {
		super(activity, (VirtualCardInterface)activity, cardId, consumer, Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
	
	/**
	 * Installs card as current only when this card is created and no card is current; it then sets
	 * state 0 and asks the base card to activate. An uncreated card defers, and otherwise the
	 * current card takes it as pending. Example: A is current and activated, and B.activate()
	 * calls A.setPendingCard(B). A moves to state 2, and on message 39 A clears the current card
	 * and activates B, which finds no current card and installs itself.
	 */
	private void requestActivation(CardCommand card) throws IOException {
		if (card == null) {
			throw new IOException("CARD_NOT_INSTANTIATED_YET");
		}
		if (created && CardEmu.getInstance().getVirtualCard() == null) {
			CardEmu.getInstance().setVirtualCard(card);
			state = 0;
			super.activate();
		} else if (!created) {
			deferredActivate = true;
		} else {
			((CardCommand)CardEmu.getInstance().getVirtualCard()).setPendingCard(card);
		}
	}
	
	/**
	 * A card still at state 0 cannot deactivate yet, so the request waits for message 36.
	 * Otherwise deactivation starts now, and it throws if this card is not created or not active.
	 */
	private void setPendingCard(CardCommand card) throws IOException {
		pendingCard = card;
		if (state == 0) {
			deferredDeactivate = true;
		} else {
			deactivate();
		}
	}
	
	private boolean isBound() {
		if (state == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void activate() throws IOException {
		requestActivation(this);
	}
	
	/**
	 * From state 1 it moves to 2 and asks the base card to deactivate. From state 0 it defers
	 * until message 36 sets state 1. From state 2 or 3 it throws CARD_NOT_ACTIVE.
	 */
	@Override
	public void deactivate() throws IOException {
		if (!created) {
			throw new IOException("CARD_NOT_CREATED_YET");
		}
		if (isActivated()) {
			state = 2;
			super.deactivate();
		} else if (isBound()) {
			deferredDeactivate  = true;
		} else {
			throw new IOException("CARD_NOT_ACTIVE");
		}
	}
	
	/**
	 * Sets the operation's flag, then, if a callback is set, sends its started code: the odd
	 * values 1 to 13 from CardEventListener's table. For example, transacting gives 11.
	 */
	public void onOperationStarted(CardOperation operation) {
		if (operation == transactingOperation) {
			transactingFlag = true;
		} else if (operation == busyOperation) {
			busyFlag = true;
		} else if (operation == remoteOperation) {
			remoteFlag = true;
		} else if (operation == deactivatingOperation) {
			deactivatingFlag = true;
		} else if (operation == activatingOperation) {
			activatingFlag = true;
		} else if (operation == creatingOperation) {
			creatingFlag = true;
		} else if (operation == approvingOperation) {
			approvingFlag = true;
		}
		if (CardEmu.getInstance().getCallback() != null) {
			if (operation == transactingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 11);
			} else if (operation == busyOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 1);
			} else if (operation == remoteOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 3);
			} else if (operation == deactivatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 5);
			} else if (operation == activatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 7);
			} else if (operation == creatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 9);
			} else if (operation == approvingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 13);
			}
		}
	}
	
	/**
	 * Operation starts act on the card the message carries. Every message, known or not, reaches
	 * the callback's onCardMessage at the end.
	 */
	public void onMessage(Message message) {
		switch (message.getCode()) {
			// The busy and remote (13) operations start only on a created card. runAsync ignores a
			// start while the operation's runner is still going.
			case 1:
				if (created) {
					busyOperation.runAsync((CardCommand)message.getObject());
				}
				break;
				
			// All of these codes try to deactivate. A card that is not created or not active
			// throws, and the failure is dropped.
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 20:
			case 21:
			case 22:
				try {
					deactivate();
				} catch (IOException e) {
				}
				break;

			case 13:
				if (created) {
					remoteOperation.runAsync((CardCommand)message.getObject());
				}
				break;
				
			// Enabling the transacting operation lets its waiting runner finish.
			case 17:
				transactingOperation.enable();
				break;
				
			case 23:
				creatingOperation.enable();
				// created must be set before the replay, since requestActivation would otherwise defer
				// an uncreated card again.
				created = true;
				if (deferredActivate) {
					deferredActivate = false;
					try {
						requestActivation((CardCommand)message.getObject());
					} catch (IOException e) {
					}
				}
				// After creation, the busy or remote operation starts at once if the card already
				// reports that flag.
				if (message.getObject().getBusyFlag()) {
					busyOperation.runAsync((CardCommand)message.getObject());
				}
				if (message.getObject().getDoRemoteTransactionFlag()) {
					remoteOperation.runAsync((CardCommand)message.getObject());
				}
				break;

			// Approval data, when present, selects showApprovalWithData. Without it, an approval
			// becomes an approval request and anything else a plain message. Nothing is shown when
			// no callback is set.
			case 24:
				if (CardEmu.getInstance().getCallback() != null) {
					if (!message.getApproval()) {
						if (message.getApprovalData() != null) {
							CardEmu.getInstance().getCallback().showApprovalWithData(message.getVirtualCardId(), message.getMessage(), message.getObject(), message.getApprovalData());
						} else {
							CardEmu.getInstance().getCallback().showMessage(message.getVirtualCardId(), message.getMessage());
						}
					} else if (message.getApprovalData() != null) {
						CardEmu.getInstance().getCallback().showApprovalWithData(message.getVirtualCardId(), message.getMessage(), message.getObject(), message.getApprovalData());
					} else {
						CardEmu.getInstance().getCallback().showApprovalRequest(message.getVirtualCardId(), message.getMessage(),message.getObject());
					}
				}
				break;
				
			// These codes start the transacting operation, which waits until message 17 enables
			// it.
			case 25:
			case 26:
			case 27:
			case 28:
				transactingOperation.runAsync((CardCommand)message.getObject());
				break;
				
			// Message 30 starts the creating wait, and message 29 or 23 ends it.
			case 29:
				creatingOperation.enable();
				break;
				
			case 30:
				creatingOperation.runAsync((CardCommand)message.getObject());
				break;

			case 34:
				// The current card is cleared before pendingCard.activate(), because requestActivation
				// installs a card only while none is current. Otherwise the pending card would be
				// handed back to this card.
				state = 3;
				deferredDeactivate = false;
				CardEmu.getInstance().setVirtualCard(null);
				if (pendingCard != null) {
					try {
						pendingCard.activate();
					} catch (IOException e) {
					}
					pendingCard = null;
				}
				activatingOperation.enable();
				break;

			// Starts the activating wait, which message 34 or 36 ends.
			case 35:
				activatingOperation.runAsync((CardCommand)message.getObject());
				break;

			// Marks the card activated, then replays a deactivate that was held back at state 0.
			// If that throws, the pending card is dropped so it is never activated.
			case 36:
				activatingOperation.enable();
				state = 1;
				if (deferredDeactivate) {
					deferredDeactivate = false;
					try {
						deactivate();
					} catch (IOException e) {
						pendingCard = null;
					}
				}
				break;
				
			case 37:
				deactivatingOperation.enable();
				break;
				
			// Starts the deactivating wait, which message 37 or 39 ends.
			case 38:
				deactivatingOperation.runAsync((CardCommand)message.getObject());
				break;
			
			// Does the same clean-up as message 34, clearing the current card before the pending
			// card activates, but it ends the deactivating wait.
			case 39:
				CardEmu.getInstance().setVirtualCard(null);
				deferredDeactivate = false;
				state = 3;
				if (pendingCard != null) {
					try {
						pendingCard.activate();
					} catch (IOException e) {
					}
					pendingCard = null;
				}
				deactivatingOperation.enable();
				break;
				
			// Messages 40 and 42 both end the approving wait that message 41 starts.
			case 40:
				approvingOperation.enable();
				break;
				
			case 41:
				approvingOperation.runAsync((CardCommand)message.getObject());
				break;

			case 42:
				approvingOperation.enable();
				break;
				
			default:
				break;
		}
		if (CardEmu.getInstance().getCallback() != null) {
			CardEmu.getInstance().getCallback().onCardMessage(this, message);
		}
	}
	
	/**
	 * Clears the operation's flag and sends its ended code, which is one above the started code;
	 * for example, transacting ends with 12.
	 */
	public void onOperationEnded(CardOperation operation) {
		if (operation == transactingOperation) {
			transactingFlag = false;
		} else if (operation == busyOperation) {
			busyFlag = false;
		} else if (operation == remoteOperation) {
			remoteFlag = false;
		} else if (operation == deactivatingOperation) {
			deactivatingFlag = false;
		} else if (operation == activatingOperation) {
			activatingFlag = false;
		} else if (operation == creatingOperation) {
			creatingFlag = false;
		} else if (operation == approvingOperation) {
			approvingFlag = false;
		}
		if (CardEmu.getInstance().getCallback() != null) {
			if (operation == transactingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 12);
			} else if (operation == busyOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 2);
			} else if (operation == remoteOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 4);
			} else if (operation == deactivatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 6);
			} else if (operation == activatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 8);
			} else if (operation == creatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 10);
			} else if (operation == approvingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 14);
			}
		}
	}

	/**
	 * Called when a progress task is released without a dialog. It sends the even codes 16 to 28,
	 * for example 26 for transacting.
	 */
	public void notifyOperationPending(CardOperation operation) {
		if (CardEmu.getInstance().getCallback() != null) {
			if (operation == transactingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 26);
			} else if (operation == busyOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 16);
			} else if (operation == remoteOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 18);
			} else if (operation == deactivatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 20);
			} else if (operation == activatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 22);
			} else if (operation == creatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 24);
			} else if (operation == approvingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 28);
			}
		}
	}

	/**
	 * ProgressTask sends this before any dialog is built. It uses the odd codes 15 to 27, for
	 * example 25 for transacting.
	 */
	public void notifyOperationProgress(CardOperation operation) {
		if (CardEmu.getInstance().getCallback() != null) {
			if (operation == transactingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 25);
			} else if (operation == busyOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 15);
			} else if (operation == remoteOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 17);
			} else if (operation == deactivatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 19);
			} else if (operation == activatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 21);
			} else if (operation == creatingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 23);
			} else if (operation == approvingOperation) {
				CardEmu.getInstance().getCallback().onCardCode(this, (short) 27);
			}
		}
	}
	/**
	 * Cancels any pending progress on all seven shared operations, so the operations of every
	 * instance are affected.
	 */
	public void resetOperations() {
		busyOperation.cancelProgress();
		transactingOperation.cancelProgress();
		remoteOperation.cancelProgress();
		deactivatingOperation.cancelProgress();
		activatingOperation.cancelProgress();
		approvingOperation.cancelProgress();
		creatingOperation.cancelProgress();
	}
	
	public boolean isTransacting() {
		return transactingFlag;
	}
	
	public boolean isActivated() {
		if (state == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads the base card's busy and remote-transaction flags, not the busyFlag or remoteFlag
	 * fields.
	 */
	public boolean isBusy() {
		if (getBusyFlag() || getDoRemoteTransactionFlag()) { 
			return true;
		} else {
			return false;
		}
	}
}
