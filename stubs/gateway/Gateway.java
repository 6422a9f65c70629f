package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.Packet;
import unnamed.PacketField;

/**
 * STAND-IN GATEWAY. The chat client's real server can't be had, so this small program answers the
 * client's requests on one localhost port, in the project's Packet encoding: a connection that
 * opens with an HTTP request is answered as HTTP (one POST a request, the session in the Session
 * header, the reply and any waiting pushes in the body), any other speaks the socket framing (one
 * packet after another). Accounts, contacts, groups, presence, blocked names, rooms and group chats
 * live in memory and every answer is computed from what clients sent.
 *
 * Not rebuilt, only stood in for: the SMS network and the call-back service (what would be sent is
 * printed on the console), billing (recharge, call-back and credit transfer answer unpaid: no
 * account has credit), and the MSN, Yahoo! and AIM networks (an IM address is reachable when an
 * account here saved that IM login and is connected to that IM).
 *
 * Start: java gateway.Gateway PORT
 */
public final class Gateway
{
  static final int MSN = 0, AIM = 1, YAHOO = 2;
  /** IM numbers of requests 206, 302 and push 207: 2 MSN, 3 AIM, 4 Yahoo!. */
  static final int[] IM_CODE = { 2, 3, 4 };
  /** Login fields of 906 and 907, user and password, per IM. */
  static final int[] IM_FIELD = { 15, 21, 18 };
  static final String[] IM_NAME = { "MSN", "AIM", "Yahoo!" };
  static final int ROOM_PAGE = 5;

  static final class Account
  {
    String name, password, mobile, code;
    boolean activated, welcomed;
    String[] imLogin = new String[3], imPassword = new String[3];
    List<Group> groups = new ArrayList<Group>();
    List<Contact> contacts = new ArrayList<Contact>();
    List<String> blocked = new ArrayList<String>();
    /** Contact requests waiting for this account: who asked, and whether they share their mobile. */
    Map<String, Boolean> requests = new LinkedHashMap<String, Boolean>();
    Session session;
  }

  static final class Group
  {
    int id;
    String name;
  }

  static final class Contact
  {
    int id, groupId;
    String displayName, mobile, username;
    String[] im = new String[3];
  }

  static final class Room
  {
    String name;
    int size = 40;
    List<String> owners = new ArrayList<String>();
    List<String> people = new ArrayList<String>();
  }

  /** A logged-in client, over one socket or over HTTP polls. */
  static final class Session
  {
    String id, challenge;
    Account account;
    DataOutputStream out;
    List<Packet> queued = new ArrayList<Packet>();
    boolean loggedIn;
    /** While a request of this session is answered, its pushes wait behind the reply. */
    boolean answering;
    int presence = 1;
    boolean[] imOn = new boolean[3];
    /** The id of the last request answered. */
    short lastId;
  }

  final Map<String, Account> accounts = new HashMap<String, Account>();
  final Map<String, Session> httpSessions = new HashMap<String, Session>();
  final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
  final Map<String, List<String>> groupChats = new HashMap<String, List<String>>();
  /** What the SMS network would have sent, newest last. */
  public final List<String> sms = new ArrayList<String>();
  final Random random = new Random();
  int nextId = 1;
  private ServerSocket server;
  private final List<Socket> open = new ArrayList<Socket>();

  public static void main(String[] args) throws Exception
  {
    Gateway gateway = new Gateway();
    gateway.start(Integer.parseInt(args[0]));
    System.out.println("Stand-in gateway on localhost:" + gateway.port());
    // serves until the process is stopped
    Thread.currentThread().join();
  }

