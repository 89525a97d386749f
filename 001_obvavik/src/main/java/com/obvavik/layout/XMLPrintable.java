/*
 * Package-private contract for objects that write themselves as XML to a PrintWriter.
 */
package com.obvavik.layout;

import java.io.PrintWriter;

interface XMLPrintable {

  void toXML(PrintWriter xml);

}
