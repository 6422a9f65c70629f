package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The tabs of the list and chat pages: the contact list (currentIndex -1, page 10) and the open
 * chats (page 6), and the header above them.
 */
public final class ContactPanel
{
  public int currentIndex = -1;

  private ChatCanvas owner;
  private ContactRegistry registry;
  private Vector chats = new Vector();

  public ContactPanel(ChatCanvas owner, ContactRegistry registry)
  {
    this.owner = owner;
    this.registry = registry;
  }

  public synchronized AccountForm getChat(int index)
  {
    return (AccountForm)this.chats.elementAt(index);
  }

  /**
   * Shows tab index: -1 is the list.
   */
  public synchronized void setSelected(int index)
  {
    this.currentIndex = index;
    ChatCanvas.pageId = index == -1 ? 10 : 6;
  }

  /**
   * Finds the one-to-one chat with buddy on protocol, or makes it, and shows it.
   */
  public synchronized void openChat(Buddy buddy, int protocol, int chatType)
  {
    int index = findChat(buddy.contactId > 0 ? buddy.contactId : -1, addressOf(buddy, protocol), protocol, chatType, null);
    if (index == -1) {
      this.chats.addElement(new AccountForm(buddy, protocol, chatType, null, buddy.displayName != null ? buddy.displayName : addressOf(buddy, protocol)));
      index = this.chats.size() - 1;
    }
    this.owner.screenState = 0;
    setSelected(index);
  }

  private static String addressOf(Buddy buddy, int protocol)
  {
    switch (protocol) {
    case 4:
      return buddy.msnName;
    case 5:
      return buddy.aimName;
    case 6:
      return buddy.yahooName;
    default:
      return buddy.username;
    }
  }

  /**
   * Group chats and rooms match by session, one-to-one chats by contact id, else by address on
   * the same protocol.
   */
  private int findChat(int contactId, String address, int protocol, int chatType, String sessionId)
  {
    for (int i = 0; i < this.chats.size(); i++) {
      AccountForm chat = getChat(i);
      if ((chatType == 2) || (chatType == 3)) {
        if ((chat.sessionId != null) && (chat.sessionId.equals(sessionId)))
          return i;
      } else if ((chat.chatType == 1) && (chat.protocol == protocol)) {
        if ((contactId != -1) && (chat.getContactId() == contactId))
          return i;
        if ((address != null) && (address.equals(chat.getAddress())))
          return i;
      }
    }
    return -1;
  }

  public synchronized void closeCurrentChat()
  {
    if (this.currentIndex != -1) {
      this.chats.removeElementAt(this.currentIndex);
    }
    setSelected(-1);
  }

  /**
   * The room or group chat just left closes.
   */
  public synchronized void reset()
  {
    if ((this.currentIndex != -1) && (getChat(this.currentIndex).chatType != 1)) {
      closeCurrentChat();
    }
  }

  /**
   * Moves one tab left (1) or right (2), round from the last chat to the list.
   */
  public synchronized void switchTab(int direction)
  {
    int count = this.chats.size() + 1;
    int position = this.currentIndex + 1;
    position = direction == 1 ? (position + count - 1) % count : (position + 1) % count;
    setSelected(position - 1);
  }

  /**
   * kind 1 is an incoming line, kind 2 an error about a line sent. A line for a chat that is not
   * open opens it, in view when the user is on the list or a chat.
   */
  public synchronized void showResult(int kind, int contactId, String text, int protocol, String username, String sender, int chatType, String sessionId)
  {
    int index = findChat(contactId, username, protocol, chatType, sessionId);
    if (index == -1) {
      AccountForm chat;
      if ((chatType == 2) || (chatType == 3)) {
        chat = new AccountForm(null, protocol, chatType, sessionId, sessionId);
      } else {
        Buddy buddy;
        if ((contactId != -1) && (this.registry.indexOfId(contactId) != -1)) {
          buddy = ContactRegistry.getEntry(this.registry.indexOfId(contactId));
        } else {
          buddy = new Buddy(username, 1, 1, 0);
          // ChatCanvas sends a stranger's replies to getUsername() on the tab's protocol.
          buddy.setField(57, username);
          buddy.setField(protocol == 4 ? 59 : protocol == 5 ? 77 : protocol == 6 ? 75 : 57, username);
        }
        chat = new AccountForm(buddy, protocol, chatType, null, buddy.displayName != null ? buddy.displayName : username);
      }
      this.chats.addElement(chat);
      index = this.chats.size() - 1;
      if (((ChatCanvas.pageId == 10) || (ChatCanvas.pageId == 6)) && (this.owner.screenState == 0)) {
        setSelected(index);
      }
    }
    getChat(index).addMessage(kind, sender, text);
  }

  /**
   * A group chat opened: by our own request (inviter null), shown at once, or by an invitation.
   */
  public synchronized void showChangeResult(String sessionId, String inviter)
  {
    int index = findChat(-1, null, 1, 2, sessionId);
    if (index == -1) {
      this.chats.addElement(new AccountForm(null, 1, 2, sessionId, "Group chat"));
      index = this.chats.size() - 1;
    }
    if ((inviter == null) || (((ChatCanvas.pageId == 10) || (ChatCanvas.pageId == 6)) && (this.owner.screenState == 0))) {
      setSelected(index);
    }
  }

  public synchronized void paintHeader(Graphics g)
  {
    g.setFont(ChatCanvas.measureGraphics.getFont());
    g.setColor(170, 204, 238);
    g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.headerHeight);
    String text = this.currentIndex == -1 ? String.valueOf(ChatClient.credentials[0]) : getChat(this.currentIndex).title;
    String tabs = new StringBuffer().append(this.currentIndex + 2).append("/").append(this.chats.size() + 1).toString();
    g.setColor(0, 0, 0);
    g.drawString(tabs, ChatCanvas.screenWidth - 14, 2, Graphics.TOP | Graphics.RIGHT);
    g.drawString(ChatCanvas.fitText(text, ChatCanvas.screenWidth - 24 - g.getFont().stringWidth(tabs), g), 3, 2, Graphics.TOP | Graphics.LEFT);
    // A square at the right blinks while a request is pending.
    if ((this.owner.busy) && (this.owner.cursorBlink)) {
      g.setColor(229, 151, 0);
      g.fillRect(ChatCanvas.screenWidth - 10, ChatCanvas.headerHeight / 2 - 3, 6, 6);
    }
  }

  /**
   * ChatCanvas.storePanelValue hands values here; no tab keeps one.
   */
  public void update(int key, int value)
  {
  }
}
