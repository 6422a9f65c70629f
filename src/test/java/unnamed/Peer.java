package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * The other side of a test: a second account on the stand-in gateway, spoken to packet by packet
 * over the socket framing. Packets it did not ask for collect in inbox.
 */
final class Peer
{
  final Vector inbox = new Vector();
  private final DataOutputStream out;
  private short nextId = 1;
  private Packet reply;

  /**
   * Registers the account and activates it from its SMS (with no mobile: only logs in), and stays
   * logged in.
   */
  Peer(String user, String password, String mobile) throws Exception
  {
    this(user, password, mobile, true);
  }

  Peer(String user, String password, String mobile, boolean activate) throws Exception
  {
    Socket socket = new Socket("localhost", Phone.gateway.port());
    this.out = new DataOutputStream(socket.getOutputStream());
    final DataInputStream in = new DataInputStream(socket.getInputStream());
    new Thread(() -> {
      try {
        while (true) {
          Packet p = Packet.read(in);
          synchronized (this) {
            if ((p.id != 0) && (this.reply == null)) {
              this.reply = p;
              notifyAll();
            } else {
              this.inbox.addElement(p);
            }
          }
        }
      } catch (Exception e) {
      }
    }).start();
    if (mobile != null) {
      Packet register = new Packet((short)100);
      register.addField(new PacketField(2, user));
      register.addField(new PacketField(3, password));
      register.addField(new PacketField(4, mobile));
      request(register);
    }
    Packet login = new Packet((short)200);
    login.addField(new PacketField(5, user));
    Packet challenge = request(login);
    Packet answer = new Packet((short)202);
    answer.addField(new PacketField(1, (challenge.getString(1) + password.toLowerCase()).hashCode()));
    assertEquals(203, request(answer).type);
    if ((mobile == null) || (!activate)) {
      return;
    }
    Packet activation = new Packet((short)204);
    String sms = (String)Phone.gateway.sms.get(Phone.gateway.sms.size() - 1);
    activation.addField(new PacketField(1, sms.substring(sms.length() - 4)));
    assertEquals(1, request(activation).type);
  }

  /** Sends a request and answers its first reply. */
  synchronized Packet request(Packet packet) throws Exception
  {
    this.reply = null;
    packet.id = this.nextId++;
    packet.write(this.out);
    this.out.flush();
    long end = System.currentTimeMillis() + 10000;
    while (this.reply == null) {
      if (System.currentTimeMillis() > end)
        fail("no reply to " + packet.type);
      wait(100);
    }
    return this.reply;
  }

  static Packet packet(int type, int field, String value)
  {
    Packet packet = new Packet((short)type);
    packet.addField(new PacketField(field, value));
    return packet;
  }

  /** Waits for an unasked packet of that type and takes it. */
  Packet receive(int type) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      synchronized (this) {
        for (int i = 0; i < this.inbox.size(); i++) {
          Packet p = (Packet)this.inbox.elementAt(i);
          if (p.type == type) {
            this.inbox.removeElementAt(i);
            return p;
          }
        }
        wait(50);
      }
    }
    fail("no push " + type);
    return null;
  }
}
