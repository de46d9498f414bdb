package com.dranotec.engine;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/*** Authenticator that supplies stored credentials. */
public final class ProxyAuthenticator extends Authenticator {

  /*** User name. */
  private String username;

  /*** Password. */
  private String password;

  /***
   * Sets credentials for authenticator.
   * @param newUsername User name.
   * @param newPassword Password.
   */
  public final void setCredentials(final String newUsername, final String newPassword) {
    username = newUsername;
    password = newPassword;
  }

  /*** {@inheritDoc} */
  @Override
  protected final PasswordAuthentication getPasswordAuthentication() {
    // setCredentials must run first, since a null password throws NullPointerException here. Every
    // request gets this same pair, whatever host or scheme asks.
    return new PasswordAuthentication(username, password.toCharArray());
  }

}
