/*
 * Handles mail sent to an announce-and-preserve alias: it reports both flags as true and takes the
 * user name from the local part.
 */
package com.obvavik.mail;

import org.apache.mailet.MailAddress;

public final class AnnouncePreserveMailet extends IncomingMailet {


   private static final String SUFFIX = "--announce--preserve";

   @Override
   public boolean isAnnounce() {
     return true;
   }

   @Override
   public boolean isPreserve() {
     return true;
   }

   @Override
   public String getUser(MailAddress toAddress) {
     String user = toAddress.getLocalPart();
     if (user.matches("^\".*?\"$")) { user = user.replaceAll("(^\")|(\"$)", ""); }
     // The suffix is 20 characters, and that many trailing characters are cut off unchecked; e.g.
     // "bob--announce--preserve" (23 chars) gives "bob".
     return user.substring(0, user.length() - SUFFIX.length());
   }

}
