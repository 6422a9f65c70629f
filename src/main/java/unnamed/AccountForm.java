package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One chat tab. chatType is 1 one-to-one, 2 group chat, 3 room; protocol is 1 the own network, 4
 * MSN, 5 AIM, 6 Yahoo!. Group chats and rooms are known by sessionId, one-to-one chats by their
 * contact.
 */
public final class AccountForm
{
  public int chatType;
  public int protocol;
  public String sessionId;
  public String title;

  private Buddy buddy;
  /** Wrapped lines, each a String[] of kind and text. */
  private Vector lines = new Vector();
  private int topLine = 0;

  public AccountForm(Buddy buddy, int protocol, int chatType, String sessionId, String title)
  {
    this.buddy = buddy;
    this.protocol = protocol;
    this.chatType = chatType;
    this.sessionId = sessionId;
    this.title = title;
  }

  public int getContactId()
  {
    return (this.buddy != null) && (this.buddy.contactId > 0) ? this.buddy.contactId : -1;
  }

  public String getUsername()
  {
    return this.buddy == null ? null : this.buddy.username;
  }

  public String getMsnName()
  {
    return this.buddy == null ? null : this.buddy.msnName;
  }

  public String getYahooName()
  {
    return this.buddy == null ? null : this.buddy.yahooName;
  }

  public String getAimName()
  {
    return this.buddy == null ? null : this.buddy.aimName;
  }

  /**
   * The address this chat reaches the contact on.
   */
  String getAddress()
  {
    switch (this.protocol) {
    case 4:
      return getMsnName();
    case 5:
      return getAimName();
    case 6:
      return getYahooName();
    default:
      return getUsername();
    }
  }

  /**
   * kind 0 is our own line, 1 an incoming one, 2 an error about a line sent. The view follows the
   * newest line unless the user has scrolled up.
   */
  public synchronized void addMessage(int kind, String sender, String text)
  {
    boolean atBottom = this.topLine >= this.lines.size() - rows();
    String line = sender == null ? String.valueOf(text) : new StringBuffer().append(sender).append(": ").append(text).toString();
    Font font = ChatCanvas.measureGraphics.getFont();
    int maxWidth = ChatCanvas.screenWidth - 2 * ChatCanvas.padding - 6;
    int start = 0;
    while (start < line.length()) {
      int end = start + 1;
      while ((end < line.length()) && (font.substringWidth(line, start, end + 1 - start) <= maxWidth)) {
        end++;
      }
      this.lines.addElement(new String[] { String.valueOf(kind), line.substring(start, end) });
      start = end;
    }
    if (atBottom) {
      this.topLine = Math.max(0, this.lines.size() - rows());
    }
  }

  private int rowHeight()
  {
    return ChatCanvas.measureGraphics.getFont().getHeight() + 1;
  }

  private int rows()
  {
    return Math.max(1, (ChatCanvas.bodyHeight - 2 * ChatCanvas.padding - 4) / rowHeight());
  }

  public synchronized boolean scrollUp()
  {
    if (this.topLine > 0) {
      this.topLine--;
      return true;
    }
    return false;
  }

  public synchronized boolean scrollDown()
  {
    if (this.topLine < this.lines.size() - rows()) {
      this.topLine++;
      return true;
    }
    return false;
  }

  public synchronized void paint(Graphics g)
  {
    g.setFont(ChatCanvas.measureGraphics.getFont());
    int y = ChatCanvas.headerHeight + ChatCanvas.padding + 2;
    int last = Math.min(this.lines.size(), this.topLine + rows());
    for (int i = this.topLine; i < last; i++) {
      String[] line = (String[])this.lines.elementAt(i);
      // own lines blue, incoming black, errors red
      if (line[0].equals("0"))
        g.setColor(0, 0, 160);
      else if (line[0].equals("2"))
        g.setColor(200, 0, 0);
      else
        g.setColor(0, 0, 0);
      g.drawString(line[1], ChatCanvas.padding + 3, y, Graphics.TOP | Graphics.LEFT);
      y += rowHeight();
    }
  }
}
