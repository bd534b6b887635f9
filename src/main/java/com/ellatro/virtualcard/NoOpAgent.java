/*
 * Registers an Agent whose process method ignores every APDU it is given.
 */
package com.ellatro.virtualcard;

import javacard.framework.APDU;

final class NoOpAgent extends Agent
{
  private static final long serialVersionUID = 1L;

  public static void install(CardAgentConnector connector)
  {
    new NoOpAgent().register(connector);
  }

  @Override
  public void process(APDU apdu)
  {
  }
}
