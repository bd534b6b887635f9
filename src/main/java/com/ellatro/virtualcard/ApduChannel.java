package com.ellatro.virtualcard;

import android.nfc.TagLostException;

import java.io.IOException;

final class ApduChannel
{
  private volatile byte[] receivedData = null;
  volatile byte[] responseData = null;
  volatile boolean responseReady = false;
  private volatile boolean dataReceived = false;
  volatile boolean connected = false;
  volatile boolean aborted = false;
  volatile boolean cardLost = false;
  ApduService apduService = null;
  short timeout;

  ApduChannel(short timeout, ApduService apduService)
  {
    this.timeout = timeout;
    this.apduService = apduService;
  }

  void connect()
    throws IOException
  {
    if (this.connected)
      throw new IOException("ALREADY_CONNECTED");
    this.connected = true;
    this.aborted = false;
    this.cardLost = false;
    this.responseReady = false;
    this.dataReceived = false;
  }

  byte[] transceive(byte[] response)
    throws Exception
  {
    if (this.aborted)
      throw new IOException("");
    if (!this.connected)
      throw new IOException("PCD_NOT_CONNECTED");
    if (this.cardLost)
      throw new IOException("");
    if ((response != null) && (response.length > 0))
    {
      this.responseData = response;
      this.responseReady = true;
    }
    while (!this.dataReceived)
    {
      try
      {
        Thread.sleep(1L);
      }
      catch (InterruptedException e)
      {
        throw new TagLostException();
      }
      if (this.aborted)
        throw new TagLostException();
      if (!this.connected)
        throw new Exception();
      if (this.cardLost)
        throw new TagLostException();
    }
    this.dataReceived = false;
    return this.receivedData;
  }

  Thread interrogate(byte[] command)
    throws IOException
  {
    if (this.aborted)
      throw new IOException("INTERROGATION_ABORTED");
    if (!this.connected)
      throw new IOException("PCD_NOT_CONNECTED");
    if (this.cardLost)
      throw new IOException("CARD_LOST");
    if ((command != null) && (command.length > 0))
    {
      this.receivedData = command;
      this.dataReceived = true;
    }
    // waits for the response and sends it, or cancels on timeout or disconnect
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        int i = 0;
        while (!ApduChannel.this.responseReady)
        {
          try
          {
            Thread.sleep(1L);
          }
          catch (InterruptedException e)
          {
          }
          i = (short)(i + 1);
          if ((ApduChannel.this.timeout > 0) && (i > ApduChannel.this.timeout))
          {
            ApduChannel.this.apduService.cancelTransaction("PCD_TIMEOUT");
            return;
          }
          if (ApduChannel.this.aborted)
          {
            ApduChannel.this.apduService.cancelTransaction("INTERROGATION_ABORTED");
            return;
          }
          if (!ApduChannel.this.connected)
          {
            ApduChannel.this.apduService.cancelTransaction("PCD_NOT_CONNECTED");
            return;
          }
          if (!ApduChannel.this.cardLost)
            continue;
          ApduChannel.this.apduService.cancelTransaction("CARD_LOST");
          return;
        }
        ApduChannel.this.responseReady = false;
        ApduChannel.this.apduService.sendResponseApdu(ApduChannel.this.responseData);
      }
    });
    thread.start();
    return thread;
  }

  void disconnect()
    throws IOException
  {
    if (!this.connected)
      throw new IOException("ALREADY_DISCONNECTED");
    this.connected = false;
  }

  void abort()
    throws IOException
  {
    if (!this.connected)
      throw new IOException("ALREADY_DISCONNECTED");
    disconnect();
    this.aborted = true;
  }

  void markCardLost()
    throws IOException
  {
    if (!this.connected)
      throw new IOException("ALREADY_DISCONNECTED");
    this.cardLost = true;
  }

  boolean isConnected()
  {
    return this.connected;
  }
}