  public void start(int port) throws IOException
  {
    this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(new Runnable() {
      public void run()
      {
        while (true) {
          try {
            final Socket socket = Gateway.this.server.accept();
            synchronized (Gateway.this.open) {
              Gateway.this.open.add(socket);
            }
            new Thread(new Runnable() {
              public void run()
              {
                serve(socket);
              }
            }).start();
          } catch (IOException e) {
            return;
          }
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
  }

  public int port()
  {
    return this.server.getLocalPort();
  }

  /** As if the server went down: the port and every open connection close. */
  public void stop() throws IOException
  {
    this.server.close();
    synchronized (this.open) {
      for (Socket socket : this.open)
        socket.close();
    }
  }

  void serve(Socket socket)
  {
    Session session = new Session();
    try {
      BufferedInputStream buffered = new BufferedInputStream(socket.getInputStream());
      buffered.mark(4);
      byte[] start = new byte[4];
      new DataInputStream(buffered).readFully(start);
      buffered.reset();
      if (new String(start, "ISO-8859-1").matches("POST|GET ")) {
        serveHttp(buffered, socket.getOutputStream());
        return;
      }
      DataInputStream in = new DataInputStream(buffered);
      session.out = new DataOutputStream(socket.getOutputStream());
      while (true) {
        Packet request = Packet.read(in);
        synchronized (this) {
          session.answering = true;
          List<Packet> replies = handle(session, request);
          replies.addAll(session.queued);
          session.queued.clear();
          session.answering = false;
          for (Packet reply : replies) {
            send(session, reply);
          }
        }
      }
    } catch (IOException e) {
      synchronized (this) {
        if (session.loggedIn) {
          logout(session);
        }
      }
    } finally {
      synchronized (this.open) {
        this.open.remove(socket);
      }
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  private void serveHttp(BufferedInputStream in, OutputStream out) throws IOException
  {
    String sessionId = null;
    int length = 0;
    for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
      String lower = line.toLowerCase();
      if (lower.startsWith("session:"))
        sessionId = line.substring(8).trim();
      else if (lower.startsWith("content-length:"))
        length = Integer.parseInt(line.substring(15).trim());
    }
    byte[] body = new byte[length];
    new DataInputStream(in).readFully(body);
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    synchronized (this) {
      Session session = sessionId == null ? null : this.httpSessions.get(sessionId);
      if (session == null) {
        session = new Session();
      }
      List<Packet> replies = length == 0 ? new ArrayList<Packet>() : handle(session, Packet.read(new DataInputStream(new ByteArrayInputStream(body))));
      replies.addAll(session.queued);
      session.queued.clear();
      // a session logged out elsewhere is kept until its last pushes went out
      if (session.loggedIn || session.challenge != null) {
        this.httpSessions.put(session.id, session);
      } else {
        this.httpSessions.remove(session.id);
      }
      for (Packet packet : replies) {
        packet.write(new DataOutputStream(reply));
      }
    }
    out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.size() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
    reply.writeTo(out);
    out.flush();
  }

  private static String readLine(BufferedInputStream in) throws IOException
  {
    StringBuilder line = new StringBuilder();
    for (int c = in.read(); (c != -1) && (c != '\n'); c = in.read()) {
      if (c != '\r')
        line.append((char)c);
    }
    return line.toString();
  }

  /** A push goes out at once over a socket, or waits for the next HTTP poll. */
  void send(Session session, Packet packet)
  {
    if ((session.out == null) || (session.answering)) {
      session.queued.add(packet);
      return;
    }
    try {
      packet.write(session.out);
      session.out.flush();
    } catch (IOException e) {
      session.out = null;
    }
  }

  void push(String username, Packet packet)
  {
    Account account = this.accounts.get(username);
    if ((account != null) && (account.session != null)) {
      send(account.session, packet);
    }
  }

  static Packet packet(int type, Object... fields)
  {
    Packet packet = new Packet((short)type);
    for (int i = 0; i + 1 < fields.length; i += 2) {
      int number = (Integer)fields[i];
      Object value = fields[i + 1];
      if (value instanceof String)
        packet.addField(new PacketField(number, (String)value));
      else if (value instanceof Byte)
        packet.addField(new PacketField(number, ((Byte)value).byteValue()));
      else if (value instanceof Integer)
        packet.addField(new PacketField(number, ((Integer)value).intValue()));
    }
    return packet;
  }

  static Packet error(String text)
  {
    return packet(0, 2, text);
  }

  static Packet ok(String text)
  {
    return text == null ? packet(1) : packet(1, 1, text);
  }

  static String string(Packet request, int field)
  {
    String value = request.getString(field);
    return value == null ? null : value.trim();
  }

  static boolean empty(String value)
  {
    return (value == null) || (value.length() == 0);
  }

  void sms(String mobile, String text)
  {
    String line = "SMS to " + mobile + ": " + text;
    this.sms.add(line);
    System.out.println(line);
  }

  /** Answers one request; every answer carries the request's id. */
  List<Packet> handle(Session session, Packet request)
  {
    List<Packet> replies = new ArrayList<Packet>();
    int type = request.type;
    session.lastId = request.id;
    if ((type != 2) && (type != 100) && (type != 200) && (type != 202) && (type != 7) && (type != 904) && (!session.loggedIn)) {
      replies.add(error("Not logged in."));
    } else {
      answer(session, request, replies);
    }
    for (Packet reply : replies) {
      reply.id = request.id;
    }
    return replies;
  }

  private void answer(Session session, Packet request, List<Packet> replies)
  {
    Account me = session.account;
    switch (request.type) {
    case 2:
      replies.add(packet(3));
      return;
    case 7:
      replies.add(packet(6, 1, help(request.getInt(1) == null ? 0 : request.getInt(1).intValue())));
      return;
    case 100:
      register(request, replies);
      return;
    case 200: {
      Account account = this.accounts.get(string(request, 5) == null ? "" : string(request, 5).toLowerCase());
      if (account == null) {
        replies.add(error("No such user."));
        return;
      }
      session.account = account;
      session.challenge = String.valueOf(100000 + this.random.nextInt(900000));
      session.id = Long.toHexString(this.random.nextLong());
      replies.add(packet(201, 1, session.challenge, 2, session.id));
      return;
    }
    case 202:
      login(session, request, replies);
      return;
    case 204:
      if ((me.code != null) && (me.code.equals(string(request, 1)))) {
        me.activated = true;
        replies.add(ok("Your account is activated."));
      } else {
        replies.add(error("Wrong activation code."));
      }
      return;
    case 205:
      if (empty(string(request, 1))) {
        replies.add(error("A mobile number is required."));
        return;
      }
      me.mobile = string(request, 1);
      me.code = String.valueOf(1000 + this.random.nextInt(9000));
      sms(me.mobile, "Your activation code is " + me.code);
      replies.add(ok(null));
      return;
    case 206:
    case 302: {
      int im = imOf(request.getByte(1) == null ? 0 : request.getByte(1).intValue());
      if (im == -1) {
        replies.add(error("Unknown IM."));
        return;
      }
      if ((request.type == 206) && (me.imLogin[im] == null)) {
        replies.add(error("No " + IM_NAME[im] + " login is saved."));
        return;
      }
      if (request.type == 206) {
        signOutElsewhere(me, im);
      }
      session.imOn[im] = request.type == 206;
      replies.add(ok(null));
      presenceChanged(me);
      return;
    }
    case 300:
      replies.add(ok(null));
      logout(session);
      return;
    case 400:
      for (Group group : me.groups) {
        replies.add(packet(401, 1, group.id, 2, group.name));
      }
      for (Contact contact : me.contacts) {
        replies.add(contactPacket(contact));
      }
      replies.add(packet(403));
      return;
    case 405:
      addContact(me, request, replies);
      return;
    case 406: {
      Contact contact = contact(me, request.getInt(1));
      if (contact == null) {
        replies.add(error("No such contact."));
        return;
      }
      me.contacts.remove(contact);
      replies.add(ok(null));
      return;
    }
    case 407: {
      Contact contact = contact(me, request.getInt(1));
      if (contact == null) {
        replies.add(error("No such contact."));
        return;
      }
      if (!empty(string(request, 3)))
        contact.displayName = string(request, 3);
      contact.mobile = empty(string(request, 8)) ? null : string(request, 8);
      contact.username = empty(string(request, 12)) ? null : string(request, 12).toLowerCase();
      for (int im = 0; im < 3; im++) {
        contact.im[im] = empty(string(request, imContactField(im))) ? null : string(request, imContactField(im));
      }
      replies.add(contactPacket(contact));
      return;
    }
    case 408: {
      if (empty(string(request, 2))) {
        replies.add(error("A group name is required."));
        return;
      }
      Group group = newGroup(me, string(request, 2));
      replies.add(packet(401, 1, group.id, 2, group.name));
      return;
    }
    case 409: {
      Group group = group(me, request.getInt(1));
      if (group == null) {
        replies.add(error("No such group."));
      } else if (me.groups.size() == 1) {
        replies.add(error("You must have at least one group."));
      } else if (members(me, group.id) > 0) {
        replies.add(error("Only an empty group can be deleted."));
      } else {
        me.groups.remove(group);
        replies.add(ok(null));
      }
      return;
    }
    case 410: {
      Group group = group(me, request.getInt(1));
      if ((group == null) || empty(string(request, 2))) {
        replies.add(error("No such group."));
        return;
      }
      group.name = string(request, 2);
      replies.add(ok(null));
      return;
    }
    case 411: {
      Contact contact = contact(me, request.getInt(1));
      Group group = group(me, request.getInt(2));
      if ((contact == null) || (group == null)) {
        replies.add(error("No such contact or group."));
        return;
      }
      contact.groupId = group.id;
      replies.add(ok(null));
      return;
    }
    case 413:
    case 414:
      answerRequest(me, request, replies);
      return;
    case 415: {
      StringBuilder names = new StringBuilder();
      for (String name : me.blocked) {
        names.append(name).append(';');
      }
      replies.add(packet(416, 2, names.toString()));
      return;
    }
    case 417: {
      String name = string(request, 1) == null ? "" : string(request, 1).toLowerCase();
      me.blocked.remove(name);
      if ((request.getByte(2) != null) && (request.getByte(2).byteValue() == 2)) {
        me.blocked.add(name);
      }
      replies.add(ok(null));
      return;
    }
    case 500:
      message(session, request, replies);
      return;
    case 600: {
      int presence = request.getByte(1) == null ? 1 : request.getByte(1).intValue();
      session.presence = presence;
      replies.add(ok(null));
      presenceChanged(me);
      return;
    }
    case 700:
      roomList(request, replies);
      return;
    case 703:
    case 705:
      joinRoom(me, request, replies);
      return;
    case 704: {
      Room room = this.rooms.get(string(request, 1));
      if (room == null) {
        replies.add(error("You are not in that room."));
        return;
      }
      // one who was kicked has left already
      replies.add(ok(null));
      if (room.people.remove(me.name))
        roomLine(room, me.name + " has left");
      return;
    }
    case 706: {
      Room room = this.rooms.get(string(request, 1));
      String name = string(request, 2);
      if ((room == null) || (!room.owners.contains(me.name))) {
        replies.add(error("Only an owner of the room can kick."));
      } else if (!room.people.contains(name)) {
        replies.add(error(name + " is not in the room."));
      } else {
        replies.add(ok(null));
        roomLine(room, name + " was kicked by " + me.name);
        room.people.remove(name);
      }
      return;
    }
    case 707: {
      Room room = this.rooms.get(string(request, 1));
      if (room == null) {
        replies.add(error("No such room."));
        return;
      }
      replies.add(packet(708, 2, join(room.people), 3, join(room.owners)));
      return;
    }
    case 751:
    case 752:
      groupChat(me, request, replies);
      return;
    case 753: {
      List<String> people = this.groupChats.get(string(request, 1));
      if ((people == null) || (!people.remove(me.name))) {
        replies.add(error("You are not in that group chat."));
        return;
      }
      replies.add(ok(null));
      for (String name : people) {
        push(name, packet(500, 1, (byte)1, 2, me.name, 3, (byte)2, 4, string(request, 1), 8, "(has left)"));
      }
      return;
    }
    case 754: {
      List<String> people = this.groupChats.get(string(request, 1));
      if (people == null) {
        replies.add(error("No such group chat."));
        return;
      }
      replies.add(packet(755, 2, join(people), 3, ""));
      return;
    }
    case 800: {
      int mode = request.getByte(4) == null ? 0 : request.getByte(4).intValue();
      if (mode == 1) {
        replies.add(ok("Call-back from " + string(request, 1) + " to " + string(request, 2) + " costs AUD$0.10 a minute. Your balance is AUD$0.00. Go on?"));
      } else {
        System.out.println("Call-back " + string(request, 1) + " -> " + string(request, 2) + ": not placed, the account has no credit");
        replies.add(error("The call-back was not placed: your account has no credit."));
      }
      return;
    }
    case 900:
      if (empty(string(request, 1)) || empty(string(request, 2))) {
        replies.add(error("A number and your name are required."));
        return;
      }
      sms(string(request, 1), string(request, 2) + " invites you to join the chat as friend of " + me.name);
      replies.add(ok("Your invitation was sent to " + string(request, 1) + "."));
      return;
    case 901:
      replies.add(packet(902, 1, "Your balance is AUD$0.00"));
      return;
    case 903:
      System.out.println("Recharge for " + me.name + ": declined, billing is not available");
      replies.add(error("Payment declined: billing is not available, no credit was added."));
      return;
    case 904: {
      String mobile = string(request, 2);
      for (Account account : this.accounts.values()) {
        if ((mobile != null) && (mobile.equals(account.mobile))) {
          sms(mobile, "Username " + account.name + ", password " + account.password);
          replies.add(ok(null));
          return;
        }
      }
      replies.add(error("No account has that mobile number."));
      return;
    }
    case 905: {
      Packet logins = packet(906);
      for (int im = 0; im < 3; im++) {
        if (me.imLogin[im] != null) {
          logins.addField(new PacketField(IM_FIELD[im], me.imLogin[im]));
          logins.addField(new PacketField(IM_FIELD[im] + 1, me.imPassword[im]));
        }
      }
      replies.add(logins);
      return;
    }
    case 907:
      saveImLogins(session, request, replies);
      return;
    case 908:
      if ((string(request, 1) == null) || (!string(request, 1).equals(me.password))) {
        replies.add(error("The current password is wrong."));
      } else if (empty(string(request, 2))) {
        replies.add(error("A new password is required."));
      } else {
        me.password = string(request, 2);
        replies.add(ok(null));
      }
      return;
    case 909: {
      Account recipient = this.accounts.get(string(request, 1) == null ? "" : string(request, 1).toLowerCase());
      int cents = request.getInt(2) == null ? 0 : request.getInt(2).intValue();
      if (recipient == null) {
        replies.add(error("No such user."));
      } else if ((request.getByte(3) != null) && (request.getByte(3).byteValue() == 1)) {
        replies.add(ok("Transfer AUD$" + cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100 + " to " + recipient.name + "? Your balance is AUD$0.00."));
      } else {
        replies.add(error("The transfer was not made: your account has no credit."));
      }
      return;
    }
    default:
      replies.add(error("Unknown request " + request.type + "."));
    }
  }

  private void register(Packet request, List<Packet> replies)
  {
    String name = string(request, 2) == null ? "" : string(request, 2).toLowerCase();
    if (empty(name) || empty(string(request, 3)) || empty(string(request, 4))) {
      replies.add(error("Username, password and mobile are required."));
      return;
    }
    if (this.accounts.containsKey(name)) {
      replies.add(error("The username " + name + " is taken."));
      return;
    }
    Account account = new Account();
    account.name = name;
    account.password = string(request, 3);
    account.mobile = string(request, 4);
    account.code = String.valueOf(1000 + this.random.nextInt(9000));
    newGroup(account, "Kawan");
    this.accounts.put(name, account);
    sms(account.mobile, "Your activation code is " + account.code);
    replies.add(ok("Welcome " + name + ", you can log in now."));
  }

  private void login(Session session, Packet request, List<Packet> replies)
  {
    Account me = session.account;
    if ((me == null) || (session.challenge == null)) {
      replies.add(error("Log in first."));
      return;
    }
    int expected = (session.challenge + me.password.toLowerCase()).hashCode();
    if ((request.getInt(1) == null) || (request.getInt(1).intValue() != expected)) {
      replies.add(error("Wrong username or password."));
      return;
    }
    if ((me.session != null) && (me.session != session)) {
      Session old = me.session;
      send(old, packet(301, 1, "You logged in elsewhere."));
      logout(old);
    }
    session.challenge = null;
    session.loggedIn = true;
    session.presence = 1;
    me.session = session;
    Packet welcome = packet(203, 1, me.mobile, 2, (byte)(me.activated ? 1 : 0), 6, imState(session, MSN), 7, imState(session, AIM), 8, imState(session, YAHOO), 11, "AUD$", 12, "Billing is a stand-in: no payment is taken.");
    if (!me.welcomed) {
      welcome.addField(new PacketField(3, "Welcome to the chat, " + me.name + "!"));
      me.welcomed = true;
    }
    replies.add(welcome);
    for (String from : me.requests.keySet()) {
      replies.add(packet(412, 1, from));
    }
    presenceChanged(me);
  }

  private static Byte imState(Session session, int im)
  {
    return Byte.valueOf((byte)(session.account.imLogin[im] == null ? 0 : session.imOn[im] ? 2 : 1));
  }

  void logout(Session session)
  {
    Account me = session.account;
    session.loggedIn = false;
    if ((me == null) || (me.session != session)) {
      return;
    }
    me.session = null;
    for (Room room : this.rooms.values()) {
      if (room.people.remove(me.name)) {
        roomLine(room, me.name + " has left");
      }
    }
    for (Map.Entry<String, List<String>> chat : this.groupChats.entrySet()) {
      if (chat.getValue().remove(me.name)) {
        for (String name : chat.getValue()) {
          push(name, packet(500, 1, (byte)1, 2, me.name, 3, (byte)2, 4, chat.getKey(), 8, "(has left)"));
        }
      }
    }
    presenceChanged(me);
  }

  static int imOf(int code)
  {
    for (int im = 0; im < 3; im++) {
      if (IM_CODE[im] == code)
        return im;
    }
    return -1;
  }

  /** Contact fields of 402, 405 and 407 for an IM address: 14 MSN, 16 AIM, 18 Yahoo!. */
  static int imContactField(int im)
  {
    return 14 + 2 * im;
  }

  /** An IM address signed in here a second time drops the first: that account hears 207. */
  private void signOutElsewhere(Account me, int im)
  {
    for (Account other : this.accounts.values()) {
      if ((other != me) && (other.session != null) && (other.session.imOn[im]) && (me.imLogin[im].equalsIgnoreCase(other.imLogin[im]))) {
        other.session.imOn[im] = false;
        send(other.session, packet(207, 1, (byte)IM_CODE[im], 2, (byte)0, 3, IM_NAME[im] + ": " + other.imLogin[im] + " signed in elsewhere."));
        presenceChanged(other);
      }
    }
  }

  private void saveImLogins(Session session, Packet request, List<Packet> replies)
  {
    Account me = session.account;
    for (int im = 0; im < 3; im++) {
      String user = string(request, IM_FIELD[im]);
      if (user == null) {
        continue;
      }
      if (user.length() == 0) {
        me.imLogin[im] = null;
        me.imPassword[im] = null;
        if (session.imOn[im]) {
          session.imOn[im] = false;
          send(session, packet(207, 1, (byte)IM_CODE[im], 2, (byte)0, 3, IM_NAME[im] + " login removed: disconnected."));
        }
      } else {
        me.imLogin[im] = user;
        me.imPassword[im] = request.getString(IM_FIELD[im] + 1);
      }
    }
    replies.add(ok(null));
    presenceChanged(me);
  }

  private Group newGroup(Account account, String name)
  {
    Group group = new Group();
    group.id = this.nextId++;
    group.name = name;
    account.groups.add(group);
    return group;
  }

  static Group group(Account account, Integer id)
  {
    for (Group group : account.groups) {
      if ((id != null) && (group.id == id.intValue()))
        return group;
    }
    return null;
  }

  static Contact contact(Account account, Integer id)
  {
    for (Contact contact : account.contacts) {
      if ((id != null) && (contact.id == id.intValue()))
        return contact;
    }
    return null;
  }

  static int members(Account account, int groupId)
  {
    int count = 0;
    for (Contact contact : account.contacts) {
      if (contact.groupId == groupId)
        count++;
    }
    return count;
  }

  /** 99 offline; otherwise the presence the account set. Appear-offline (99) shows offline too. */
  int status(String username)
  {
    Account account = username == null ? null : this.accounts.get(username);
    return (account == null) || (account.session == null) ? 99 : account.session.presence;
  }

  /** The account signed in to an IM address, or null. */
  Account imAccount(int im, String address)
  {
    for (Account account : this.accounts.values()) {
      if ((address != null) && (account.session != null) && (account.session.imOn[im]) && (address.equalsIgnoreCase(account.imLogin[im])))
        return account;
    }
    return null;
  }

  int imStatus(int im, String address)
  {
    Account account = imAccount(im, address);
    return account == null ? 99 : account.session.presence;
  }

  Packet contactPacket(Contact contact)
  {
    Packet packet = packet(402, 1, contact.id, 2, contact.groupId);
    packet.addField(new PacketField(3, contact.displayName != null ? contact.displayName : contact.username != null ? contact.username : contact.mobile != null ? contact.mobile : first(contact.im)));
    if (contact.mobile != null)
      packet.addField(new PacketField(8, contact.mobile));
    if (contact.username != null) {
      packet.addField(new PacketField(12, contact.username));
      packet.addField(new PacketField(13, (byte)status(contact.username)));
    }
    for (int im = 0; im < 3; im++) {
      if (contact.im[im] != null) {
        packet.addField(new PacketField(imContactField(im), contact.im[im]));
        packet.addField(new PacketField(imContactField(im) + 1, (byte)imStatus(im, contact.im[im])));
      }
    }
    return packet;
  }

  static String first(String[] values)
  {
    for (String value : values) {
      if (value != null)
        return value;
    }
    return "";
  }

  /** Every online account that lists this one hears its statuses (404). */
  void presenceChanged(Account changed)
  {
    for (Account account : this.accounts.values()) {
      if (account.session == null)
        continue;
      for (Contact contact : account.contacts) {
        boolean lists = changed.name.equals(contact.username);
        for (int im = 0; im < 3; im++) {
          lists |= (contact.im[im] != null) && (contact.im[im].equalsIgnoreCase(changed.imLogin[im]));
        }
        if (lists) {
          send(account.session, packet(404, 1, contact.id, 2, (byte)status(contact.username), 3, (byte)imStatus(MSN, contact.im[MSN]), 4, (byte)imStatus(AIM, contact.im[AIM]), 5, (byte)imStatus(YAHOO, contact.im[YAHOO])));
        }
      }
    }
  }

  private void addContact(Account me, Packet request, List<Packet> replies)
  {
    Contact contact = new Contact();
    Group group = request.getInt(2) == null ? me.groups.get(0) : group(me, request.getInt(2));
    if (group == null) {
      replies.add(error("No such group."));
      return;
    }
    contact.groupId = group.id;
    contact.displayName = string(request, 3);
    contact.mobile = string(request, 8);
    String username = string(request, 12) == null ? null : string(request, 12).toLowerCase();
    for (int im = 0; im < 3; im++) {
      contact.im[im] = empty(string(request, imContactField(im))) ? null : string(request, imContactField(im));
    }
    if (username != null) {
      Account other = this.accounts.get(username);
      if (other == null) {
        replies.add(error("There is no user " + username + "."));
        return;
      }
      if (username.equals(me.name)) {
        replies.add(error("You can't add yourself."));
        return;
      }
      for (Contact existing : me.contacts) {
        if (username.equals(existing.username)) {
          replies.add(error(username + " is in your contacts already."));
          return;
        }
      }
      contact.username = username;
      if (!other.blocked.contains(me.name)) {
        other.requests.put(me.name, Boolean.valueOf((request.getByte(24) != null) && (request.getByte(24).byteValue() == 1)));
        push(username, packet(412, 1, me.name));
      }
    } else if ((contact.mobile == null) && (first(contact.im).length() == 0)) {
      replies.add(error("A username, mobile or IM address is required."));
      return;
    }
    contact.id = this.nextId++;
    me.contacts.add(contact);
    replies.add(contactPacket(contact));
  }

  private void answerRequest(Account me, Packet request, List<Packet> replies)
  {
    String from = string(request, 1);
    Boolean theyShare = me.requests.remove(from);
    if (theyShare == null) {
      replies.add(error("No request from " + from + "."));
      return;
    }
    Account other = this.accounts.get(from);
    if (request.type == 414) {
      replies.add(ok(null));
      return;
    }
    boolean share = (request.getByte(4) != null) && (request.getByte(4).byteValue() == 1);
    for (Contact contact : other.contacts) {
      if (me.name.equals(contact.username) && share) {
        contact.mobile = me.mobile;
        if (other.session != null) {
          // The client reads a 402 as an update, not as its request's reply, when the id is
          // positive and not that of the request it has in hand (the last one or the next).
          Packet update = contactPacket(contact);
          update.id = (short)(other.session.lastId > 2 ? other.session.lastId - 1 : other.session.lastId + 2);
          send(other.session, update);
        }
      }
    }
    if (other.session != null) {
      send(other.session, packet(5, 2, me.name + " accepted your contact request."));
    }
    if ((request.getByte(2) == null) || (request.getByte(2).byteValue() != 1)) {
      replies.add(ok(null));
      return;
    }
    Group group = group(me, request.getInt(3));
    Contact contact = new Contact();
    contact.id = this.nextId++;
    contact.groupId = group == null ? me.groups.get(0).id : group.id;
    contact.username = from;
    contact.displayName = from;
    contact.mobile = theyShare.booleanValue() ? other.mobile : null;
    me.contacts.add(contact);
    replies.add(contactPacket(contact));
  }

  private void message(Session session, Packet request, List<Packet> replies)
  {
    Account me = session.account;
    int protocol = request.getByte(1) == null ? 1 : request.getByte(1).intValue();
    int destinationType = request.getByte(3) == null ? 1 : request.getByte(3).intValue();
    String destination = string(request, 4);
    String text = request.getString(8);
    if (protocol == 2) {
      sms(destination, text + " (from " + me.name + ")");
      replies.add(ok("SMS sent to " + destination + "."));
      return;
    }
    if (destinationType == 3) {
      Room room = this.rooms.get(destination);
      if ((room == null) || (!room.people.contains(me.name))) {
        replies.add(error("You are not in that room."));
        return;
      }
      replies.add(ok(null));
      for (String name : room.people) {
        if (!name.equals(me.name))
          push(name, packet(500, 1, (byte)1, 2, me.name, 3, (byte)3, 4, room.name, 8, text));
      }
      return;
    }
    if (destinationType == 2) {
      List<String> people = this.groupChats.get(destination);
      if ((people == null) || (!people.contains(me.name))) {
        replies.add(error("You are not in that group chat."));
        return;
      }
      replies.add(ok(null));
      for (String name : people) {
        if (!name.equals(me.name))
          push(name, packet(500, 1, (byte)1, 2, me.name, 3, (byte)2, 4, destination, 8, text));
      }
      return;
    }
    int im = protocol == 4 ? MSN : protocol == 5 ? AIM : protocol == 6 ? YAHOO : -1;
    Account to = im == -1 ? this.accounts.get(destination == null ? "" : destination.toLowerCase()) : imAccount(im, destination);
    if ((to == null) || (to.session == null) || ((im == -1) && (to.session.presence == 99))) {
      replies.add(error(destination + " is not online."));
      return;
    }
    String sender = im == -1 ? me.name : me.imLogin[im] != null ? me.imLogin[im] : me.name;
    if (to.blocked.contains(me.name)) {
      replies.add(error(destination + " does not take your messages."));
      return;
    }
    replies.add(ok(null));
    Packet line = packet(500, 1, (byte)protocol, 2, sender, 3, (byte)1, 4, destination, 8, text);
    for (Contact contact : to.contacts) {
      if ((im == -1) ? sender.equals(contact.username) : sender.equalsIgnoreCase(contact.im[im])) {
        line.addField(new PacketField(5, contact.id));
      }
    }
    send(to.session, line);
  }

  private void roomList(Packet request, List<Packet> replies)
  {
    String recent = request.getString(3);
    List<Room> found = new ArrayList<Room>();
    for (Room room : this.rooms.values()) {
      if (recent != null ? (recent + ";").contains(";" + room.name + ";") : (request.getString(1) == null) || room.name.toLowerCase().contains(request.getString(1).toLowerCase())) {
        found.add(room);
      }
    }
    int pages = Math.max(1, (found.size() + ROOM_PAGE - 1) / ROOM_PAGE);
    int page = recent != null ? 1 : Math.min(pages, Math.max(1, request.getByte(2) == null ? 1 : request.getByte(2).intValue()));
    int from = recent != null ? 0 : (page - 1) * ROOM_PAGE;
    int to = recent != null ? found.size() : Math.min(found.size(), from + ROOM_PAGE);
    for (int i = from; i < to; i++) {
      Room room = found.get(i);
      replies.add(packet(701, 1, room.name, 3, room.size, 4, room.people.size()));
    }
    replies.add(packet(702, 1, (byte)pages));
  }

  private void joinRoom(Account me, Packet request, List<Packet> replies)
  {
    String name = string(request, 1);
    Room room = this.rooms.get(name);
    if (request.type == 705) {
      if (empty(name) || (room != null)) {
        replies.add(error(empty(name) ? "A room name is required." : "The room " + name + " exists already."));
        return;
      }
      room = new Room();
      room.name = name;
      room.owners.add(me.name);
      this.rooms.put(name, room);
    }
    if (room == null) {
      replies.add(error("No such room."));
      return;
    }
    if (room.people.size() >= room.size) {
      replies.add(error("The room is full."));
      return;
    }
    if (!room.people.contains(me.name)) {
      room.people.add(me.name);
    }
    replies.add(ok(null));
    roomLine(room, me.name + " has entered");
  }

  /** A line from the room itself to everyone in it. */
  void roomLine(Room room, String text)
  {
    for (String name : room.people) {
      push(name, packet(500, 1, (byte)1, 2, room.name, 3, (byte)3, 4, room.name, 8, text));
    }
  }

  private void groupChat(Account me, Packet request, List<Packet> replies)
  {
    String invitee = string(request, 2) == null ? "" : string(request, 2).toLowerCase();
    if (status(invitee) == 99) {
      replies.add(error(invitee + " is not online."));
      return;
    }
    List<String> people;
    String sessionId;
    if (request.type == 751) {
      String partner = string(request, 1) == null ? "" : string(request, 1).toLowerCase();
      sessionId = "g" + this.nextId++;
      people = new ArrayList<String>();
      people.add(me.name);
      this.groupChats.put(sessionId, people);
      replies.add(packet(750, 1, sessionId));
      if ((status(partner) != 99) && (!partner.equals(invitee))) {
        people.add(partner);
        push(partner, packet(750, 1, sessionId, 2, me.name));
      }
    } else {
      sessionId = string(request, 1);
      people = this.groupChats.get(sessionId);
      if ((people == null) || (!people.contains(me.name))) {
        replies.add(error("You are not in that group chat."));
        return;
      }
      replies.add(ok(null));
    }
    if (!people.contains(invitee)) {
      people.add(invitee);
      push(invitee, packet(750, 1, sessionId, 2, me.name));
    }
  }

  static String join(List<String> names)
  {
    StringBuilder text = new StringBuilder();
    for (String name : names) {
      text.append(name).append(';');
    }
    return text.toString();
  }

  static String help(int code)
  {
    switch (code) {
    case 1:
      return "Finding a room\nType part of the room's name and choose Cari'i.\nEvery room whose name holds it is listed.";
    case 2:
      return "Making a room\nType a new room's name and choose bikin.\nYou own the room and may kick people from it.";
    case 3:
      return "Credit card\nFill in the card's name, number, expiry and CVN, then choose an amount.";
    case 4:
      return "Call-back\nThe service calls your own number, then connects you to the destination.";
    case 5:
      return "Registering\nChoose a username and password, give your mobile number with its area code and agree to the terms.";
    case 6:
      return "Voucher\nType the number printed on the voucher or prepaid card.";
    case 16:
      return "Sending money\nPay at any agent with your username as the reference.";
    case 17:
      return "Transfer credit\nType the recipient's username and the amount to send from your balance.";
    default:
      return "No help on this topic.";
    }
  }
}
