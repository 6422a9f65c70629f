package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import gateway.Gateway;

/**
 * Drives the one MIDlet of this JVM the way the host does: soft keys through commandAction with
 * the commands the screen offers, keys through keyPressed, text typed into the open text box.
 */
final class Phone
{
  static Gateway gateway;
  static ChatCanvas canvas;
  static Display display;

  /**
   * Starts the stand-in gateway and the MIDlet in MicroEmulator, headless. With a server, its
   * address is saved as the Manual page would.
   */
  static void boot(boolean saveServer) throws Exception
  {
    gateway = new Gateway();
    gateway.start(0);
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "com.projectgoth.Roshan.Main" });
    display = Display.getDisplay((MIDlet)MIDletBridge.getCurrentMIDlet());
    await("the canvas is shown", () -> display.getCurrent() instanceof ChatCanvas);
    canvas = (ChatCanvas)display.getCurrent();
    if (saveServer) {
      ChatCanvas.saveText(1, "localhost");
      ChatCanvas.saveText(2, String.valueOf(gateway.port()));
    }
  }

  static void await(String what, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting until " + what + " (page " + ChatCanvas.pageId + ", state " + canvas.screenState + ")");
      Thread.sleep(20);
    }
  }

  static void awaitPage(int page) throws Exception
  {
    await("page " + page, () -> (ChatCanvas.pageId == page) && (canvas.screenState == 0) && (!canvas.busy));
    commands(display.getCurrent());
  }

  static void awaitState(int state) throws Exception
  {
    await("state " + state, () -> (canvas.screenState == state) && (!canvas.busy));
    // The handler that set the state may still be filling its menu; it holds the client until done.
    Field client = ChatCanvas.class.getDeclaredField("chatClient");
    client.setAccessible(true);
    synchronized (client.get(canvas)) {
    }
  }

  /** The soft keys as paint leaves them. */
  static Vector commands(Displayable screen) throws Exception
  {
    if (screen == canvas) {
      canvas.repaint();
      canvas.serviceRepaints();
    }
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    for (int tries = 0; ; tries++) {
      try {
        return new Vector((Vector)getCommands.invoke(screen));
      } catch (Exception e) {
        // read while the host was changing them
        if (tries == 10)
          throw e;
        Thread.sleep(10);
      }
    }
  }

  static String labels(Vector commands)
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < commands.size(); i++) {
      text.append(((Command)commands.elementAt(i)).getLabel()).append(' ');
    }
    return text.toString();
  }

  /** Presses the soft key with that label on the current screen. */
  static void press(String label) throws Exception
  {
    // The host repaints on its own thread too, so a read in the middle of its paint is tried again.
    for (int tries = 0; tries < 20; tries++) {
      Displayable screen = display.getCurrent();
      Vector offered = commands(screen);
      for (int i = 0; i < offered.size(); i++) {
        Command command = (Command)offered.elementAt(i);
        if (command.getLabel().equals(label)) {
          canvas.commandAction(command, screen);
          return;
        }
      }
      Thread.sleep(25);
    }
    fail("no soft key " + label + " in " + labels(commands(display.getCurrent())) + " on page " + ChatCanvas.pageId + ", state " + canvas.screenState);
  }

  /** Presses a key; the screen is repainted before the next one, as the host does. */
  static void key(int gameAction) throws Exception
  {
    canvas.keyPressed(canvas.getKeyCode(gameAction));
    commands(display.getCurrent());
  }

  /** Moves the selection of the current form or menu onto label. */
  static void select(String label) throws Exception
  {
    commands(display.getCurrent());
    for (int tries = 0; tries < 2; tries++) {
      for (int i = 0; i < 60; i++) {
        if (label.equals(selected()))
          return;
        key(tries == 0 ? Canvas.DOWN : Canvas.UP);
      }
    }
    fail("no " + label + " to select on page " + ChatCanvas.pageId + ", state " + canvas.screenState + " (at " + selected() + ")");
  }

  static String selected() throws Exception
  {
    if (canvas.screenState > 0) {
      MenuForm menu = menu();
      return menu.getLabel(menu.selectedIndex);
    }
    // a toggle is known by its key
    FormScreen form = ChatCanvas.pageId == 8 ? canvas.secondaryForm : canvas.form;
    return form.getItemType(form.selectedIndex) == 6 ? form.getValue(form.selectedIndex) : form.getLabel(form.selectedIndex);
  }

  static MenuForm menu() throws Exception
  {
    Method currentMenu = ChatCanvas.class.getDeclaredMethod("currentMenu");
    currentMenu.setAccessible(true);
    return (MenuForm)currentMenu.invoke(canvas);
  }

  /** Selects label and presses Fire. */
  static void choose(String label) throws Exception
  {
    select(label);
    key(Canvas.FIRE);
  }

  /** Types into the open text box and presses its key. */
  static void type(String text, String key) throws Exception
  {
    await("a text box", () -> display.getCurrent() instanceof TextBox);
    TextBox box = (TextBox)display.getCurrent();
    box.setString(text);
    press(key);
    // the host shows the next screen a moment later
    for (int i = 0; (i < 100) && (display.getCurrent() == box); i++) {
      Thread.sleep(20);
    }
  }

  /** Edits the form field captioned label. */
  static void fill(String label, String text) throws Exception
  {
    select(label);
    press("Ubah");
    type(text, "Limbahtu");
  }

  /** The body text of the overlay shown. */
  static String text() throws Exception
  {
    Field lines = MenuForm.class.getDeclaredField("lines");
    lines.setAccessible(true);
    StringBuffer text = new StringBuffer();
    Vector all = (Vector)lines.get(menu());
    for (int i = 0; i < all.size(); i++) {
      text.append(all.elementAt(i)).append(' ');
    }
    return text.toString().trim();
  }

  static void assertText(String part) throws Exception
  {
    String shown = text();
    assertTrue("'" + shown + "' shows '" + part + "'", shown.indexOf(part) != -1);
  }

  /** Chooser → TCP or HTTP → page 43 → Masuk → login page → logged in on the contact list. */
  static void logIn(String transport, String user, String password) throws Exception
  {
    choose(transport);
    awaitPage(43);
    choose("Masuk");
    awaitPage(15);
    fill("Username", user);
    fill("Password", password);
    choose("macuk");
    await("the login chain", () -> (canvas.connectStep == 4) || (ChatCanvas.pageId == 41) || (canvas.screenState == 20));
  }

  /** The text of the form field captioned label. */
  static String value(String label)
  {
    for (int i = 0; i < canvas.form.getItemCount(); i++) {
      if ((canvas.form.getItemType(i) <= 1) && label.equals(canvas.form.getLabel(i)))
        return canvas.form.getValue(i);
    }
    return null;
  }

  /** The caption of the form's first field whose caption ends with end. */
  static String caption(String end)
  {
    for (int i = 0; i < canvas.form.getItemCount(); i++) {
      if ((canvas.form.getItemType(i) <= 1) && canvas.form.getLabel(i).endsWith(end))
        return canvas.form.getLabel(i);
    }
    return null;
  }

  /** Backs out to the contact list. */
  static void home() throws Exception
  {
    for (int i = 0; (i < 8) && ((ChatCanvas.pageId != 10) || (canvas.screenState != 0)); i++) {
      press("Babulik");
    }
    awaitPage(10);
  }

  /** Text of the chat tab shown. */
  static String chat() throws Exception
  {
    Field lines = AccountForm.class.getDeclaredField("lines");
    lines.setAccessible(true);
    StringBuffer text = new StringBuffer();
    Vector all = (Vector)lines.get(canvas.contactPanel.getChat(canvas.contactPanel.currentIndex));
    for (int i = 0; i < all.size(); i++) {
      text.append(((String[])all.elementAt(i))[1]);
    }
    return text.toString();
  }

  /** Index of the list entry with that name: a group, contact or the lobby. */
  static int entry(String name)
  {
    for (int i = 0; i < ContactRegistry.entryCount; i++) {
      Buddy b = ContactRegistry.getEntry(i);
      if (name.equals(b.kind == 1 ? b.displayName : b.groupName))
        return i;
    }
    return -1;
  }

  /** Moves the list's selection onto the entry with that name. */
  static void selectEntry(String name) throws Exception
  {
    await(name + " on the list", () -> entry(name) != -1);
    canvas.keyPressed(49);
    commands(canvas);
    for (int i = 0; i < 60 && ContactRegistry.getSelectedIndex() != entry(name); i++) {
      key(Canvas.DOWN);
    }
    assertTrue(name + " selected", ContactRegistry.getSelectedIndex() == entry(name));
  }

  /** Opens the selected entry's menu and picks label. */
  static void menuItem(String name, String label) throws Exception
  {
    selectEntry(name);
    press("Menu");
    choose(label);
  }
}
