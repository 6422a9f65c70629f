/*
 * Drives the emulated phone through the account flow a new user meets, one step per test.
 * Name-ascending method order means each test starts on the page the previous one left. It picks
 * HTTP and a manual server pointing at the test gateway, then registers. It recovers the password
 * by SMS, logs in and activates with the code from the latest SMS, then quits from the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.projectgoth.Roshan.Main;

/**
 * The account, in the order a new user meets it from a first start: the chooser, a manual server,
 * registration, the forgotten password, login, activation and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest
{
  /**
   * Runs once for the whole class, so every test shares the phone, canvas and gateway that boot
   * sets up.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    boot(false);
  }

  @Test
  public void a_firstStartOpensTheConnectionChooser() throws Exception
  {
    assertEquals(42, ChatCanvas.pageId);
    assertEquals("GIANT", canvas.form.title);
    assertNotNull("the logo", ChatCanvas.getImage(40));
    assertEquals("TCP", selected());
    // the host may be painting, and so setting the soft keys, while they are read
    await("both soft keys", () -> commands(canvas).size() == 2);
    select("HTTP");
    choose("Manual");
  }

  @Test
  public void b_manualServerIsPingedAndSaved() throws Exception
  {
    awaitPage(13);
    select("Sambung");
    press("Limbahtu");
    // With the server field still empty, Limbahtu is refused with an error screen (state 21);
    // Babulik returns to the form so it can be filled.
    awaitState(21);
    assertText("Server is required.");
    press("Babulik");
    fill("Server", "localhost");
    fill("Port", String.valueOf(gateway.port()));
    choose("Sambung");
    awaitPage(43);
    // HTTP was picked in a_, yet the connection setting saved after the manual connect is TCP.
    assertEquals(Main.TCP, ChatCanvas.loadSetting(10));
    assertEquals("localhost", ChatCanvas.loadText(1));
    assertEquals(String.valueOf(gateway.port()), ChatCanvas.loadText(2));
  }

  @Test
  public void c_registerNeedsTheTermsThenSucceeds() throws Exception
  {
    choose("Registration");
    awaitPage(30);
    fill("Username", "Ani");
    fill("Password", "Rahasia");
    fill("Nomor HP", "0811");
    // After one Ubah on TC, registration is refused over the terms; a second toggle lets it
    // through.
    select("TC");
    press("Ubah");
    choose("Siieep");
    awaitState(21);
    assertText("Harus satuju lawan peraturan");
    press("Babulik");
    select("TC");
    press("Ubah");
    choose("Siieep");
    awaitState(20);
    // The welcome shows the username in lower case, although Ani was typed.
    assertText("Welcome ani");
    press("Limbahtu");
    awaitPage(15);
  }

  @Test
  public void d_forgottenPasswordIsSentToTheMobile() throws Exception
  {
    choose("Kada Ingat Nah!!");
    awaitPage(14);
    fill("Nomor HP", "0811");
    choose("b1s t0");
    awaitPage(15);
    // The last SMS the gateway recorded must end with the registered password, its case kept.
    assertTrue(gateway.sms.get(gateway.sms.size() - 1).endsWith("password Rahasia"));
  }

  @Test
  public void e_loginNeedsAUsernameAndTheRightPassword() throws Exception
  {
    awaitPage(15);
    fill("Username", "");
    choose("macuk");
    awaitState(21);
    assertText("Username is required.");
    press("Babulik");
    fill("Username", "ani");
    fill("Password", "salah");
    choose("macuk");
    awaitState(21);
    assertText("Wrong username or password.");
    press("Babulik");
    // The lower-case form of the registered password is accepted, where salah was refused.
    fill("Password", "rahasia");
    select("Save Password");
    press("Ubah");
    select("Talihat bepatak");
    press("Ubah");
    choose("macuk");
    awaitPage(41);
    // Page 41 shows that the login succeeded with the account not yet activated; settings 1 and 6
    // reflect the two toggles above.
    assertFalse(ChatCanvas.activated);
    assertEquals(0, ChatCanvas.loadSetting(1));
    assertEquals(1, ChatCanvas.loadSetting(6));
    assertTrue(ChatCanvas.appearOffline);
  }

  @Test
  public void f_activationCodeCanBeResentAndEntered() throws Exception
  {
    choose("Kirim beasa kode");
    awaitPage(40);
    fill("Nomor HP", "0812");
    choose("b1s t0");
    awaitPage(41);
    assertEquals("0812", ChatCanvas.originalNumber);
    String sms = gateway.sms.get(gateway.sms.size() - 1);
    assertTrue(sms.startsWith("SMS to 0812"));
    choose("Buati Kode");
    // A wrong code of 0000 is refused with state 21; the real code is the last four characters of
    // the SMS.
    type("0000", "Limbahtu");
    awaitState(21);
    press("Babulik");
    choose("Buati Kode");
    type(sms.substring(sms.length() - 4), "Limbahtu");
    awaitState(20);
    assertTrue(ChatCanvas.activated);
    // the login chain goes on: the announcement, then the contact list
    press("Limbahtu");
    awaitState(20);
    assertEquals("Announcement", menu().title);
    assertText("Welcome to the chat, ani!");
    press("Limbahtu");
    awaitPage(10);
    // connectStep must have reached 4 once the contact list is showing.
    assertEquals(4, canvas.connectStep);
    assertTrue(entry("Kawan") > 0);
  }

  @Test
  public void g_menuExitLogsOutAndQuits() throws Exception
  {
    menuItem("Kawan", "Ampih");
    // The MIDlet bridge no longer holding a Main instance is taken as the application having
    // ended.
    await("the MIDlet ends", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main));
  }
}
