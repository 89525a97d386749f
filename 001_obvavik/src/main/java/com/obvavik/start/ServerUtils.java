package com.obvavik.start;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Utilities to start/stop the servers.
 * 
 */
public class ServerUtils {

  /**
   * JAVA_HOME_LOADED is set even when no home is found, so the registry is searched once per run
   * and a missing Java keeps returning null without repeating the message.
   */
  private static boolean JAVA_HOME_LOADED = false;
  /** The java home, cached after finding it. */
  private static String JAVA_HOME = null;

  /**
   * Open ObvaVik setup page in default browser.
   *
   * @param workingDir The working directory.
   * @param writer a string writer for the operation.
   *
   * @return true if the site was open without errors, false otherwise.
   */
  public static boolean openSetupURL(String workingDir, StringWriter writer) {
    // Runs the shortcut file in the install directory through cmd, which opens it with its
    // associated program.
    return runProcess(workingDir + "\\pageseeder-setup.url", workingDir, true, writer);
  }

  /**
   * Invoke the ps-start.bat or ps-stop.bat file to start/stop the Tomcat server.
   *
   * @param start true if the server is starting, false otherwise 
   * @param workingDir The working directory.
   * @param writer a string writer for the operation.
   *
   * @return true if the operation was executed without errors, false otherwise.
   */
  public static boolean runTomcat(boolean start, String workingDir, StringWriter writer) {
    String java = findJavaHome(writer);
    if (java == null) return false;
    String script = start ? "dev\\ps-start.bat" : "dev\\ps-stop.bat"; 
    // The Java home is passed to the script as one quoted argument so paths with spaces stay
    // intact.
    String command = "\"\"" + workingDir + "\\" + script + "\" \"" + java + "\"\"";
    return runProcess(command, workingDir, false, writer);
  }

