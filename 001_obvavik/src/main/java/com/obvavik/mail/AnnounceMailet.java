/*
 * Handles mail sent to an announce alias: it reports itself as announce and takes the user name
 * from the recipient's local part.
 */
package com.obvavik.mail;

import org.apache.mailet.MailAddress;

public final class AnnounceMailet extends IncomingMailet {


   private static final String SUFFIX = "--announce";

   @Override
   public boolean isAnnounce() {
     return true;
   }

   @Override
   public String getUser(MailAddress toAddress) {
     String user = toAddress.getLocalPart();
     if (user.matches("^\".*?\"$")) { user = user.replaceAll("(^\")|(\"$)", ""); }
     // Cuts off as many trailing characters as the suffix has, without checking them; e.g.
     // "bob--announce" (13 chars, suffix 10) gives "bob".
     return user.substring(0, user.length() - SUFFIX.length());
   }

}
