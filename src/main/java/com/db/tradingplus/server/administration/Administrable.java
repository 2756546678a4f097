package com.db.tradingplus.server.administration;

/**
 * Implemented by objects that expose a separate administration interface through getAdmin.
 */
public interface Administrable {

  /**
   * @return the administration interface for this object.
   */
  public Object getAdmin();
}
