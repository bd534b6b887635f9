/*
 * Declares no members; it only extends VirtualCardInterface.
 */
package com.ellatro.virtualcard;

public abstract interface VirtualCardMessaging extends VirtualCardInterface
{
}
