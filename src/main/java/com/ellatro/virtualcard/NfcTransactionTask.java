package com.ellatro.virtualcard;

import android.nfc.TagLostException;

import java.io.IOException;

// T R A N S A C T I O N
class NfcTransactionTask implements Runnable
{
  final CardTransaction transaction;
  ApduChannel nfcPcd;
  CardTransaction owner;

  NfcTransactionTask(CardTransaction aTransaction, ApduChannel aPcd, CardTransaction aOwner)
  {
    transaction = aTransaction;
    nfcPcd = null;
    owner = null;

    nfcPcd = aPcd;
    owner = aOwner;
  }

  /*
   * Run a transaction from application side.
   */
  public void run()
  {
    // Origin 1 queues "nfc transaction started" and notifies the card before the first exchange.
    transaction.onTransactionStarted(Agent.NFC_TRANSACTION);

    // A null response marks the first pass, so the first transceive sends an empty array just to
    // fetch the first command.
    transaction.response = null;
    transaction.responseReady = false;
    while (nfcPcd.isConnected())
    {
      // Receive a command
      byte[] command = null;
      try
      {
        if (transaction.response == null)
        {
          transaction.response = new byte[0];
        }
        else
        {
          // On later passes the card is notified before the previous response is sent, and a
          // chained response also reports success (15).
          transaction.card.notifySentApdu();
          if (transaction.chained)
          {
            transaction.setStatus((short) 15);
          }
        }
        command = nfcPcd.transceive(transaction.response);
      }
      catch (TagLostException ex)
      {
        // A lost tag is reported as a PCD disconnect. Any other exception of the exchange ends the
        // transaction without that report.
        try
        {
          nfcPcd.markCardLost();
        }
        catch (IOException e)
        {
        }
        transaction.reportPcdDisconnected();
        transaction.endTransaction();
        return;
      }
      catch (Exception ex)
      {
        try
        {
          nfcPcd.markCardLost();
        }
        catch (IOException e)
        {
        }
        transaction.endTransaction();
        return;
      }

      // Cleared before transmit so a flag left over from the previous exchange is not taken as
      // this command's answer.
      transaction.responseReady = false;
      try
      {
        transaction.card.transmit(owner, command, Agent.NFC_TRANSACTION);
      }
      catch (IOException ex)
      {
        try
        {
          nfcPcd.abort();
        }
        catch (IOException e)
        {
        }
        transaction.reportCommunicationProblem();
        transaction.endTransaction();
        return;
      }

      // Polls every 1 ms until setResponse runs, ending early if the PCD goes away.
      while (true)
      {
        if (!nfcPcd.isConnected())
        {
          try
          {
            nfcPcd.markCardLost();
          }
          catch (IOException e)
          {
          }
          transaction.reportPcdDisconnected();
          transaction.endTransaction();
          return;
        }
        if (!transaction.responseReady)
        {
          try
          {
            Thread.sleep(1);
          }
          catch (InterruptedException e)
          {
          }
        }
        else
        {
          if (transaction.failure != null)
          {
            try
            {
              nfcPcd.markCardLost();
            }
            catch (IOException e)
            {
            }
            transaction.reportCommunicationProblem();
            transaction.endTransaction();
            return;
          }
          // An empty or null response cannot be sent back and ends the transaction as a
          // communication problem.
          if ((transaction.response == null) || (transaction.response.length == 0))
          {
            transaction.reportCommunicationProblem();
            transaction.endTransaction();
            return;
          }
          break;
        }
      }
    }
    // Reached when the PCD disconnects between exchanges, which is treated as a disconnect.
    try
    {
      nfcPcd.markCardLost();
    }
    catch (IOException e)
    {
    }
    transaction.reportPcdDisconnected();
    transaction.endTransaction();
  }

} // End of the NfcTransactionTask class
