package com.ellatro.virtualcard;

import com.ellatro.virtualcard.VirtualCardInterface.Message;

import java.io.IOException;

// T R A N S A C T I O N

/*
 * Stores the transaction status reports to the application.
 */

final class CardTransaction
{
  /*
   * Package Members.
   */
  VirtualCardConnection card;
  /**
   * Filled by setResponse and read by the running task thread; the task loop reads response,
   * chained and failure only after it sees responseReady.
   */
  byte[] response;
  boolean chained;
  IOException failure;
  volatile boolean responseReady;

  /*
   * Private Members.
   */
  private boolean ended;
  private boolean started;
  private short status;
  private VirtualCard virtualCard;
  private String label;
  private Thread transactionThread;

/*
 * Construct an empty transaction.
 */

  CardTransaction(VirtualCardConnection aCard, VirtualCard aVC, String aLabel) throws IOException
  {
    response = null;
    chained = false;
    card = null;

    ended = false;
    started = false;

    failure = null;
    responseReady = false;

    status = 0;
    virtualCard = null;
    label = null;

    transactionThread = null;

    // Only the connection is checked; the virtual card and label are passed unchecked into every
    // Message this transaction sends.
    if (aCard == null)
    {
      throw new IOException("NO_CARD");
    }
    card = aCard;
    virtualCard = aVC;
    label = aLabel;
  }

/*
 * Transaction clean up: called before a new transaction thread is started.
 */

  private void clearEnded()
  {
    ended = false;
  }

/*
 * Report that the PCD disconnected before the transaction was over.
 */

  final void reportPcdDisconnected()
  {
    Message msg = new Message(virtualCard, label, "PCD disconnected prematurely",
              (short) 18, null);
    card.enqueueMessage(msg);
  }

/*
 * Report if there is an APDU communication error: unexpected and abnormal
 * transaction end.
 */

  final void reportCommunicationProblem()
  {
    Message msg = new Message(virtualCard, label, "virtual card communication problem",
              (short) 19, null);
    card.enqueueMessage(msg);
  }

/*
 * Start a transaction with a soft PCD.
 */

  void startSoftTransaction(SoftPcd aSoftPcd) throws IOException
  {
    if (!card.getAllowSoftTransactions())
    {
      throw new IOException ("CARD_BLOCKED");
    }
    if (aSoftPcd == null)
    {
      throw new IOException ("BAD_PCD");
    }
    if (!aSoftPcd.isConnected())
    {
      throw new IOException ("PCD_NOT_CONNECTED");
    }
    // A finished earlier thread is simply replaced; only one that is still alive blocks with
    // TRANSACTION_BUSY.
    if (transactionThread != null)
    {
      if (transactionThread.isAlive())
      {
        throw new IOException ("TRANSACTION_BUSY");
      }
    }

    // Status 0 is stored without a message, because setStatus reports only 15 and 16.
    setStatus ((short) 0);
    clearEnded();

    // 33 is both the start state reported to onTransactionStarted ("soft transaction started") and
    // the origin passed to card.transmit.
    SoftTransactionTask trTask = new SoftTransactionTask(this, aSoftPcd, this, Agent.SOFT_TRANSACTION);
    transactionThread = new Thread(trTask);
    transactionThread.start();
  }

/*
 * Start an NFC transaction.
 */

  void startNfcTransaction(ApduChannel aNfcPcd) throws IOException
  {
    if (!card.getAllowNfcTransactions())
    {
      throw new IOException ("CARD_BLOCKED");
    }
    if (aNfcPcd == null)
    {
      throw new IOException ("BAD_PCD");
    }
    if (!aNfcPcd.isConnected())
    {
      throw new IOException ("PCD_NOT_CONNECTED");
    }
    if (transactionThread != null)
    {
      if (transactionThread.isAlive())
      {
        throw new IOException ("TRANSACTION_BUSY");
      }
    }

    setStatus ((short) 0);
    clearEnded();

    NfcTransactionTask trTask = new NfcTransactionTask(this, aNfcPcd, this);
    transactionThread = new Thread(trTask);
    transactionThread.start();
  }

/*
 * Mark the transaction as started, report where it came from and notify
 * the card.
 */

  void onTransactionStarted(short transactionOrigin)
  {
    // Origins 1, 33 and 17 get their own messages (codes 25, 27, 26); any other value gets the
    // generic code 28. The card is notified only after the start message is queued.
    started = true;
    if (transactionOrigin == Agent.NFC_TRANSACTION)
    {
      Message msg = new Message(virtualCard, label, "nfc transaction started", (short) 25, null);
      card.enqueueMessage(msg);
    }
    else if (transactionOrigin == Agent.SOFT_TRANSACTION)
    {
      Message msg = new Message(virtualCard, label, "soft transaction started", (short) 27, null);
      card.enqueueMessage(msg);
    }
    else if (transactionOrigin == Agent.SOCKET_TRANSACTION)
    {
      Message msg = new Message(virtualCard, label, "socket transaction started", (short) 26, null);
      card.enqueueMessage(msg);
    }
    else
    {
      Message msg = new Message(virtualCard, label, "transaction started", (short) 28, null);
      card.enqueueMessage(msg);
    }
    card.notifyTransactionStarted();
  }

/*
 * Store the response of the virtual card and mark it as ready.
 */

  void setResponse(byte[] aResponse, boolean aChained, IOException fail)
  {
    response = aResponse;
    failure = fail;
    chained = aChained;
    // Set last because the task thread polls this flag and then reads failure and response.
    responseReady = true;
  }

/*
 * Is the transaction over?
 */

  boolean isEnded()
  {
    return ended;
  }

/*
 * Set the self-reported transaction status.
 */

  void setStatus(short aStatus)
  {
    status = aStatus;

    // Only 15 (success) and 16 (failure) send a message; other values are stored silently.
    if (aStatus == 15)
    {
      Message msg = new Message(virtualCard, label, "transaction success", (short) 15, null);
      card.enqueueMessage(msg);
    }
    if (aStatus == 16)
    {
      Message msg = new Message(virtualCard, label, "transaction failure", (short) 16, null);
      card.enqueueMessage(msg);
    }
  }

/*
 * Has the transaction started?
 */

  boolean isStarted()
  {
    return started;
  }

/*
 * Return the transaction status
 */

  short getStatus()
  {
    return status;
  }

/*
 * Mark the transaction as ended, report it and notify the card.
 */

  void endTransaction()
  {
    // This undoes onTransactionStarted: the flags are cleared, code 17 is queued and the card is
    // notified.
    ended = true;
    started = false;
    Message msg = new Message(virtualCard, label, "transaction ended", (short) 17, null);
    card.enqueueMessage(msg);
    card.notifyTransactionFinished();
  }
}
