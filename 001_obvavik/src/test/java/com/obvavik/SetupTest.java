/*
 * Drives the setup servlet over HTTP: a GET shows the form and a complete POST creates the first
 * administrator, after which both a second POST and a GET are answered with 403.
 */
package com.obvavik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The setup page: the first administrator once, then refusal.
 */
public final class SetupTest {

  private static final String SETUP = "/ps/servlet/com.obvavik.Setup";

  @Test
  public void createsTheAdministratorOnceAndRefusesASecondTime() throws Exception {
    String form = "firstname=Ada&surname=Lovelace&username=ada&email=ada%40example.com&password=Analytical-1843";
    assertEquals(200, TestServer.request("GET", SETUP, null).status);
    assertEquals(200, TestServer.request("POST", SETUP, form).status);
    // Only the lowercase "ada" is replaced, giving username eve and email eve%40example.com, so a
    // different account is refused as well.
    assertEquals(403, TestServer.request("POST", SETUP, form.replace("ada", "eve")).status);
    assertEquals(403, TestServer.request("GET", SETUP, null).status);
  }

  @Test
  public void refusesAnIncompleteForm() throws Exception {
    // The email is empty and the password is missing.
    assertEquals(400, TestServer.request("POST", SETUP, "firstname=Ada&surname=Lovelace&username=ada&email=").status);
  }

}