  /**
   * Method to check if a server is running in localhost in the given port.
   *
   * @param port The port of the server to check.
   *
   * @return true if the server is running, false otherwise.
   */
  public static boolean serverRunning(int port) {
    // Any connection failure counts as not running; ports 0 and below are never probed.
    if (port <= 0) return false;
    try {
      URL url = new URL("HTTP", "localhost", port, "/");
      URLConnection conn = url.openConnection();
      conn.connect();
      if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Runs a script through cmd and waits for it to end.
   *
   * @param script the path of the script.
   * @param workingDir The working directory.
   * @param writer a string writer for the operation.
   *
   * @return true if the script ended without errors, false otherwise.
   */
  public static boolean runScript(String script, String workingDir, StringWriter writer) {
    return runProcess("\"" + script + "\"", workingDir, false, writer);
  }

  /**
   * Tells whether the install's web app has a JDBC driver: a jar in its library folder
   * registering a <code>java.sql.Driver</code> service.
   *
   * @param installDir The install directory.
   *
   * @return true if a driver jar was found, false otherwise.
   */
  public static boolean hasDBDrivers(String installDir) {
    File[] jars = driverFolder(installDir).listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
    if (jars == null) return false;
    for (File jar : jars) {
      try (ZipFile zip = new ZipFile(jar)) {
        if (zip.getEntry("META-INF/services/java.sql.Driver") != null) return true;
      } catch (IOException ex) {
        // not a readable jar: not a driver
      }
    }
    return false;
  }

  /**
   * Copies a JDBC driver jar into the install's web app library folder.
   *
   * @param driver the driver jar.
   * @param installDir The install directory.
   *
   * @throws IOException if the copy fails.
   */
  public static void copyDBDriver(File driver, String installDir) throws IOException {
    File folder = driverFolder(installDir);
    Files.createDirectories(folder.toPath());
    Files.copy(driver.toPath(), new File(folder, driver.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Saves a new port as <code>webSitePort</code> in the install's global.properties, keeping its
   * other lines.
   *
   * @param port the new port.
   * @param prp the start properties, updated too.
   *
   * @return true if the port was saved, false if it is out of range or the file could not be written.
   */
  public static boolean setNewPortValue(int port, StartProperties prp) {
    if (port < 1 || port > 65535) return false;
    File file = new File(prp.getObvavikInstallDirectory(), "webapp/WEB-INF/config/global.properties");
    try {
      List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<>();
      String entry = "webSitePort=" + port;
      lines.replaceAll(line -> line.matches("\\s*webSitePort\\s*[=:].*") ? entry : line);
      if (!lines.contains(entry)) lines.add(entry);
      Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
    } catch (IOException ex) {
      return false;
    }
    prp.setPort(port);
    return true;
  }

  /**
   * @param installDir The install directory.
   * @return the web app library folder, where JDBC drivers go.
   */
  private static File driverFolder(String installDir) {
    return new File(installDir, "webapp/WEB-INF/lib");
  }

  // ---------------------------------------------------------------------------

  /**
   * Finds the Java Home reading the Windows registry.
   *
   * @param writer a string writer for the operation.
   *
   * @return the java_home path.
   */
  private static String findJavaHome(StringWriter writer) {
    if (!JAVA_HOME_LOADED) {
      // Keys are tried in this order; the first with both a CurrentVersion and a JavaHome value
      // wins.
      JAVA_HOME = findJavaKey("JRE");
      if (JAVA_HOME == null) JAVA_HOME = findJavaKey("JDK");
      if (JAVA_HOME == null) JAVA_HOME = findJavaKey("Java Runtime Environment");
      if (JAVA_HOME == null) JAVA_HOME = findJavaKey("Java Development Kit");
      JAVA_HOME_LOADED = true;
      if (JAVA_HOME == null) writer.append("Could not find Java Home, make sure Java is installed.");
    }
    return JAVA_HOME;
  }

  /**
   * Find a particular Java key for a given key.
   *
   * @param name the key.
   *
   * @return the corresponding home_path.
   */
  private static String findJavaKey(String name) {
    String version = readRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\" + name, "CurrentVersion");
    return version == null ? null :
      readRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\" + name + "\\" + version , "JavaHome");
  }

  /**
   * Opens a key in the Windows registry.
   *
   * @param location the location of the parent key.
   * @param key the key name.
   *
   * @return the corresponding key.
   */
  private static String readRegistryKey(String location, String key) {
    String cmd = "reg query \"" + location + "\" /v " + key;
    StringWriter output = new StringWriter();
    runProcess(cmd, null, true, output);
    // Output has the following format:
    // $regKey\r\n$regKeyType$type\$regValue
    String[] array = output.toString().split("REG_SZ|REG_DWORD");
    return array.length < 2 ? null : array[1].trim();
  }

  /**
   * Execute a command, given a String.
   *
   * @param command the command to run.
   * @param workingDir the working directory.
   * @param waitForEnd wheter to wait for the command to finish.
   * @param writer a string writer for the operation.
   *
   * @return true if the command was run without errors, false otherwise.
   */
  private static boolean runProcess(String command, String workingDir, boolean waitForEnd, StringWriter writer) {
    int code;
    try {
      // Commands run through cmd /c, so this works only on Windows.
      ProcessBuilder pb = new ProcessBuilder("cmd", "/c", command);
      if (workingDir != null) pb.directory(new File(workingDir));
      pb.redirectErrorStream(true);
      Process process = pb.start();
      // read and redirect output and error
      StreamReader reader = new StreamReader(process.getInputStream(), process.getErrorStream(), writer);
      reader.start();
      // wait for complete
      code = process.waitFor();
      if (waitForEnd) reader.join();
    } catch (Exception ex) {
      ex.printStackTrace(new PrintWriter(writer));
      return false;
    } 
    return code == 0;
  }

  // ---------------------------------------------------------------------------

  private static class StreamReader extends Thread {
    private final InputStream output;
    private final InputStream error;
    private final Writer result;

    public StreamReader(InputStream out, InputStream err, Writer res) {
      this.output = out;
      this.error = err;
      this.result = res;
    }

    @Override
    public void run() {
      try {
        int c;
        // Standard error is merged into standard output, so the error stream ends at once.
        while ((c = output.read()) != -1)
          result.write(c);
        while ((c = error.read()) != -1)
          result.write(c);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

}
