/*
 * Runs one soft-PCD session on its own thread. It reports the start, then loops: it takes a
 * command from the SoftPcd in exchange for the previous response, hands the command to the card,
 * and polls until setResponse on the shared CardTransaction flags a response. Each exit path marks
 * the card lost or aborts the PCD, may queue a disconnect or communication-problem message, and
 * finishes with endTransaction.
 */
package com.ellatro.virtualcard;

import java.io.IOException;

// T R A N S A C T I O N
class SoftTransactionTask implements Runnable
{
  final CardTransaction transaction;
  CardTransaction owner;
  SoftPcd softPcd;
  /**
   * Origin code passed to onTransactionStarted and to transmit; CardTransaction supplies
   * Agent.SOFT_TRANSACTION.
   */
  short startState;

  SoftTransactionTask(CardTransaction aTransaction, SoftPcd aSoftPcd, CardTransaction aOwner, short aStartState)
  {
    transaction = aTransaction;
    owner = null;
    softPcd = null;
    startState = 0;

    owner = aOwner;
    softPcd = aSoftPcd;
    startState = aStartState;
  }

  /*
   * Run a transaction from application side.
   */
  public void run()
  {
    transaction.onTransactionStarted(startState);

    // A null response marks the first pass, so the loop sends an empty array instead of a reply
    // and skips notifySentApdu.
    transaction.response = null;
    transaction.responseReady = false;
    while (softPcd.isConnected())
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
          // On later passes the card is notified before the previous response goes out, and a
          // chained response reports success (15).
          transaction.card.notifySentApdu();
          if (transaction.chained)
          {
            transaction.setStatus((short) 15);
          }
        }
        command = softPcd.receiveCommand(transaction.response);
      }
      catch (IOException ex)
      {
        // Only an exception whose message is exactly LOST_PCD queues the disconnect report; any
        // other receive failure ends the session without a message.
        if (ex.getMessage().equals("LOST_PCD"))
        {
          try
          {
            softPcd.markCardLost();
          }
          catch (IOException e)
          {
          }
          transaction.reportPcdDisconnected();
          transaction.endTransaction();
          return;
        }
        try
        {
          softPcd.markCardLost();
        }
        catch (IOException e)
        {
        }
        transaction.endTransaction();
        return;
      }

      // Cleared before transmit so that the poll below waits for the answer to this command rather
      // than reading a stale flag.
      transaction.responseReady = false;
      try
      {
        transaction.card.transmit(owner, command, startState);
      }
      catch (IOException ex)
      {
        try
        {
          softPcd.abort();
        }
        catch (IOException e)
        {
        }
        transaction.reportCommunicationProblem();
        transaction.endTransaction();
        return;
      }

      // Busy-waits in 1 ms sleeps, checking the PCD connection before each look at the flag, so a
      // disconnect also ends the wait.
      while (true)
      {
        if (!softPcd.isConnected())
        {
          try
          {
            softPcd.markCardLost();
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
              softPcd.markCardLost();
            }
            catch (IOException e)
            {
            }
            transaction.reportCommunicationProblem();
            transaction.endTransaction();
            return;
          }
          // A missing or zero-length response cannot be relayed, so the session ends here without
          // marking the card lost.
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
    // Reached when the PCD reports disconnected at the top of the loop.
    try
    {
      softPcd.markCardLost();
    }
    catch (IOException e)
    {
    }
    transaction.reportPcdDisconnected();
    transaction.endTransaction();
  }

} // End of the SoftTransactionTask class
