/*
 * Runs a background thread that sends the client's request packets to the chat server one at a
 * time and routes each reply to the screen, contact and panel objects. The public send and request
 * methods each build a Packet with numbered fields and call enqueue. The run loop takes the oldest
 * queued packet, stamps it with a sequence id, makes sure a connection exists, exchanges the
 * packet and passes the replies to handlePackets. handlePackets matches each reply against the
 * request in flight (current), updates the shared canvas state, and sets done and notifies to end
 * the wait in run. The user name and password are kept in a record store and cached in the static
 * credentials array, which login, registration and password change rewrite.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A thread that owns all network traffic: other threads only add packets to the queue, and the
 * requests are sent and their replies handled on this thread's run loop, one request at a time.
 */
public final class ChatClient extends Thread {
    /**
     * Slot 0 holds the user name and slot 1 the password, in the order saveCredentials writes them
     * and loadCredentials reads them; loadCredentials replaces the whole array, so a failed load
     * leaves both slots null.
     */
    public static String[] credentials = new String[2];
    /**
     * Queue of packets waiting to be sent, oldest first; every access is synchronized on this
     * Vector, and enqueue notifies it so the idle wait in run ends early.
     */
    private Vector pending       = new Vector();
    /**
     * Created on demand by ensureConnected and set to null whenever it is closed, so the next pass
     * of the run loop builds a fresh one.
     */
    private ServerConfig connection;
    private ChatCanvas state;
    private ContactPanel panel;
    private Main   main;
    private ContactRegistry contacts;
    /**
     * The request now being exchanged; reply handlers compare reply ids against it, and it is null
     * for an HTTP keep-alive or after cancelRequest.
     */
    private Packet current = null;
    /**
     * Set by the reply that finishes the current request; run checks it after its timed wait to
     * decide whether to report a timeout.
     */
    private boolean done      = false;
    /**
     * Becomes true only when the contact list ends (reply type 403) and false after a failed login
     * or a type-301 reply; run sends keep-alive polls only while it is true.
     */
    private boolean connected = false;
    /**
     * Set by the login-accepted reply (type 203); handleDisconnect closes the connection only
     * while this is true.
     */
    private boolean sessionActive  = false;

    public ChatClient(ChatCanvas state, Main main, ContactRegistry contacts, ContactPanel panel) {
        this.state    = state;
        this.main     = main;
        this.panel    = panel;
        this.contacts = contacts;
    }

