/*
 * Runs one background card operation for a CardSession: CardSession.startOperation starts it on
 * the session's worker thread, one at a time. It first waits until the host has a local agent. If
 * the session has non-empty card data and the host is not blocked, it rebuilds the response cache
 * from that data and posts the requested finish messages. Otherwise it sets the host busy, calls
 * requestAuth with the reconnect flag, clears the owner's worker, unblocks the host, posts finish
 * or error messages for each flag set, and clears the busy flag again. More than one notify flag
 * can be set, giving one message each.
 */
package com.ellatro.virtualcard;

import java.io.IOException;

class CardOperation
  implements Runnable
{
  final CardSession owner;
  boolean reconnect = false;
  boolean notifyActivate = false;
  boolean notifyCreate = false;
  boolean notifyEnd = false;

  CardOperation(CardSession owner, boolean reconnect, boolean notifyActivate, boolean notifyCreate, boolean notifyEnd)
  {
    this.owner = owner;
    this.reconnect = reconnect;
    this.notifyActivate = notifyActivate;
    this.notifyCreate = notifyCreate;
    this.notifyEnd = notifyEnd;
  }

  @Override
  public void run()
  {
    // An interrupt is swallowed, so the thread leaves this loop only once the agent exists,
    // polling every 10 ms.
    while (this.owner.host.getLocalAgent() == null)
    {
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException e)
      {
      }
    }
    // A blocked host always takes the requestAuth path even when card data is present, which is
    // how CardSession.endTransaction forces a reconnect.
    if ((this.owner.getCardData() != null) && (!this.owner.getCardData().equals("")) && (!this.owner.host.isBlocked()))
    {
      // The worker field is not cleared on this path, but startOperation also checks isAlive, so
      // the finished thread does not block the next operation.
      this.owner.loadCache(this.owner.getCardData());
      if (this.notifyActivate)
      {
        VirtualCardInterface.Message message = new VirtualCardInterface.Message(this.owner.card, this.owner.cardId, "card activate finished", (short)36, null);
        this.owner.host.enqueueMessage(message);
      }
      if (this.notifyCreate)
      {
        VirtualCardInterface.Message message = new VirtualCardInterface.Message(this.owner.card, this.owner.cardId, "card creation finished", (short)23, null);
        this.owner.host.enqueueMessage(message);
      }
      if (this.notifyEnd)
      {
        VirtualCardInterface.Message message = new VirtualCardInterface.Message(this.owner.card, this.owner.cardId, "card transaction ended routine completed", (short)45, null);
        this.owner.host.enqueueMessage(message);
      }
    }
    else
    {
      if (!this.owner.host.isBusy())
        this.owner.host.markBusy();
      try
      {
        this.owner.host.requestAuth(this.reconnect);
        // Clearing the worker before the messages are queued lets a listener start a new operation
        // as soon as it is notified.
        this.owner.worker = null;
        if (this.owner.host.isBlocked())
          this.owner.host.markUnblocked();
        if (this.notifyActivate)
        {
          VirtualCardInterface.Message message = new VirtualCardInterface.Message(this.owner.card, this.owner.cardId, "card activate finished", (short)36, null);
          this.owner.host.enqueueMessage(message);
        }
        if (this.notifyCreate)
        {
          VirtualCardInterface.Message message = new VirtualCardInterface.Message(this.owner.card, this.owner.cardId, "card creation finished", (short)23, null);
          this.owner.host.enqueueMessage(message);
        }
        if (this.notifyEnd)
        {
          VirtualCardInterface.Message message = new VirtualCardInterface.Message(this.owner.card, this.owner.cardId, "card transaction ended routine completed", (short)45, null);
          this.owner.host.enqueueMessage(message);
        }
      }
      catch (IOException e)
      {
        this.owner.worker = null;
        if (this.notifyActivate)
        {
          VirtualCardInterface.Message message = new VirtualCardInterface.Message(this.owner.card, this.owner.cardId, "card activate error", (short)34, e);
          this.owner.host.enqueueMessage(message);
        }
        if (this.notifyCreate)
        {
          VirtualCardInterface.Message message = new VirtualCardInterface.Message(this.owner.card, this.owner.cardId, "card creation error", (short)29, e);
          this.owner.host.enqueueMessage(message);
        }
        if (this.notifyEnd)
        {
          VirtualCardInterface.Message message = new VirtualCardInterface.Message(this.owner.card, this.owner.cardId, "card transaction ended routine error", (short)43, null);
          this.owner.host.enqueueMessage(message);
        }
      }
      // Runs after both success and IOException; any other exception skips it and leaves the host
      // busy.
      if (this.owner.host.isBusy())
        this.owner.host.markNotBusy();
    }
  }
}
