package com.obvavik.start;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Provide methods for communicating with a browser
 *
 */
public final class Browser {

  /** Produce debug information if true */
  private static boolean debug = "true".equals(System.getProperty("start.debug"));

  /**
   * Platform codes compared against os; getPlatform returns one of these three.
   */
  private static final int OS_WINDOWS = 0;

  private static final int OS_MACOS = 1;

  private static final int OS_UNIX = 2;

  /**
   * The value -1 means the platform is not yet known, so init runs detection and the Unix browser
   * probe only once, on the first call of any public method.
   */
  private static int os = -1;

  /**
   * Command templates in the order they will be tried, each holding a {$} placeholder for the URL;
   * filled by init only on Unix.
   */
  private static ArrayList<String> unixBrowsers = new ArrayList<String>();

  private Browser() {

  }

  public static void init() {
    if (os == -1) {
      os = getPlatform();
      // do initialization
      if (os == OS_UNIX) {
        // The order of these calls sets the try order: konqueror first, then for each other
        // browser its -remote form before the plain launch.
        checkForBrowser("konqueror", 
        		new String[]{"konqueror {$}"});      
        checkForBrowser("firefox", 
    	    new String[]{"firefox -remote openURL({$})", 
    	                 "firefox {$}"});
        checkForBrowser("mozilla", 
    	    new String[]{"mozilla -remote openURL({$})", 
    		             "mozilla {$}"});
        checkForBrowser("netscape", 
    	    new String[]{"netscape -remote openURL({$})", 
    		             "netscape {$}"});
        checkForBrowser("firebird", 
    	    new String[]{"firebird -remote openURL({$})", 
    		             "firebird {$}"});
        checkForBrowser("opera", 
    	    new String[]{"opera -remote openURL({$})", 
    		             "opera {$}"});  
      }
      
      if (debug) System.err.println("OS is "+(os == OS_WINDOWS? "windows" : os == OS_UNIX? "unix":"mac"));     
    }
  }

  /**
   * Display a URL in the system browser.
   *
   * @param url
   *                the URL to display.
   * @return <code>false</code> if the URL is null or could not be opened.
   */
  public static boolean displayURL(String url) {
    init();
    
    if (url == null)
      return false;

    switch (os) {
    case OS_WINDOWS:
      // The script argument is always null from here, so Windows takes the rundll32 branch.
      return displayURLOnWindows(url, null);
    case OS_MACOS: 
      return displayURLOnMac(url, null);
    case OS_UNIX:  
      return displayURLOnUnix(url, null);
    default:       
      return false;
    }
  }

  public static boolean isWindows() {
    init();
    if (os == OS_WINDOWS) return true;
    else return false;
  }

  public static boolean isUnix() {
    init();
    if (os == OS_UNIX) return true;
    else return false;  
  }

  public static boolean isMac() {
    init();
    if (os == OS_MACOS) return true;
    else return false;  
  }

  private static int getPlatform() {
    // Upper-casing lets the prefix checks match whatever case the property uses; any name that is
    // neither Windows nor Mac OS X counts as Unix.
    String osName = System.getProperty("os.name").toUpperCase();
    if (osName.startsWith("WINDOWS"))
      return OS_WINDOWS;
    else if (osName.startsWith("MAC OS X"))
      return OS_MACOS;
    else
      // we assume Unix or Linux
      return OS_UNIX;
  }


  private static boolean displayURLOnWindows(String url, String script) {

    Runtime rt = Runtime.getRuntime();
    try {
      if (script != null) {
        if (debug) System.err.println("opening "+url+" using a batch file");
        return consumeProcess(rt.exec(new String[]
             { script, url }));
      } else {
        if (debug) System.err.println("opening "+url+" with default Windows browser");
        String cmd = "rundll32 url.dll,FileProtocolHandler " + url;
        // The single string is split on whitespace by exec, so the URL is passed as the last
        // argument to the handler.
        return consumeProcess(rt.exec(cmd));
      }
    } catch (Exception ex) {
      return false;
    }
  }

  private static boolean displayURLOnMac(String url, String script) {

    // Without the mrj.version property the method returns false without trying the class below.
    if (System.getProperty("mrj.version") == null) return false;

    try {
      if (debug) System.err.println("opening "+url+" with default MacOS browser");

      // The class is loaded by reflection, so this code has no compile-time dependency on it; any
      // lookup or invoke failure lands in the catch and yields false.
      Class mrjFileUtilsClass = Class.forName("com.apple.mrj.MRJFileUtils");
      Method method = mrjFileUtilsClass.getMethod("openURL",  new Class[]{String.class});
      method.invoke(mrjFileUtilsClass, url);

      return true;
      
    } catch (Exception ex) {
      return false;
    }
  }

  private static boolean displayURLOnUnix(String url, String script) {
    Runtime rt = Runtime.getRuntime();
    try {
      if (debug) System.err.println("trying to open "+url);
      int count = unixBrowsers.size();
      int i = 0;
      boolean tryAgain = true;
      // Stops at the first command that exits with code 0. With only firefox found the list is two
      // templates; if the -remote form exits 1 and the plain one exits 0, the loop ends at i = 2
      // and returns true.
      while(i < count && tryAgain) {
        String template = unixBrowsers.get(i);
        int x = template.indexOf("{$}");
        if (debug) System.err.println("trying using "+template.substring(0, x));
        String cmd = template.substring(0, x)+url+template.substring(x+3);
        Process pc = rt.exec(cmd);
        // Blocks until the command exits, so a command that keeps running holds this call until it
        // ends.
        int exitCode = pc.waitFor();
        tryAgain = (exitCode != 0);
        i++;
      } 
      // With no browsers found the loop never runs, tryAgain stays true, and the result is false.
      return !tryAgain;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Returns true once the process ends, whatever its exit code; its output is drained only after
   * waiting.
   */
  private static boolean consumeProcess(Process pc) {

    try {
      pc.waitFor();
      consumeStream(pc.getInputStream());
      consumeStream(pc.getErrorStream());
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Reads only bytes already available, so it never blocks, then closes the stream.
   */
  private static void consumeStream(InputStream in) {
    try {
      while (in.available() > 0) in.read();
    } catch (Exception ex) {
      // ignored
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          in = null;
        }
      }
    }
  }

  private static void checkForBrowser(String exec, 
                                      String[] commands) {
    try {
      // Exit code 0 from which means the executable was found on the path; only then are all its
      // templates appended.
      Process p = Runtime.getRuntime().exec("which "+exec);
      int exitCode = p.waitFor();
      if (exitCode == 0) for (int i = 0; i < commands.length; i++) 
        unixBrowsers.add(commands[i]);
    } catch (Exception ex) {
      if (debug) System.err.println("error while fetching unix browsers...");
    }
  }
}