    /**
     * Returns true when a request may be exchanged. In HTTP mode, or when the TCP connection is
     * already open, it only makes sure a ServerConfig exists. Otherwise it opens a socket address
     * chosen by the current page and the saved address. A false result leaves connection null, and
     * run turns that into an error reply.
     */
    private boolean ensureConnected() {
        if(this.connection == null) {
            this.connection = new ServerConfig(this);
        }

        if(Main.connectionType == Main.TCP && !this.connection.isConnected()) {
            if(ChatCanvas.pageId == 13) {
                try {
                    this.connection.open((new StringBuffer()).append("socket://").append(ServerConfig.host).append(":").append(ServerConfig.port).toString());
                } catch(Exception e) {
                    this.connection.close();
                    this.connection = null;
                    return false;
                }
            } else if(ChatCanvas.loadText(1) == null) {
                // When no saved host text exists, the first attempt passes a single space as the
                // address, and a success sets the static host and port to the built-in defaults.
                try {
                    this.connection.open(" ");
                    ServerConfig.host = "gateway.mig33.com";
                    ServerConfig.port = "9119";
                } catch(Exception e) {
                    this.connection.close();
                    // The closed connection is replaced before the retry so the second open starts
                    // from a new ServerConfig.
                    this.connection = new ServerConfig(this);

                    // Fall back to the default gateway, then to the polling mode
                    try {
                        this.connection.open("socket://gateway.mig33.com:9119");
                        ServerConfig.host = "gateway.mig33.com";
                        ServerConfig.port = "9119";
                    } catch(Exception retryError) {
                        this.connection.close();
                        // When both attempts fail, the global mode switches to HTTP with a fresh
                        // ServerConfig and the method still returns true, so the pending request
                        // goes out over HTTP.
                        Main.connectionType = Main.HTTP;
                        this.connection = new ServerConfig(this);
                    }
                }
            } else {
                try {
                    // Otherwise the saved host (text 1) and port (text 2) form the socket address.
                    this.connection.open((new StringBuffer()).append("socket://").append(ChatCanvas.loadText(1)).append(":").append(ChatCanvas.loadText(2)).toString());
                } catch(Exception e) {
                    this.connection.close();
                    this.connection = null;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Adds a packet for the run loop to send; packets are sent in the order they are queued here.
     */
    private void enqueue(Packet packet) {
        synchronized(this.pending) {
            this.pending.addElement(packet);
            // Wakes the run loop's one-second wait so the packet goes out at once rather than on
            // the next check.
            this.pending.notify();
        }
    }

    /**
     * Reads record 1 of the "Masuk" store as two UTF strings, user name then password. It returns
     * false on any exception, such as a missing store or record or a short record. The finally
     * block closes the store even on that early return.
     */
    public static boolean loadCredentials() {
        RecordStore store = null;
        // A new array is made before reading, so a failed read leaves no stale values from an
        // earlier load.
        credentials = new String[2];

        boolean complete;
        try {
            // The false flag opens the store only if it already exists, so a first start with no
            // saved login fails here and returns false.
            store = RecordStore.openRecordStore("Masuk", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            credentials[0] = input.readUTF();
            credentials[1] = input.readUTF();
            input.close();
        } catch(Exception e) {
            return false;
        } finally {
            // Runs after the return inside the catch as well as after a successful read.
            ChatCanvas.closeStore(store);
        }

        if(credentials[0] == null || credentials[1] == null) {
            complete = false;
        } else {
            complete = true;
        }

        return complete;
    }

    /**
     * Replaces the stored login with one record holding the user name and password as two UTF
     * strings. The whole store is deleted first so the new record is record 1 of a fresh store,
     * which is the only record loadCredentials reads. Any failure is ignored, and a later
     * loadCredentials then returns false.
     */
    private static void saveCredentials(String user, String password) {
        RecordStore store = null;

        try {
            // Deleting a store that does not exist throws RecordStoreException, which is ignored
            // so a first save still goes on.
            RecordStore.deleteRecordStore("Masuk");
        } catch(RecordStoreException e) {
            ;
        }

        try {
            // The true flag creates the store again after the delete.
            store = RecordStore.openRecordStore("Masuk", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(buffer)).writeUTF(user);
            output.writeUTF(password);
            output.close();
            byte[] bytes = buffer.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
        } catch(Exception e) {
            ;
        } finally {
            ChatCanvas.closeStore(store);
        }

    }

    /**
     * Sends a request of the caller's type with one string in field 1.
     */
    public final void sendCommand(short type, String value) {
        Packet packet;
        (packet = new Packet(type)).addField(new PacketField(1, value));
        this.enqueue(packet);
    }

    /**
     * Type 904 carries the mobile number in field 2; its success reply moves the canvas to page
     * 15.
     */
    public final void requestPassword(String mobile) {
        Packet packet;
        (packet = new Packet((short)904)).addField(new PacketField(2, mobile));
        this.enqueue(packet);
    }

    /**
     * Type 417 with the user name in field 1 and the block flag in field 2.
     */
    public final void sendBlock(String username, boolean blocked) {
        Packet packet;
        (packet = new Packet((short)417)).addField(new PacketField(1, username));
        // Field 2 is 2 to block and 1 to unblock.
        packet.addField(new PacketField(2, blocked?(byte)2: (byte)1));
        this.enqueue(packet);
    }

    /**
     * Type 706 puts the room in field 1 and the user in field 2, the reverse of most other
     * requests.
     */
    public final void sendKick(String username, String room) {
        Packet packet;
        (packet = new Packet((short)706)).addField(new PacketField(1, room));
        packet.addField(new PacketField(2, username));
        this.enqueue(packet);
    }

    /**
     * Invites a user to a chat. Field 2 always holds the invitee. A reply of type 750 completes
     * the request only when this sent type 751.
     */
    public final void sendChatInvite(String username, String invitee, String sessionId) {
        Packet packet;
        // With a session id the request is type 752 with the id in field 1; without one it is type
        // 751 with the user name in field 1.
        if(sessionId != null) {
            packet = new Packet((short)752);
            packet.addField(new PacketField(1, sessionId));
        } else {
            packet = new Packet((short)751);
            packet.addField(new PacketField(1, username));
        }

        packet.addField(new PacketField(2, invitee));
        this.enqueue(packet);
    }

    /**
     * Builds the login request (type 200). Its success path is driven by replies: 201 sends the
     * hashed answer, 203 accepts the login and asks for contacts, and 403 finishes the login.
     */
    public final void sendLogin(String user, String password) {
        // Saving and then reloading fills credentials so that credentials[1] holds this password
        // when the type-201 challenge arrives and sendHashedToken needs it.
        saveCredentials(user, password);
        loadCredentials();
        Packet packet;
        (packet = new Packet((short)200)).addField(new PacketField(1, (short)1));
        packet.addField(new PacketField(2, (byte)1));
        // Version "major.minor" is sent as major * 100 + minor
        int versionCode = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
        // For version "4.12" the code is 4 * 100 + 12 = 412. The version must contain a '.' and a
        // number on each side; otherwise substring or parseInt throws on the caller's thread and
        // nothing is queued. The short cast wraps codes above 32767.
        packet.addField(new PacketField(3, (short)versionCode));
        packet.addField(new PacketField(5, user));
        packet.addField(new PacketField(7, (new StringBuffer()).append("J2MEv").append(Main.version).append(" MIDP-1.0").toString()));
        String platform = null;

        try {
            // The property may be null, and the catch covers platforms that throw; both cases fall
            // back to the fixed text in field 8.
            platform = System.getProperty("microedition.platform");
        } catch(Exception e) {
            ;
        }

        // Field 8 never goes out empty: it holds the platform name or the fixed fallback text.
        packet.addField(new PacketField(8, platform != null?platform:"Kada tahu"));
        packet.addField(new PacketField(9, 1));
        this.enqueue(packet);
    }

    /**
     * Type 800 with origin in field 1, destination in field 2 and mode in field 4. A success reply
     * with mode 1 opens a confirmation screen that keeps origin and destination as the pending
     * text; any other mode shows a success message.
     */
    public final void requestCallBack(String origin, String destination, int mode) {
        Packet packet;
        (packet = new Packet((short)800)).addField(new PacketField(1, origin));
        packet.addField(new PacketField(2, destination));
        packet.addField(new PacketField(4, (byte)mode));
        this.enqueue(packet);
    }

    /**
     * Sends type 907 built from the settings packet saved by the type-906 reply, so a 906 reply
     * must arrive first or settingsPacket may be null. Each of fields 1, 12, 15, 16, 18, 19, 21
     * and 22 is copied only when present. How the 907 reply is handled depends on
     * state.connectStep.
     */
    public final void sendImSettings() {
        Packet packet = new Packet((short)907);
        // Absent fields are left out, not sent empty, so the server sees only the values the 906
        // reply held.
        if(this.state.settingsPacket.getString(1) != null) {
            packet.addField(new PacketField(1, this.state.settingsPacket.getString(1)));
        }
        if(this.state.settingsPacket.getString(12) != null) {
            packet.addField(new PacketField(12, this.state.settingsPacket.getString(12)));
        }
        if(this.state.settingsPacket.getString(15) != null) {
            packet.addField(new PacketField(15, this.state.settingsPacket.getString(15)));
        }
        if(this.state.settingsPacket.getString(16) != null) {
            packet.addField(new PacketField(16, this.state.settingsPacket.getString(16)));
        }
        if(this.state.settingsPacket.getString(18) != null) {
            packet.addField(new PacketField(18, this.state.settingsPacket.getString(18)));
        }
        if(this.state.settingsPacket.getString(19) != null) {
            packet.addField(new PacketField(19, this.state.settingsPacket.getString(19)));
        }
        if(this.state.settingsPacket.getString(21) != null) {
            packet.addField(new PacketField(21, this.state.settingsPacket.getString(21)));
        }
        if(this.state.settingsPacket.getString(22) != null) {
            packet.addField(new PacketField(22, this.state.settingsPacket.getString(22)));
        }
        this.enqueue(packet);
    }

    /**
     * Sends the IM type in field 1 for the caller's request type; the byte cast keeps only the low
     * 8 bits of im and option.
     */
    public final void sendImCommand(short type, int im, int option, boolean appearOffline) {
        Packet packet;
        (packet = new Packet(type)).addField(new PacketField(1, (byte)im));
        // Only type 206 carries the option in field 2 and the appear-offline flag (1 or 0) in
        // field 3; its success reply drives the chain of IM connects on connectStep 1.
        if(type == 206) {
            packet.addField(new PacketField(2, (byte)option));
            packet.addField(new PacketField(3, appearOffline?(byte)1: (byte)0));
        }

        this.enqueue(packet);
    }

    /**
     * Type 700 room list. A page of -1 leaves out field 2. A non-null filter makes the 701 replies
     * collect in state.rooms, and the 702 reply then builds the menu from them.
     */
    public final void requestRoomList(String name, int page, String filter) {
        // The menu is cleared first so the 701 replies that follow create a new room menu and do
        // not append to an old one.
        this.state.activeMenu = null;
        Packet packet = new Packet((short)700);
        if(name != null) {
            packet.addField(new PacketField(1, name));
        }

        // The page is sent as a byte, so pages above 127 wrap.
        if(page != -1) {
            packet.addField(new PacketField(2, (byte)page));
        }

        if(filter != null) {
            packet.addField(new PacketField(3, filter));
        }

        this.enqueue(packet);
    }

    /**
     * Type 413 answers a pending contact request. Its success reply (type 1 or 402) removes the
     * first queued nick request, so answers must follow the order in which type-412 replies queued
     * them.
     */
    public final void sendAccept(String username, boolean addContact, boolean shareMobile, int groupId) {
        Packet packet;
        (packet = new Packet((short)413)).addField(new PacketField(1, username));
        packet.addField(new PacketField(2, addContact?(byte)1:(byte)0));
        packet.addField(new PacketField(3, groupId));
        packet.addField(new PacketField(4, shareMobile?(byte)1:(byte)0));
        this.enqueue(packet);
    }

    /**
     * Type 100 registration. On success the handler saves the user name and password from fields 2
     * and 3 of this request as the stored login.
     */
    public final void sendRegister(String user, String password, String mobile) {
        Packet packet;
        (packet = new Packet((short)100)).addField(new PacketField(1, (byte)1));
        packet.addField(new PacketField(2, user));
        packet.addField(new PacketField(3, password));
        packet.addField(new PacketField(4, mobile));
        this.enqueue(packet);
    }

    /**
     * Type 7 help request. The type-6 reply uses this topic number to choose a help page; topics 1
     * to 6, 16 and 17 have pages.
     */
    public final void requestHelp(int topic) {
        Packet packet;
        (packet = new Packet((short)7)).addField(new PacketField(1, topic));
        this.enqueue(packet);
    }

    /**
     * Sends a request with no fields. The login path uses it to send type 400 after the type-203
     * reply.
     */
    public final void send(short type) {
        this.enqueue(new Packet(type));
    }

    /**
     * Type 908. On success the handler stores the new password from field 2 under the current user
     * name.
     */
    public final void sendPasswordChange(String oldPassword, String newPassword) {
        Packet packet;
        (packet = new Packet((short)908)).addField(new PacketField(1, oldPassword));
        packet.addField(new PacketField(2, newPassword));
        this.enqueue(packet);
    }

    /**
     * Type 903 always sends the logged-in user name and the kind. Kind 3 adds card fields, kind 4
     * a voucher and kind 5 a receipt; any other kind sends only fields 1 and 2.
     */
    public final void sendRecharge(int kind, String cardNumber, String expiry, String amount, String cvn, String cardName, String voucher, String receipt) {
        Packet packet;
        (packet = new Packet((short)903)).addField(new PacketField(1, credentials[0]));
        packet.addField(new PacketField(2, (byte)kind));
        // For kind 3, cvn and amount must be decimal integers: parseInt throws
        // NumberFormatException on the caller's thread before anything is queued.
        if(kind == 3) {
            packet.addField(new PacketField(4, cardNumber));
            // cvn goes out as an int field, so leading zeros in the text are lost; for example
            // "012" is sent as 12.
            packet.addField(new PacketField(5, Integer.parseInt(cvn)));
            packet.addField(new PacketField(6, expiry));
            packet.addField(new PacketField(7, cardName));
            packet.addField(new PacketField(10, Integer.parseInt(amount)));
        } else if(kind == 4) {
            packet.addField(new PacketField(8, voucher));
        } else if(kind == 5) {
            packet.addField(new PacketField(9, receipt));
        }

        this.enqueue(packet);
    }

    // Answers the login challenge with a hash of the challenge and the lower-cased password
    private void sendHashedToken(String password, String challenge) {
        // Builds type 202 from String.hashCode of the challenge followed by the lower-cased
        // password; for example challenge "ab" and password "Pw" hash the string "abpw". A null
        // challenge becomes the text "null". It is queued from inside handlePackets and goes out
        // on the next pass of run.
        Packet packet;
        (packet = new Packet((short)202)).addField(new PacketField(1, (new StringBuffer(String.valueOf(challenge))).append(password.toLowerCase()).toString().hashCode()));
        this.enqueue(packet);
    }

    /**
     * Type 900 with the mobile number in field 1 and the name in field 2; its success reply shows
     * a message.
     */
    public final void sendInvite(String mobile, String name) {
        Packet packet;
        (packet = new Packet((short)900)).addField(new PacketField(1, mobile));
        packet.addField(new PacketField(2, name));
        this.enqueue(packet);
    }

    /**
     * Type 909 with user, amount and mode. The success reply opens a confirmation when mode is 1
     * and shows a message otherwise.
     */
    public final void sendTransfer(String username, int amount, int mode) {
        Packet packet;
        (packet = new Packet((short)909)).addField(new PacketField(1, username));
        packet.addField(new PacketField(2, amount));
        packet.addField(new PacketField(3, (byte)mode));
        this.enqueue(packet);
    }

    /**
     * Type 500 message. Field 3 is fixed at 1, and the error reply uses that to pick a display
     * path.
     */
    public final void sendMessage(short kind, String destination, int contactId, String text) {
        Packet packet;
        (packet = new Packet((short)500)).addField(new PacketField(1, (byte)kind));
        // Kind 2 messages are sent from the number saved by the login reply or by a type-205
        // request; all others are sent from the logged-in user name.
        packet.addField(new PacketField(2, kind == 2?ChatCanvas.originalNumber:credentials[0]));
        packet.addField(new PacketField(3, (byte)1));
        packet.addField(new PacketField(4, destination));
        // A contact id of -1 leaves out field 5; when field 5 is present, an error reply is shown
        // against that contact.
        if(contactId != -1) {
            packet.addField(new PacketField(5, contactId));
        }

        packet.addField(new PacketField(6, (short)1));
        packet.addField(new PacketField(8, text));
        this.enqueue(packet);
    }

    /**
     * Like sendMessage but always from the logged-in user and with the caller's destination type
     * in field 3. An error reply with a type above 1 is shown with the destination as its last
     * argument.
     */
    public final void sendChat(short kind, String destination, String text, int destinationType) {
        Packet packet;
        (packet = new Packet((short)500)).addField(new PacketField(1, (byte)kind));
        packet.addField(new PacketField(2, credentials[0]));
        packet.addField(new PacketField(3, (byte)destinationType));
        packet.addField(new PacketField(4, destination));
        packet.addField(new PacketField(6, (short)1));
        packet.addField(new PacketField(8, text));
        this.enqueue(packet);
    }

    /**
     * Sends the caller's type with one int in field 1.
     */
    public final void sendIdCommand(short type, int value) {
        Packet packet;
        (packet = new Packet(type)).addField(new PacketField(1, value));
        this.enqueue(packet);
    }

    /**
     * Type 408 puts the group name in field 2 with no field 1. The answering type-401 reply adds
     * the new entry and finishes the request.
     */
    public final void sendAddGroup(String name) {
        Packet packet;
        (packet = new Packet((short)408)).addField(new PacketField(2, name));
        this.enqueue(packet);
    }

    /**
     * Type 410 with the group id in field 1 and the new name in field 2; on success the handler
     * passes that name to contacts.setStatus.
     */
    public final void sendRenameGroup(String name, int groupId) {
        Packet packet;
        (packet = new Packet((short)410)).addField(new PacketField(1, groupId));
        packet.addField(new PacketField(2, name));
        this.enqueue(packet);
    }

    /**
     * Type 600; on success the screen returns to the alert menu's parentState.
     */
    public final void setPresence(int choice) {
        Packet packet;
        (packet = new Packet((short)600)).addField(new PacketField(1, (byte)choice));
        this.enqueue(packet);
    }

    /**
     * Type 411 with the contact id in field 1 and the target group in field 2; the success handler
     * reads both back from this request.
     */
    public final void moveContact(int contactId, int groupId) {
        Packet packet;
        (packet = new Packet((short)411)).addField(new PacketField(1, contactId));
        packet.addField(new PacketField(2, groupId));
        this.enqueue(packet);
    }

    /**
     * Type 415 with byte 2 in field 1; the type-416 reply lists blocked names.
     */
    public final void requestBlockedList() {
        Packet packet;
        (packet = new Packet((short)415)).addField(new PacketField(1, (byte)2));
        this.enqueue(packet);
    }

    /**
     * Type 405 adds a contact. Only non-null values are sent, and groupId -1 leaves out field 2.
     * The share-mobile flag in field 24 goes out only when a user name is given. The field numbers
     * match those the type-402 contact reply uses: 3 display name, 8 mobile, 12 user, 14, 16 and
     * 18 for the three IM names.
     */
    public final void sendAddContact(String displayName, String mobile, String username, String aimName, String msnName, String yahooName, int groupId, boolean shareMobile) {
        Packet packet = new Packet((short)405);
        // Field 2 is sent only for a real group; -1 means none.
        if(groupId != -1) {
            packet.addField(new PacketField(2, groupId));
        }
        if(displayName != null) {
            packet.addField(new PacketField(3, displayName));
        }
        if(username != null) {
            packet.addField(new PacketField(12, username));
            packet.addField(new PacketField(24, shareMobile?(byte)1:(byte)0));
        }
        if(msnName != null) {
            packet.addField(new PacketField(14, msnName));
        }
        if(aimName != null) {
            packet.addField(new PacketField(16, aimName));
        }
        if(yahooName != null) {
            packet.addField(new PacketField(18, yahooName));
        }
        if(mobile != null) {
            packet.addField(new PacketField(8, mobile));
        }
        this.enqueue(packet);
    }

    /**
     * Type 407 updates contact contactId, sending only the non-null values, with the same field
     * numbers as sendAddContact.
     */
    public final void sendContactUpdate(String displayName, String mobile, String username, String msnName, String yahooName, String aimName, int contactId, int groupId) {
        Packet packet;
        (packet = new Packet((short)407)).addField(new PacketField(1, contactId));
        if(displayName != null) {
            packet.addField(new PacketField(3, displayName));
        }
        if(mobile != null) {
            packet.addField(new PacketField(8, mobile));
        }
        if(username != null) {
            packet.addField(new PacketField(12, username));
        }
        if(msnName != null) {
            packet.addField(new PacketField(14, msnName));
        }
        if(aimName != null) {
            packet.addField(new PacketField(16, aimName));
        }
        if(yahooName != null) {
            packet.addField(new PacketField(18, yahooName));
        }
        // Unlike sendAddContact, the group id is always added last, even when it is -1.
        packet.addField(new PacketField(2, groupId));
        this.enqueue(packet);
    }

    /**
     * Ends the wait in run as if the reply had arrived and drops the in-flight request. Late
     * replies then see a null request and are ignored or treated as unsolicited. Because run holds
     * this monitor during the exchange call, a caller blocks here until that call returns or run
     * starts waiting.
     */
    public final synchronized void cancelRequest() {
        this.done = true;
        this.notify();
        // With current null, id matching in handlePackets can no longer tie a reply to the
        // cancelled request.
        this.current = null;
    }

    /**
     * Handles one batch of replies for the request in flight. A reply counts as the answer when
     * its id equals the request id or is zero or below. Each finishing case sets done and notifies
     * to end the wait in run. A null batch with a request in flight shows an error, and the canvas
     * is repainted after each batch.
     */
    public final synchronized void handlePackets(Packet[] packets) throws Exception {
        Packet request = this.current;
        // While a logout (type 300) is in flight, any batch finishes the logout and the replies
        // themselves are not read.
        if(request != null && request.type == 300) {
            this.main.finishLogout();
        } else {
            int index;
            if(packets != null) {
                // Replies are handled in order, so a batch holding several list entries followed
                // by the list-end packet builds the list before finishing it.
                for(index = 0; index < packets.length; ++index) {
                    switch(packets[index].type) {
                    // Type 0 is an error reply. The server's text in field 2 is shown in a way
                    // that depends on the request type; with no request in flight the error is
                    // dropped.
                    case 0:
                        if(request != null) {
                            this.state.alertMenu.stopProgress();
                            switch(request.type) {
                            // A failed login closes the connection and restores the connection
                            // mode from saved setting 10.
                            case 200:
                                this.connected = false;
                                if(this.connection != null) {
                                    this.connection.close();
                                    this.connection = null;
                                    // This puts back the mode the user saved, undoing any switch
                                    // to HTTP made by ensureConnected.
                                    Main.connectionType = ChatCanvas.loadSetting(10);
                                }

                                this.state.showMessage(packets[index].getString(2), ChatCanvas.pendingAction, "Takang", this.state.alertMenu.parentState, ChatCanvas.pageId, 21);
                                this.sessionActive  = false;
                                break;
                            case 300:
                                this.main.finishLogout();
                                break;
                            case 500:
                                // For a failed message, kinds 1, 4, 5 and 6 go to the panel as a
                                // result and kind 2 shows a plain message; other kinds show
                                // nothing.
                                switch(request.getByte(1).byteValue()) {
                                case 1:
                                case 4:
                                case 5:
                                case 6:
                                    // With a contact id the failure is shown against that contact.
                                    // Otherwise a destination type above 1 passes the destination
                                    // as the last argument. Anything else passes the destination
                                    // in the fifth argument with type 1.
                                    if(request.getInt(5) != null) {
                                        this.panel.showResult(2, request.getInt(5).intValue(), packets[index].getString(2), request.getByte(1).byteValue(), request.getString(4), "Takang", 1, null);
                                        break;
                                    } else if(request.getByte(3) != null && request.getByte(3).byteValue() > 1) {
                                        this.panel.showResult(2, -1, packets[index].getString(2), request.getByte(1).byteValue(), null, "Takang", request.getByte(3).byteValue(), request.getString(4));
                                        break;
                                    } else {
                                        this.panel.showResult(2, -1, packets[index].getString(2), request.getByte(1).byteValue(), request.getString(4), "Takang", 1, null);
                                        break;
                                    }
                                case 2:
                                    this.state.showMessage(packets[index].getString(2), ChatCanvas.pendingAction, "Takang", this.state.alertMenu.parentState, ChatCanvas.pageId, 21);
                                    break;
                                default:
                                    break;
                                }
                                break;
                            default:
                                this.state.showMessage(packets[index].getString(2), ChatCanvas.pendingAction, "Takang", this.state.alertMenu.parentState, ChatCanvas.pageId, 21);
                            }

                            this.done = true;
                            this.notify();
                        }
                        break;
                    // Type 1 is the success reply. Each request type sets the screen it leads to,
                    // and done is set for any matched request, even a type not listed.
                    case 1:
                        // A reply id of zero or below matches whatever request is in flight.
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            this.state.alertMenu.stopProgress();
                            switch(request.type) {
                            // Registration success stores the new login from the request that
                            // carried it, not from the reply.
                            case 100:
                                saveCredentials(request.getString(2), request.getString(3));
                                loadCredentials();
                                this.state.showMessage(packets[index].getString(1), 12, "Success", 0, 15, 20);
                                break;
                            case 204:
                                ChatCanvas.activated = true;
                                this.state.showMessage(packets[index].getString(1), 18, "Success", 0, 10, 20);
                                break;
                            case 205:
                                this.state.screenState = 0;
                                ChatCanvas.pageId = 41;
                                ChatCanvas.originalNumber = request.getString(1);
                                break;
                            // On connectStep 1 each success enables one IM and connects the next:
                            // 85 then 86 then 87 then 88. For example, success with imType 85 sets
                            // msnEnabled, moves imType to 86 and calls connect again.
                            case 206:
                                // Outside the chained step, the success enables only the IM being
                                // set up and returns to page 10.
                                if(this.state.connectStep == 1) {
                                    if(this.state.imType == 85) {
                                        ChatCanvas.msnEnabled = true;
                                        this.state.imType = 86;
                                        this.state.connect();
                                    } else if(this.state.imType == 86) {
                                        ChatCanvas.yahooEnabled = true;
                                        this.state.imType = 87;
                                        this.state.connect();
                                    } else if(this.state.imType == 87) {
                                        ChatCanvas.aimEnabled = true;
                                        this.state.imType = 88;
                                        this.state.connect();
                                    }
                                } else {
                                    // This branch enables the current IM without moving on to the
                                    // next one.
                                    ChatCanvas.pageId = 10;
                                    this.state.screenState = 0;
                                    if(this.state.imType == 85) {
                                        ChatCanvas.msnEnabled = true;
                                    } else if(this.state.imType == 86) {
                                        ChatCanvas.yahooEnabled = true;
                                    } else if(this.state.imType == 87) {
                                        ChatCanvas.aimEnabled = true;
                                    }
                                }
                                break;
                            case 302:
                                ChatCanvas.pageId = 10;
                                this.state.screenState = 24;
                                this.state.buildImMenu();
                                break;
                            case 405:
                                this.state.screenState = 0;
                                ChatCanvas.pageId = 10;
                                break;
                            case 406:
                            case 409:
                            case 410:
                            case 413:
                            case 414:
                                // The five types share the return to page 10 and each first
                                // adjusts its own list.
                                if(request.type == 406) {
                                    this.contacts.hasBuddy(this.state.selectedBuddy);
                                } else if(request.type == 409) {
                                    this.contacts.hasBuddy(this.state.selectedGroup);
                                } else if(request.type == 410) {
                                    this.contacts.setStatus(request.getString(2));
                                } else if(request.type == 413 || request.type == 414) {
                                    // Locks nickRequests, as the type-412 handler does when it
                                    // adds to the queue; the oldest pending request is taken as
                                    // the one just answered.
                                    synchronized(this.state.nickRequests) {
                                        this.state.nickRequests.removeElementAt(0);
                                    }
                                }

                                ChatCanvas.pageId = 10;
                                this.state.screenState = 0;
                                break;
                            case 411:
                                // Both ids are read from the move request; if getInt returned null
                                // here the unboxing would throw.
                                int groupId = request.getInt(2).intValue();
                                int contactId = request.getInt(1).intValue();
                                Buddy buddy = this.state.selectedBuddy;
                                // When the selected contact is known, its group field 54 is set to
                                // the new group id, for example "7", and the contact is added
                                // back.
                                if(this.contacts.hasBuddy(this.state.selectedBuddy)) {
                                    buddy.setField(54, (new StringBuffer()).append(groupId).toString());
                                    this.contacts.addBuddy(buddy, true, false);
                                } else {
                                    this.contacts.selectGroup(this.contacts.indexOfId(contactId));
                                }

                                this.state.screenState = 0;
                                break;
                            // All five types leave the current screen; only room requests 703 and
                            // 705 go on to remember the room.
                            case 417:
                            case 703:
                            case 705:
                            case 706:
                            case 752:
                                this.state.screenState = 0;
                                // For 703 and 705 the room name from field 1 of the request is
                                // remembered, and the page moves to 10 unless it is already 10 or
                                // 6.
                                if(request.type != 703 && request.type != 705) {
                                    break;
                                }

                                if(ChatCanvas.pageId != 10 && ChatCanvas.pageId != 6) {
                                    ChatCanvas.pageId = 10;
                                }

                                ChatCanvas.rememberRoom(request.getString(1));
                                break;
                            case 500:
                                if(request.getByte(1).byteValue() == 2) {
                                    this.state.screenState = 0;
                                }
                                break;
                            case 600:
                                ChatCanvas.pageId = 10;
                                this.state.screenState = this.state.alertMenu.parentState;
                                break;
                            case 704:
                            case 753:
                                this.state.screenState = 0;
                                this.panel.reset();
                                break;
                            case 800:
                                // Mode 1 turns the reply into a confirmation screen and stores
                                // origin and destination as the pending text with action 29.
                                if(request.getByte(4).byteValue() == 1) {
                                    ChatCanvas.pendingText = request.getString(1);
                                    ChatCanvas.pendingSecond = request.getString(2);
                                    ChatCanvas.pendingAction = 29;
                                    this.state.confirmMenu = new MenuForm(this.state, 22, "Confirm", 0);
                                    this.state.confirmMenu.setText(packets[index].getString(1));
                                    this.state.screenState = 22;
                                } else {
                                    this.state.showMessage(packets[index].getString(1), 16, "Success", 0, 10, 20);
                                }
                                break;
                            // The default sits between cases, but Java still matches the 900 to
                            // 909 labels below it.
                            default:
                                break;
                            case 900:
                                this.state.showMessage(packets[index].getString(1), 16, "Success", 0, 10, 20);
                                break;
                            case 903:
                                this.state.showMessage(packets[index].getString(1), 44, "Success", 0, 10, 20);
                                break;
                            case 904:
                                this.state.screenState = 0;
                                ChatCanvas.pageId = 15;
                                break;
                            // The 907 result depends on connectStep. Step 0 marks saved IMs from
                            // the request fields and continues login at step 3. Step 3 clears the
                            // saved flag of the current IM. Any other step marks saved IMs and
                            // returns to page 10. Steps 3 and other both set connectStep to 4.
                            case 907:
                                // Fields 15, 18 and 21 hold the three IM names, so a name that was
                                // sent marks that IM as saved.
                                if(this.state.connectStep == 0) {
                                    if(request.getString(15) != null) {
                                        ChatCanvas.msnSaved = true;
                                    }

                                    if(request.getString(18) != null) {
                                        ChatCanvas.yahooSaved = true;
                                    }

                                    if(request.getString(21) != null) {
                                        ChatCanvas.aimSaved = true;
                                    }

                                    this.state.handleLogin(3);
                                } else if(this.state.connectStep == 3) {
                                    if(this.state.imType == 85) {
                                        ChatCanvas.msnSaved = false;
                                    }

                                    if(this.state.imType == 86) {
                                        ChatCanvas.yahooSaved = false;
                                    }

                                    if(this.state.imType == 87) {
                                        ChatCanvas.aimSaved = false;
                                    }

                                    // Step 3 removes the current IM: imType 85, 86 or 87 clears
                                    // the matching saved flag.
                                    this.state.connectStep = 4;
                                    this.state.buildImMenu();
                                } else {
                                    if(request.getString(15) != null) {
                                        ChatCanvas.msnSaved = true;
                                    }

                                    if(request.getString(18) != null) {
                                        ChatCanvas.yahooSaved = true;
                                    }

                                    if(request.getString(21) != null) {
                                        ChatCanvas.aimSaved = true;
                                    }

                                    this.state.connectStep = 4;
                                    ChatCanvas.pageId = 10;
                                    this.state.buildImMenu();
                                }
                                break;
                            // The password is saved under the current user name; saving and then
                            // reloading keeps credentials in step with the store.
                            case 908:
                                this.state.showMessage("Password mu hudah taganti", 34, "Success", 26, 10, 20);
                                saveCredentials(credentials[0], request.getString(2));
                                loadCredentials();
                                break;
                            // Mode 1 turns the reply into a confirmation; any other mode shows a
                            // message with pending action 26.
                            case 909:
                                if(request.getByte(3).byteValue() == 1) {
                                    this.state.confirmMenu = new MenuForm(this.state, 22, "Confirm", 0);
                                    this.state.confirmMenu.setText(packets[index].getString(1));
                                    this.state.screenState = 22;
                                } else {
                                    ChatCanvas.pendingAction = 26;
                                    this.state.showMessage(packets[index].getString(1), 26, "Success", 0, 10, 20);
                                }
                                break;
                            }

                            this.done = true;
                            this.notify();
                        }
                        break;
                    // The default sits before case 3, which Java still matches.
                    default:
                        break;
                    // Type 3 answers a connection test. Only on pages 42 and 13 does it save the
                    // working mode, host and port, close the test connection and move on.
                    case 3:
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            // On other pages the reply only ends the wait and the connection stays
                            // open.
                            if(ChatCanvas.pageId == 42 || ChatCanvas.pageId == 13) {
                                this.state.alertMenu.stopProgress();
                                this.state.screenState = 0;
                                ChatCanvas.saveSetting(10, Main.connectionType);
                                ChatCanvas.saveText(1, ServerConfig.host);
                                ChatCanvas.saveText(2, ServerConfig.port);
                                // After the test the page is 15 when a connection type has been
                                // chosen and 43 otherwise.
                                ChatCanvas.pageId = ChatCanvas.connectionTypeChosen?15:43;
                                this.connection.close();
                                this.connection = null;
                            }

                            this.done = true;
                            this.notify();
                        }
                        break;
                    // Type 5 is a notice that needs no request; it only sets the info text.
                    case 5:
                        ChatCanvas.infoMessage = packets[index].getString(2);
                        break;
                    // Type 6 answers a help request. The help topic is read from field 1 of the
                    // request, and the reply text from field 1 becomes the page body.
                    case 6:
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            this.state.alertMenu.stopProgress();
                            // Each topic opens its own page: 1→35, 2→12, 3→26, 4→18, 5→36, 6→28,
                            // 16→37, 17→39; other topics only reset the screen.
                            if(request.getInt(1).intValue() == 1) {
                                this.state.secondaryForm = new FormScreen(this.state, "Cara Mangikih Rum?", 35, packets[index].getString(1));
                                ChatCanvas.pageId = 35;
                            } else if(request.getInt(1).intValue() == 2) {
                                this.state.secondaryForm = new FormScreen(this.state, "Cara Maulah Rum?", 12, packets[index].getString(1));
                                ChatCanvas.pageId = 12;
                            } else if(request.getInt(1).intValue() == 3) {
                                this.state.secondaryForm = new FormScreen(this.state, "Cara Kartu Kridit?", 26, packets[index].getString(1));
                                ChatCanvas.pageId = 26;
                            } else if(request.getInt(1).intValue() == 4) {
                                this.state.secondaryForm = new FormScreen(this.state, "Cara Nelpon?", 18, packets[index].getString(1));
                                ChatCanvas.pageId = 18;
                            } else if(request.getInt(1).intValue() == 5) {
                                this.state.secondaryForm = new FormScreen(this.state, "Cara Mandaftar?", 36, packets[index].getString(1));
                                ChatCanvas.pageId = 36;
                            } else if(request.getInt(1).intValue() == 6) {
                                this.state.secondaryForm = new FormScreen(this.state, "Voucher/Prepaid Card Help?", 28, packets[index].getString(1));
                                ChatCanvas.pageId = 28;
                            } else if(request.getInt(1).intValue() == 16) {
                                this.state.secondaryForm = new FormScreen(this.state, "Cara Mangirim Duit?", 37, packets[index].getString(1));
                                ChatCanvas.pageId = 37;
                            } else if(request.getInt(1).intValue() == 17) {
                                this.state.secondaryForm = new FormScreen(this.state, "Cara Mangirim Kridit?", 39, packets[index].getString(1));
                                ChatCanvas.pageId = 39;
                            }

                            this.state.screenState = 0;
                            this.done = true;
                            this.notify();
                        }
                        break;
                    // Type 201 is the login challenge; it sets done so run can go on and send the
                    // hashed answer queued here.
                    case 201:
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            // Field 2 is kept as the session value for later exchanges.
                            ServerConfig.session = packets[index].getString(2);
                            this.state.alertMenu.setText("Mulai nah...");
                            // credentials[1] was filled by sendLogin; field 1 of the reply is the
                            // challenge text.
                            this.sendHashedToken(credentials[1], packets[index].getString(1));
                            this.done = true;
                            this.notify();
                        }
                        break;
                    // Type 203 accepts the login and carries account state; it queues type 400 to
                    // fetch contacts, and the login is complete only when reply 403 arrives.
                    case 203:
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            this.sessionActive = true;
                            ChatCanvas.originalNumber = packets[index].getString(1);
                            // getByte returns a Byte, and a missing field 2 would throw on
                            // byteValue.
                            ChatCanvas.activated = packets[index].getByte(2).byteValue() != 0;
                            // For each IM a nonzero byte means saved and 2 means enabled; for
                            // example field 6 with value 1 gives msnSaved true and msnEnabled
                            // false. Field 6 is MSN, 8 is Yahoo and 7 is AIM.
                            ChatCanvas.msnSaved = packets[index].getByte(6).byteValue() != 0;
                            ChatCanvas.msnEnabled = packets[index].getByte(6).byteValue() == 2;
                            ChatCanvas.yahooSaved = packets[index].getByte(8).byteValue() != 0;
                            ChatCanvas.yahooEnabled = packets[index].getByte(8).byteValue() == 2;
                            ChatCanvas.aimSaved = packets[index].getByte(7).byteValue() != 0;
                            ChatCanvas.aimEnabled = packets[index].getByte(7).byteValue() == 2;
                            ChatCanvas.amountText = packets[index].getString(11);
                            ChatCanvas.notice = packets[index].getString(12);
                            ChatCanvas.amountLabel = (new StringBuffer()).append("Amount (").append(ChatCanvas.amountText).append(")").toString();
                            if(packets[index].getString(3) != null) {
                                ChatCanvas.announcement = packets[index].getString(3);
                            }

                            this.state.alertMenu.setText("Rahatannya wal ae...");
                            // Queuing type 400 here means the contact request is the next packet
                            // sent after this one.
                            this.send((short)400);
                            this.done = true;
                            this.notify();
                        }
                        break;
                    // Type 207 reports an IM status change: field 1 is the service, field 2 the
                    // status and field 3 the text.
                    case 207: {
                        byte service = packets[index].getByte(1).byteValue();
                        // Status 1 enables the service: 2 is MSN, 4 is Yahoo and 3 is AIM.
                        if(packets[index].getByte(2).byteValue() == 1) {
                            if(service == 2) {
                                ChatCanvas.msnEnabled = true;
                            } else if(service == 4) {
                                ChatCanvas.yahooEnabled = true;
                            } else if(service == 3) {
                                ChatCanvas.aimEnabled = true;
                            }
                        } else {
                            // Any other status turns off an IM that was on, shows the server text
                            // as a warning and passes 1, 2 or 3 to setService for service 2, 4 or
                            // 3.
                            if(ChatCanvas.msnEnabled && service == 2) {
                                this.state.warningMenu = new MenuForm(this.state, 21, "MSN", 0);
                                this.contacts.setService(1);
                                ChatCanvas.msnEnabled = false;
                            } else if(ChatCanvas.yahooEnabled && service == 4) {
                                this.state.warningMenu = new MenuForm(this.state, 21, "Yahoo!", 0);
                                this.contacts.setService(2);
                                ChatCanvas.yahooEnabled = false;
                            } else if(ChatCanvas.aimEnabled && service == 3) {
                                this.state.warningMenu = new MenuForm(this.state, 21, "AIM", 0);
                                this.contacts.setService(3);
                                ChatCanvas.aimEnabled = false;
                            } else {
                                // an IM already off has no warning of its own to show
                                break;
                            }

                            this.state.warningMenu.setText(packets[index].getString(3));
                            this.state.screenState = 21;
                        }
                        break;
                    }
                    // Type 301 ends the session whether or not a request is in flight; run also
                    // builds this type itself when a TCP request times out.
                    case 301:
                        this.connected = false;
                        this.state.alertMenu.stopProgress();
                        if(this.connection != null) {
                            this.connection.close();
                            this.connection = null;
                            // The mode is reset from saved setting 10 so a fallback to HTTP does
                            // not outlast the session.
                            Main.connectionType = ChatCanvas.loadSetting(10);
                        }

                        this.sessionActive  = false;
                        this.state.showMessage(packets[index].getString(1), ChatCanvas.pendingAction, "Takang", -1, ChatCanvas.pageId, 21);
                        // The canvas is made current again because the session may end while
                        // another screen is shown.
                        this.state.display.setCurrent(this.state);
                        this.done = true;
                        this.notify();
                        break;
                    // Type 401 carries a contact-list group, with the name in field 2 and the
                    // number in field 1.
                    case 401:
                        // When no request is in flight, or the id is positive and differs from the
                        // request, the entry is unsolicited and is added with the true flag.
                        if(request == null || packets[index].id != request.id && packets[index].id > 0) {
                            Buddy unsolicited = new Buddy(packets[index].getString(2), packets[index].getInt(1).intValue(), false, 0);
                            this.contacts.addBuddy(unsolicited, true, false);
                        } else {
                            Buddy answered = new Buddy(packets[index].getString(2), packets[index].getInt(1).intValue(), false, 0);
                            // A reply to type 408 finishes the add-group request. Other matched
                            // replies add the entry only when indexOfBuddy finds no entry for its
                            // group id.
                            if(request != null && request.type == 408) {
                                ChatCanvas.pageId = 10;
                                this.state.screenState = 0;
                                this.state.alertMenu.stopProgress();
                                this.contacts.addBuddy(answered, true, false);
                                this.done = true;
                                this.notify();
                            } else if(this.contacts.indexOfBuddy(answered.groupId) == -1) {
                                this.contacts.addBuddy(answered, false, false);
                            }
                        }
                        break;
                    // Type 402 carries one contact. Its fields are copied into a new Buddy, and it
                    // either completes an add, edit or accept request or replaces the listed entry
                    // with the same id.
                    case 402: {
                        // Tracks whether field 69 has a label yet; the first present name wins,
                        // checked in the order user (12), MSN (14), Yahoo (18), AIM (16).
                        int labelled = 0;
                        Buddy contact = new Buddy(null, 99, -1, 0);
                        contact.setField(53, (new StringBuffer()).append(packets[index].getInt(1)).toString());
                        if(packets[index].getInt(2) != null) {
                            contact.setField(54, (new StringBuffer()).append(packets[index].getInt(2)).toString());
                        }

                        if(packets[index].getString(3) != null) {
                            contact.setField(4, packets[index].getString(3));
                        }

                        if(packets[index].getString(8) != null) {
                            contact.setField(1, packets[index].getString(8));
                        }

                        if(packets[index].getString(12) != null) {
                            contact.setField(57, packets[index].getString(12));
                            contact.setField(58, (new StringBuffer()).append(packets[index].getByte(13).byteValue()).toString());
                            contact.setField(69, (new StringBuffer()).append(contact.username).toString());
                            labelled = 1;
                        }

                        if(packets[index].getString(14) != null) {
                            contact.setField(59, packets[index].getString(14));
                            // A missing status byte becomes 99; for example an MSN name with no
                            // field 15 stores "99" in field 60.
                            contact.setField(60, (new StringBuffer()).append(packets[index].getByte(15) != null?(int)packets[index].getByte(15).byteValue():99).toString());
                            if(labelled == 0) {
                                contact.setField(69, (new StringBuffer()).append(contact.msnName).toString());
                                labelled = 1;
                            }
                        }

                        if(packets[index].getString(18) != null) {
                            contact.setField(75, packets[index].getString(18));
                            contact.setField(76, (new StringBuffer()).append(packets[index].getByte(19) != null?(int)packets[index].getByte(19).byteValue():99).toString());
                            if(labelled == 0) {
                                contact.setField(69, (new StringBuffer()).append(contact.yahooName).toString());
                                labelled = 1;
                            }
                        }

                        if(packets[index].getString(16) != null) {
                            contact.setField(77, packets[index].getString(16));
                            contact.setField(78, (new StringBuffer()).append(packets[index].getByte(17) != null?(int)packets[index].getByte(17).byteValue():99).toString());
                            if(labelled == 0) {
                                contact.setField(69, (new StringBuffer()).append(contact.aimName).toString());
                            }
                        }

                        // Only a matching reply to 405, 407 or 413 finishes the request; any other
                        // 402 is a list update.
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0) && (request.type == 405 || request.type == 407 || request.type == 413)) {
                            if(request.type == 407) {
                                this.contacts.hasBuddy(this.state.selectedBuddy);
                            }

                            if(request.type == 413) {
                                synchronized(this.state.nickRequests) {
                                    this.state.nickRequests.removeElementAt(0);
                                }
                            }

                            this.contacts.addBuddy(contact, true, false);
                            ChatCanvas.pageId = 10;
                            this.state.alertMenu.stopProgress();
                            this.state.screenState = 0;
                            this.done = true;
                            this.notify();
                        } else {
                            // The update is keyed by the contact id in field 1.
                            int position;
                            // Drop the old entry of this contact before adding the new one
                            if((position = this.contacts.indexOfId(packets[index].getInt(1).intValue())) != -1) {
                                this.contacts.hasBuddy(ContactRegistry.getEntry(position));
                            }

                            this.contacts.addBuddy(contact, false, false);
                        }
                        break;
                    }
                    // Type 403 ends the contact list and the login. It resets the contact
                    // selection, calls handleLogin(0) and turns on keep-alive polling.
                    case 403:
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            this.state.alertMenu.stopProgress();
                            this.state.screenState = 0;
                            this.contacts.selectGroup(0);
                            this.panel.setSelected(-1);
                            this.state.handleLogin(0);
                            // The mode is saved only if setting 10 has never been stored (-1), so
                            // a mode the user saved earlier is kept.
                            if(ChatCanvas.loadSetting(10) == -1) {
                                ChatCanvas.saveSetting(10, Main.connectionType);
                            }

                            // From here run starts sending keep-alive polls when the queue is
                            // idle.
                            this.connected = true;
                            this.done = true;
                            this.notify();
                        }
                        break;
                    // Type 404 updates a contact's status by its id in field 1.
                    case 404:
                        // Each missing byte becomes -1; field 5 is passed before field 4.
                        this.contacts.updateRecord(packets[index].getInt(1).intValue(), packets[index].getByte(2) != null?packets[index].getByte(2).byteValue():-1, packets[index].getByte(3) != null?packets[index].getByte(3).byteValue():-1, packets[index].getByte(5) != null?packets[index].getByte(5).byteValue():-1, packets[index].getByte(4) != null?packets[index].getByte(4).byteValue():-1);
                        break;
                    // Type 412 is an incoming contact request; names queue here and are removed in
                    // order when the user answers with type 413.
                    case 412:
                        synchronized(this.state.nickRequests) {
                            this.state.nickRequests.addElement(packets[index].getString(1));
                        }
                        break;
                    // Type 416 lists the blocked names as a menu, or shows a message when there
                    // are none.
                    case 416: {
                        this.state.alertMenu.stopProgress();
                        this.state.activeMenu = new MenuForm(this.state, 34, "Kd tapi Pintar", 29);

                        int end;
                        int start;
                        // The blocked names arrive as a ';'-terminated list
                        for(start = 0; packets[index].getString(2) != null && start < packets[index].getString(2).length(); start = end + 1) {
                            end = packets[index].getString(2).indexOf(";", start);
                            // Each name is added as a plain item with no extra text.
                            this.state.activeMenu.addItem(-1, packets[index].getString(2).substring(start, end), (byte)1, null, -1);
                        }

                        // An empty or missing field 2 leaves the menu without items, so the
                        // message is shown instead of screen 34.
                        if(this.state.activeMenu.getItemCount() == 0) {
                            this.state.showMessage("Kadada lagi yg diblok", ChatCanvas.pendingAction, "Takang", 3, ChatCanvas.pageId, 21);
                        } else {
                            this.state.screenState = 34;
                        }

                        this.done = true;
                        this.notify();
                        break;
                    }
                    // Type 500 is an incoming message. Field 1 is the kind, 2 the sender, 3 the
                    // destination type, 4 the destination, 5 the contact id and 8 the text.
                    case 500:
                        // Destination types 2 and 3 show the message under the destination in
                        // field 4. Others show it under the sender, with the contact id or -1.
                        if(packets[index].getByte(3).byteValue() != 3 && packets[index].getByte(3).byteValue() != 2) {
                            this.panel.showResult(1, packets[index].getInt(5) != null?packets[index].getInt(5).intValue():-1, packets[index].getString(8), packets[index].getByte(1).byteValue(), packets[index].getString(2), packets[index].getString(2), packets[index].getByte(3).byteValue(), null);
                        } else {
                            this.panel.showResult(1, -1, packets[index].getString(8), packets[index].getByte(1).byteValue(), null, packets[index].getString(2), packets[index].getByte(3).byteValue(), packets[index].getString(4));
                        }
                        break;
                    // Type 701 is one room entry. A filtered request buffers the entries in
                    // state.rooms; any other request appends them to a room menu.
                    case 701:
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            // Whether field 3 was sent in the request decides which of the two
                            // paths the entry takes.
                            if(request.type == 700 && request.getString(3) != null) {
                                this.state.rooms.addElement(packets[index]);
                            } else {
                                // A new menu is made only when none of kind 7 exists, so entries
                                // of one page build up in the same menu.
                                if(this.state.activeMenu == null || this.state.activeMenu.kind != 7) {
                                    this.state.activeMenu = new MenuForm(this.state, 7, "Kampung urang", 0);
                                }

                                this.state.activeMenu.addItem(0, packets[index].getString(1), (byte)1, (new StringBuffer("(")).append(packets[index].getInt(4)).append("/").append(packets[index].getInt(3)).append(")").toString(), -1);
                            }
                        }
                        break;
                    // Type 702 ends a room list and shows the menu on screen 7, with an optional
                    // info message from field 2.
                    case 702:
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            this.state.alertMenu.stopProgress();
                            // For a search the menu is built from the buffered rooms, followed by
                            // a separator and three actions numbered 1, 2 and 3.
                            if(request.type == 700 && request.getString(3) != null) {
                                this.state.activeMenu = new MenuForm(this.state, 7, "Kampung urang", 10);

                                for(int position = 0; position < this.state.rooms.size(); ++position) {
                                    Packet room = (Packet)this.state.rooms.elementAt(position);
                                    this.state.activeMenu.addItem(0, room.getString(1), (byte)1, (new StringBuffer("(")).append(room.getInt(4)).append("/").append(room.getInt(3)).append(")").toString(), -1);
                                }

                                // A null label makes the separator item.
                                this.state.activeMenu.addItem(-1, null, (byte)1, null, -1);
                                this.state.activeMenu.addItem(-1, "Rum lain", (byte)1, null, 1);
                                this.state.activeMenu.addItem(-1, "Cari\'i", (byte)1, null, 2);
                                this.state.activeMenu.addItem(-1, "Maulah Rum", (byte)1, null, 3);
                            } else {
                                // With no rooms the message is shown and the method returns at
                                // once, so later packets in the batch are not handled.
                                if(this.state.activeMenu == null || this.state.activeMenu.getItemCount() == 0) {
                                    this.state.showMessage("Kada tahaga rum nya", ChatCanvas.pendingAction, "Takang", 7, ChatCanvas.pageId, 21);
                                    this.state.repaint();
                                    this.done = true;
                                    this.notify();
                                    // The repaint and notify above run first because this return
                                    // skips the end of the method.
                                    return;
                                }

                                // Field 1 is the page count; for example pageIndex 2 of 3 gives
                                // the title suffix "(2/3)".
                                this.state.activeMenu.title = (new StringBuffer("Kampung urang (")).append(this.state.pageIndex).append("/").append(packets[index].getByte(1).byteValue()).append(")").toString();
                                // A separator is added when at least one paging action follows;
                                // for page 2 of 3 both next (4) and previous (5) are added.
                                if(this.state.pageIndex < packets[index].getByte(1).byteValue() || this.state.pageIndex > 1) {
                                    this.state.activeMenu.addItem(-1, null, (byte)1, null, -1);
                                }

                                if(this.state.pageIndex < packets[index].getByte(1).byteValue()) {
                                    this.state.activeMenu.addItem(-1, "Tarus", (byte)1, null, 4);
                                }

                                if(this.state.pageIndex > 1) {
                                    this.state.activeMenu.addItem(-1, "Sabalum", this.state.pageIndex == 1?(byte)2:(byte)1, null, 5);
                                }
                            }

                            ChatCanvas.pageId = 10;
                            this.state.screenState = 7;
                            if(packets[index].getString(2) != null) {
                                this.state.showMessage(packets[index].getString(2), 43, "Info", this.state.screenState, ChatCanvas.pageId, 20);
                            }

                            this.done = true;
                            this.notify();
                        }
                        break;
                    // Types 708 and 755 list the people in a chat or room as ';'-terminated names
                    // in field 2. The pending action chooses the menu: 39 gives screen 30, 40
                    // gives 33, 41 gives 31 and 42 gives 35.
                    case 708:
                    case 755: {
                        this.state.alertMenu.stopProgress();
                        int start = 0;
                        // With any other pending action no new menu is made and the names go into
                        // the existing activeMenu.
                        if(ChatCanvas.pendingAction == 39) {
                            this.state.activeMenu = new MenuForm(this.state, 30, "Tinjaaak..", 0);
                            this.state.screenState = 30;
                        } else if(ChatCanvas.pendingAction == 40) {
                            this.state.activeMenu = new MenuForm(this.state, 33, "Buhan nya", 0);
                            this.state.screenState = 33;
                        } else if(ChatCanvas.pendingAction == 41) {
                            this.state.activeMenu = new MenuForm(this.state, 31, "Ba\'2\'an", 0);
                            this.state.screenState = 31;
                        } else if(ChatCanvas.pendingAction == 42) {
                            this.state.activeMenu = new MenuForm(this.state, 35, "Tambah Kontak", 0);
                            this.state.screenState = 35;
                        }

                        int end;
                        for(; packets[index].getString(2) != null && start < packets[index].getString(2).length(); start = end + 1) {
                            end = packets[index].getString(2).indexOf(";", start);
                            // On screen 35 the user's own name is left out, so the list shows only
                            // others.
                            if(!packets[index].getString(2).substring(start, end).equals(credentials[0]) || this.state.screenState != 35) {
                                // Names also listed in field 3 get the "(Datu)" marker
                                if(((new StringBuffer(";")).append(packets[index].getString(3))).append(";").toString().indexOf(((new StringBuffer(";")).append(packets[index].getString(2).substring(start, end))).append(";").toString()) != -1) {
                                    this.state.activeMenu.addItem(-1, packets[index].getString(2).substring(start, end), (byte)1, "(Datu)", -1);
                                } else {
                                    this.state.activeMenu.addItem(-1, packets[index].getString(2).substring(start, end), (byte)1, null, -1);
                                }
                            }
                        }

                        // Screen 35 with at most one name shows the empty-room message; screen 31
                        // gets two extra entry items.
                        if(this.state.screenState == 35 && this.state.activeMenu.getItemCount() <= 1) {
                            this.state.showMessage("Yuuuy.. Rum nya Kosong", ChatCanvas.pendingAction, "Takang", 0, ChatCanvas.pageId, 21);
                        } else if(this.state.screenState == 31) {
                            // This overload of addItem takes an int second argument; the two items
                            // give a place to type a user name.
                            this.state.activeMenu.addItem(-1, 0, "Enter Username", (byte)1);
                            this.state.activeMenu.addItem(-1, 1, null, (byte)1);
                        }

                        this.done = true;
                        this.notify();
                        break;
                    }
                    // Type 750 reports a chat change: it finishes a type-751 invite, or is shown
                    // with its second field when it arrives on its own.
                    case 750:
                        // Only a 751 request is finished here; after a 752 request the reply takes
                        // the unsolicited path.
                        if(request != null && request.type == 751 && (packets[index].id == request.id || packets[index].id <= 0)) {
                            this.state.alertMenu.stopProgress();
                            this.panel.showChangeResult(packets[index].getString(1), null);
                            this.done = true;
                            this.notify();
                        } else {
                            this.panel.showChangeResult(packets[index].getString(1), packets[index].getString(2));
                        }

