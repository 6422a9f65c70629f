/*
 * Runs its tests in name order on one booted MIDlet and gateway, so each test starts from the
 * screens, logins and password that earlier tests left. For example, a_ logs ani in with MSN
 * saved, b_ changes her password and d_ removes her MSN login. The setup creates peers budi and
 * ani, and ani adds budi with an MSN address before her peer session logs out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Wallet, help pages, other IMs and settings; first the login chain's IM setup.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalletTest
{
  static Peer budi;

  @BeforeClass
  public static void start() throws Exception
  {
    boot(true);
    budi = new Peer("budi", "sandi", "0822");
    Peer ani = new Peer("ani", "rahasia", "0811");
    // Request 405 with username budi (field 12) and MSN address budi@msn (field 14) puts budi on
    // ani's list; the 300 after it logs the peer session out.
    Packet contact = Peer.packet(405, 12, "budi");
    contact.addField(new PacketField(14, "budi@msn"));
    ani.request(contact);
    ani.request(new Packet((short)300));
  }

  @Test
  public void a_loginSetsUpAndConnectsATickedIm() throws Exception
  {
    choose("TCP");
    awaitPage(43);
    choose("Masuk");
    awaitPage(15);
    // Pressing Ubah on the MSN toggle does not yet enable MSN; logging in then opens the MSN Setup
    // page.
    select("MSN");
    press("Ubah");
    assertFalse(ChatCanvas.msnEnabled);
    logIn15("ani", "rahasia");
    awaitPage(22);
    assertEquals("MSN Setup", canvas.form.title);
    fill("Username", "ani@msn");
    fill("Password", "im");
    choose("Simpan");
    await("MSN connected", () -> ChatCanvas.msnEnabled && (canvas.connectStep == 4));
    assertTrue(ChatCanvas.msnSaved);
    awaitPage(10);
  }

  @Test
  public void ab_aContactOnSeveralNetworksOffersAChooser() throws Exception
  {
    // Budi saves budi@msn as his MSN login (field 15 of 907) and connects MSN (206 with code 2),
    // so ani's entry shows msnStatus 1, a session's starting presence.
    budi.request(Peer.packet(907, 15, "budi@msn"));
    Packet connect = new Packet((short)206);
    connect.addField(new PacketField(1, (byte)2));
    budi.request(connect);
    await("budi on MSN", () -> (entry("budi") != -1) && (ContactRegistry.getEntry(entry("budi")).msnStatus == 1));
    menuItem("budi", "Chat");
    // A contact reachable on more than one network opens a chooser (state 25) instead of the chat.
    awaitState(25);
    choose("MSN chat");
    awaitPage(6);
    press("Tulis");
    type("lewat msn", "Kirim");
    // The gateway maps protocol 4 to MSN and names ani's MSN login as the sender, so budi's copy
    // carries 4 in field 1 and ani@msn in field 2.
    Packet line = budi.receive(500);
    assertEquals(4, line.getByte(1).byteValue());
    assertEquals("ani@msn", line.getString(2));
    assertEquals("lewat msn", line.getString(8));
    // an MSN address not on the list: its tab answers on MSN
    budi.request(Peer.packet(907, 15, "bud@msn"));
    Packet stranger = Peer.packet(500, 4, "ani@msn");
    stranger.addField(new PacketField(1, (byte)4));
    stranger.addField(new PacketField(8, "dari bud"));
    assertEquals(1, budi.request(stranger).type);
    await("bud's tab", () -> chat().equals("bud@msn: dari bud"));
    press("Tulis");
    type("balas", "Kirim");
    line = budi.receive(500);
    assertEquals("bud@msn", line.getString(4));
    assertEquals("balas", line.getString(8));
    key(javax.microedition.lcdui.Canvas.LEFT);
    key(javax.microedition.lcdui.Canvas.LEFT);
  }

  /**
   * Fills and submits the login page already shown, without waiting for the login chain as
   * Phone.logIn does.
   */
  static void logIn15(String user, String password) throws Exception
  {
    fill("Username", user);
    fill("Password", password);
    choose("macuk");
  }

  /**
   * Opens the help page behind button, checks that it has items, and expects Tutup to return to
   * the page given as back.
   */
  static void help(String button, int helpPage, int back) throws Exception
  {
    choose(button);
    awaitPage(helpPage);
    assertTrue(canvas.secondaryForm.getItemCount() > 0);
    press("Tutup");
    awaitPage(back);
  }

  @Test
  public void b_walletBalancePasswordRechargeAndTransfer() throws Exception
  {
    menuItem("Kawan", "Dompet ku");
    choose("Ganti Password");
    awaitPage(5);
    // Request 908 compares field 1 with the account password, so "salah" shows its error in state
    // 21, while "rahasia" passes and leaves the client holding "baru".
    fill("Password", "salah");
    fill("New Password", "baru");
    choose("Hanyari");
    awaitState(21);
    assertText("The current password is wrong.");
    press("Babulik");
    fill("Password", "rahasia");
    choose("Hanyari");
    awaitState(20);
    press("Limbahtu");
    awaitState(26);
    assertEquals("baru", ChatClient.credentials[1]);

    choose("Duit ku");
    awaitPage(20);
    assertEquals("Your balance is AUD$0.00", ChatCanvas.balance);
    choose("Recharge");
    awaitPage(25);
    help("Kirim Duit", 37, 25);
    choose("Credit Card");
    awaitPage(29);
    help("Help?", 26, 29);
    fill("Name on Card", "Ani");
    fill("Credit Card Number", "4111");
    fill("Expiry Date (MMYY)", "1230");
    fill("Verification N0. (CVN)", "123");
    // Recharge first asks to confirm the amount in state 22; the gateway declines every 903, so
    // confirming shows Payment declined.
    choose("Recharge AUD$20");
    awaitState(22);
    assertText("AUD$20");
    press("Limbahtu");
    awaitState(21);
    assertText("Payment declined");
    press("Babulik");
    press("Babulik");
    awaitPage(25);
    choose("Voucher/Prepaid Card");
    awaitPage(27);
    help("Help?", 28, 27);
    fill("Nomor", "998877");
    choose("Recharge");
    awaitState(21);
    assertText("Payment declined");
    press("Babulik");
    press("Babulik");
    press("Babulik");
    awaitState(26);

    choose("Duit ku");
    awaitPage(20);
    choose("Transfer credit");
    awaitPage(38);
    help("Help?", 39, 38);
    fill("Recipient username", "budi");
    fill("Amount (AUD$)", "5");
    choose("Siieep");
    awaitState(22);
    // The gateway formats 909's amount from cents: 500 gives 500/100 = 5 and 500%100 = 0, padded
    // to "00", hence AUD$5.00. Only the confirmed transfer is then refused.
    assertText("Transfer AUD$5.00 to budi?");
    press("Limbahtu");
    awaitState(21);
    assertText("no credit");
  }

  @Test
  public void c_helpPagesOpenAndClose() throws Exception
  {
    home();
    menuItem("Kawan", "Telponi");
    awaitPage(17);
    help("Help?", 18, 17);
    home();
    menuItem("Kampung urang", "Buka kampung urang");
    awaitState(7);
    choose("Maulah Rum");
    awaitPage(11);
    help("Help?", 12, 11);
    press("Babulik");
    choose("Cari'i");
    awaitPage(34);
    help("Help?", 35, 34);
  }

  @Test
  public void d_otherImConnectEditRemoveAndStatus() throws Exception
  {
    home();
    menuItem("Kawan", "Other IM");
    choose("MSN");
    awaitState(24);
    choose("Mangaluarkan");
    awaitState(24);
    choose("Mamasukakan");
    awaitPage(10);
    assertTrue(ChatCanvas.msnEnabled);
    menuItem("Kawan", "Other IM");
    choose("MSN");
    // as after a login that skipped the IM setup page: the details are fetched (905)
    canvas.settingsPacket = null;
    choose("Add/Edit IM");
    awaitPage(22);
    // The fetched details hold ani@msn, the login saved in a_.
    assertEquals("ani@msn", value("Username"));
    fill("Username", "ani2@msn");
    choose("Simpan");
    awaitState(24);
    choose("Remove IM");
    awaitState(22);
    press("Limbahtu");
    awaitState(21);
    // This is the text that the gateway's 907 pushes in a 207 when an empty login clears an IM the
    // session had connected.
    assertText("MSN login removed: disconnected.");
    assertFalse(ChatCanvas.msnEnabled);
    assertFalse(ChatCanvas.msnSaved);
  }

  @Test
  public void e_settingsToggleAndShow() throws Exception
  {
    home();
    menuItem("Kawan", "Manyatel");
    awaitState(3);
    // Save Password toggles setting 1 to 0, and ilun sets setting 2 to 2.
    choose("Save Password");
    assertEquals(0, ChatCanvas.loadSetting(1));
    choose("ilun");
    assertEquals(2, ChatCanvas.loadSetting(2));
    assertEquals("Matoy", ChatTest.extra(menu(), 1));
    assertEquals("TCP", ChatTest.extra(menu(), 3));
    choose("Tentang TMC");
    awaitPage(1);
    press("Tutup");
    awaitState(3);
  }
}
