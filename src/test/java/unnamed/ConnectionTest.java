/*
 * Checks the connection paths in order on one client. An HTTP login receives an incoming line only
 * by polling, pushed notices appear, and a repeat login of the same account forces a logout. A TCP
 * connection is lost when the gateway stops and restored once it restarts. Last, a new canvas
 * starts on the login page from saved details.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.projectgoth.Roshan.Main;

/**
 * HTTP, notices and disconnects (and a lost TCP connection), and the start with saved login details.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest
{
  static Peer budi;

  @BeforeClass
  public static void start() throws Exception
  {
    boot(true);
    // Registers and activates ani over a peer connection and sends type 300 before the phone logs
    // in as ani.
    new Peer("ani", "rahasia", "0811").request(new Packet((short)300));
    budi = new Peer("budi", "sandi", "0822");
  }

  @Test
  public void a_httpCarriesEveryRequestAndPolls() throws Exception
  {
    logIn("HTTP", "ani", "rahasia");
    awaitPage(10);
    assertEquals(Main.HTTP, Main.connectionType);
    assertEquals(Main.HTTP, ChatCanvas.loadSetting(10));
    Packet line = Peer.packet(500, 4, "ani");
    line.addField(new PacketField(1, (byte)1));
    line.addField(new PacketField(3, (byte)1));
    line.addField(new PacketField(8, "halo ani"));
    assertEquals(1, budi.request(line).type);
    // In HTTP mode the line reaches the phone only when exchange polls, so the test waits instead
    // of asserting.
    await("the polled line", () -> (ChatCanvas.pageId == 6) && chat().equals("budi: halo ani"));
  }

  @Test
  public void b_noticesAndDisconnectsShow() throws Exception
  {
    key(javax.microedition.lcdui.Canvas.LEFT);
    awaitPage(10);
    menuItem("Kawan", "Tambah Kontak");
    awaitPage(3);
    choose("GIANT");
    awaitPage(4);
    fill(caption("Username"), "budi");
    choose("b1s t0");
    await("budi added", () -> entry("budi") != -1);
    budi.request(Peer.packet(413, 1, "ani"));
    awaitState(20);
    assertEquals("Info", menu().title);
    assertText("budi accepted your contact request.");
    press("Limbahtu");
    // A second login as ani with no mobile only logs in, which makes the phone show the
    // logged-in-elsewhere error and return to the login page.
    new Peer("ani", "rahasia", null);
    awaitState(21);
    assertText("You logged in elsewhere.");
    press("Babulik");
    awaitPage(15);

    // a lost TCP connection: one warning, then no keep-alive while logged out
    choose("Connection Type");
    choose("TCP");
    awaitPage(15);
    WalletTest.logIn15("ani", "rahasia");
    awaitPage(10);
    int port = gateway.port();
    // Stopping the gateway fails the reader's read, which hands the client type 301 with the
    // Takaluar text.
    gateway.stop();
    awaitState(21);
    assertText("Takaluar");
    press("Babulik");
    awaitPage(15);
    Field client = ChatCanvas.class.getDeclaredField("chatClient");
    Field connected = ChatClient.class.getDeclaredField("connected");
    client.setAccessible(true);
    connected.setAccessible(true);
    // chatClient and connected are private; connected must be false after the loss, while the user
    // is logged out.
    assertFalse(connected.getBoolean(client.get(canvas)));
    // Restarting on the same port lets the saved server settings reach the gateway again.
    gateway.start(port);
    WalletTest.logIn15("ani", "rahasia");
    awaitPage(10);
  }

  @Test
  public void c_savedLoginDetailsOpenTheLoginPage() throws Exception
  {
    // A fresh ChatCanvas reads the saved data and, with credentials stored, opens page 15.
    new ChatCanvas((Main)org.microemu.MIDletBridge.getCurrentMIDlet());
    assertEquals(15, ChatCanvas.pageId);
    assertTrue(ChatClient.loadCredentials());
    assertEquals("ani", ChatClient.credentials[0]);
  }
}
