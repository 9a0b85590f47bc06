/*
 * Marks a Jive request as unauthorized; JiveAbstractIterator.next catches it and retries the batch
 * once.
 */
package com.ixsadex.connectors.jive.exception;

public class JiveUnauthorizedException extends JiveException{

  private static final long serialVersionUID = -6070218817656307446L;

  public JiveUnauthorizedException(String message){
    super(message);
  }

}
