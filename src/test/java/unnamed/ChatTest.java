/*
 * Exercises messaging with two extra accounts, budi and cici, that the test drives directly
 * through Peer. Setup creates ani unactivated and adds budi, cici and the phone-only entry Dodi to
 * her contacts through type 405 requests. It sends a bare type 300 request, then logs in through
 * the UI and leaves the activation page. The tests run in name order on that one session: a_
 * activates when SMS first needs it, and the others chat, invite, form a group chat and manage
 * rooms. Each test checks both the phone's screen and what the peers receive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Messaging: SMS, call-back and invitations (behind activation), chats, group chats and rooms,
 * with budi and cici on the other side.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest
{
  /**
   * Static because each test carries on the conversations the previous one left.
   */
  static Peer budi;
  static Peer cici;

  @BeforeClass
  public static void start() throws Exception
  {
    boot(true);
    budi = new Peer("budi", "sandi", "0822");
    cici = new Peer("cici", "kunci", "0833");
    // Created with activate false, so ani is logged in but not activated, which a_ relies on.
    Peer ani = new Peer("ani", "rahasia", "0811", false);
    ani.request(Peer.packet(405, 12, "budi"));
    ani.request(Peer.packet(405, 12, "cici"));
    Packet dodi = Peer.packet(405, 3, "Dodi");
    // Dodi also gets a mobile in field 8, which later prefills the SMS destination and the
    // call-back number.
    dodi.addField(new PacketField(8, "0855"));
    ani.request(dodi);
    ani.request(new Packet((short)300));
    logIn("TCP", "ani", "rahasia");
    awaitPage(41);
    choose("Kena haja gen");
    awaitPage(10);
  }

  /**
   * Builds a type 500 line addressed by field 4, with the text in field 8, the field the peers'
   * checks read.
   */
  static Packet line(String to, String text)
  {
    Packet line = Peer.packet(500, 4, to);
    line.addField(new PacketField(8, text));
    return line;
  }

  @Test
  public void a_smsAsksForActivationThenSends() throws Exception
  {
    // Because ani is unactivated, SMS first asks for confirmation (state 22) and leads to the
    // activation page; the code is the last four characters of the newest SMS.
    menuItem("Dodi", "Kirim SMS");
    awaitState(22);
    press("Limbahtu");
    awaitPage(41);
    String code = gateway.sms.get(gateway.sms.size() - 1);
    choose("Buati Kode");
    type(code.substring(code.length() - 4), "Limbahtu");
    awaitState(20);
    press("Limbahtu");
    awaitPage(10);
    menuItem("Dodi", "Kirim SMS");
    type("apa kabar", "Limbahtu");
    // The destination box is prefilled with Dodi's mobile from setup.
    assertEquals("0855", ((javax.microedition.lcdui.TextBox)display.getCurrent()).getString());
    type("0855", "Limbahtu");
    awaitPage(10);
    assertEquals("SMS to 0855: apa kabar (from ani)", gateway.sms.get(gateway.sms.size() - 1));
  }

  @Test
  public void b_callBackIsPricedConfirmedAndRefusedUnpaid() throws Exception
  {
    menuItem("Dodi", "Telponi");
    awaitPage(17);
    assertEquals("0855", value("Destination Number"));
    assertEquals("0811", value("Nomor Asli"));
    assertEquals("lajui telpon", selected());
    press("Limbahtu");
    awaitState(22);
    // Confirming the quoted price ends in a refusal for lack of credit.
    assertText("costs");
    press("Limbahtu");
    awaitState(21);
    assertText("no credit");
    home();
  }

  @Test
  public void c_inviteAFriendBySms() throws Exception
  {
    menuItem("Dodi", "Bawai kawan");
    awaitPage(23);
    fill("Nomor HP", "0866");
    fill("Your name", "Ani");
    choose("azax temank");
    awaitState(20);
    press("Limbahtu");
    awaitPage(10);
    assertTrue(gateway.sms.get(gateway.sms.size() - 1).startsWith("SMS to 0866: Ani invites you"));
  }

  @Test
  public void d_oneToOneChatBothWays() throws Exception
  {
    menuItem("budi", "Chat");
    awaitPage(6);
    press("Tulis");
    type("halo budi", "Kirim");
    // receive(500) takes the line pushed to budi; reply type 1 to budi's own request means the
    // gateway accepted it.
    assertEquals("halo budi", budi.receive(500).getString(8));
    assertEquals(1, budi.request(line("ani", "hai ani")).type);
    // The chat text joins lines without separators, so the expected string runs both lines
    // together.
    await("budi's answer", () -> chat().equals("ani: halo budibudi: hai ani"));
    AccountForm budiChat = canvas.contactPanel.getChat(canvas.contactPanel.currentIndex);
    assertEquals(1, cici.request(line("ani", "aku cici")).type);
    // cici's line opens a new tab that becomes current; LEFT then steps back to budi's tab, which
    // must be the same object.
    await("cici's tab", () -> chat().equals("cici: aku cici"));
    key(Canvas.LEFT);
    assertTrue(canvas.contactPanel.getChat(canvas.contactPanel.currentIndex) == budiChat);
    for (int i = 0; i < 20; i++) {
      budi.request(line("ani", "baris " + i));
    }
    // topLine is private, so reflection is used to read the scroll position of budi's chat.
    Field top = AccountForm.class.getDeclaredField("topLine");
    top.setAccessible(true);
    await("the lines", () -> chat().endsWith("baris 19"));
    // After twenty more lines the chat sits at its bottom; UP must move exactly one line and DOWN
    // must restore it.
    int bottom = top.getInt(budiChat);
    key(Canvas.UP);
    assertEquals(bottom - 1, top.getInt(budiChat));
    key(Canvas.DOWN);
    assertEquals(bottom, top.getInt(budiChat));
    // After the tab reached by RIGHT is closed with Kaluar ha..., RIGHT from the list must land on
    // budi's chat again.
    key(Canvas.RIGHT);
    press("Menu");
    choose("Kaluar ha...");
    awaitPage(10);
    key(Canvas.RIGHT);
    assertTrue(canvas.contactPanel.getChat(canvas.contactPanel.currentIndex) == budiChat);
  }

  @Test
  public void e_groupChatStartsGrowsAndIsLeft() throws Exception
  {
    press("Menu");
    choose("Tarik kawan");
    choose("budi");
    // Inviting budi turns the current chat into type 2. budi's type 750 push carries the group
    // session id in field 1, and cici's invitation must carry the same id.
    await("the group chat", () -> canvas.contactPanel.getChat(canvas.contactPanel.currentIndex).chatType == 2);
    String session = budi.receive(750).getString(1);
    press("Menu");
    choose("Tarik kawan");
    choose("cici");
    assertEquals(session, cici.receive(750).getString(1));
    press("Tulis");
    type("kita bertiga", "Kirim");
    assertEquals("kita bertiga", cici.receive(500).getString(8));
    press("Menu");
    choose("Tambah Ke Kontak");
    // State 35 lists the participants; choosing cici opens the add-contact page with her username
    // filled in.
    awaitState(35);
    choose("cici");
    awaitPage(4);
    assertEquals("cici", value(caption("Username")));
    press("Babulik");
    awaitPage(6);
    press("Menu");
    choose("Kaluar ha...");
    // Waits for both page 10 and a cleared busy flag before checking that cici was told ani left.
    await("left", () -> (ChatCanvas.pageId == 10) && (!canvas.busy));
    assertEquals("(has left)", cici.receive(500).getString(8));
  }

  @Test
  public void f_roomsAreListedCreatedJoinedAndLeft() throws Exception
  {
    // budi creates six rooms with type 705 so the room list spans two pages.
    for (int i = 1; i <= 6; i++) {
      budi.request(Peer.packet(705, 1, "ruang" + i));
    }
    menuItem("Kampung urang", "Buka kampung urang");
    awaitState(7);
    choose("Rum lain");
    awaitState(7);
    // The title shows the current and total page; ruang6 is expected first on page 2.
    assertEquals("Kampung urang (1/2)", menu().title);
    choose("Tarus");
    awaitState(7);
    assertEquals("Kampung urang (2/2)", menu().title);
    assertEquals("ruang6", menu().getLabel(0));
    choose("Sabalum");
    awaitState(7);
    assertEquals("Kampung urang (1/2)", menu().title);
    press("Babulik");
    choose("Cari'i");
    awaitPage(34);
    // The search text ang3 must match ruang3 as a substring.
    fill("Ngaran kampung", "ang3");
    choose("Cari'i");
    awaitState(7);
    assertEquals("ruang3", menu().getLabel(0));
    choose("ruang3");
    await("the room's tab", () -> (ChatCanvas.pageId == 6) && chat().equals("ruang3: ani has entered"));

    press("Menu");
    choose("Malihati urang");
    awaitState(33);
    // The first member entry's extra label must be (Datu).
    assertEquals("(Datu)", extra(menu(), 0));
    press("Babulik");
    choose("Ba'2'an");
    awaitState(31);
    assertEquals("Enter Username", menu().getLabel(0));
    choose("budi");
    awaitPage(6);
    // Choosing budi from the list opens a one-to-one tab; RIGHT then returns to the ruang3 tab.
    assertEquals("budi", canvas.contactPanel.getChat(canvas.contactPanel.currentIndex).getUsername());
    key(Canvas.RIGHT);
    assertEquals("ruang3", canvas.contactPanel.getChat(canvas.contactPanel.currentIndex).sessionId);
    Packet kick = Peer.packet(706, 1, "ruang3");
    kick.addField(new PacketField(2, "ani"));
    // budi's type 706 names the room in field 1 and the user in field 2; reply type 1 shows the
    // gateway took it.
    assertEquals(1, budi.request(kick).type);
    await("ani kicked", () -> chat().endsWith("ani was kicked by budi"));
    press("Menu");
    choose("Bukaaah..");
    awaitPage(10);

    menuItem("Kampung urang", "Buka kampung urang");
    awaitState(7);
    // Even after the kick, ruang3 is still listed first.
    assertEquals("ruang3", menu().getLabel(0));
    choose("Maulah Rum");
    awaitPage(11);
    fill("Ngaran rum hanyar", "kopi");
    choose("bikin");
    await("ani's room", () -> (ChatCanvas.pageId == 6) && chat().equals("kopi: ani has entered"));
    // budi sends type 703 naming kopi, after which ani's list in state 30 offers budi to kick.
    budi.request(Peer.packet(703, 1, "kopi"));
    press("Menu");
    choose("Tinjaaak..");
    awaitState(30);
    choose("budi");
    await("budi kicked", () -> chat().endsWith("budi was kicked by ani"));
  }

  /**
   * Reads the private items Vector of a MenuForm, then the private extra field of the item at
   * index, both by reflection.
   */
  static String extra(MenuForm menu, int index) throws Exception
  {
    Field items = MenuForm.class.getDeclaredField("items");
    items.setAccessible(true);
    Object item = ((java.util.Vector)items.get(menu)).elementAt(index);
    Field extra = item.getClass().getDeclaredField("extra");
    extra.setAccessible(true);
    return (String)extra.get(item);
  }
}
