/*
 * Holds one cached command and its response for a CardSession, plus the flag that makes a match
 * trigger endTransaction's reconnect.
 */
package com.ellatro.virtualcard;

class CacheEntry
{
  final CardSession owner;
  byte[] request = null;
  byte[] response = null;
  boolean endsTransaction = false;

  CacheEntry(CardSession owner, byte[] request, byte[] response, boolean endsTransaction)
  {
    this.owner = owner;
    this.request = request;
    this.response = response;
    this.endsTransaction = endsTransaction;
  }
}
