/*
 * Runs the whole user interface of a MIDP chat client on one Canvas, using two integers that work
 * together. pageId picks a full-screen form, or the contact list (10) or an open chat (6).
 * screenState picks a menu drawn over it, with 0 meaning none. paint rebuilds the form when pageId
 * no longer matches it, draws any overlay menu and then re-creates the soft-key commands from
 * those two values. commandAction and keyPressed change the state and hand network work to
 * ChatClient, usually behind a progress alert (state 23). pendingAction records what a text box or
 * confirm dialog is for, so the next Submit or Back knows where to route it. Settings live in
 * one-record RMS stores, and a worker thread blinks the header while requests are pending.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ChatCanvas
  extends Canvas
  implements CommandListener, Runnable
{
  /**
   * Read once in the constructor from getWidth. These metrics are static, so drawing code can
   * reach them without holding the canvas.
   */
  public static int screenWidth;

  public static int screenHeight;
  /**
   * The font height plus 4. This strip holds the panel header and is the only area the blinking
   * thread repaints.
   */
  public static int headerHeight;
  /**
   * The height left under the header. Both the bordered white body and the centering of overlay
   * menus are measured against it.
   */
  public static int bodyHeight;
  /**
   * Pending incoming requests. paint shows the first one as a page-8 form whenever the list or
   * chat view is up, and accept or reject sends firstElement().toString().
   */
  public Vector nickRequests = new Vector();

  /**
   * Used to obtain the Display and to quit the application on Exit.
   */
  private Main midlet;

  public ContactPanel contactPanel = null;
  private ContactRegistry contactRegistry = null;

  /**
   * The form for most pages. paint replaces it whenever its formType differs from pageId, so
   * setting it to null forces a rebuild with fresh fields.
   */
  public FormScreen form = null;
  /**
   * Drawn instead of form for pages 1, 8, 12, 18, 26, 28, 35, 36, 37 and 39. paint itself only
   * builds it for pages 1 and 8.
   */
  public FormScreen secondaryForm = null;

  /**
   * The group entry chosen for rename or delete. Its groupId is what Submit sends.
   */
  public Buddy selectedGroup;

  /**
   * The contact entry the current menu action works on. Chat, details, delete, move and the SMS
   * number prefill all read it.
   */
  public Buddy selectedBuddy;

  /**
   * Room Packets shown by openRoomList, each as its string field 1 plus "(field 4/field 3)". It is
   * emptied before a fresh room-list request.
   */
  public Vector rooms = new Vector();

  /**
   * Counts requests in flight. beginBusy raises it and endBusy lowers it, and busy stays true
   * until it drops to zero or below.
   */
  public int busyCount = 0;

  public boolean busy = false;

  /**
   * Selects which external IM the IM menus, setup page 22 and connect() act on: 85, 86 or 87.
   * connect() also uses its order as a cursor.
   */
  public int imType = 1;

  /**
   * Prefilled into the "Nomor Asli" field when the call form is opened.
   */
  public static String originalNumber;

  /**
   * Gates the call and SMS actions, and decides whether login step 1 sends the user to activation
   * page 41.
   */
  public static boolean activated;

  /**
   * The enabled flags decide which network chat entries the Chat chooser offers. The saved flags
   * give the default written when an IM setting has no record yet, and they decide whether login
   * asks for setup and whether "Remove IM" is enabled.
   */
  public static boolean msnEnabled = false;
  public static boolean yahooEnabled = false;
  public static boolean aimEnabled = false;
  public static boolean msnSaved = false;
  public static boolean yahooSaved = false;
  public static boolean aimSaved = false;
  /**
   * Passed with every IM connect command. It is set from the form checkbox whose setting store is
   * type 6.
   */
  public static boolean appearOffline = false;
  /**
   * Shown as a notice at login step 2. It is cleared when that notice is submitted (pendingAction
   * 14), so it appears only once.
   */
  public static String announcement = null;
  /**
   * Shown by paint as a notice on the next repaint while no text box is in front, then set to
   * null.
   */
  public static String infoMessage = null;
  public static String balance = null;
  public static String notice = null;

  /**
   * The page number for room-list paging. openRoomList resets it to 1, and menu values 4 and 5
   * step it up or down before the request is repeated.
   */
  public int pageIndex = 1;

  /**
   * The room search term the paging requests repeat. It is null for the plain room list.
   */
  private String pendingRoom;

  /**
   * Tracks the IM setup and connect flow. handleLogin sets 0, 1 is the post-login auto-connect
   * that Back on a warning advances, 2 is editing from the IM menu, 3 is removal and 4 means done.
   */
  public int connectStep = 0;

  private Thread worker;
  /**
   * Maps Integer indexes 0 to 40 to icon Images. Entries are filled lazily by getImage, except 40,
   * which the constructor loads.
   */
  public static Hashtable imageCache = new Hashtable();

  /**
   * Toggled every 750 ms by run() while busy, so the header painting can blink.
   */
  public boolean cursorBlink = false;

  /**
   * 0 means no overlay. Any other value picks the menu through currentMenu: 1, 2 and 10 are the
   * entry menus, 3 settings, 8 the group picker, 20 notice, 21 warning, 22 confirm, 23 progress
   * alert, and the rest use activeMenu.
   */
  public int screenState = 0;
  /**
   * Records what the next Submit or Back belongs to: which text box is open, which confirm is
   * showing, or which multi-step flow is under way. It is static and shared by all paths.
   */
  public static int pendingAction = 0;

  /**
   * The text box last opened. Each prompt replaces it, and checking display.getCurrent() against
   * it is how commandAction tells text entry apart from canvas input.
   */
  private TextBox textBox;

  public Display display;
  /**
   * The inset in pixels of the white body and its border, and the gap used on every side.
   */
  public static int padding = 2;
  /**
   * Holds the first answer of a two-step prompt, such as the SMS text before the number is asked,
   * or the mobile number before the display name. It also carries the ID for the page-4 add.
   */
  public static String pendingText = "";
  /**
   * The second number passed with the stored callback request of pendingAction 29.
   */
  public static String pendingSecond = "";
  /**
   * Set when a feature was blocked for lack of activation, so finishing activation returns to the
   * contact list instead of continuing login. It is also reused as the boolean handed to
   * sendAddContact and sendAccept.
   */
  private static boolean needsActivation = false;
  /**
   * Cleared when the accept form's "Share Mobile" box is unchecked, and passed to sendAccept.
   */
  private static boolean shareFlag = false;
  /**
   * The current page. paint, keyPressed and commandAction all branch on it, and paint rebuilds
   * form whenever form.formType no longer equals it.
   */
  public static int pageId;
  public static String amountText = "";
  /**
   * A 906 packet holding IM credentials. Fields 15/16, 18/19 and 21/22 prefill the setup forms,
   * and it is created empty when absent before fields are added.
   */
  public Packet settingsPacket = null;

  /**
   * Once set, page 42 is built with the title "Connection Type" instead of "GIANT", and paint then
   * gives it Back instead of Exit.
   */
  public static boolean connectionTypeChosen = false;

  private Command cmdClose;
  private Command cmdMenu;
  private Command cmdWrite;
  private Command cmdBack;
  private Command cmdSelect;
  private Command cmdSubmit;
  private Command cmdSend;
  private Command cmdEdit;
  private Command cmdFinish;
  private Command cmdExit;
  /**
   * The command FIRE runs. paint sets it for the current state, and openTextBox sets it to Submit.
   */
  private Command defaultCommand;
  private Command cmdUnblock;
  /**
   * A blank SCREEN command that fills the soft key opposite Close or Back. commandAction returns
   * at once when it is pressed.
   */
  private Command cmdBlank;
  /**
   * The menus for the selected list entry: chatMenu for contacts (kind 1, state 1), groupMenu for
   * groups (kind 0, state 2) and lobbyMenu (kind 3, state 10).
   */
  private MenuForm chatMenu;
  private MenuForm groupMenu;
  private MenuForm settingsMenu;
  /**
   * Rebuilt by buildGroupPicker for each use. Its item values are group ids, and its parentState
   * is where Back returns.
   */
  private MenuForm groupPicker;
  private MenuForm lobbyMenu;
  /**
   * confirmMenu is shown in state 22. activeMenu serves every state that currentMenu doesn't map
   * to a fixed menu.
   */
  public MenuForm confirmMenu;
  public MenuForm activeMenu;
  /**
   * alertMenu is the progress overlay (23), warningMenu the error list (21) and noticeMenu the
   * informational message (20). Their parentState values drive Back and Submit.
   */
  public MenuForm alertMenu = null;
  public MenuForm warningMenu = null;
  public MenuForm noticeMenu = null;
  /**
   * The label that form validation matches to read the amount field.
   */
  public static String amountLabel = "Amount (AUD$)";

  private ChatClient chatClient;

  /**
   * A 1x1 off-screen Graphics, so font metrics can be taken in the constructor before any paint
   * Graphics exists.
   */
  public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
  public int fontHeight = 0;

  public ChatCanvas(Main midlet)
  {
    this.midlet = midlet;
    // Sizes are read once here, so all layout fields are fixed for the life of the canvas.
    screenWidth = getWidth(); screenHeight = getHeight();
    measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    fontHeight = measureFont(measureGraphics);
    // Example: a small font with baseline 11 gives a headerHeight of 15, and on a 220-pixel-tall
    // screen a bodyHeight of 205.
    headerHeight = fontHeight + 4;
    bodyHeight = screenHeight - headerHeight;

    // The registry has to exist first, because the panel is built around it.
    this.contactRegistry = new ContactRegistry(this);
    this.contactPanel = new ContactPanel(this, this.contactRegistry);

    // SCREEN and BACK commands go to different soft keys.
    cmdSend = new Command("Kirim", Command.SCREEN, 1); cmdMenu = new Command("Menu", Command.SCREEN, 1); cmdSelect = new Command("Pilih", Command.SCREEN, 1); cmdEdit = new Command("Ubah", Command.SCREEN, 1); cmdSubmit = new Command("Limbahtu", Command.SCREEN, 1); cmdFinish = new Command("Finish", Command.SCREEN, 1); cmdUnblock = new Command("Buka Blok", Command.SCREEN, 1); cmdBlank = new Command(" ", Command.SCREEN, 1); cmdWrite = new Command("Tulis", Command.BACK, 1); cmdClose = new Command("Tutup", Command.BACK, 1); cmdBack = new Command("Babulik", Command.BACK, 1); cmdExit = new Command("Ampih", Command.BACK, 1);

    setCommandListener(this);

    this.display = Display.getDisplay(midlet);
    // Only icon 40 is loaded up front. If loading fails it is left out of the cache, and
    // getImage(40) then returns null.
    try {
      imageCache.put(new Integer(40), Image.createImage("/k.png"));
    } catch (Exception e) {
    }
    // The second MenuForm argument is the screenState that shows the menu and the last is its
    // parentState. Item 0 is rewritten by the Menu command to enable or disable Chat, so it has to
    // stay first.
    this.chatMenu = new MenuForm(this, 1, "Menu", 0);
    this.chatMenu.addItem(-1, "Chat", (byte)1, null, -1);
    this.chatMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Telponi", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Kirim SMS", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Tambah Kontak", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Bawai kawan", (byte)1, null, -1);
    this.chatMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Dompet ku", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Janguk Pang", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Hapus Kontak", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Timbai ka grup", (byte)1, null, -1);
    this.chatMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Nambahi Grup", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Atur kehadiran", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Manyatel", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Ampih", (byte)1, null, -1);

    // Item 0 is replaced on each Menu press with a label chosen by the group's member count and
    // collapsed state.
    this.groupMenu = new MenuForm(this, 2, "Menu", 0);
    this.groupMenu.addItem(-1, "Mahalusi", (byte)1, null, -1);
    this.groupMenu.addItem(-1, null, (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Telponi", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Kirim SMS", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Tambah Kontak", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Bawai kawan", (byte)1, null, -1);
    this.groupMenu.addItem(-1, null, (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Dompet ku", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Ubah ngaran grup", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Hapus Grup", (byte)1, null, -1);
    this.groupMenu.addItem(-1, null, (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Nambahi Grup", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Atur kehadiran", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Manyatel", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Ampih", (byte)1, null, -1);

    // Shown for list entries of kind 3. Its first item is what FIRE selects on such an entry.
    this.lobbyMenu = new MenuForm(this, 10, "Menu", 0);
    this.lobbyMenu.addItem(-1, "Buka kampung urang", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, null, (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Telponi", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Kirim SMS", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Tambah Kontak", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Bawai kawan", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, null, (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Dompet ku", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, null, (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Nambahi Grup", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Atur kehadiran", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Manyatel", (byte)1, null, -1);
    this.lobbyMenu.addItem(-1, "Ampih", (byte)1, null, -1);

    // Item positions matter: the Select handlers rewrite indexes 0 and 1 after toggling, and the
    // Menu action refreshes index 3 with the live connection type.
    this.settingsMenu = new MenuForm(this, 3, "Manyatel", 0);
    this.settingsMenu.addItem(-1, "Save Password", (byte)1, loadSetting(1) == 1 ? "Hidup" : "Matoy", -1);
    this.settingsMenu.addItem(-1, "ilun", (byte)1, loadSetting(2) == 1 ? "Hidup" : "Matoy", -1);
    this.settingsMenu.addItem(-1, "Kd tapi Pintar", (byte)1, null, -1);
    this.settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
    this.settingsMenu.addItem(-1, "Tentang TMC", (byte)1, null, -1);

    // The client is created and started before the first form is chosen, so requests can be sent
    // from the start.
    this.chatClient = new ChatClient(this, midlet, this.contactRegistry, this.contactPanel);
    this.chatClient.start();

    // With stored credentials the app opens the login page (15), prefilling the password only when
    // setting 1 is not 0. Otherwise it opens the connection-type page (42).
    if (ChatClient.loadCredentials()) {
      this.form = new FormScreen(this, "GIANT", 15, null);
      this.form.setCredentials(ChatClient.credentials[0], loadSetting(1) == 0 ? null : ChatClient.credentials[1]);
      pageId = 15;
    } else {
      this.form = new FormScreen(this, "GIANT", 42, null);
      pageId = 42;
    }

    // Started last, once every field run() and paint read is set.
    this.worker = new Thread(this);
    this.worker.start();
  }

  /**
   * Returns the baseline when it is above 4 pixels and the full height otherwise. For example, a
   * font reporting baseline 3 uses getHeight().
   */
  public static int measureFont(Graphics g) {
    if (g.getFont().getBaselinePosition() <= 4) {
      return g.getFont().getHeight();
    }
    return g.getFont().getBaselinePosition();
  }

  // Icons 0..39 are 12x12 tiles cut from /j.png, icon 40 is /k.png
  public static Image getImage(int index)
  {
    if ((index < 0) || (index > 40)) {
      return null;
    }

    // Tiles are cut on first request and then served from the cache. Example: index 7 gives x =
    // 7/5*12 = 12 and y = 7%5*12 = 24, so five consecutive indexes run down one column.
    if (index != 40)
    {
      if (imageCache.get(new Integer(index)) == null) {
        int x = index / 5 * 12; int y = index % 5 * 12;
        cacheImageTile(x, y, new Integer(index));
      }
    }
    return (Image)imageCache.get(new Integer(index));
  }

  /**
   * Loads the sheet again for every uncached tile and copies a 12x12 window of it into a new
   * mutable image stored under the given key.
   */
  private static void cacheImageTile(int x, int y, Integer index)
  {
    Image bkg = null;
    Image tile = null;
    Graphics g = null;
    try {
      bkg = Image.createImage("/j.png");
    } catch (Exception e) {
    }
    tile = Image.createImage(12, 12);
    g = tile.getGraphics();
    // Drawing at a negative offset shifts the wanted tile to the crop's origin.
    g.drawImage(bkg, -x, -y, Graphics.TOP | Graphics.LEFT);
    imageCache.put(index, tile);
  }

  /**
   * Locks the canvas so the count and flag change together with the notify. The notify wakes run()
   * out of its 30-second wait, so blinking starts at once.
   */
  public final void beginBusy()
  {
    synchronized (this)
    {
      this.busyCount += 1; this.busy = true;
      try {
        notify(); } catch (Exception e) {
      }
    }
  }

  /**
   * Busy is cleared only when the count reaches zero, so overlapping requests keep the header
   * blinking until the last one ends. No notify is needed, since run() checks the flag after each
   * sleep.
   */
  public final void endBusy()
  {
    synchronized (this)
    {
      this.busyCount -= 1;

      if (this.busyCount <= 0)
        this.busy = false;
    }
  }

  /**
   * Maps imType 85, 86 and 87 to display names. Any other value gives null.
   */
  private String imName()
  {
    if (this.imType == 85)
      return "MSN";
    if (this.imType == 86)
      return "Yahoo!";
    if (this.imType == 87)
      return "AIM";
    return null;
  }

  /**
   * Each repaint first lets pending state switch the page, then draws the page or the list/chat
   * view, then the overlay menu, and finally re-creates the commands to match.
   */
  public final void paint(Graphics g)
  {
    // A pending request takes over only the list and chat views. It opens page 8 built with the
    // first request's text and drops any overlay.
    if ((!this.nickRequests.isEmpty()) && ((pageId == 10) || (pageId == 6))) {
      synchronized (this.nickRequests) {
        this.secondaryForm = new FormScreen(this, "Minta Nick", 8, this.nickRequests.elementAt(0).toString());
        pageId = 8;
        this.screenState = 0;
      }
    } else if ((infoMessage != null) && (this.display.getCurrent() != this.textBox)) {
      showMessage(infoMessage, 43, "Info", 0, pageId, 20);
      infoMessage = null;
    }

    if ((pageId != 10) && (pageId != 6))
    {
      // Switching pages needs only a new pageId and a repaint, because a form is rebuilt whenever
      // its type no longer matches. Page numbers not listed leave the old form in place.
      if ((this.form == null) || (this.form.formType != pageId))
      {
        switch (pageId) {
        case 3:
          this.form = new FormScreen(this, "Tambah Kontak", pageId, null);
          break;
        case 4:
          this.form = new FormScreen(this, "Tambah kontak mig33", pageId, null);
          break;
        case 5:
          this.form = new FormScreen(this, "Ganti Password", pageId, null);
          break;
        case 9:
          this.form = new FormScreen(this, "Rincian Nick", pageId, null);
          break;
        case 11:
          this.form = new FormScreen(this, "Maulah Rum", pageId, null);
          break;
        case 13:
          this.form = new FormScreen(this, "Connection Type", pageId, null);
          break;
        case 14:
          this.form = new FormScreen(this, "Kada Ingat Nah!!", pageId, null);
          break;
        case 15:
          this.form = new FormScreen(this, "Masuk", pageId, null);
          // The login form re-reads stored credentials each time it is rebuilt, so a changed "Save
          // Password" setting takes effect.
          ChatClient.loadCredentials();
          this.form.setCredentials(ChatClient.credentials[0], loadSetting(1) == 1 ? ChatClient.credentials[1] : null);
          break;
        case 17:
          this.form = new FormScreen(this, "Telponi", pageId, null);
          break;
        case 20:
          this.form = new FormScreen(this, "Dompet ku", pageId, null);
          break;
        case 22:
          // The setup form's title and argument come from imType, so imType must be set before
          // pageId becomes 22.
          this.form = new FormScreen(this, this.imType == 85 ? "MSN Setup" : this.imType == 86 ? "Yahoo! Setup" : "AIM Setup", pageId, imName());
          break;
        case 23:
          this.form = new FormScreen(this, "Bawai kawan", pageId, null);
          break;
        case 25:
          this.form = new FormScreen(this, "Recharge", pageId, null);
          break;
        case 27:
          this.form = new FormScreen(this, "Voucher/Prepaid Card", pageId, null);
          break;
        case 29:
          this.form = new FormScreen(this, "Credit Card", pageId, null);
          break;
        case 30:
          this.form = new FormScreen(this, "Registration", pageId, null);
          break;
        case 34:
          this.form = new FormScreen(this, "Kikih rum", pageId, null);
          break;
        case 38:
          this.form = new FormScreen(this, "Transfer credit", pageId, null);
          break;
        case 40:
          this.form = new FormScreen(this, "Kirim beasa kode", pageId, null);
          break;
        case 41:
          this.form = new FormScreen(this, "Authenticate Account", pageId, null);
          break;
        case 42:
          // The title chosen here is compared again further down to decide between Exit and Back
          // for page 42.
          this.form = new FormScreen(this, connectionTypeChosen ? "Connection Type" : "GIANT", pageId, null);
          break;
        case 43:
          this.form = new FormScreen(this, "askum t0 BATI-BATI", pageId, null);
          break;
        default:
          break;
        }
      }

      // Only pages 8 and 1 rebuild secondaryForm here. Page 8 built this way gets " " in place of
      // a request name, while the request path above builds it with the real name.
      if ((this.secondaryForm == null) || (this.secondaryForm.formType != pageId))
      {
        if (pageId == 8) {
          this.secondaryForm = new FormScreen(this, "Minta Nick", pageId, " ");
        } else if (pageId == 1) {
          this.secondaryForm = new FormScreen(this, "Tentang TMC", pageId, null);
        }
      }

      FormScreen activeScreen;
      // The read-only pages and the request page draw secondaryForm, and every other form page
      // draws form.
      switch (pageId) {
      case 1:
      case 8:
      case 12:
      case 18:
      case 26:
      case 28:
      case 35:
      case 36:
      case 37:
      case 39:
        activeScreen = this.secondaryForm;
        break;
      default:
        activeScreen = this.form;
        break;
      }

      activeScreen.paint(g);
    }
    else
    {
      // List and chat view: header, blue backdrop, then a white body inset by padding. The clip
      // keeps list or chat drawing inside the body.
      this.contactPanel.paintHeader(g);
      g.setColor(142, 179, 231);
      g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
      g.setColor(255, 255, 255);

      g.fillRect(padding, headerHeight + padding, screenWidth - 2 * padding, bodyHeight - 2 * padding);

      g.setClip(padding, headerHeight + padding, screenWidth - 2 * padding, bodyHeight - 2 * padding);

      // currentIndex -1 means no chat is open, so the contact list is drawn. Otherwise the open
      // chat at that index is drawn.
      if (this.contactPanel.currentIndex == -1) {
        this.contactRegistry.paint(g);
      } else {
        this.contactPanel.getChat(this.contactPanel.currentIndex).paint(g);
      }

      // A two-tone border: dark on the top and left edges, light on the right and bottom.
      g.setColor(51, 85, 153);

      g.drawLine(padding, headerHeight + bodyHeight - padding, padding, headerHeight + padding);

      g.drawLine(padding, headerHeight + padding, screenWidth - padding, headerHeight + padding);

      g.setColor(136, 170, 221);

      g.drawLine(screenWidth - padding, headerHeight + padding, screenWidth - padding, headerHeight + bodyHeight - padding);

      g.drawLine(screenWidth - padding, headerHeight + bodyHeight - padding, padding, headerHeight + bodyHeight - padding);
    }

    g.setColor(160, 160, 160);

    MenuForm mForm = currentMenu();

    if (mForm != null)
    {
      // drop shadow, then the menu itself
      g.fillRect((screenWidth - mForm.width) / 2 + 3, (bodyHeight - mForm.height) / 2 + headerHeight + 3, mForm.width, mForm.height);

      // The menu is centred in the body area. Example: screen 176 wide, menu 120x100, body 190 and
      // header 15 give an origin of (28, 60), with the shadow drawn at (31, 63).
      g.setClip((screenWidth - mForm.width) / 2, (bodyHeight - mForm.height) / 2 + headerHeight, mForm.width, mForm.height);

      mForm.paint(g);
    }
    // Every command is removed and the needed ones re-added on each paint, so the soft keys always
    // match the current page and overlay.
    removeCommand(this.cmdSelect);
    removeCommand(this.cmdMenu);
    removeCommand(this.cmdWrite);
    removeCommand(this.cmdClose);
    removeCommand(this.cmdFinish);
    removeCommand(this.cmdEdit);
    removeCommand(this.cmdSubmit);
    removeCommand(this.cmdExit);
    removeCommand(this.cmdBack);
    removeCommand(this.cmdUnblock);
    removeCommand(this.cmdBlank);

    // An open overlay decides the commands, not the page underneath.
    if (this.screenState > 0)
    {
      switch (this.screenState) {
      case 8:
        addCommand(this.cmdFinish);
        this.defaultCommand = this.cmdFinish;
        break;
      // The notice returns here, before the shared Back below, so it shows only Submit.
      case 20:
        addCommand(this.cmdSubmit);
        this.defaultCommand = this.cmdSubmit;
        return;
      // Alerts, warnings and state 33 offer only Back, with the blank command holding the other
      // soft key.
      case 21:
      case 23:
      case 33:
        addCommand(this.cmdBlank);
        addCommand(this.cmdBack);
        this.defaultCommand = this.cmdBack;
        break;
      case 22:
        addCommand(this.cmdSubmit);
        this.defaultCommand = this.cmdSubmit;
        break;
      case 34:
        addCommand(this.cmdUnblock);
        this.defaultCommand = this.cmdUnblock;
        break;
      default:
        addCommand(this.cmdSelect);
        this.defaultCommand = this.cmdSelect;
        break;
      }

      // Every overlay except the notice gets Back. Adding a command already present does nothing
      // in MIDP, so the cases that added it above aren't duplicated.
      addCommand(this.cmdBack);
    }
    else
    {
      switch (pageId)
      {
      // Read-only pages offer only Close, and Close maps each one to its parent page.
      case 1:
      case 12:
      case 18:
      case 26:
      case 28:
      case 35:
      case 36:
      case 37:
      case 39:
        addCommand(this.cmdBlank);
        addCommand(this.cmdClose);
        this.defaultCommand = this.cmdClose;
        break;
      case 3:
      case 4:
      case 5:
      case 9:
      case 11:
      case 13:
      case 14:
      case 15:
      case 17:
      case 20:
      case 22:
      case 23:
      case 25:
      case 27:
      case 29:
      case 30:
      case 34:
      case 38:
      case 40:
      case 41:
      case 42:
      case 43:
        // Type 5 items are the form's buttons, which Submit acts on by label. Any other item gets
        // Edit.
        if (this.form.getItemType(this.form.selectedIndex) == 5)
        {
          addCommand(this.cmdSubmit);
          this.defaultCommand = this.cmdSubmit;
        }
        else {
          addCommand(this.cmdEdit);
          this.defaultCommand = this.cmdEdit;
        }
        // Login (15), activation (41) and connection choice (42) give no page Back. Login and the
        // first-run page 42 offer Exit instead, and page 42 reached again through "Connection
        // Type" offers Back.
        if ((pageId != 41) && (pageId != 15) && (pageId != 42)) {
          addCommand(this.cmdBack);
        }
        if ((pageId == 15) || ((pageId == 42) && (this.form.title.equals("GIANT")))) {
          addCommand(this.cmdExit);
        } else if ((pageId == 42) && (this.form.title.equals("Connection Type"))) {
          addCommand(this.cmdBack);
        }
        break;
      // The chat view offers Menu for the account menu and Write, which is the FIRE default.
      case 6:
        addCommand(this.cmdMenu);
        addCommand(this.cmdWrite);
        this.defaultCommand = this.cmdWrite;
        break;
      // The request page reads its button state from secondaryForm, not form.
      case 8:
        if (this.secondaryForm.getItemType(this.secondaryForm.selectedIndex) == 5)
        {
          addCommand(this.cmdSubmit);
          this.defaultCommand = this.cmdSubmit;
        }
        else {
          addCommand(this.cmdEdit);
          this.defaultCommand = this.cmdEdit;
        }
        addCommand(this.cmdBack);
        break;
      // In the contact list FIRE is handled directly in keyPressed, so Menu is the only command
      // needed.
      case 10:
        addCommand(this.cmdMenu);
        this.defaultCommand = this.cmdMenu;
        break;
      default:
        break;
      }
    }
  }

  /**
   * Each setting is a one-record store holding the value as decimal text, and the type number
   * picks the store name. An unknown type leaves rs null, so the exception path returns the
   * default of 1.
   */
  public static int loadSetting(int type)
  {
    int value = 1;

    RecordStore rs = null;
    try
    {
      switch (type)
      {
      case 1:
        rs = RecordStore.openRecordStore("Save Password", true);
        break;
      case 2:
        rs = RecordStore.openRecordStore("ilun", true);
        break;
      case 4:
        rs = RecordStore.openRecordStore("MSN", true);
        break;
      case 5:
        rs = RecordStore.openRecordStore("Yahoo!", true);
        break;
      case 6:
        rs = RecordStore.openRecordStore("Talihat bepatak", true);
        break;
      case 7:
        rs = RecordStore.openRecordStore("AIM", true);
        break;
      case 10:
        rs = RecordStore.openRecordStore("TCP", true);
        break;
      default:
        break;
      }

      // The first read creates the record with a default: 1 for types 1 and 2, the saved flags for
      // types 4, 5 and 7, and 0 for type 6. Type 10 returns -1 without writing, so it stays unset
      // until saveSetting adds it.
      if (rs.getNumRecords() == 0)
      {
        if (type == 4)
          value = msnSaved ? 1 : 0;
        else if (type == 5)
          value = yahooSaved ? 1 : 0;
        else if (type == 6)
          value = 0;
        else if (type == 7)
          value = aimSaved ? 1 : 0;
        else if (type == 10)
          return -1;
        byte[] record = new StringBuffer().append(value).toString().getBytes();

        rs.addRecord(record, 0, record.length);
        return value;
      }
      // The first record added to a new store gets id 1, so id 1 is always the setting's value.
      return Integer.parseInt(new String(rs.getRecord(1)));
    } catch (Exception e) {
      return value;
    }
    finally {
      // Runs on every path, including the early returns above, so the store is always closed.
      closeStore(rs);
    }
  }

  /**
   * Writes the value as decimal text into record 1. Only type 10 adds the record when the store is
   * empty, because loadSetting never creates it. The other types rely on an earlier loadSetting
   * having created record 1, and any failure is ignored.
   */
  public static void saveSetting(int type, int value)
  {
    RecordStore rs = null;
    try
    {
      switch (type)
      {
      case 1:
        rs = RecordStore.openRecordStore("Save Password", true);
        break;
      case 2:
        rs = RecordStore.openRecordStore("ilun", true);
        break;
      case 4:
        rs = RecordStore.openRecordStore("MSN", true);
        break;
      case 5:
        rs = RecordStore.openRecordStore("Yahoo!", true);
        break;
      case 6:
        rs = RecordStore.openRecordStore("Talihat bepatak", true);
        break;
      case 7:
        rs = RecordStore.openRecordStore("AIM", true);
        break;
      case 10:
        rs = RecordStore.openRecordStore("TCP", true);
        break;
      default:
        break;
      }

      byte[] record = new StringBuffer().append(value).toString().getBytes();

      if ((type == 10) && (rs.getNumRecords() == 0)) {
        rs.addRecord(record, 0, record.length);
      }
      else
        rs.setRecord(1, record, 0, record.length);
    } catch (Exception e) {
    }
    finally {
      closeStore(rs);
    }
  }

  /**
   * Type 1 reads the stored server and type 2 the port. It returns null when nothing is stored or
   * when anything fails.
   */
  public static String loadText(int type)
  {
    RecordStore rs = null;
    try
    {
      switch (type)
      {
      case 1:
        rs = RecordStore.openRecordStore("Server", true);
        break;
      case 2:
        rs = RecordStore.openRecordStore("Port", true);
        break;
      default:
        break;
      }

      if (rs.getNumRecords() == 0)
        return null;
      return new String(rs.getRecord(1));
    } catch (Exception e) {
      return null;
    }
    finally {
      closeStore(rs);
    }
  }

  /**
   * Adds the first record or overwrites record 1, so each store keeps one value. Errors, including
   * a null value, are ignored.
   */
  public static void saveText(int type, String value)
  {
    RecordStore rs = null;
    try
    {
      switch (type)
      {
      case 1:
        rs = RecordStore.openRecordStore("Server", true);
        break;
      case 2:
        rs = RecordStore.openRecordStore("Port", true);
        break;
      default:
        break;
      }

      byte[] data = value.getBytes();
      if (rs.getNumRecords() == 0)
        rs.addRecord(data, 0, data.length);
      else
        rs.setRecord(1, data, 0, data.length);
    } catch (Exception e) {
    }
    finally {
      closeStore(rs);
    }
  }

  /**
   * Ignores a null store and any error on close, so it can be called from every finally block.
   */
  public static void closeStore(RecordStore rs)
  {
    try {
      if (rs != null)
        rs.closeRecordStore();
    }
    catch (Exception e) {
    }
  }

  // Remembers up to five recently entered rooms, dropping the oldest
  public static void rememberRoom(String room)
  {
    RecordStore rs = null;
    RecordEnumeration re = null;
    try {
      rs = RecordStore.openRecordStore("frms", true);
      re = rs.enumerateRecords(null, null, false);
      // An exact match with an existing record leaves the store unchanged, so repeated joins don't
      // fill the list.
      for (int i = 1; i <= rs.getNumRecords(); i++)
      {
        if (room.compareTo(new String(re.nextRecord())) == 0)
        {
          return;
        }
      }

      // Rewinds the enumeration so nextRecordId gives its first record, which is deleted when five
      // are stored before the new name is added.
      re.reset();
      if (rs.getNumRecords() >= 5)
      {
        rs.deleteRecord(re.nextRecordId());
      }
      rs.addRecord(room.getBytes(), 0, room.getBytes().length);

      return;
    }
    catch (Exception e) {
      return;
    }
    finally {
      closeStore(rs);
      if (re != null)
        re.destroy();
    }
  }

  /**
   * Joins all stored room names with a leading ';' each, so "a" and "b" give ";a;b". The store is
   * opened without create, so when it is missing the exception path returns "".
   */
  private static String loadRooms()
  {
    String rooms = "";

    RecordStore rs = null;
    RecordEnumeration re = null;
    try {
      rs = RecordStore.openRecordStore("frms", false);
      re = rs.enumerateRecords(null, null, false);

      while (re.hasNextElement()) {
        rooms = rooms + ";" + new String(re.nextRecord());
      }
      return rooms;
    }
    catch (Exception e) {
    }
    finally {
      closeStore(rs);
      if (re != null)
        re.destroy();
    }
    return rooms;
  }

  /**
   * action becomes pendingAction and page becomes pageId. A state of 20 builds the notice, any
   * other value the warning. parentState is the state Back returns to, and -1 on a warning means
   * back to login.
   */
  public final void showMessage(String info, int action, String title, int parentState, int page, int state)
  {
    pendingAction = action;
    pageId = page;
    MenuForm menu;
    if (state == 20)
    {
      this.noticeMenu = new MenuForm(this, state, title, parentState);
      menu = this.noticeMenu;
    }
    else
    {
      this.warningMenu = new MenuForm(this, state, title, parentState);
      menu = this.warningMenu;
    }
    menu.setText(info);
    // screenState is set last, so currentMenu picks up the menu just built on the next paint.
    this.screenState = state;
  }

  /**
   * Brings the canvas back in front of any text box and shows the progress overlay. Back in state
   * 23 returns to parent and cancels the request.
   */
  private synchronized void showAlert(String title, int parent, String info)
  {
    this.screenState = 23;
    this.alertMenu = new MenuForm(this, 23, title, parent);
    this.alertMenu.setText(info);
    this.display.setCurrent(this);
    this.alertMenu.startProgress();
  }

  /**
   * The IM menu for the current imType, kept as activeMenu in state 24 with the previous state as
   * its parent. Back from it opens the IM list.
   */
  public final synchronized void buildImMenu()
  {
    String imName = null;
    int removable = 0;
    if (this.imType == 85)
    {
      imName = "MSN";
      if (msnSaved)
        removable = 1;
    } else if (this.imType == 86)
    {
      imName = "Yahoo!";
      if (yahooSaved)
        removable = 1;
    } else if (this.imType == 87)
    {
      imName = "AIM";
      if (aimSaved)
        removable = 1;
    }
    this.activeMenu = new MenuForm(this, 24, imName, this.screenState);
    this.activeMenu.addItem(-1, "Mamasukakan", (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Mangaluarkan", (byte)1, null, -1);
    this.activeMenu.addItem(-1, null, (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
    // "Remove IM" gets type 1 only when credentials for this IM are saved, and type 2 otherwise,
    // the same value used elsewhere for entries that can't currently be picked.
    this.activeMenu.addItem(-1, "Remove IM", removable != 0 ? (byte)1 : (byte)2, null, -1);
    this.screenState = 24;
  }

  /**
   * Resumes the post-login sequence at step. Each check that opens a screen returns, and the
   * Submit for that screen calls back with the next step: a TCP notice leads to step 1, activation
   * or its skip to step 2, and the announcement to step 3.
   */
  public final synchronized void handleLogin(int step)
  {
    // Runs only at step 0, when the stored preference equals Main.TCP but the session runs over
    // HTTP.
    if ((step == 0) && (loadSetting(10) == Main.TCP) && (Main.connectionType == Main.HTTP)) {
      showMessage("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, pageId, 20);
      return;
    }
    // Lower steps fall through to the checks after them, so a call with step 0 still checks
    // activation and the announcement.
    if ((step <= 1) && (!activated)) {
      pageId = 41; needsActivation = false;
      return;
    }
    if ((step <= 2) && (announcement != null)) {
      showMessage(announcement, 14, "Announcement", 0, pageId, 20);
      return;
    }
    // For each IM that is set to connect but has no saved credentials, the setup page 22 opens and
    // the method returns. Back on that page turns the setting off and calls handleLogin(3) again,
    // so each pass moves to the next IM.
    if (step <= 3) {
      this.imType = 85; this.connectStep = 0; this.screenState = 0;
      if ((loadSetting(4) == 1) && (!msnSaved)) {
        pageId = 22; this.form = null; this.imType = 85;
        return;
      }
      if ((loadSetting(5) == 1) && (!yahooSaved)) {
        pageId = 22; this.form = null; this.imType = 86;
        return;
      }
      if ((loadSetting(7) == 1) && (!aimSaved)) {
        pageId = 22; this.form = null; this.imType = 87;
        return;
      }

      // With nothing left to set up, the contact list is shown and the IMs are connected one at a
      // time starting from imType 85.
      this.connectStep = 1; pageId = 10; this.imType = 85;
      connect();
    }
  }

  /**
   * Connects the next enabled IM at or after imType, one per call. Each branch sends command 206
   * with an IM code (2, 4 or 3) and returns, leaving the reply or warning to drive the next call.
   */
  public final synchronized void connect()
  {
    // This branch tests == 85 rather than <=, so it runs only while imType is still 85.
    if ((loadSetting(4) == 1) && (this.imType == 85)) {
      showAlert("Sambung", 0, "Connecting to MSN");
      this.chatClient.sendImCommand((short)206, 2, 1, appearOffline);
      return;
    }
    // The <= comparisons act as a cursor. Once Back on a failed MSN warning moves imType to 86,
    // the MSN branch is skipped even if its setting is still 1. The Yahoo! and AIM checks still
    // match, and the IM chosen becomes imType, so its answer or warning is taken as its own.
    if ((loadSetting(5) == 1) && (this.imType <= 86)) {
      this.imType = 86;
      showAlert("Sambung", 0, "Nyambung ke Yahoo!");
      this.chatClient.sendImCommand((short)206, 4, 1, appearOffline);
      return;
    }
    if ((loadSetting(7) == 1) && (this.imType <= 87)) {
      this.imType = 87;
      showAlert("Sambung", 0, "Connecting to AIM");
      this.chatClient.sendImCommand((short)206, 3, 1, appearOffline);
      return;
    }
    // Reached when no enabled IM is left. It marks the flow done and returns to the plain contact
    // list.
    this.connectStep = 4; pageId = 10; this.screenState = 0;
  }

  /**
   * Returns input untouched when it fits. Otherwise it keeps the longest prefix, at least one
   * character, whose width stays under maxWidth minus the width of "...", and appends "...".
   */
  public static String fitText(String input, int maxWidth, Graphics g) {
    String trimmedText = input;
    int maxChars = 1;
    if (g.getFont().stringWidth(input) > maxWidth)
    {
      // Example: 6-pixel characters, "..." 9 pixels wide and maxWidth 40 give a limit of 31.
      // Prefixes of 2 to 5 characters (12 to 30 pixels) pass and 6 characters (36) fail, so 5
      // characters plus "..." are drawn, 39 pixels in all.
      while ((maxChars < input.length()) && (g.getFont().stringWidth(input.substring(0, maxChars + 1)) < maxWidth - g.getFont().stringWidth("...")))
      {
        maxChars++;
      }

      trimmedText = input.substring(0, maxChars).concat("...");
    }

    return trimmedText;
  }

  /**
   * Passes the key and value straight to the contact panel.
   */
  public final void storePanelValue(int key, int value) {
    this.contactPanel.update(key, value);
  }

  // Numeric text boxes may leave a trailing NUL character
  private void trimTextBox()
  {
    // Only one trailing NUL is removed.
    if ((this.textBox.getConstraints() == TextField.PHONENUMBER) && (this.textBox.getString().length() > 0) && (this.textBox.getString().charAt(this.textBox.getString().length() - 1) == 0))
    {
      this.textBox.setString(this.textBox.getString().substring(0, this.textBox.getString().length() - 1));
    }
  }

  /**
   * Lists the cached rooms with value -1, then three action items with values 1, 2 and 3. Select
   * uses the value to tell rooms from actions, and it also handles values 4 and 5, which page
   * through results.
   */
  private void openRoomList()
  {
    this.pageIndex = 1;
    this.activeMenu = new MenuForm(this, 7, "Kampung urang", 0);
    for (int i = 0; i < this.rooms.size(); i++)
    {
      Packet roomInfo = (Packet)this.rooms.elementAt(i);
      // Each room shows its name and a suffix built from integer fields 4 and 3, such as
      // "(12/40)".
      this.activeMenu.addItem(0, roomInfo.getString(1), (byte)1, new StringBuffer().append("(").append(roomInfo.getInt(4)).append("/").append(roomInfo.getInt(3)).append(")").toString(), -1);
    }
    this.activeMenu.addItem(-1, null, (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Rum lain", (byte)1, null, 1);
    this.activeMenu.addItem(-1, "Cari'i", (byte)1, null, 2);
    this.activeMenu.addItem(-1, "Maulah Rum", (byte)1, null, 3);

    // Opening the list always lands on the contact view with state 7, whatever page was showing.
    pageId = 10; this.screenState = 7;
  }

  /**
   * The wallet overlay, state 26. Its items are handled by the label match in Select's default
   * branch.
   */
  private void openWalletMenu()
  {
    this.screenState = 26;
    this.activeMenu = new MenuForm(this, 26, "Dompet ku", 0);
    this.activeMenu.addItem(-1, "Duit ku", (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Recharge", (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Ganti Password", (byte)1, null, -1);
  }

  /**
   * Returns the number of groups. Callers show the picker (state 8) only when there is more than
   * one, and otherwise take getValue(0), the id of the only group, directly.
   */
  private int buildGroupPicker(String title, int active)
  {
    this.groupPicker = new MenuForm(this, 8, title, active);
    Vector groups = this.contactRegistry.getGroups();
    for (int i = 0; i < groups.size(); i++)
    {
      this.groupPicker.addItem(-1, ((Buddy)groups.elementAt(i)).groupName, (byte)1, null, ((Buddy)groups.elementAt(i)).groupId);
    }

    return this.groupPicker.getItemCount();
  }

  /**
   * Builds the menu for the open chat by its type. Type 3 gets the four room actions and no leave
   * item. Type 2 gets add and invite. Other chats get add only when there is no contact id, and
   * invite and block only when a username is known.
   */
  private void openAccountMenu()
  {
    AccountForm af = this.contactPanel.getChat(this.contactPanel.currentIndex);
    this.screenState = 29;
    this.activeMenu = new MenuForm(this, 29, "Menu", 0);
    if (af.chatType == 3) {
      this.activeMenu.addItem(-1, "Malihati urang", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Ba'2'an", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Tinjaaak..", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Bukaaah..", (byte)1, null, -1);
    } else {
      if (af.chatType == 2) {
        this.activeMenu.addItem(-1, "Tambah Ke Kontak", (byte)1, null, -1);
        this.activeMenu.addItem(-1, "Tarik kawan", (byte)1, null, -1);
      }
      else
      {
        if (af.getContactId() == -1) {
          this.activeMenu.addItem(-1, "Tambah Ke Kontak", (byte)1, null, -1);
        }

        if (af.getUsername() != null) {
          this.activeMenu.addItem(-1, "Tarik kawan", (byte)1, null, -1);
          this.activeMenu.addItem(-1, "Kada bkawan", (byte)1, null, -1);
        }
      }

      this.activeMenu.addItem(-1, "Kaluar ha...", (byte)1, null, -1);
    }
    // Puts the canvas in front, so this also works when called from a text box's Back.
    this.display.setCurrent(this);
  }

  /**
   * Reopens the menu that matches the selected entry's kind: group 0 gives 2, contact 1 gives 1
   * and kind 3 gives 10. Any other kind leaves screenState as it was.
   */
  private void resetMenuState()
  {
    switch (ContactRegistry.getEntry(ContactRegistry.getSelectedIndex()).kind) {
    case 0:
      this.screenState = 2;
      break;
    case 1:
      this.screenState = 1;
      break;
    case 3:
      this.screenState = 10;
      break;
    default:
      return;
    }
  }

  /**
   * The single listener for the canvas and every text box, so d is ignored. Each command is told
   * apart by identity, and its meaning depends on pageId, screenState, pendingAction and whether a
   * text box is in front.
   */
  public final void commandAction(Command action, Displayable d)
  {
    if (action == this.cmdBlank)
      return;
    // Close leaves a read-only page for its parent. The about page (1) returns to the list with
    // the settings menu open, and page 18 returns to whichever page form belongs to.
    if (action == this.cmdClose) {
      switch (pageId) {
      case 1:
        pageId = 10;
        this.screenState = 3;
        break;
      case 12:
        pageId = 11;
        break;
      case 18:
        pageId = this.form.formType;
        break;
      case 26:
        pageId = 29;
        break;
      case 28:
        pageId = 27;
        break;
      case 35:
        pageId = 34;
        break;
      case 36:
        pageId = 30;
        break;
      case 37:
        pageId = 25;
        break;
      case 39:
        pageId = 38;
        break;
      default:
        break;
      }

      repaint();
      return;
    }
    // In the chat view Menu opens the account menu. In the list it opens the menu for the entry's
    // kind and re-enables item 0: for a group, "Ganali" is disabled when it has no members, and
    // for a contact, Chat is enabled only when canChat() holds and presence isn't 99.
    if (action == this.cmdMenu) {
      if (pageId == 6) {
        openAccountMenu();
      } else if (pageId == 10)
      {
        Buddy entry = ContactRegistry.getEntry(ContactRegistry.getSelectedIndex());

        if (entry.kind == 3) {
          this.screenState = 10;
          this.lobbyMenu.resetSelection();
        } else if (entry.kind == 0)
        {
          if (entry.memberCount == 0)
            this.groupMenu.setItem(0, -1, "Ganali", (byte)2, null, -1);
          else
            this.groupMenu.setItem(0, -1, entry.collapsed ? "Ganali" : "Mahalusi", (byte)1, null, -1);
          this.screenState = 2;
          this.groupMenu.resetSelection();
        } else if (entry.kind == 1) {
          this.chatMenu.setItem(0, -1, "Chat", (entry.canChat()) && (entry.presence != 99) ? (byte)1 : (byte)2, null, -1);
          this.screenState = 1;
          this.chatMenu.resetSelection();
        }
      }

      repaint();
      return;
    }
    // The selected label of the blocked list is the username to unblock. Back from the alert
    // returns to the list.
    if (action == this.cmdUnblock) {
      showAlert("Kd tapi Pintar", this.screenState, new StringBuffer().append("Mambuka Blok...").append(this.activeMenu.getLabel(this.activeMenu.selectedIndex)).toString());

      this.chatClient.sendBlock(this.activeMenu.getLabel(this.activeMenu.selectedIndex), false);
      return;
    }
    // Back is resolved in this order: an open overlay first, then an open text box, then the
    // current page.
    if (action == this.cmdBack) {
      if (this.screenState > 0) {
        switch (this.screenState)
        {
        // The top-level menus close to no overlay.
        case 1:
        case 2:
        case 10:
        case 29:
          this.screenState = 0;
          break;
        // Settings, presence, chat-choice, wallet and IM-list menus return to the menu for the
        // selected entry.
        case 3:
        case 9:
        case 25:
        case 26:
        case 27:
          resetMenuState();
          break;
        case 7:
          // The base room list ends with the item of value 3, so Back there returns to the lobby
          // menu. Any other list, such as a results page, goes back to the base room list.
          if ((this.activeMenu.getValue(this.activeMenu.getItemCount() - 1) <= 3) && (this.activeMenu.getValue(this.activeMenu.getItemCount() - 1) != -1)) {
            this.screenState = 10;
            break;
          }
          openRoomList();
          break;
        case 8:
          // A parentState of -1 means there is no menu to return to, so no overlay is shown.
          this.screenState = this.groupPicker.parentState == -1 ? 0 : this.groupPicker.parentState;
          break;
        case 21:
          // A warning with parent -1 sends the user back to login and empties the contact
          // registry.
          if (this.warningMenu.parentState == -1) {
            pageId = 15;
            ContactRegistry.clear();
            this.screenState = 0;
            break;
          }

          // The room list and account menu are rebuilt because activeMenu may have been replaced
          // while the warning was up.
          this.screenState = this.warningMenu.parentState;

          if (this.warningMenu.parentState == 7)
            openRoomList();
          else if (this.warningMenu.parentState == 29) {
            openAccountMenu();
          }

          // A warning during post-login auto-connect turns that IM's setting off and tries the
          // next. Example: an imType 85 failure stores 0 for setting 4, sets 86 and calls
          // connect(), which then tries 86 if setting 5 is 1. After 87 the flow ends on the list.
          if (this.connectStep == 1) {
            if (this.imType == 85) {
              this.imType = 86; saveSetting(4, 0);
              connect(); break;
            }

            if (this.imType == 86) {
              this.imType = 87; saveSetting(5, 0);
              connect(); break;
            }

            saveSetting(7, 0);

            pageId = 10; this.screenState = 0;
          }
          break;
        case 22:
          // A confirm opened from the IM menu rebuilds that menu, so "Remove IM" reflects the
          // current saved flags.
          if (this.confirmMenu.parentState == 24) {
            buildImMenu();
            break;
          }
          this.screenState = this.confirmMenu.parentState;
          break;
        case 23:
          // Leaving a progress alert also cancels the request and stops the animation.
          this.screenState = this.alertMenu.parentState;
          this.chatClient.cancelRequest();
          this.alertMenu.stopProgress();
          break;
        case 24:
          // From an IM's menu Back goes to the IM list, in the edit mode of connectStep 2.
          this.connectStep = 2;

          this.activeMenu = new MenuForm(this, 27, "IMs", 0);

          this.activeMenu.addItem(-1, "MSN", (byte)1, null, -1);
          this.activeMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
          this.activeMenu.addItem(-1, "AIM", (byte)1, null, -1);

          this.screenState = 27;
          break;
        // The chat-menu sub-lists return to the account menu.
        case 30:
        case 31:
        case 32:
        case 33:
        case 35:
          openAccountMenu();
          break;
        case 34:
          this.screenState = 3;
          break;
        default:
          break;
        }
      }
      else if (this.display.getCurrent() == this.textBox) {
        switch (pendingAction)
        {
        case 0:
        case 1:
          resetMenuState();
          break;
        case 2:
          pendingAction = 1;
          openTextBox("SMS Message:", pendingText != null ? pendingText : "", 160, TextField.ANY);
          return;
        case 4:
          pageId = 3;
          break;
        case 5:
          pendingAction = 4;
          openTextBox("Nomor HP", "", 320, TextField.PHONENUMBER);
          return;
        case 6:
          pageId = 17;
          break;
        case 10:
          this.screenState = 2;
          break;
        case 13:
          pageId = 41;
          break;
        case 15:
          pageId = 40;
          break;
        case 38:
          openAccountMenu();
          break;
        default:
          break;
        }

        // Cases that didn't open another box bring the canvas back.
        this.display.setCurrent(this);
      }
      else if ((this.screenState != -1) && (pageId != 14) && (pageId != 42) && (pageId != 30))
      {
        switch (pageId)
        {
        case 3:
        case 17:
        case 23:
          resetMenuState();
          pageId = 10;
          break;
        case 4:
          // Add-by-ID returns to the add-contact page when it was reached from the list, or to the
          // chat when a chat is open.
          pageId = (this.contactPanel.currentIndex == -1 ? 3 : 6);
          break;
        case 5:
        // The wallet sub-pages return to the contact list with the wallet menu open.
        case 20:
        case 25:
          pageId = 10;
          openWalletMenu();
          break;
        case 9:
          if (this.contactPanel.currentIndex != -1) {
            openAccountMenu();
            break;
          }
          resetMenuState();
          pageId = 10;
          break;
        case 11:
        case 34:
          openRoomList();
          break;
        case 13:
          pageId = 42;
          break;
        case 22:
          // During login setup (step 0), backing out turns that IM's auto-connect off and resumes
          // the login sequence at step 3, which moves on to the next IM. From the IM menu (step 2)
          // it returns to that menu.
          if (this.connectStep == 0) {
            switch (this.imType) {
            case 85:
              saveSetting(4, 0);
              break;
            case 86:
              saveSetting(5, 0);
              break;
            case 87:
              saveSetting(7, 0);
              break;
            default:
              break;
            }

            handleLogin(3);
            break;
          }
          if (this.connectStep == 2) {
            this.connectStep = 4;
            pageId = 10;
            buildImMenu();
          }
          break;
        case 27:
        case 29:
          pageId = 25;
          break;
        case 38:
          pageId = 20;
          break;
        case 40:
          pageId = 41;
          break;
        default:
          break;
        }
      }
      else
      {
        pageId = 15; this.screenState = 0;
      }
      repaint();
      return;
    }
    // Select acts only on enabled entries. A few states are handled by menu position or value, and
    // all others by matching the label text.
    if (action == this.cmdSelect)
    {
      MenuForm mForm = currentMenu();
      if (!mForm.isDisabled(mForm.selectedIndex))
      {
        String mChoice = mForm.getLabel(mForm.selectedIndex);

        switch (this.screenState) {
        case 7:
          // Action items carry values 1 to 5 and room items carry -1.
          if (this.activeMenu.getValue(this.activeMenu.selectedIndex) != -1) {
            if (this.activeMenu.getValue(this.activeMenu.selectedIndex) == 1) {
              this.pendingRoom = null;
              showAlert("Kampung urang", 0, "Hadangi...");
              this.chatClient.requestRoomList(null, -1, null);
            }
            else if (this.activeMenu.getValue(this.activeMenu.selectedIndex) == 2) {
              pageId = 34; this.screenState = 0;
            } else if (this.activeMenu.getValue(this.activeMenu.selectedIndex) == 3) {
              this.pendingRoom = null;
              pageId = 11; this.screenState = 0;
            }
            else if (this.activeMenu.getValue(this.activeMenu.selectedIndex) == 4) {
              showAlert("Kampung urang", 0, "Hadangi...");
              this.chatClient.requestRoomList(this.pendingRoom, ++this.pageIndex, null);
            }
            else if (this.activeMenu.getValue(this.activeMenu.selectedIndex) == 5) {
              showAlert("Kampung urang", 0, "Hadangi...");
              this.chatClient.requestRoomList(this.pendingRoom, --this.pageIndex, null);
            }

            repaint();
            return;
          }
          // Joining remembers the room name and sends 703 with it. The alert's parent of 7 makes
          // Back return to this list.
          rememberRoom(this.activeMenu.getLabel(this.activeMenu.selectedIndex));
          showAlert("Kampung urang", 7, "U4 bakajal d' rum");
          this.chatClient.sendCommand((short)703, this.activeMenu.getLabel(this.activeMenu.selectedIndex));
          return;
        case 9:
        {
          // Maps presence menu ids to the value sent: 10 gives 1, 11 gives 4, 12 gives 3 and 14
          // gives 99. Any other id sends 1.
          int presence = 1;
          switch (this.activeMenu.getId(this.activeMenu.selectedIndex)) {
          case 10:
            presence = 1;
            break;
          case 11:
            presence = 4;
            break;
          case 12:
            presence = 3;
            break;
          case 14:
            presence = 99;
            break;
          default:
            break;
          }
          showAlert("Absen", 0, "Lagi Mangganti.....");
          this.chatClient.setPresence(presence);
          return;
        }
        case 25:
          // Each chooser label opens the chat with its protocol number: 1, 4, 6 or 5.
          if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("mig33 chat")) {
            this.contactPanel.openChat(this.selectedBuddy, 1, 1);
          } else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("MSN chat")) {
            this.contactPanel.openChat(this.selectedBuddy, 4, 1);
          } else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Yahoo! chat")) {
            this.contactPanel.openChat(this.selectedBuddy, 6, 1);
          } else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("AIM chat")) {
            this.contactPanel.openChat(this.selectedBuddy, 5, 1);
          }
          repaint();
          return;
        case 27:
          // The chosen label sets imType, and then that IM's menu is shown.
          if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("MSN")) {
            this.imType = 85;
          } else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Yahoo!")) {
            this.imType = 86;
          } else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("AIM")) {
            this.imType = 87;
          }
          buildImMenu();
          repaint();
          return;
        case 29:
          if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Malihati urang")) {
            pendingAction = 40;

            showAlert("Malihati urang", this.screenState, "Lagi manjanguk....");

            this.chatClient.sendCommand((short)707, this.contactPanel.getChat(this.contactPanel.currentIndex).sessionId);
          } else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Tarik kawan"))
          {
            // Offers contacts with a username whose status isn't 99, leaving out the user's own
            // name. The registry is locked while its entries are read.
            this.activeMenu = new MenuForm(this, 32, "Tarik kawan", 0);

            synchronized (this.contactRegistry) {
              for (int i = 0; i < this.contactRegistry.entryCount; i++) {
                if ((ContactRegistry.getEntry(i).kind == 1) && (ContactRegistry.getEntry(i).username != null) && (ContactRegistry.getEntry(i).usernameStatus != 99) && (!ContactRegistry.getEntry(i).username.equals(ChatClient.credentials[0])))
                {
                  this.activeMenu.addItem(-1, ContactRegistry.getEntry(i).username, (byte)1, null, -1);
                }
              }
            }

            // When no one qualifies, a warning is shown whose Back returns to the account menu
            // (29).
            if (this.activeMenu.getItemCount() == 0) {
              showMessage("None of your contacts are online.", pendingAction, "Bahaya", 29, pageId, 21);
            }
            else this.screenState = 32;
          }
          else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Ba'2'an")) {
            pendingAction = 41;

            showAlert("Ba'2'an", 29, "Hadangi...");

            this.chatClient.sendCommand((short)707, this.contactPanel.getChat(this.contactPanel.currentIndex).sessionId);
          }
          else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Tinjaaak..")) {
            pendingAction = 39;

            showAlert("Tinjaaak..", 29, "Hadangi...");

            this.chatClient.sendCommand((short)707, this.contactPanel.getChat(this.contactPanel.currentIndex).sessionId);
          }
          else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Bukaaah..")) {
            showAlert("Bukaaah..", 0, "Processing...");

            this.chatClient.sendCommand((short)704, this.contactPanel.getChat(this.contactPanel.currentIndex).sessionId);
          }
          else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Tambah Ke Kontak")) {
            // Without a username the server is asked (754) with the session id. pendingAction 42
            // is what Select in state 35 checks before opening page 4 with the chosen name.
            if (this.contactPanel.getChat(this.contactPanel.currentIndex).getUsername() == null) {
              pendingAction = 42;

              showAlert("Nang takumpulan", 0, "Hadangi Satumat...");

              this.chatClient.sendCommand((short)754, this.contactPanel.getChat(this.contactPanel.currentIndex).sessionId);
            }
            else
            {
              this.form = new FormScreen(this, "Tambah kontak mig33", 4, this.contactPanel.getChat(this.contactPanel.currentIndex).getUsername());
              pageId = 4;
              this.screenState = 0;
            }
          } else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Kada bkawan")) {
            // pendingAction 35 makes the confirm's Submit send the block request.
            pendingAction = 35;

            this.confirmMenu = new MenuForm(this, 22, "Kada bkawan", this.screenState);

            this.confirmMenu.setText(new StringBuffer().append("Bujuran kah kaw0 handak mamblok..sian nya iya ").append(this.contactPanel.getChat(this.contactPanel.currentIndex).getUsername()).append(" ?").toString());

            this.screenState = 22;
          } else if (this.activeMenu.getLabel(this.activeMenu.selectedIndex).equals("Kaluar ha...")) {
            // Chats of type 2 are left through the server (753). Other chats are closed locally
            // without a request.
            if (this.contactPanel.getChat(this.contactPanel.currentIndex).chatType == 2) {
              showAlert("Bukaaah..", 0, "Kaluar gen nah..");

              this.chatClient.sendCommand((short)753, this.contactPanel.getChat(this.contactPanel.currentIndex).sessionId);
            }
            else {
              this.contactPanel.closeCurrentChat();
              this.screenState = 0;
            }
          }
          repaint();
          return;
        case 30:
          showAlert("Tinjaaak..", 0, "Tinjaaak Daah...");

          this.chatClient.sendKick(this.activeMenu.getLabel(this.activeMenu.selectedIndex), this.contactPanel.getChat(this.contactPanel.currentIndex).sessionId);
          return;
        // Item 0 asks for a username to chat with (pendingAction 38). Any other item opens a chat
        // with its label as the name.
        case 31:
        {
          if (this.activeMenu.selectedIndex == 0) {
            pendingAction = 38;
            openTextBox("Enter Username", "", 320, TextField.ANY);
            return;
          }
          Buddy buddy = new Buddy(this.activeMenu.getLabel(this.activeMenu.selectedIndex), 1, 1, 0);
          buddy.setField(57, this.activeMenu.getLabel(this.activeMenu.selectedIndex));
          this.contactPanel.openChat(buddy, 1, 1);
          this.screenState = 0;
          repaint();
          return;
        }
        case 32:
          showAlert("Tarik kawan", this.screenState, "Manarik kawan...");

          // A username is passed only when the chat has no session id.
          this.chatClient.sendChatInvite(this.contactPanel.getChat(this.contactPanel.currentIndex).sessionId != null ? null : this.contactPanel.getChat(this.contactPanel.currentIndex).getUsername(), this.activeMenu.getLabel(this.activeMenu.selectedIndex), this.contactPanel.getChat(this.contactPanel.currentIndex).sessionId);
          return;
        case 35:
          if (pendingAction == 42) {
            this.form = new FormScreen(this, "Tambah kontak mig33", 4, this.activeMenu.getLabel(this.activeMenu.selectedIndex));
            pageId = 4;
            this.screenState = 0;
          }
          repaint();
          return;
        default:
          // Offers each network the contact has a live name on and that is enabled, with protocol
          // holding the last one added. With more than one choice the chooser (25) opens.
          // Otherwise the chat opens directly: one AIM name gives protocol 5, and none gives 1.
          if (mChoice.compareTo("Chat") == 0) {
            int protocol = 1;
            this.selectedBuddy = ContactRegistry.getEntry(ContactRegistry.getSelectedIndex());

            this.activeMenu = new MenuForm(this, 25, "Chat", this.screenState);

            if ((this.selectedBuddy.username != null) && (this.selectedBuddy.usernameStatus != 99))
              this.activeMenu.addItem(-1, "mig33 chat", (byte)1, null, -1);
            if ((msnEnabled) && (this.selectedBuddy.msnName != null) && (this.selectedBuddy.msnStatus != 99)) {
              this.activeMenu.addItem(-1, "MSN chat", (byte)1, null, -1);
              protocol = 4;
            }
            if ((yahooEnabled) && (this.selectedBuddy.yahooName != null) && (this.selectedBuddy.yahooStatus != 99)) {
              this.activeMenu.addItem(-1, "Yahoo! chat", (byte)1, null, -1);
              protocol = 6;
            }
            if ((aimEnabled) && (this.selectedBuddy.aimName != null) && (this.selectedBuddy.aimStatus != 99)) {
              this.activeMenu.addItem(-1, "AIM chat", (byte)1, null, -1);
              protocol = 5;
            }

            if (this.activeMenu.getItemCount() > 1)
              this.screenState = 25;
            else {
              this.contactPanel.openChat(this.selectedBuddy, protocol, 1);
            }

            repaint();
            return;
          }
          if (mChoice.compareTo("Janguk Pang") == 0) {
            this.selectedBuddy = ContactRegistry.getEntry(ContactRegistry.getSelectedIndex());

            this.form = new FormScreen(this, "Rincian Nick", 9, null);

            // Fills each text field of the details form from the contact by matching its label.
            for (int i = 0; i < this.form.getItemCount(); i++)
            {
              if (this.form.getItemType(i) == 0)
              {
                if (this.form.getLabel(i).compareTo("Display Name") == 0) {
                  this.form.setValue(i, this.selectedBuddy.displayName);
                } else if ((this.form.getLabel(i).compareTo("mig33 Username") == 0) && (this.selectedBuddy.username != null)) {
                  this.form.setValue(i, this.selectedBuddy.username);
                } else if (this.form.getLabel(i).compareTo("Nomor HP") == 0) {
                  this.form.setValue(i, this.selectedBuddy.mobile);
                } else if (this.form.getLabel(i).compareTo("MSN Username") == 0) {
                  this.form.setValue(i, this.selectedBuddy.msnName);
                } else if (this.form.getLabel(i).compareTo("Yahoo! ID") == 0) {
                  this.form.setValue(i, this.selectedBuddy.yahooName);
                } else if (this.form.getLabel(i).compareTo("AIM Username") == 0) {
                  this.form.setValue(i, this.selectedBuddy.aimName);
                }
              }
            }
            pageId = 9;
            this.screenState = 0;

            repaint();
            return;
          }
          // Connects (206) or disconnects (302) the IM of the current imType, using code 2, 4 or
          // 3, with the IM menu as the alert's parent.
          if (mChoice.compareTo("Mamasukakan") == 0) {
            showAlert("Sambung", this.screenState, new StringBuffer().append("Sambung ke:").append(imName()).toString());

            this.chatClient.sendImCommand((short)206, this.imType == 85 ? 2 : this.imType == 86 ? 4 : 3, 1, appearOffline);
            return;
          }
          if (mChoice.compareTo("Mangaluarkan") == 0) {
            showAlert("DC", this.screenState, new StringBuffer().append("DC nah...").append(imName()).toString());

            this.chatClient.sendImCommand((short)302, this.imType == 85 ? 2 : this.imType == 86 ? 4 : 3, -1, false);
            return;
          }
          if (mChoice.compareTo("Add/Edit IM") == 0) {
            this.connectStep = 2;

            // Without the settings packet, the details are fetched (905) first and the user has to
            // choose the item again.
            if (this.settingsPacket == null) {
              showAlert("IM Details", this.screenState, "Retrieving IM Details...");

              this.chatClient.send((short)905);
              return;
            }
            // Prefills the setup form from the packet's credential fields for this IM, with "" for
            // a missing value.
            if (this.imType == 85) {
              this.form = new FormScreen(this, "MSN Setup", 22, "MSN");

              this.form.setCredentials(this.settingsPacket.getString(15) != null ? this.settingsPacket.getString(15) : "", this.settingsPacket.getString(16) != null ? this.settingsPacket.getString(16) : "");
            }
            else if (this.imType == 86) {
              this.form = new FormScreen(this, "Yahoo! Setup", 22, "Yahoo!");

              this.form.setCredentials(this.settingsPacket.getString(18) != null ? this.settingsPacket.getString(18) : "", this.settingsPacket.getString(19) != null ? this.settingsPacket.getString(19) : "");
            }
            else if (this.imType == 87) {
              this.form = new FormScreen(this, "AIM Setup", 22, "AIM");

              this.form.setCredentials(this.settingsPacket.getString(21) != null ? this.settingsPacket.getString(21) : "", this.settingsPacket.getString(22) != null ? this.settingsPacket.getString(22) : "");
            }

            pageId = 22;
            this.screenState = 0;

            repaint();
            return;
          }
          // Starts a fresh listing. Old rooms and the search term are cleared, and the remembered
          // room names go with the request.
          if (mChoice.compareTo("Buka kampung urang") == 0) {
            this.pendingRoom = null;

            this.rooms.removeAllElements();

            showAlert("Kampung urang", 0, "Hadangi...");

            this.chatClient.requestRoomList(null, -1, loadRooms());
            return;
          }
          // Expands or collapses the group under the registry lock. Collapsing also marks the
          // registry changed.
          if (mChoice.compareTo("Ganali") == 0) {
            synchronized (this.contactRegistry) {
              this.contactRegistry.setCollapsed(false, ContactRegistry.getSelectedIndex());
            }
            this.screenState = 0;

            repaint();
            return;
          }
          if (mChoice.compareTo("Mahalusi") == 0) {
            synchronized (this.contactRegistry)
            {
              this.contactRegistry.setCollapsed(true, ContactRegistry.getSelectedIndex());
              ContactRegistry.setChanged(true);
            }
            this.screenState = 0;

            repaint();
            return;
          }
          // The confirm's Submit (pendingAction 21) sends 406 with the contact id. Extra text is
          // added when the contact has an MSN or Yahoo! name.
          if (mChoice.compareTo("Hapus Kontak") == 0) {
            pendingAction = 21;

            this.selectedBuddy = ContactRegistry.getEntry(ContactRegistry.getSelectedIndex());

            this.confirmMenu = new MenuForm(this, 22, "Hapus Kontak?", this.screenState);

            this.confirmMenu.setText(new StringBuffer().append("Bujuran hdk mhapuskah?").append(this.selectedBuddy.displayName).append("\" from your contact list.").append((this.selectedBuddy.msnName == null) && (this.selectedBuddy.yahooName == null) ? "" : "This will also delete this contact from your desktop IM.").toString());

            this.screenState = 22;

            repaint();
            return;
          }
          if (mChoice.compareTo("Hapus Grup") == 0)
          {
            this.selectedGroup = ContactRegistry.getEntry(ContactRegistry.getSelectedIndex());

            // A group can be deleted only when it has no members and at least one other group
            // exists. Each warning returns to the group menu (parent 2).
            if (this.selectedGroup.memberCount == 0) {
              if (this.contactRegistry.getGroups().size() > 1) {
                pendingAction = 22;

                this.confirmMenu = new MenuForm(this, 22, "Hapus Grup?", this.screenState);

                this.confirmMenu.setText(new StringBuffer().append("Bujuaran handak mahapus grup kh?").append(this.selectedGroup.groupName).append("\" from your contact list.").toString());

                this.screenState = 22;
              } else {
                showMessage("You must have at least one group.", pendingAction, "Bahaya", 2, pageId, 21);
              }
            }
            else showMessage("Grup nya kosong", pendingAction, "Bahaya", 2, pageId, 21);

            repaint();
            return;
          }
          // Logging out from a menu sends 300 and waits, while Exit on the login pages quits
          // directly.
          if (mChoice.compareTo("Ampih") == 0) {
            showAlert("Kaluar", 0, "Jah ampih leh...");

            this.chatClient.send((short)300);
            return;
          }
          if (mChoice.compareTo("Tentang TMC") == 0) {
            pageId = 1;
            this.screenState = 0;

            repaint();
            return;
          }
          if (mChoice.compareTo("Telponi") == 0) {
            // When not activated, a confirm is shown instead. Its Submit (pendingAction 23) opens
            // activation page 41, and needsActivation makes a finished activation return to the
            // list.
            if (activated) {
              boolean filled = false;

              pageId = 17;
              this.screenState = 0;

              this.form = new FormScreen(this, "Telponi", 17, null);

              Buddy entry = ContactRegistry.getEntry(ContactRegistry.getSelectedIndex());
              for (int i = 0; i < this.form.getItemCount(); i++)
              {
                if (this.form.getItemType(i) == 0) {
                  if ((this.form.getLabel(i) != null) && (this.form.getLabel(i).equals("Destination Number")))
                  {
                    if ((entry.kind == 1) && (entry.mobile != null)) {
                      this.form.setValue(i, entry.mobile);
                      filled = true;
                    }
                  } else if ((this.form.getLabel(i) != null) && (this.form.getLabel(i).equals("Nomor Asli")))
                  {
                    // The destination is filled only for a contact with a mobile. When both
                    // numbers are filled, the selection below moves to the next button so FIRE
                    // submits.
                    this.form.setValue(i, originalNumber);

                    if (filled) {
                      // move the selection to the next button
                      while (this.form.getItemType(i) != 5) {
                        i++;
                      }
                      this.form.setSelectedIndex(i);
                    }
                  }
                }
              }
            }
            else
            {
              needsActivation = true;
              this.confirmMenu = new MenuForm(this, 22, "Info", this.screenState);

              this.confirmMenu.setText("Harus pakai kode akativasi gasan mamulai");

              this.screenState = 22;
              pendingAction = 23;
            }
            repaint();
            return;
          }
          if (mChoice.compareTo("Tambah Kontak") == 0) {
            pageId = 3;
            this.screenState = 0;
            repaint();
            return;
          }
          if (mChoice.compareTo("Bawai kawan") == 0) {
            pageId = 23;
            this.screenState = 0;
            repaint();
            return;
          }
          // Opens a name box whose Submit adds a group (pendingAction 0) or renames selectedGroup
          // (10).
          if ((mChoice.compareTo("Nambahi Grup") == 0) || (mChoice.compareTo("Ubah ngaran grup") == 0))
          {
            if (mChoice.compareTo("Nambahi Grup") == 0)
              pendingAction = 0;
            else if (mChoice.compareTo("Ubah ngaran grup") == 0) {
              pendingAction = 10;

              this.selectedGroup = ContactRegistry.getEntry(ContactRegistry.getSelectedIndex());
            }
            this.screenState = 0;

            openTextBox(mChoice.equals("Nambahi Grup") ? "Kumpulan ngaran" : "Ngaran grup hanyar", "", 320, TextField.ANY);
            return;
          }
          // Starts the two-step SMS: message first, then number. A contact entry is remembered
          // only so its mobile can prefill the number box.
          if (mChoice.compareTo("Kirim SMS") == 0) {
            if (activated) {
              pendingAction = 1;

              this.selectedBuddy = null;

              this.selectedGroup = null;
              if (ContactRegistry.getEntry(ContactRegistry.getSelectedIndex()).kind == 1) {
                this.selectedBuddy = ContactRegistry.getEntry(ContactRegistry.getSelectedIndex());
              }
              this.screenState = 0;

              openTextBox("SMS Message", "", 160, TextField.ANY);
              return;
            }
            needsActivation = true;
            pendingAction = 23;

            this.confirmMenu = new MenuForm(this, 22, "Info", this.screenState);

            this.confirmMenu.setText("Harus pakai kode akativasi gasan mamulai");

            this.screenState = 22;
            repaint();
            return;
          }
          // Opens settings with its connection item showing the live connection type.
          if (mChoice.compareTo("Manyatel") == 0) {
            this.screenState = 3;

            this.settingsMenu.resetSelection();
            this.settingsMenu.setItem(3, -1, "Current Conn.", (byte)2, Main.connectionType == Main.HTTP ? "HTTP" : "TCP", -1);

            repaint();
            return;
          }
          // The picker's Finish on page 10 sends the move with the chosen group id. Back returns
          // to the contact menu.
          if (mChoice.compareTo("Timbai ka grup") == 0) {
            this.selectedBuddy = ContactRegistry.getEntry(ContactRegistry.getSelectedIndex());
            buildGroupPicker("Andak ke grup", this.screenState);
            this.screenState = 8;
            repaint();
            return;
          }
          // The item ids here are the keys that Select in state 9 maps to presence values.
          if (mChoice.compareTo("Atur kehadiran") == 0) {
            this.activeMenu = new MenuForm(this, 9, "Absen", 0);

            this.activeMenu.addItem(10, "Online", (byte)1, null, -1);
            this.activeMenu.addItem(11, "Hadangi", (byte)1, null, -1);
            this.activeMenu.addItem(12, "Auran", (byte)1, null, -1);
            this.activeMenu.addItem(14, "Talihat kadada", (byte)1, null, -1);

            this.screenState = 9;
            repaint();
            return;
          }
          if (mChoice.compareTo("Other IM") == 0) {
            this.activeMenu = new MenuForm(this, 27, "IMs", 0);

            this.activeMenu.addItem(-1, "MSN", (byte)1, null, -1);
            this.activeMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
            this.activeMenu.addItem(-1, "AIM", (byte)1, null, -1);

            this.screenState = 27;
            repaint();
            return;
          }
          // Flips the stored value between 0 and 1, then redraws the item from what was stored.
          if (mChoice.compareTo("Save Password") == 0) {
            saveSetting(1, loadSetting(1) == 1 ? 0 : 1);

            this.settingsMenu.setItem(0, -1, "Save Password", (byte)1, loadSetting(1) == 1 ? "Hidup" : "Matoy", -1);

            this.screenState = 3;
            repaint();
            return;
          }
          // This setting flips between 1 and 2 rather than 0 and 1, and only 1 shows as "Hidup".
          if (mChoice.compareTo("ilun") == 0) {
            saveSetting(2, loadSetting(2) == 1 ? 2 : 1);

            this.settingsMenu.setItem(1, -1, "ilun", (byte)1, loadSetting(2) == 1 ? "Hidup" : "Matoy", -1);

            this.screenState = 3;
            repaint();
            return;
          }
          if (mChoice.compareTo("Dompet ku") == 0) {
            openWalletMenu();
            repaint();
            return;
          }
          if (mChoice.compareTo("Duit ku") == 0) {
            showAlert("Account Balance", this.screenState, "Retrieving Balance...");

            this.chatClient.send((short)901);
            return;
          }
          if (mChoice.compareTo("Ganti Password") == 0) {
            pageId = 5; this.screenState = 0;
            repaint();
            return;
          }
          if (mChoice.compareTo("Recharge") == 0) {
            pageId = 25;
            this.screenState = 0;
            repaint();
            return;
          }
          // The confirm's parent is 24, so its Back rebuilds the IM menu, and its Submit
          // (pendingAction 30) blanks the stored credentials.
          if (mChoice.compareTo("Remove IM") == 0) {
            pendingAction = 30;
            this.confirmMenu = new MenuForm(this, 22, "Remove IM", 24);

            this.confirmMenu.setText(new StringBuffer().append("Removing ").append(imName()).append(" IM will remove all ").append(imName()).append(" contacts as well as your login details for that messenger.").toString());

            this.screenState = 22;
            repaint();
            return;
          }
          if (mChoice.compareTo("Kd tapi Pintar") == 0) {
            showAlert("Kd tapi Pintar", this.screenState, "Hadangi...");

            this.chatClient.requestBlockedList();
            return;
          }
          break;
        }
      }
      return;
    }
    // Message entry uses its own box with Send and Back, and its Submit is handled as
    // pendingAction 7.
    if (action == this.cmdWrite) {
      pendingAction = 7;
      this.screenState = 0;
      this.textBox = new TextBox("", "", 320, TextField.ANY);
      this.textBox.addCommand(this.cmdSend);
      this.textBox.addCommand(this.cmdBack);
      this.textBox.setCommandListener(this);
      this.textBox.setTitle("Tulis Pesan");
      this.display.setCurrent(this.textBox);
      this.defaultCommand = this.cmdSend;
      return;
    }
    // Finish completes a group-picker flow according to the page and sends the chosen group id.
    if (action == this.cmdFinish) {
      if (pageId == 3) {
        if (this.form.getLabel(this.form.selectedIndex).equals("Nomor HP")) {
          showAlert("Tambah Kontak", 8, "Processing...");
          // Adds by phone: the last text box holds the display name, and pendingText holds the
          // number typed before it.
          this.chatClient.sendAddContact(this.textBox.getString(), pendingText, null, null, null, null, this.groupPicker.getValue(this.groupPicker.selectedIndex), false);
          return;
        }
      } else if (pageId == 10) {
        showAlert("Timbai ka grup", 8, "Processing...");
        this.chatClient.moveContact(this.selectedBuddy.contactId, this.groupPicker.getValue(this.groupPicker.selectedIndex));
        return;
      } else if (pageId == 4) {
        showAlert("Tambah Kontak", 0, "Processing...");
        // Adds by ID, with pendingText holding the ID and needsActivation the share flag, both
        // stored by page 4's Submit.
        this.chatClient.sendAddContact(null, null, pendingText, null, null, null, this.groupPicker.getValue(this.groupPicker.selectedIndex), needsActivation);
        return;
      } else if (pageId == 8) {
        showAlert("Accept Contact", 0, "Processing...");
        this.chatClient.sendAccept(this.nickRequests.firstElement().toString(), needsActivation, shareFlag, this.groupPicker.getValue(this.groupPicker.selectedIndex));
        return;
      }
      return;
    }
    // Edit opens a text box for the selected field, whose Submit writes the text back into form.
    // For pages 4, 9, 15, 22 and 30 the action defaults to 50 unless a case below overrides it.
    if (action == this.cmdEdit) {
      pendingAction = 50;
      switch (pageId) {
      case 4:
      case 9:
      case 15:
      case 22:
      case 30:
        // Items that are not text get no box, and checkboxes (type 6) are simply toggled.
        if ((this.form.getItemType(this.form.selectedIndex) != 0) && (this.form.getItemType(this.form.selectedIndex) != 1))
        {
          if (this.form.getItemType(this.form.selectedIndex) == 6) {
            this.form.setChecked(this.form.selectedIndex, !this.form.isChecked(this.form.selectedIndex));
            repaint();
          }
          return;
        }
        if (pageId == 9) {
          pendingAction = 11;
        }
        else if (pageId == 15) {
          pendingAction = 9;
        }
        else if (pageId == 22) {
          pendingAction = 25;
        }
        // Phone fields get PHONENUMBER input. Password fields are masked everywhere except the
        // registration page.
        openTextBox(this.form.getLabel(this.form.selectedIndex), this.form.getValue(this.form.selectedIndex) != null ? this.form.getValue(this.form.selectedIndex) : "", 320, this.form.getLabel(this.form.selectedIndex).equals("Nomor HP") ? TextField.PHONENUMBER : (this.form.getLabel(this.form.selectedIndex).equals("Password")) && (pageId != 30) ? TextField.PASSWORD : TextField.ANY);
        return;
      // The request page toggles its checkbox in place.
      case 8:
        this.secondaryForm.setChecked(this.secondaryForm.selectedIndex, !this.secondaryForm.isChecked(this.secondaryForm.selectedIndex));
        repaint();
        return;
      default:
      {
        // The per-page pendingAction routes the typed text back into the form.
        pendingAction = 27;
        int constraints = TextField.ANY;
        // Phone fields on the invite, call, code-request and forgot-password pages use
        // PHONENUMBER, and card fields other than name and number are numeric. On transfer every
        // field but the recipient is numeric, and on manual connect the port is numeric.
        if (pageId == 23) {
          if (this.form.getLabel(this.form.selectedIndex).equals("Nomor HP")) {
            constraints = TextField.PHONENUMBER;
          }
        } else if (pageId == 17) {
          pendingAction = 6;
          constraints = TextField.PHONENUMBER;
        } else if (pageId == 29) {
          if ((!this.form.getLabel(this.form.selectedIndex).equals("Name on Card")) && (!this.form.getLabel(this.form.selectedIndex).equals("Credit Card Number"))) {
            constraints = TextField.NUMERIC;
          }
        } else if (pageId == 40) {
          pendingAction = 15;
          constraints = TextField.PHONENUMBER;
        } else if (pageId == 14) {
          pendingAction = 24;
          constraints = TextField.PHONENUMBER;
        } else if (pageId == 38 ? !this.form.getLabel(this.form.selectedIndex).equals("Recipient username") : (pageId == 13) && (this.form.getLabel(this.form.selectedIndex).equals("Port"))) {
          constraints = TextField.NUMERIC;
        }
        openTextBox(this.form.getLabel(this.form.selectedIndex), this.form.getValue(this.form.selectedIndex) != null ? this.form.getValue(this.form.selectedIndex) : "", 320, constraints);
        return;
      }
      }
    }
    // On the login pages Exit quits at once. Elsewhere it logs out through the server (300) first.
    if (action == this.cmdExit) {
      if ((pageId != 15) && (pageId != 42)) {
        showAlert("Kaluar", 0, "Jah ampih Leh...");
        this.chatClient.send((short)300);
        return;
      }
      this.midlet.quit();
      return;
    }
    // Only Submit and Send go on past this point.
    if ((action != this.cmdSubmit) && (action != this.cmdSend)) {
      return;
    }
    // With an overlay open, Submit answers the notice, warning or confirm according to
    // pendingAction.
    if (this.screenState > 0) {
      switch (pendingAction) {
      // These notices just close, and action 12 also returns to login.
      case 12:
      case 16:
      case 26:
      case 44:
        this.screenState = 0;
        if (pendingAction == 12) {
          pageId = 15;
        }
        break;
      case 14:
        announcement = null;
        this.screenState = 0;
        pendingAction = 0;
        handleLogin(3);
        break;
      // Sends the number typed in the box with 205 to request an authentication code, ignoring
      // empty input.
      case 15:
        if ((this.textBox.getString() != null) && (this.textBox.getString().length() > 0)) {
          trimTextBox();
          showAlert("Kirim beasa kode", 0, "Requesting Authentication Code...");
          this.chatClient.sendCommand((short)205, this.textBox.getString());
        }
        return;
      // After activation a pending blocked feature returns to the list. Otherwise the login
      // sequence resumes at step 1.
      case 18:
        if (!needsActivation) {
          handleLogin(1);
          break;
        }
        needsActivation = false;
        pageId = 10;
        this.screenState = 0;
        break;
      case 19:
        this.screenState = 3;
        break;
      case 20:
        handleLogin(1);
        break;
      case 21:
        showAlert("Hapus Kontak", 0, "Processing...");
        this.chatClient.sendIdCommand((short)406, this.selectedBuddy.contactId);
        return;
      case 22:
        showAlert("Hapus Grup", 0, "Processing...");
        this.chatClient.sendIdCommand((short)409, this.selectedGroup.groupId);
        return;
      case 23:
        pageId = 41;
        this.screenState = 0;
        break;
      // Submits the callback with the numbers stored in pendingText and pendingSecond and mode 0.
      // A call submitted from page 17 uses mode 1.
      case 29:
        showAlert("Telponi", 0, "Requesting CallBack...");
        this.chatClient.requestCallBack(pendingText, pendingSecond, 0);
        break;
      // Removal writes empty credentials into the packet and sends it, and connectStep 3 marks it
      // as a removal.
      case 30:
        this.connectStep = 3;
        if (this.settingsPacket == null) {
          this.settingsPacket = new Packet((short)906);
        }
        if (this.imType == 85) {
          showAlert("Remove IM", this.screenState, "Removing MSN...");
          this.settingsPacket.addField(new PacketField(15, ""));
          this.settingsPacket.addField(new PacketField(16, ""));
        } else if (this.imType == 86) {
          showAlert("Remove IM", this.screenState, "Removing Yahoo!...");
          this.settingsPacket.addField(new PacketField(18, ""));
          this.settingsPacket.addField(new PacketField(19, ""));
        } else if (this.imType == 87) {
          showAlert("Remove IM", this.screenState, "Removing AIM...");
          this.settingsPacket.addField(new PacketField(21, ""));
          this.settingsPacket.addField(new PacketField(22, ""));
        }
        this.chatClient.sendImSettings();
        break;
      case 34:
        openWalletMenu();
        break;
      case 35:
        showAlert("Kada bkawan", 29, "Processing...");
        this.chatClient.sendBlock(this.contactPanel.getChat(this.contactPanel.currentIndex).getUsername(), true);
        break;
      // Opens a chat with the typed name, lowercased.
      case 38:
        if ((this.textBox.getString() != null) && (this.textBox.getString().length() > 0)) {
          Buddy buddy = new Buddy(this.textBox.getString().toLowerCase(), 1, 1, 0);
          buddy.setField(57, this.textBox.getString().toLowerCase());
          this.contactPanel.openChat(buddy, 1, 1);
          this.display.setCurrent(this);
        }
        break;
      case 43:
        this.screenState = this.noticeMenu.parentState;
        break;
      // The second confirmation clears the overlay and re-runs Submit, which reaches the page
      // handler with pendingAction still 45 or 46. Example: the first Submit on the card page sets
      // 45 and asks, and the confirm's Submit comes back here and charges the card.
      case 45:
      case 46:
        this.screenState = 0;
        commandAction(this.cmdSubmit, this);
        break;
      default:
        break;
      }
      repaint();
      return;
    }
    // A text box is in front, so its text goes where pendingAction says.
    if (this.display.getCurrent() == this.textBox) {
      switch (pendingAction) {
      // Empty input does nothing and leaves the box open.
      case 0:
      case 10:
        if ((this.textBox.getString() != null) && (this.textBox.getString().length() > 0)) {
          if (pendingAction == 0) {
            showAlert("Nambahi Grup", 0, "Processing...");
            this.chatClient.sendAddGroup(this.textBox.getString());
            return;
          }
          if (pendingAction == 10) {
            showAlert("Hanyari", 0, "Processing...");
            this.chatClient.sendRenameGroup(this.textBox.getString(), this.selectedGroup.groupId);
          }
        }
        return;
      // Step one stores the message and asks for the number, prefilled with the contact's mobile.
      // Step two sends the message as type 2 to that number.
      case 1:
        pendingText = this.textBox.getString();
        pendingAction = 2;
        openTextBox("Nomor HP", (this.selectedBuddy != null) && (this.selectedBuddy.mobile != null) ? this.selectedBuddy.mobile : "", 320, TextField.PHONENUMBER);
        return;
      case 2:
        if ((this.textBox.getString() != null) && (this.textBox.getString().length() > 0)) {
          trimTextBox();
          showAlert("SMS", 0, "Lagi Mangirim...");
          this.chatClient.sendMessage((short)2, this.textBox.getString(), -1, pendingText);
        }
        return;
      // Step one stores the number and asks for a display name. Step two shows the group picker
      // when there are several groups, and otherwise adds straight to the only group.
      case 4:
        if (this.textBox.getString().length() > 0) {
          trimTextBox();
          pendingText = this.textBox.getString();
          pendingAction = 5;
          openTextBox("Display Name", "", 320, TextField.ANY);
        }
        return;
      case 5:
        if (buildGroupPicker("Andak ke grup", this.screenState) > 1) {
          this.screenState = 8;
          break;
        }
        showAlert("Tambah Kontak", 0, "Processing...");
        this.chatClient.sendAddContact(this.textBox.getString(), pendingText, null, null, null, null, this.groupPicker.getValue(0), false);
        return;
      // These all write the typed text into the selected form field, lowercasing it when the box
      // is titled "Username".
      case 6:
      case 8:
      case 9:
      case 11:
      case 15:
      case 24:
      case 25:
      case 27:
        if (this.textBox.getTitle().equals("Username")) {
          this.form.setValue(this.form.selectedIndex, this.textBox.getString().toLowerCase());
          break;
        }
        trimTextBox();
        this.form.setValue(this.form.selectedIndex, this.textBox.getString());
        break;
      // Trimmed empty text leaves the box open. Otherwise the text is added to the chat first,
      // then sent by session id, by contact id with the protocol's name, or by username, in that
      // order of preference.
      case 7:
      {
        String text = this.textBox.getString().trim();
        if (text.length() > 0) {
          synchronized (this.contactPanel) {
            AccountForm af = this.contactPanel.getChat(this.contactPanel.currentIndex);
            af.addMessage(0, ChatClient.credentials[0], text);
            if (af.sessionId != null) {
              this.chatClient.sendChat((short)af.protocol, af.sessionId, text, af.chatType);
            } else if (af.getContactId() != -1) {
              String name = null;
              switch (af.protocol) {
              case 1:
                name = af.getUsername();
                break;
              case 4:
                name = af.getMsnName();
                break;
              case 5:
                name = af.getAimName();
                break;
              case 6:
                name = af.getYahooName();
                break;
              default:
                break;
              }
              this.chatClient.sendMessage((short)af.protocol, name, af.getContactId(), text);
            } else if (af.getUsername() != null) {
              this.chatClient.sendMessage((short)af.protocol, af.getUsername(), -1, text);
            }
          }
          pageId = 6;
          break;
        }
        return;
      }
      // Sends the typed activation code (204) after a progress alert.
      case 13:
        if ((this.textBox.getString() != null) && (this.textBox.getString().length() > 0)) {
          showAlert("Aktivasi Account", 0, "Processing...");
          this.chatClient.sendCommand((short)204, this.textBox.getString());
        }
        break;
      // Adds an IM-only contact on the network named by the selected form label.
      case 31:
        if ((this.textBox.getString() != null) && (this.textBox.getString().length() > 0)) {
          if (this.form.getLabel(this.form.selectedIndex).equals("MSN")) {
            showAlert("Tambah Kontak", 0, "Processing...");
            this.chatClient.sendAddContact(null, null, null, null, this.textBox.getString().trim(), null, -1, false);
          }
          else if (this.form.getLabel(this.form.selectedIndex).equals("Yahoo!")) {
            showAlert("Tambah Kontak", 0, "Processing...");
            this.chatClient.sendAddContact(null, null, null, null, null, this.textBox.getString().trim(), -1, false);
          }
          else if (this.form.getLabel(this.form.selectedIndex).equals("AIM")) {
            showAlert("Tambah Kontak", 0, "Processing...");
            this.chatClient.sendAddContact(null, null, null, this.textBox.getString().trim(), null, null, -1, false);
          }
        }
        return;
      // Username fields are stored lowercased, and all other fields as typed.
      case 50:
        if ((!this.form.getLabel(this.form.selectedIndex).equals("mig33 Username")) && (!this.form.getLabel(this.form.selectedIndex).equals("Recipient username")))
        {
          this.form.setValue(this.form.selectedIndex, this.textBox.getString());
          break;
        }
        this.form.setValue(this.form.selectedIndex, this.textBox.getString().toLowerCase());
        break;
      default:
        break;
      }
      this.display.setCurrent(this);
      repaint();
      return;
    }
    // Submit on a form page acts on the selected button. "Help?" asks for a help topic chosen by
    // the page, navigation labels switch pages, and anything else validates the form and sends its
    // request.
    switch (pageId) {
    case 3:
    case 4:
    case 5:
    case 9:
    case 11:
    case 13:
    case 14:
    case 15:
    case 17:
    case 22:
    case 23:
    case 25:
    case 27:
    case 29:
    case 30:
    case 34:
    case 38:
    case 40:
    case 41:
      // Built before validation so each missing field can add a line to it. It is shown only when
      // validation fails.
      this.warningMenu = new MenuForm(this, 21, "Takang", 0);
      if (this.form.getLabel(this.form.selectedIndex).compareTo("Help?") == 0) {
        if (pageId == 17) {
          showAlert("Telponi", 0, "Mohon Mahadang...");
          this.chatClient.requestHelp(4);
        }
        else if (pageId == 30) {
          showAlert("Registration", 0, "Mohon Mahadang...");
          this.chatClient.requestHelp(5);
        }
        else if (pageId == 11) {
          showAlert("Maulah Rum", 0, "Mohon Mahadang...");
          this.chatClient.requestHelp(2);
        }
        else if (pageId == 34) {
          showAlert("Kikih rum", 0, "Mohon Mahadang...");
          this.chatClient.requestHelp(1);
        }
        else if (pageId == 27) {
          showAlert("Voucher/Prepaid Card", 0, "Mohon Mahadang...");
          this.chatClient.requestHelp(6);
        }
        else if (pageId == 38) {
          showAlert("Transfer credit", 0, "Mohon Mahadang...");
          this.chatClient.requestHelp(17);
        }
        else if (pageId == 29) {
          showAlert("Credit Card", 0, "Mohon Mahadang...");
          this.chatClient.requestHelp(3);
        }
      }
      else if (this.form.getLabel(this.form.selectedIndex).equals("GIANT"))
      {
        pageId = 4;
      }
      else
      {
        // The "Nomor HP" button starts the add-by-phone flow (pendingAction 4).
        if ((this.form.getLabel(this.form.selectedIndex).equals("Nomor HP")) && (this.form.getItemType(this.form.selectedIndex) == 5)) {
          pendingAction = 4;
          openTextBox("Nomor HP", "", 320, TextField.PHONENUMBER);
          return;
        }
        if (this.form.getLabel(this.form.selectedIndex).equals("MSN")) {
          pendingAction = 31;
          openTextBox("MSN Username", "", 320, TextField.ANY);
          return;
        }
        if (this.form.getLabel(this.form.selectedIndex).equals("AIM")) {
          pendingAction = 31;
          openTextBox("AIM Username", "", 320, TextField.ANY);
          return;
        }
        if ((this.form.getLabel(this.form.selectedIndex).equals("Yahoo!")) && (pageId == 3)) {
          pendingAction = 31;
          openTextBox("Yahoo! ID", "", 320, TextField.ANY);
          return;
        }
        if (this.form.getLabel(this.form.selectedIndex).equals("Connection Type")) {
          connectionTypeChosen = true;
          pageId = 42;
          repaint();
          return;
        }
        if (this.form.getLabel(this.form.selectedIndex).equals("Buati Kode")) {
          pendingAction = 13;
          openTextBox("Buati Kode", "", 320, TextField.NUMERIC);
          return;
        }
        if (this.form.getLabel(this.form.selectedIndex).equals("Kirim beasa kode")) {
          pageId = 40;
        } else if (this.form.getLabel(this.form.selectedIndex).equals("Kena haja gen"))
        {
          if (!needsActivation)
            handleLogin(2);
          else {
            needsActivation = false; pageId = 10;
          }
        } else if (this.form.getLabel(this.form.selectedIndex).equals("Kada Ingat Nah!!")) {
          pageId = 14;
        }
        else if (this.form.getLabel(this.form.selectedIndex).equals("Credit Card")) {
          pageId = 29;
        }
        else if (this.form.getLabel(this.form.selectedIndex).equals("Voucher/Prepaid Card")) {
          pageId = 27;
        }
        else if (this.form.getLabel(this.form.selectedIndex).equals("Mandaftar")) {
          pageId = 30;
        }
        else if (!this.form.getLabel(this.form.selectedIndex).equals("Kirim Duit")) {
          boolean lGood = true;
          boolean shareMobile = false;
          String username = null;
          String password = null;
          String mobile = null;
          String destination = null;
          String originNumber = null;
          String cardNumber = null;
          String expiry = null;
          String cvn = null;
          String newPassword = null;
          String roomName = null;
          String mig33ID = null;
          String displayName = null;
          String msnName = null;
          String receiptNumber = null;
          String amount = null;
          String yahooId = null;
          String server = null;
          String port = null;
          String aimName = null;

          // collect the form fields, stopping at the first missing required one
          for (int i = 0; i < this.form.getItemCount(); i++) {
            String fieldName = this.form.getLabel(i);
            String fieldValue = this.form.getValue(i);
            // Empty and null values count alike as unfilled.
            boolean fieldFilled = (fieldValue != null) && (fieldValue.length() > 0);

            // Type 0 items are text fields, type 1 are password fields and type 6 are checkboxes,
            // which carry their name in their value.
            if (this.form.getItemType(i) == 0) {
              if ((fieldName.equals("Username")) || (fieldName.equals("Recipient username"))) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                username = fieldValue;
                if (pageId == 15)
                  mig33ID = fieldValue;
              }
              else if ((fieldName.equals("Display Name")) || (fieldName.equals("Name on Card")) || (fieldName.equals("Your name"))) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                displayName = fieldValue;
              }
              else if (fieldName.equals("mig33 Username")) {
                // On the details page (9) these fields may stay empty, and everywhere else they
                // are required.
                if (fieldFilled) {
                  mig33ID = fieldValue;
                } else if (pageId != 9) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
              }
              else if (fieldName.equals(amountLabel)) {
                if (fieldFilled) {
                  amount = fieldValue;
                } else if (pageId != 9) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
              }
              else if (fieldName.equals("Receipt number")) {
                if (fieldFilled) {
                  receiptNumber = fieldValue;
                } else if (pageId != 9) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
              }
              else if (fieldName.equals("MSN Username")) {
                if (fieldFilled) {
                  msnName = fieldValue;
                }
              }
              else if (fieldName.equals("AIM Username")) {
                if (fieldFilled) {
                  aimName = fieldValue;
                }
              }
              else if (fieldName.equals("Yahoo! ID")) {
                if (fieldFilled) {
                  yahooId = fieldValue;
                }
              }
              else if (fieldName.equals("Password")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                password = fieldValue;
              }
              else if (fieldName.equals("Nomor HP")) {
                if (fieldFilled) {
                  mobile = fieldValue;
                } else if (pageId != 9) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
              }
              else if (fieldName.equals("Destination Number")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                destination = fieldValue;
              }
              else if (fieldName.equals("Nomor Asli")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                originNumber = fieldValue;
              }
              else if (fieldName.equals("Credit Card Number")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                cardNumber = fieldValue;
              }
              else if (fieldName.equals("Expiry Date (MMYY)")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                expiry = fieldValue;
              }
              else if (fieldName.equals("Verification N0. (CVN)")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                cvn = fieldValue;
              }
              else if (fieldName.equals("New Password")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                newPassword = fieldValue;
              }
              else if ((fieldName.equals("Ngaran kampung")) || (fieldName.equals("Ngaran rum hanyar"))) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                roomName = fieldValue;
              }
              else if (fieldName.equals("Nomor")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                receiptNumber = fieldValue;
              }
              else if (fieldName.equals("Server")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                server = fieldValue;
              }
              else if (fieldName.equals("Port")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                port = fieldValue;
              }
            }
            else if (this.form.getItemType(i) == 1) {
              if (fieldName.equals("Password")) {
                if (!fieldFilled) {
                  lGood = false;
                  this.warningMenu.addLine(new StringBuffer().append(fieldName).append(" is required.").toString());
                  break;
                }
                password = fieldValue;
              }
            } else if (this.form.getItemType(i) == 6) {
              // The terms checkbox must be ticked, or validation stops with its warning.
              if (fieldValue.equals("TC")) {
                if (!this.form.isChecked(i)) {
                  lGood = false;
                  this.warningMenu.addLine("Harus satuju lawan peraturan");
                  break;
                }
              } else if (fieldValue.equals("Share Mobile"))
              {
                shareMobile = this.form.isChecked(i);
              } else if (fieldValue.equals("Save Password")) {
                saveSetting(1, this.form.isChecked(i) ? 1 : 0);

                this.settingsMenu.setItem(0, -1, "Save Password", (byte)1, loadSetting(1) == 1 ? "Hidup" : "Matoy", -1);
              }
              else
              {
                // The remaining checkboxes store their state in setting 4, 5 or 7 by IM name, or
                // otherwise in setting 6, which also sets appearOffline.
                int setting;
                if (fieldName.equals("MSN")) {
                  setting = 4;
                }
                else if (fieldName.equals("Yahoo!")) {
                  setting = 5;
                }
                else if (fieldName.equals("AIM")) {
                  setting = 7;
                }
                else setting = 6;

                saveSetting(setting, this.form.isChecked(i) ? 1 : 0);
                if (fieldName.equals("Talihat bepatak")) {
                  appearOffline = this.form.isChecked(i);
                }
              }
            }
          }

          // Sends the page's request only when every required field was filled. Otherwise the
          // warning overlay lists the first missing field.
          if (lGood) {
            switch (pageId) {
            // The ID and the share flag are kept for the picker's Finish when there are several
            // groups. With one group the add is sent at once.
            case 4:
              pendingText = mig33ID;
              needsActivation = shareMobile;
              if (buildGroupPicker("Andak ke grup", this.screenState) > 1) {
                this.screenState = 8;
                repaint();
                break;
              }
              showAlert("Tambah Kontak", 0, "Processing...");
              this.chatClient.sendAddContact(null, null, mig33ID, null, null, null, this.groupPicker.getValue(0), shareMobile);
              break;
            case 5:
              showAlert("Ganti Password", 0, "Lagi Mangganti.....");
              this.chatClient.sendPasswordChange(password, newPassword);
              break;
            case 9:
              showAlert("Update Details", 0, "Processing...");
              this.chatClient.sendContactUpdate(displayName, mobile, mig33ID, msnName, yahooId, aimName, this.selectedBuddy.contactId, this.selectedBuddy.groupId);
              break;
            case 11:
              showAlert("Maulah Rum", 0, "Processing...");
              this.chatClient.sendCommand((short)705, roomName);
              break;
            // Manual setup switches to TCP with the typed server and port and pings (2) to test
            // them.
            case 13:
              Main.connectionType = Main.TCP;
              ServerConfig.host = server;
              ServerConfig.port = port;
              showAlert("Ping", 0, "Tes nah.. Breeeem.!!!");
              this.chatClient.send((short)2);
              break;
            case 14:
              showAlert("Kada Ingat Nah!!", 0, "Requesting Info...");
              this.chatClient.requestPassword(mobile);
              break;
            case 15:
              showAlert("Masuk", 0, "Nyambungkan");
              this.chatClient.sendLogin(mig33ID, password);
              break;
            case 17:
              showAlert("Telponi", 0, "Hadangi Info...");
              this.chatClient.requestCallBack(originNumber, destination, 1);
              break;
            // Writes this IM's username, password and a zero byte into the settings packet, then
            // sends it.
            case 22:
              if (this.settingsPacket == null) {
                this.settingsPacket = new Packet((short)906);
              }
              if (this.imType == 85) {
                showAlert("MSN Setup", this.screenState, "Processing...");
                this.settingsPacket.addField(new PacketField(15, username));
                this.settingsPacket.addField(new PacketField(16, password));
                this.settingsPacket.addField(new PacketField(17, (byte)0));
              } else if (this.imType == 86) {
                showAlert("Yahoo! Setup", this.screenState, "Processing...");
                this.settingsPacket.addField(new PacketField(18, username));
                this.settingsPacket.addField(new PacketField(19, password));
                this.settingsPacket.addField(new PacketField(20, (byte)0));
              } else if (this.imType == 87) {
                showAlert("AIM Setup", this.screenState, "Processing...");
                this.settingsPacket.addField(new PacketField(21, username));
                this.settingsPacket.addField(new PacketField(22, password));
                this.settingsPacket.addField(new PacketField(23, (byte)0));
              }
              this.chatClient.sendImSettings();
              break;
            case 23:
              showAlert("Bawai kawan", 0, "Processing...");
              this.chatClient.sendInvite(mobile, displayName);
              break;
            case 27:
              showAlert("Voucher/Prepaid Card", 0, "Processing...");
              this.chatClient.sendRecharge(5, null, null, null, null, null, null, receiptNumber);
              break;
            case 29:
            {
              // amount in cents
              String cents = "";
              if (this.form.getLabel(this.form.selectedIndex).equals("Recharge AUD$10"))
                cents = "1000";
              else if (this.form.getLabel(this.form.selectedIndex).equals("Recharge AUD$20"))
                cents = "2000";
              else if (this.form.getLabel(this.form.selectedIndex).equals("Recharge AUD$50"))
                cents = "5000";
              // Example: the "Recharge AUD$20" button sets "2000". The first Submit only asks for
              // confirmation ("AUD$20"), and the confirm's Submit (45) charges the card.
              if (pendingAction == 45) {
                showAlert("Recharge", 0, "Processing...");
                this.chatClient.sendRecharge(3, cardNumber, expiry, cents, cvn, displayName, null, null);
                break;
              }
              pendingAction = 45;
              this.confirmMenu = new MenuForm(this, 22, "Confirm", 0);
              this.confirmMenu.setText(new StringBuffer().append("You are about to recharge AUD$").append(Integer.parseInt(cents) / 100).append(" through credit card.").toString());
              this.screenState = 22;
              break;
            }
            case 30:
              showAlert("Registration", 0, "Lagi mandaftar...");
              this.chatClient.sendRegister(username, password, mobile);
              break;
            case 34:
              this.activeMenu = null;
              this.pendingRoom = roomName;
              showAlert("Kikih rum", 0, "Hadangi Info...");
              this.chatClient.requestRoomList(roomName, -1, null);
              break;
            case 38:
              // The amount is sent in hundredths, so "5" becomes 500. The first Submit asks with
              // mode 1, and Submit on the returned confirmation (46) sends mode 2.
              if (pendingAction == 46)
              {
                showAlert("Transfer credit", 0, "Maunjuki Duit.....");
                this.chatClient.sendTransfer(username, Integer.parseInt(amount) * 100, 2);
                break;
              }
              pendingAction = 46;
              showAlert("Transfer credit", 0, "Acquiring confirmation...");
              this.chatClient.sendTransfer(username, Integer.parseInt(amount) * 100, 1);
              break;
            case 40:
              showAlert("Kirim beasa kode", 0, "Processing...");
              this.chatClient.sendCommand((short)205, mobile);
              break;
            default:
              break;
            }
          } else {
            // Validation failed, so the warning built above is shown.
            this.screenState = 21;
          }
        } else {
          showAlert("Recharge", 0, "Mohon Mahadang...");
          this.chatClient.requestHelp(16);
        }
      }
      repaint();
      return;
    case 8:
      // Accepting reads the two checkboxes into needsActivation (add to contacts) and shareFlag,
      // then picks a group like the other add flows.
      if (this.secondaryForm.getLabel(this.secondaryForm.selectedIndex).equals("Terima"))
      {
        needsActivation = true;
        shareFlag = true;
        for (int j = 0; j < this.secondaryForm.getItemCount(); j++)
        {
          if (this.secondaryForm.getItemType(j) == 6) {
            if (this.secondaryForm.getValue(j).equals("Tambah Ke Kontak")) {
              if (!this.secondaryForm.isChecked(j))
                needsActivation = false;
            } else if ((this.secondaryForm.getValue(j).equals("Share Mobile")) && (!this.secondaryForm.isChecked(j))) {
              shareFlag = false;
            }
          }
        }
        if (buildGroupPicker("Andak ke grup", this.screenState) > 1) {
          this.screenState = 8;
          this.display.setCurrent(this);
          repaint();
          return;
        }
        showAlert("Accept Contact", 0, "Processing...");
        this.chatClient.sendAccept(this.nickRequests.firstElement().toString(), needsActivation, shareFlag, this.groupPicker.getValue(0));
        return;
      }
      // Rejecting sends 414 with the request's text.
      if (this.secondaryForm.getLabel(this.secondaryForm.selectedIndex).equals("Tolak")) {
        showAlert("Minta Nick", 0, "Processing...");
        this.chatClient.sendCommand((short)414, this.nickRequests.firstElement().toString());
        return;
      }
      return;
    case 20:
      // The wallet page leads to recharge or to credit transfer.
      pageId = (this.form.getLabel(this.form.selectedIndex).equals("Recharge") ? 25 : 38);
      repaint();
      return;
    case 42:
      // "Manual" opens the server and port page. HTTP is chosen and stored as setting 10, while
      // any other choice uses TCP without storing it. A ping (2) then tests the connection.
      if (this.form.getLabel(this.form.selectedIndex).equals("Manual"))
      {
        pageId = 13;
        repaint();
        return;
      }
      if (this.form.getLabel(this.form.selectedIndex).equals("HTTP")) {
        Main.connectionType = Main.HTTP;
        saveSetting(10, Main.connectionType);
      } else {
        Main.connectionType = Main.TCP;
      }
      showAlert("Connection", 0, "Nyambung ke server");
      this.chatClient.send((short)2);
      return;
    case 43:
      // Leads to login or to registration.
      if (this.form.getLabel(this.form.selectedIndex).equals("Masuk")) {
        pageId = 15;
      }
      else if (this.form.getLabel(this.form.selectedIndex).equals("Registration")) {
        pageId = 30;
      }
      repaint();
      return;
    default:
      return;
    }
  }

  /**
   * Each prompt gets a new TextBox. Submit becomes the default, so FIRE on the canvas maps to it.
   */
  private void openTextBox(String title, String value, int size, int type)
  {
    this.textBox = new TextBox(title, value, size, type);

    this.textBox.setCommandListener(this);
    this.textBox.removeCommand(this.cmdEdit);
    this.textBox.removeCommand(this.cmdFinish);
    this.textBox.removeCommand(this.cmdSend);
    this.textBox.addCommand(this.cmdSubmit);
    this.textBox.addCommand(this.cmdBack);

    this.display.setCurrent(this.textBox);

    this.defaultCommand = this.cmdSubmit;
  }

  public final void keyPressed(int keycode)
  {
    // Keys are read as game actions. An open overlay takes UP and DOWN, and otherwise they scroll
    // or move the selection on the current page.
    switch (getGameAction(keycode))
    {
    case UP:
      if (this.screenState > 0)
      {
        currentMenu().selectPrevious();
        break;
      }
      switch (pageId) {
      case 1:
      case 12:
      case 18:
      case 26:
      case 28:
      case 35:
      case 36:
      case 37:
      case 39:
        this.secondaryForm.scrollUp();
        repaint();
        return;
      // The chat area is repainted only when the chat actually scrolled.
      case 6:
        if (this.contactPanel.getChat(this.contactPanel.currentIndex).scrollUp()) {
          repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
        }
        return;
      case 10:
        this.contactRegistry.moveUp();
        repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
        return;
      default:
      {
        FormScreen activeForm = pageId == 8 ? this.secondaryForm : this.form;
        activeForm.selectPrevious();
        repaint();
        return;
      }
      }
    // LEFT and RIGHT switch the panel's tabs only in the list or chat view with no overlay.
    case LEFT:
      if ((this.screenState == 0) && ((pageId == 10) || (pageId == 6))) {
        this.contactPanel.switchTab(1);
        break;
      }
      return;
    case RIGHT:
      if ((this.screenState == 0) && ((pageId == 10) || (pageId == 6))) {
        this.contactPanel.switchTab(2);
        break;
      }
      return;
    case DOWN:
      if (this.screenState > 0)
      {
        currentMenu().selectNext();
        break;
      }
      switch (pageId) {
      case 1:
      case 12:
      case 18:
      case 26:
      case 28:
      case 35:
      case 36:
      case 37:
      case 39:
        this.secondaryForm.scrollDown();
        repaint();
        return;
      case 6:
        if (this.contactPanel.getChat(this.contactPanel.currentIndex).scrollDown()) {
          repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
        }
        return;
      case 10:
        this.contactRegistry.moveDown();
        repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
        return;
      default:
      {
        FormScreen activeForm = pageId == 8 ? this.secondaryForm : this.form;
        activeForm.selectNext();
        repaint();
        return;
      }
      }
    // In the list, FIRE opens the entry's menu and selects its first item.
    case FIRE:
      if ((pageId == 10) && (this.screenState == 0)) {
        if (ContactRegistry.getEntry(ContactRegistry.getSelectedIndex()).kind == 3)
        {
          this.screenState = 10; this.lobbyMenu.resetSelection();
        } else if (ContactRegistry.getEntry(ContactRegistry.getSelectedIndex()).kind == 1) {
          this.screenState = 1; this.chatMenu.resetSelection();
        } else if (ContactRegistry.getEntry(ContactRegistry.getSelectedIndex()).kind == 0) {
          this.screenState = 2; this.groupMenu.resetSelection();
        }
        // open the menu and pick its first entry
        commandAction(this.cmdMenu, this);
        commandAction(this.cmdSelect, this);
        return;
      }
      // Everywhere else, FIRE runs the command paint last made the default.
      if (this.defaultCommand != null) {
        commandAction(this.defaultCommand, this);
      }
      return;
    // Number keys 3, 9, 1 and 7 page up, page down, jump to the top and jump to the bottom of the
    // list.
    default:
      if ((this.screenState == 0) && (pageId == 10)) {
        if (keycode == KEY_NUM3) {
          this.contactRegistry.pageUp();
        } else if (keycode == KEY_NUM9) {
          this.contactRegistry.pageDown();
        } else if (keycode == KEY_NUM1) {
          this.contactRegistry.jumpToTop();
        } else if (keycode == KEY_NUM7) {
          this.contactRegistry.jumpToBottom();
        }
        break;
      }
      return;
    }
    repaint();
  }

  /**
   * Maps screenState to its menu and returns null for 0. Every state not listed here uses
   * activeMenu.
   */
  private MenuForm currentMenu()
  {
    if (this.screenState == 0) {
      return null;
    }
    if (this.screenState == 3)
      return this.settingsMenu;
    if (this.screenState == 1)
      return this.chatMenu;
    if (this.screenState == 2)
      return this.groupMenu;
    if (this.screenState == 8)
      return this.groupPicker;
    if (this.screenState == 10)
      return this.lobbyMenu;
    if (this.screenState == 21)
      return this.warningMenu;
    if (this.screenState == 20)
      return this.noticeMenu;
    if (this.screenState == 22)
      return this.confirmMenu;
    if (this.screenState == 23) {
      return this.alertMenu;
    }

    return this.activeMenu;
  }

  /**
   * Draws four lines, each 2 pixels wider and one pixel lower and further left. Example: at (10,5)
   * the rows span 10–11, 9–12, 8–13 and 7–14, an up-pointing triangle.
   */
  public static void drawUpArrow(Graphics graphics, int x, int y)
  {
    graphics.setColor(0, 0, 0);
    for (int i = 0; i < 4; i++) {
      graphics.drawLine(x, y, x + 1 + 2 * i, y);

      x--; y++;
    }
  }

  /**
   * Mirrors drawUpArrow: at (10,5) the rows span 10–17, 11–16, 12–15 and 13–14, a down-pointing
   * triangle.
   */
  public static void drawDownArrow(Graphics graphics, int x, int y)
  {
    graphics.setColor(0, 0, 0);
    for (int i = 3; i >= 0; i--) {
      graphics.drawLine(x, y, x + 1 + 2 * i, y);

      x++; y++;
    }
  }

  // Blinks the header while a request is pending, otherwise sleeps until woken
  public final void run()
  {
    while (true) {
      if (this.busy)
      {
        // Repaints only the header, so the blink doesn't redraw the list or chat.
        this.cursorBlink = (!this.cursorBlink);
        repaint(0, 0, screenWidth, headerHeight);
        try {
          Thread.sleep(750L);
        }
        catch (Exception e) {
        }
      } else {
        // wait releases the lock, so beginBusy can take it and notify. The 30-second timeout is a
        // fallback wake-up.
        synchronized (this) {
          try {
            wait(30000L);
          }
          catch (Exception e)
          {
          }
        }
      }
    }
  }
}
