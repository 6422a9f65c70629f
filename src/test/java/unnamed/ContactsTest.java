/*
 * Runs contact and group management in name order on one logged-in session, with budi as a peer
 * that receives pushes and answers requests. Each test starts from the contact list the previous
 * one left. Each checks both the screen and ContactRegistry entries, found by label through entry,
 * which gives -1 for a missing label. Indexes shift as entries are added, renamed, moved or
 * removed, so they are looked up again rather than kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contacts and groups: the contact list, contacts, groups, requests, blocking and presence, with budi on
 * the other side.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest
{
  static Peer budi;

  @BeforeClass
  public static void start() throws Exception
  {
    boot(true);
    new Peer("ani", "rahasia", "0811").request(new Packet((short)300));
    budi = new Peer("budi", "sandi", "0822");
    logIn("TCP", "ani", "rahasia");
    awaitPage(10);
  }

  /**
   * Adds a group through the Kawan menu and waits until the list shows it.
   */
  static void addGroup(String name) throws Exception
  {
    menuItem("Kawan", "Nambahi Grup");
    type(name, "Limbahtu");
    await(name + " added", () -> entry(name) != -1);
  }

  @Test
  public void a_groupsAreAddedRenamedAndDeletedWhenEmpty() throws Exception
  {
    addGroup("Kerja");
    menuItem("Kerja", "Ubah ngaran grup");
    type("Gawe", "Limbahtu");
    // Both conditions are awaited together, so an added group is not mistaken for a rename.
    await("renamed", () -> (entry("Gawe") != -1) && (entry("Kerja") == -1));
    menuItem("Gawe", "Hapus Grup");
    awaitState(22);
    press("Limbahtu");
    await("deleted", () -> entry("Gawe") == -1);
    awaitPage(10);
    // With Gawe gone only Kawan is left, so its deletion is refused; the first Babulik leaves
    // screenState 2 and the second closes that too.
    menuItem("Kawan", "Hapus Grup");
    awaitState(21);
    assertText("You must have at least one group.");
    press("Babulik");
    assertEquals(2, canvas.screenState);
    press("Babulik");
    // Gawe is added back because b_ files budi into it.
    addGroup("Gawe");
  }

  @Test
  public void b_contactsAreAddedByUsernamePhoneAndIm() throws Exception
  {
    menuItem("Kawan", "Tambah Kontak");
    awaitPage(3);
    choose("GIANT");
    awaitPage(4);
    // Typed as Budi, but the entry that appears is labelled budi.
    fill(caption("Username"), "Budi");
    select("Share Mobile");
    press("Ubah");
    choose("b1s t0");
    awaitState(8);
    select("Gawe");
    press("Finish");
    await("budi added", () -> entry("budi") != -1);
    // budi is pushed type 412 naming ani in field 1; the new entry sits in Gawe with presence 1
    // before budi answers.
    assertEquals("ani", budi.receive(412).getString(1));
    Buddy added = ContactRegistry.getEntry(entry("budi"));
    assertEquals(ContactRegistry.getEntry(entry("Gawe")).groupId, added.groupId);
    assertEquals(1, added.presence);
    Packet accept = Peer.packet(413, 1, "ani");
    accept.addField(new PacketField(2, (byte)1));
    accept.addField(new PacketField(4, (byte)1));
    // budi's type 413 acceptance gets reply 402 and raises the notice; budi's mobile 0822 then
    // lands on the existing entry rather than a second one.
    assertEquals(402, budi.request(accept).type);
    awaitState(20);
    assertText("budi accepted your contact request.");
    press("Limbahtu");
    await("budi's mobile, in budi's one entry", () -> "0822".equals(ContactRegistry.getEntry(entry("budi")).mobile));

    menuItem("Kawan", "Tambah Kontak");
    awaitPage(3);
    choose("Nomor HP");
    type("0899", "Limbahtu");
    type("Caca", "Limbahtu");
    awaitState(8);
    select("Kawan");
    press("Finish");
    await("Caca added", () -> entry("Caca") != -1);
    assertEquals("0899", ContactRegistry.getEntry(entry("Caca")).mobile);
    // A contact added by phone number alone cannot chat.
    assertFalse(ContactRegistry.getEntry(entry("Caca")).canChat());

    menuItem("Kawan", "Tambah Kontak");
    awaitPage(3);
    choose("MSN");
    type("dodi@msn", "Limbahtu");
    await("dodi added", () -> entry("dodi@msn") != -1);
    assertEquals("dodi@msn", ContactRegistry.getEntry(entry("dodi@msn")).msnName);
  }

  @Test
  public void c_contactRequestsAreAcceptedOrRejected() throws Exception
  {
    Peer cici = new Peer("cici", "kunci", "0833");
    // cici's request opens page 8; accepting with Share Mobile selected sends ani's mobile, 0811,
    // to cici in field 8 of type 402.
    cici.request(Peer.packet(405, 12, "ani"));
    awaitPage(8);
    select("Share Mobile");
    press("Ubah");
    choose("Terima");
    awaitState(8);
    select("Kawan");
    press("Finish");
    await("cici added", () -> entry("cici") != -1);
    awaitPage(10);
    assertEquals("0811", cici.receive(402).getString(8));
    // nickRequests must be empty after each answer, so the same request is not offered again.
    assertTrue(canvas.nickRequests.isEmpty());

    new Peer("eka", "kunci", "0844").request(Peer.packet(405, 12, "ani"));
    awaitPage(8);
    choose("Tolak");
    awaitPage(10);
    assertTrue(canvas.nickRequests.isEmpty());
    assertEquals(-1, entry("eka"));
  }

  @Test
  public void d_listMovesCollapsesAndExpands() throws Exception
  {
    // 55, 57, 49 and 51 are the key codes of the 7, 9, 1 and 3 digit keys; 7 and 9 land on budi, 1
    // and 3 on the first entry.
    canvas.keyPressed(55);
    assertEquals(entry("budi"), ContactRegistry.getSelectedIndex());
    canvas.keyPressed(49);
    assertEquals(0, ContactRegistry.getSelectedIndex());
    canvas.keyPressed(57);
    assertEquals(entry("budi"), ContactRegistry.getSelectedIndex());
    canvas.keyPressed(51);
    assertEquals(0, ContactRegistry.getSelectedIndex());
    key(Canvas.DOWN);
    assertEquals(entry("Kawan"), ContactRegistry.getSelectedIndex());
    key(Canvas.FIRE);
    // FIRE on a group collapses it, so DOWN skips its members to Gawe; Ganali expands it again,
    // and DOWN then goes to the entry just below Kawan.
    assertTrue(ContactRegistry.getEntry(entry("Kawan")).collapsed);
    key(Canvas.DOWN);
    assertEquals(entry("Gawe"), ContactRegistry.getSelectedIndex());
    menuItem("Kawan", "Ganali");
    key(Canvas.DOWN);
    assertEquals(entry("Kawan") + 1, ContactRegistry.getSelectedIndex());
  }

  @Test
  public void e_detailsAreShownAndEdited() throws Exception
  {
    menuItem("budi", "Janguk Pang");
    awaitPage(9);
    assertEquals("budi", value(caption("Username")));
    fill("Display Name", "Budi S");
    choose("Hanyari");
    // The new display name replaces the username as the list label.
    await("the new name", () -> (entry("Budi S") != -1) && (entry("budi") == -1));
    awaitPage(10);
  }

  @Test
  public void f_contactsAreMovedAndDeleted() throws Exception
  {
    menuItem("Budi S", "Timbai ka grup");
    awaitState(8);
    select("Kawan");
    press("Finish");
    await("moved", () -> (entry("Budi S") != -1) && ContactRegistry.getEntry(entry("Budi S")).groupId == ContactRegistry.getEntry(entry("Kawan")).groupId);
    // Moving Budi S to Kawan leaves Gawe with no members.
    assertEquals(0, ContactRegistry.getEntry(entry("Gawe")).memberCount);
    menuItem("Caca", "Hapus Kontak");
    awaitState(22);
    press("Limbahtu");
    await("deleted", () -> entry("Caca") == -1);
  }

  @Test
  public void g_presenceReachesTheOtherSide() throws Exception
  {
    menuItem("Kawan", "Atur kehadiran");
    choose("Hadangi");
    awaitPage(10);
    Packet seen;
    // Several type 404 pushes may be queued, so they are taken until one carries 4 in field 2.
    do {
      seen = budi.receive(404);
    } while (seen.getByte(2).byteValue() != 4);
    Packet away = new Packet((short)600);
    // budi sends presence 3 with type 600, and it must reach ani's entry for Budi S.
    away.addField(new PacketField(1, (byte)3));
    budi.request(away);
    await("budi away", () -> ContactRegistry.getEntry(entry("Budi S")).presence == 3);
  }

  @Test
  public void h_blockingAndUnblocking() throws Exception
  {
    menuItem("Budi S", "Chat");
    awaitPage(6);
    press("Menu");
    choose("Kada bkawan");
    awaitState(22);
    press("Limbahtu");
    // Once budi is blocked, his line to ani gets reply type 0 instead of 1.
    awaitState(0);
    Packet line = Peer.packet(500, 4, "ani");
    line.addField(new PacketField(8, "halo"));
    assertEquals(0, budi.request(line).type);

    key(Canvas.LEFT);
    menuItem("Kawan", "Manyatel");
    choose("Kd tapi Pintar");
    // State 34 lists blocked users by username, not display name. Unblocking brings back reply
    // type 1, and with nobody left blocked the list opens as an error.
    awaitState(34);
    assertEquals("budi", selected());
    press("Buka Blok");
    awaitState(0);
    assertEquals(1, budi.request(line).type);
    menuItem("Kawan", "Manyatel");
    choose("Kd tapi Pintar");
    awaitState(21);
    assertText("Kadada lagi yg diblok");
  }
}
