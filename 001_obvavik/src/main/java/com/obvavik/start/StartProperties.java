/*
 * Loads three property sets for a launcher. The first is the bundled start properties on the
 * classpath (title, images, scripts, colour themes), the second is the web app's global.properties
 * under the root directory (host and port), and the third is instance.ini (name and theme). make
 * builds and fills an instance, and the getters then combine these sources, with the start.port,
 * start.host, script.start and script.stop system properties taking precedence. setTheme changes
 * the theme only in memory, and close writes a changed theme back to instance.ini.
 */
package com.obvavik.start;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.ImageIcon;

public final class StartProperties {


    private Properties startProp = new Properties();
    private Properties psProps = new Properties();
    private Properties iniProps = new Properties();

    private ColorScheme scheme;

    private String rootDirectory;

    /**
     * Theme as read from instance.ini; close compares against it to decide whether to rewrite the
     * file. It stays null when the file is unreadable or has no theme key.
     */
    private String originalTheme = null;

    /**
     * Set only after instance.ini loaded successfully; while null, close writes nothing, so an
     * unreadable ini is never replaced.
     */
    private String iniPath = null;

    private StartProperties() {
    }


    public static StartProperties make (String filename, String rootDir) {
        StartProperties sp = new StartProperties ();
        sp.rootDirectory = rootDir;
        // Each of the three loads fails on its own, is only reported, and leaves its Properties
        // empty so the getters fall back to their defaults.
        try (InputStream pin = StartProperties.class.getResourceAsStream (filename)) {
            if (pin == null) {
                System.err.println ("could not find '" + filename + "'");
                return sp;
            }
            sp.startProp.load (pin);

            // Built only when the start properties loaded; otherwise getColorScheme returns null
            // until setTheme is called.
            sp.scheme = ColorScheme.make (sp.startProp, "blue");
        } catch (IOException ex) {
            System.out.println ("Failure trying to read properties file "+filename);
        }

        File fileProps = new File(rootDir, "webapp" + File.separator + "WEB-INF" + File.separator + "config" + File.separator +  "global.properties");
        try (FileInputStream fis = new FileInputStream (fileProps)) {
            sp.psProps.load (fis);
        } catch (Exception ex) {
            System.out.println ("Failure trying to read template properties file "+fileProps.getAbsolutePath());
        }

        File instanceIni = new File(rootDir, "instance.ini");
        try (FileInputStream fis = new FileInputStream (instanceIni)) {
            sp.iniProps.load (fis);
            sp.originalTheme = sp.iniProps.getProperty ("theme");
            sp.iniPath = instanceIni.getAbsolutePath ();
        } catch (Exception ex) {
            System.err.println ("Failure trying to read instance ini file "+instanceIni.getAbsolutePath ());
        }

        return sp;
    }

    /**
     * Writes the instance ini file back if the theme was changed.
     */
    public void close () {
        if (iniPath == null)
            return;
        // Falls back to defaulttheme or "blue", so an ini without a theme key (originalTheme null)
        // yields "blue", which differs, and the file gets rewritten with theme=blue added.
        String theme = getInstanceTheme ();
        if (theme != null && !theme.equals (originalTheme)) {
            File ini = new File(iniPath);
            try(FileOutputStream fos = new FileOutputStream (ini)) {
                // The file is regenerated from iniProps alone, in the Properties' key order rather
                // than the original line order, so other lines of the old file are not kept.
                fos.write ("[Instance]\n".getBytes ("UTF-8"));
                for (Object pname : iniProps.keySet ()) {
                    // The header line read back is a key of its own; it is written once, above.
                    if (pname.toString ().startsWith ("[")) continue;
                    fos.write ((pname.toString ()+"="+iniProps.get (pname).toString ()+"\n").getBytes ("UTF-8"));
                }
            } catch (IOException ex) {
                ex.printStackTrace ();
            }
        }
    }


    public boolean isPortInvalid () {
        // Only a missing or empty webSitePort counts as invalid; a non-numeric value passes here
        // although getPort then returns -1.
        return "".equals(psProps.getProperty ("webSitePort", ""));
    }

    public String getInstanceName () {
        return iniProps.getProperty ("name", "default");
    }

    public String getInstanceTheme () {
        return iniProps.getProperty ("theme", startProp.getProperty ("defaulttheme", "blue"));
    }


    public int getPort() {
        // The start.port system property wins over the file; "8080" gives 8080, "abc" gives -1,
        // and neither set gives 80.
        String port = System.getProperty ("start.port",
                      psProps.getProperty ("webSitePort", "80"));
        return getInt (port, -1);
    }


    public void setTheme (String theme) {
        iniProps.setProperty ("theme", theme);
        // Does not persist anything; close must run for the new theme to reach instance.ini.
        scheme = ColorScheme.make (startProp, theme);
    }


    /**
     * Sets the port in memory, after it was saved to global.properties.
     */
    void setPort (int port) {
        psProps.setProperty ("webSitePort", String.valueOf (port));
    }

    /**
     * The main web app's address on the configured host and port.
     */
    public String getSetupPageURL () {
        return "http://" + getHost () + ":" + getPort () + "/ps/";
    }

    public String getHost() {
        return System.getProperty ("start.host",
               psProps.getProperty ("webSiteHost", "localhost"));
    }

    public String getServerStartScript() {
        // One of the system property or script.start entry must be set, since File with a null
        // child throws NullPointerException.
        return new File(rootDirectory, System.getProperty ("script.start",
                startProp.getProperty ("script.start"))).getAbsolutePath ();
    }

    public String getServerStopScript() {
        return new File(rootDirectory, System.getProperty("script.stop",
                startProp.getProperty ("script.stop"))).getAbsolutePath ();
    }

    public String getObvavikInstallDirectory () {
        return rootDirectory;
    }

    public ImageIcon getBackgroundImage () {
        // Example: theme blue with background bg.png resolves to /images/blue/bg.png.
        return resourceImageIcon ("/images/"+getInstanceTheme () + "/" + startProp.getProperty ("background"));
    }

    public ImageIcon getHeadingImage () {
        return resourceImageIcon ("/images/"+getInstanceTheme () + "/" +startProp.getProperty ("heading"));
    }

    public ImageIcon getIconImage () {
        return resourceImageIcon ("/images/"+getInstanceTheme () + "/" + startProp.getProperty ("icon"));
    }

    public String getTitle () {
        return startProp.getProperty ("title");
    }

    public ColorScheme getColorScheme () {
        return scheme;
    }

    public ColorScheme getColorScheme (String theme) {
        return ColorScheme.make (startProp, theme);
    }

    private int getInt (String val, int def) {
        if (val == null)
            return def;
        try {
            return Integer.parseInt (val);
        } catch (Exception ex) {
            return def;
        }
    }

    public static ImageIcon resourceImageIcon (String imgurl) {
        ImageIcon img = null;
        // Returns null when the resource is absent or reading fails; otherwise the bytes are read
        // into memory one at a time and then decoded by ImageIcon.
        InputStream in = StartProperties.class.getResourceAsStream(imgurl);
        if (in != null) {
            try(DataInputStream din = new DataInputStream (in)) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                int data;
                while ((data = din.read()) != -1) {
                    bout.write ((byte)data);
                }
                img = new ImageIcon (bout.toByteArray());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return img;
    }
}
