/*
 * Defines the callback a listener implements to receive virtual card messages, and the read-only
 * Message that carries them, each one stamped with a process-wide increasing id from Id.
 */
package com.ellatro.virtualcard;

import java.util.concurrent.atomic.AtomicLong;

public interface VirtualCardInterface
{
  void virtualCardMessage(Message message);

  class Id
  {
    /**
     * This counter is shared by every Message in the process, and AtomicLong keeps ids distinct
     * when messages are built on several threads.
     */
    private static final AtomicLong lastId = new AtomicLong();

    static long nextId()
    {
      // The counter is incremented before it is returned, so the first id handed out is 1 and a
      // built Message never has id 0.
      return lastId.incrementAndGet();
    }
  }

  class Message
  {
    private VirtualCard virtualCard = null;
    private String virtualCardId = null;
    private String message = null;
    private Exception exception = null;
    private short code = 0;
    private boolean approval = false;
    private ApprovalData approvalData = null;
    private long messageId = 0L;

    /**
     * Each constructor sets only its own fields, and the others keep the defaults above, such as a
     * null exception and approval false.
     */
    Message(VirtualCard virtualCard, String virtualCardId, String message, short code)
    {
      this.virtualCard = virtualCard;
      this.virtualCardId = virtualCardId;
      this.message = message;
      this.code = code;
      this.messageId = Id.nextId();
    }

    Message(VirtualCard virtualCard, String virtualCardId, String message, short code, Exception exception)
    {
      this.virtualCard = virtualCard;
      this.virtualCardId = virtualCardId;
      this.message = message;
      this.code = code;
      this.exception = exception;
      this.messageId = Id.nextId();
    }

    Message(VirtualCard virtualCard, String virtualCardId, String message, short code, boolean approval, ApprovalData approvalData)
    {
      this.virtualCard = virtualCard;
      this.virtualCardId = virtualCardId;
      this.message = message;
      this.code = code;
      this.approval = approval;
      this.approvalData = approvalData;
      this.messageId = Id.nextId();
    }

    public boolean getApproval()
    {
      return this.approval;
    }

    public ApprovalData getApprovalData()
    {
      return this.approvalData;
    }

    public short getCode()
    {
      return this.code;
    }

    public Exception getException()
    {
      return this.exception;
    }

    public String getMessage()
    {
      return this.message;
    }

    public long getMessageId()
    {
      return this.messageId;
    }

    /**
     * Returns the same card as getVirtualCard.
     */
    public VirtualCard getObject()
    {
      return this.virtualCard;
    }

    public VirtualCard getVirtualCard()
    {
      return this.virtualCard;
    }

    public String getVirtualCardId()
    {
      return this.virtualCardId;
    }
  }
}
