package com.ellatro.virtualcard;

public class VirtualCardInterface$Message
{
  private VirtualCard virtualCard = null;
  private String virtualCardId = null;
  private String message = null;
  private Exception exception = null;
  private short code = 0;
  private boolean approval = false;
  private ApprovalData approvalData = null;
  private long messageId = 0L;

  VirtualCardInterface$Message(VirtualCard virtualCard, String virtualCardId, String message, short code)
  {
    this.virtualCard = virtualCard;
    this.virtualCardId = virtualCardId;
    this.message = message;
    this.code = code;
    this.messageId = VirtualCardInterface$Id.nextId();
  }

  VirtualCardInterface$Message(VirtualCard virtualCard, String virtualCardId, String message, short code, Exception exception)
  {
    this.virtualCard = virtualCard;
    this.virtualCardId = virtualCardId;
    this.message = message;
    this.code = code;
    this.exception = exception;
    this.messageId = VirtualCardInterface$Id.nextId();
  }

  VirtualCardInterface$Message(VirtualCard virtualCard, String virtualCardId, String message, short code, boolean approval, ApprovalData approvalData)
  {
    this.virtualCard = virtualCard;
    this.virtualCardId = virtualCardId;
    this.message = message;
    this.code = code;
    this.approval = approval;
    this.approvalData = approvalData;
    this.messageId = VirtualCardInterface$Id.nextId();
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
