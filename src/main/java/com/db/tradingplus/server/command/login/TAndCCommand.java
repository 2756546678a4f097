/*
 * Carries the client's acceptance of the terms and conditions to the server as a command with one
 * string, tc. The value is set once at construction and is read through getTc. formatArguments
 * renders it as "tc: <value>".
 */
package com.db.tradingplus.server.command.login;

import com.db.tradingplus.common.command.AbstractServerCommand;

/**
 * Command sent by client to accept terms and conditions
 */
public class TAndCCommand extends AbstractServerCommand {

  private static final long serialVersionUID = 1L;

  //////////////////////////////////////////////////
  //
  // constructors
  //
  //////////////////////////////////////////////////

  public TAndCCommand(String tc) {
    this.tc = tc;
  }

  //////////////////////////////////////////////////
  //
  // attributes
  //
  //////////////////////////////////////////////////

  private String tc;

  //////////////////////////////////////////////////
  //
  // behaviour
  //
  //////////////////////////////////////////////////

  public String getTc() {
    return tc;
  }

  //////////////////////////////////////////////////
  //
  // strings
  //
  //////////////////////////////////////////////////

  /**
   * @see com.db.tradingplus.common.command.AbstractServerCommand#formatArguments()
   */
  public String formatArguments() {
    // A null tc is rendered as "tc: null" and does not throw.
    return new StringBuffer()
      .append("tc: ").append(tc)
      .toString();
  }
}