                        // The screen is reset in both cases.
                        this.state.screenState = 0;
                        break;
                    // Type 902 carries the balance text in field 1, kept in ChatCanvas.balance and
                    // shown on page 20.
                    case 902:
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            this.state.alertMenu.stopProgress();
                            ChatCanvas.balance     = packets[index].getString(1);
                            this.state.form = new FormScreen(this.state, "Duit ku", 20, packets[index].getString(1));
                            ChatCanvas.pageId = 20;
                            this.state.screenState = 0;
                            this.done              = true;
                            this.notify();
                        }
                        break;
                    // Type 906 returns the stored IM settings. The packet is kept for
                    // sendImSettings, and a setup form is pre-filled for the current IM when both
                    // its name and password fields are present.
                    case 906:
                        if(request != null && (packets[index].id == request.id || packets[index].id <= 0)) {
                            this.state.settingsPacket = packets[index];
                            this.state.alertMenu.stopProgress();
                            // imType 85 reads fields 15 and 16, 86 reads 18 and 19, and 87 reads
                            // 21 and 22.
                            if(this.state.imType == 85) {
                                if(packets[index].getString(15) != null && packets[index].getString(16) != null) {
                                    this.state.form = new FormScreen(this.state, "MSN Setup", 22, "MSN");
                                    this.state.form.setCredentials(packets[index].getString(15), packets[index].getString(16));
                                }
                            } else if(this.state.imType == 86) {
                                if(packets[index].getString(18) != null && packets[index].getString(19) != null) {
                                    this.state.form = new FormScreen(this.state, "Atur Yahoo!", 22, "Yahoo!");
                                    this.state.form.setCredentials(packets[index].getString(18), packets[index].getString(19));
                                }
                            } else if(this.state.imType == 87 && packets[index].getString(21) != null && packets[index].getString(22) != null) {
                                this.state.form = new FormScreen(this.state, "AIM Setup", 22, "AIM");
                                this.state.form.setCredentials(packets[index].getString(21), packets[index].getString(22));
                            }

                            ChatCanvas.pageId = 22;
                            this.state.screenState = 0;
                            this.done              = true;
                            this.notify();
                        }
                    }
                }
            } else if(request != null) {
                // A null batch while a request is in flight is shown as an error to the user.
                this.state.alertMenu.stopProgress();
                this.state.showMessage("Q7X.........kuayam tiewas kada bagamat......kekekekekekekekekee", ChatCanvas.pendingAction, "Takang", this.state.alertMenu.parentState, ChatCanvas.pageId, 21);
            }

            // Every batch that does not return early ends with a repaint, so state changed above
            // becomes visible.
            this.state.repaint();
        }
    }

    /**
     * Shows the reason after the fixed text. The connection is closed and the saved mode restored
     * only while a session is active; otherwise only the message is shown.
     */
    public final void handleDisconnect(String reason) {
        this.state.showMessage((new StringBuffer("Takaluar.. Masukkah pulang beasa...")).append(reason).toString(), ChatCanvas.pendingAction, "Takang", -1, ChatCanvas.pageId, 21);
        // Before login completes, the connection is left for the run loop's error path to deal
        // with.
        if(this.sessionActive ) {
            if(this.connection != null) {
                this.connection.close();
                this.connection = null;
                Main.connectionType = ChatCanvas.loadSetting(10);
            }

            this.sessionActive  = false;
        }

        this.state.repaint();
    }

    /**
     * Loops forever, one request per pass: it picks the next packet or a keep-alive poll,
     * exchanges it, then handles the replies or the failure. Over TCP a null reply means the
     * answer comes later, so the loop waits on this object until done is set or the timeout
     * passes.
     */
    public final void run() {
        // Time of the last exchange, used to decide when the next keep-alive poll is due.
        long lastExchange = 0L;
        // Counts only passes that reach an exchange, because the idle branch continues before the
        // increment.
        short sequence = 0;

        while(true) {
            synchronized(this.pending) {
                if(this.pending.isEmpty()) {
                    // Idle: poll the server once the keep-alive interval has passed
                    if(!this.connected || System.currentTimeMillis() - lastExchange <= (Main.connectionType == Main.HTTP?5000:60000)) {
                        try {
                            this.pending.wait(1000L);
                        } catch(Exception e) {
                            ;
                        }
                        continue;
                    }

                    // An HTTP keep-alive sends a null request, so its replies arrive with no
                    // request in flight and are treated as unsolicited.
                    if(Main.connectionType == Main.HTTP) {
                        this.current = null;
                    } else if(Main.connectionType == Main.TCP) {
                        // A TCP keep-alive is a type-2 packet with a fresh id.
                        this.current = new Packet((short)2);
                        // For example, on the first exchange sequence is 0 and the id is 1; on the
                        // tenth, sequence 9 gives id 10.
                        this.current.id = (short)(sequence % 32767 + 1);
                    }
                } else {
                    this.current = (Packet)this.pending.firstElement();
                    // The queued packet gets its id only when sent, so ids follow the send order,
                    // not the order in which packets were queued.
                    this.current.id = (short)(sequence % 32767 + 1);
                    this.pending.removeElementAt(0);
                }
            }

            // Cleared before the exchange so a notify from an earlier request cannot end this
            // request's wait.
            this.done = false;
            try {
                // A failed connect becomes an exception, and the catch below shows it as an error
                // reply.
                if(!this.ensureConnected()) {
                    throw new Exception("DC...!!! Error..!! Ya kaini ne yang kada rami... hubungi gen wap.example.. ataw cek pulsa. kaluku habis");
                }

                // The timed wait below releases this monitor, so handlePackets or cancelRequest on
                // another thread can set done and notify.
                synchronized(this) {
                    Packet[] responses = this.connection.exchange(this.current);
                    lastExchange = System.currentTimeMillis();
                    // Over TCP a null result means the replies arrive later, so the loop waits for
                    // done.
                    if(Main.connectionType == Main.TCP && responses == null) {
                        try {
                            // The contact request (type 400) gets 90 s because its answer is a
                            // whole list; others get 60 s.
                            if (this.current.type == 400) {
                                this.wait(90000L);
                            }
                            else {
                                this.wait(60000L);
                            }
                        } catch(Exception e) {
                            ;
                        }

                        // If nothing set done within the timeout, a type-301 reply is built with
                        // the request type appended to its text. It ends the session and closes
                        // the connection.
                        if(!this.done) {
                            // handlePackets is entered while this thread already holds the
                            // monitor, which Java allows.
                            Packet timeout;
                            (timeout = new Packet((short)301)).addField(new PacketField(1, (new StringBuffer("Nyamankah takaluar. Hapuk Liur. Masuk Beasa")).append(this.current.type).toString()));

                            try {
                                this.handlePackets(new Packet[]{timeout});
                            } catch(Exception e) {
                                this.handleDisconnect(e.toString());
                            }
                        }
                    } else {
                        try {
                            this.handlePackets(responses);
                        } catch(Exception e) {
                            this.handleDisconnect(e.toString());
                        }
                    }
                }
            } catch(Exception e) {
                // Any exception from connecting or exchanging is turned into a type-0 error with
                // the exception message in field 2, so the user sees it against the current
                // request.
                Packet failure;
                (failure = new Packet((short)0)).addField(new PacketField(2, e.getMessage()));

                try {
                    // If handling the error itself throws, the original exception text is shown
                    // through handleDisconnect instead.
                    this.handlePackets(new Packet[]{failure});
                } catch(Exception inner) {
                    this.handleDisconnect(e.toString());
                }
            }

            // Advanced after every exchange, whether it succeeded, timed out or failed, so the
            // next request gets a new id.
            ++sequence;
        }
    }
}
