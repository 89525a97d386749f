package com.obvavik.start;

public final class Start {

  /**
   * To prevent instantiation from other classes.
   */
  private Start() {}


  /**
   * Starts the application.
   * 
   * @param args the arguments.
   * 
   * @throws Exception should any errors occur.
   */
  public static void main(String[] args) throws Exception {
    boolean graphical = true;
    String mode = System.getProperty("start.mode", "graphic");
    // Only "text" disables the GUI; a missing or any other value launches it, and text mode runs
    // nothing here.
    if ("text".equals(mode)) graphical = false;
    if (graphical)
      GraphicalStart.main(args);
  }

}
