package com.ellatro.virtualcard;

import javacard.framework.APDU;

final class NoOpAgent extends Agent
{
  private static final long serialVersionUID = 1L;

  @Override
  public void process(APDU apdu)
  {
  }
}
