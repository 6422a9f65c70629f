/*
 * Carries packets between the chat client and the gateway, in a mode chosen by whether a socket is
 * open. With a socket, exchange writes under a lock on the output stream and returns null, while
 * run, on the thread that open starts, reads packets one at a time and passes each to the client's
 * handlePackets. With no socket, each exchange call makes one HTTP POST to the configured or saved
 * server, sends the session header, and decodes every packet in the reply body. close clears the
 * socket before closing the streams, which lets the reader thread tell a deliberate close from a
 * lost connection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;


/**
 * The connection to the gateway. Over TCP, exchange writes the packet and answers null; a reader
 * thread hands each packet that arrives to the client. Over HTTP, exchange posts the packet (none
 * is a poll) with the session and answers the packets of the reply.
 */
public final class ServerConfig
  implements Runnable
{
  /**
   * When host is set, exchange uses host and port instead of saved texts 1 and 2; port is then
   * used even if it is null.
   */
  public static String host = null;
  public static String port = null;
  /** From reply 201, sent with each HTTP request. */
  public static String session = null;

  private ChatClient client;
  /**
   * Non-null only while a TCP connection is open. exchange and isConnected choose the mode from
   * it, and run compares against it to detect a close.
   */
  private StreamConnection socket = null;
  private DataInputStream in;
  private DataOutputStream out;

  public ServerConfig(ChatClient client)
  {
    this.client = client;
  }

  public void open(String url) throws IOException
  {
    StreamConnection opened = (StreamConnection)Connector.open(url);
    this.in = opened.openDataInputStream();
    this.out = opened.openDataOutputStream();
    // socket is assigned only after both streams open, so if either throws, exchange keeps its
    // previous mode. The reader thread starts last, once in and socket are in place.
    this.socket = opened;
    new Thread(this).start();
  }

  public boolean isConnected()
  {
    return this.socket != null;
  }

  public void close()
  {
    // Nulling socket first means the reader's failing read finds a different socket and reports no
    // disconnect; errors raised while closing are swallowed.
    StreamConnection closing = this.socket;
    this.socket = null;
    try {
      if (closing != null) {
        this.in.close();
        this.out.close();
        closing.close();
      }
    } catch (Exception e) {
    }
  }

  public Packet[] exchange(Packet packet) throws IOException
  {
    if (this.socket != null) {
      // Locking on out stops packets written from different threads from interleaving their bytes.
      synchronized (this.out) {
        packet.write(this.out);
        this.out.flush();
      }
      return null;
    }
    String server = host != null ? host : ChatCanvas.loadText(1);
    String serverPort = host != null ? port : ChatCanvas.loadText(2);
    HttpConnection http = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(server).append(":").append(serverPort).append("/").toString());
    try {
      http.setRequestMethod(HttpConnection.POST);
      if (session != null) {
        http.setRequestProperty("Session", session);
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // A null packet posts an empty body, which acts as a poll for packets the gateway has
      // queued.
      if (packet != null) {
        packet.write(new DataOutputStream(body));
      }
      // Content-Length comes from the fully buffered body and must be set before the output stream
      // is opened.
      http.setRequestProperty("Content-Length", String.valueOf(body.size()));
      OutputStream post = http.openOutputStream();
      post.write(body.toByteArray());
      post.close();
      // Any status other than 200 becomes an IOException; the finally block still closes the
      // connection.
      if (http.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new IOException(new StringBuffer().append("HTTP ").append(http.getResponseCode()).toString());
      }
      InputStream reply = http.openInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // The whole reply is buffered first, so available() on the byte array stream counts exactly
      // the bytes left to decode.
      for (int n = reply.read(buffer); n != -1; n = reply.read(buffer)) {
        bytes.write(buffer, 0, n);
      }
      reply.close();
      DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      Vector packets = new Vector();
      // Packets are read back to back until the body is used up; an empty body gives an empty
      // array, never null.
      while (data.available() > 0) {
        packets.addElement(Packet.read(data));
      }
      Packet[] result = new Packet[packets.size()];
      packets.copyInto(result);
      return result;
    } finally {
      http.close();
    }
  }

  /**
   * The TCP reader. A read failure on the connection in use is reported as a disconnect from the
   * server (301), which ends the session; one after close is not.
   */
  public void run()
  {
    // Snapshots the socket and stream this thread was started for, so after a later open this
    // thread still judges only its own connection.
    StreamConnection reading = this.socket;
    DataInputStream input = this.in;
    try {
      while (true) {
        Packet packet = Packet.read(input);
        try {
          this.client.handlePackets(new Packet[] { packet });
        } catch (Exception e) {
          // A handler failure is reported as a disconnect, but the loop goes on reading packets.
          this.client.handleDisconnect(e.toString());
        }
      }
    } catch (Exception e) {
      // Only if the socket is still the one this thread read from does it close and hand the
      // client a type 301 packet with the error text in field 1.
      if ((this.socket == reading) && (reading != null)) {
        close();
        Packet lost = new Packet((short)301);
        lost.addField(new PacketField(1, new StringBuffer("Takaluar.. Masukkah pulang beasa...").append(e).toString()));
        try {
          this.client.handlePackets(new Packet[] { lost });
        } catch (Exception failure) {
          this.client.handleDisconnect(failure.toString());
        }
      }
    }
  }
}
