package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatCanvas;

/**
 * The MIDlet the host loads. It makes the one ChatCanvas and shows it. connectionType is the
 * transport in use; setting 10 keeps the one last saved, and -1 there means none was.
 */
public class Main
  extends MIDlet
{
  public static String version = "1.0";

  public static final int HTTP = 1;
  public static final int TCP = 2;

  public static int connectionType = TCP;

  private ChatCanvas canvas = null;

  protected void startApp()
  {
    // startApp runs again when the host resumes the MIDlet; the canvas is made only once.
    if (this.canvas == null) {
      if (ChatCanvas.loadSetting(10) == HTTP) {
        connectionType = HTTP;
      }
      this.canvas = new ChatCanvas(this);
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public void quit()
  {
    destroyApp(true);
    notifyDestroyed();
  }

  /**
   * Called when the server has answered the logout (300).
   */
  public void finishLogout()
  {
    quit();
  }
}
