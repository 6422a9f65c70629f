/*
 * Keeps the contact list in static fields that every instance shares, so constructing a registry
 * clears the list for all of them. Every edit ends in updated, which moves the selection off an
 * entry that is gone or hidden, refreshes entryCount and sets the changed flag that paint clears
 * again. Moving the selection and painting both skip contacts of collapsed groups through
 * isVisible and step. Each instance keeps its own topIndex window, which paint scrolls so the
 * selection stays on screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The contact list, kept in the order it is shown: the chat-room lobby, then each group followed
 * by its contacts. A collapsed group hides its contacts from view and from moving, but they keep
 * their places, so indexes cover every entry.
 */
public final class ContactRegistry
{
  /**
   * Shared by every instance, since the field is static; after clear, index 0 holds the lobby.
   */
  private static Vector entries = new Vector();
  private static int selectedIndex = 0;
  /**
   * Set by clear and by every edit, and cleared once paint has drawn the list.
   */
  private static boolean changed = false;

  public static int entryCount = 0;

  private ChatCanvas owner;
  /**
   * Index of the first entry drawn; unlike the list, each instance keeps its own.
   */
  private int topIndex = 0;

  public ContactRegistry(ChatCanvas owner)
  {
    this.owner = owner;
    // Resets the shared static list, so a second registry wipes what the first one held.
    clear();
  }

  public static Buddy getEntry(int index)
  {
    return (Buddy)entries.elementAt(index);
  }

  public static int getSelectedIndex()
  {
    return selectedIndex;
  }

  public static void setChanged(boolean value)
  {
    changed = value;
  }

  /**
   * Leaves only the lobby entry.
   */
  public static synchronized void clear()
  {
    entries.removeAllElements();
    // With kind 3 and groupId -1 this entry is neither a group nor a contact; getGroupOf stops its
    // search here, so contacts above the first group belong to none.
    Buddy lobby = new Buddy("Kampung urang", -1, false, 0);
    lobby.kind = 3;
    entries.addElement(lobby);
    selectedIndex = 0;
    entryCount = entries.size();
    changed = true;
  }

  public synchronized Vector getGroups()
  {
    Vector groups = new Vector();
    for (int i = 0; i < entries.size(); i++) {
      if (getEntry(i).kind == 0) {
        groups.addElement(getEntry(i));
      }
    }
    return groups;
  }

  /**
   * A group goes last; a contact goes after the last entry of its group, which counts it. select
   * moves the selection onto it, where the user's own request added it.
   */
  public synchronized void addBuddy(Buddy buddy, boolean select, boolean unused)
  {
    int position = entries.size();
    if (buddy.kind == 1) {
      // Finds the group entry by groupId; a contact whose group is absent goes at the end, and no
      // member count changes.
      int group = indexOfBuddy(buddy.groupId);
      if (group != -1) {
        getEntry(group).memberCount += 1;
        // Stops at the first non-contact after the group, which is the next group or the end.
        // Example: a group at 2 with contacts at 3 and 4 puts the new contact at 5.
        for (position = group + 1; (position < entries.size()) && (getEntry(position).kind == 1); position++) {
        }
      }
    }
    entries.insertElementAt(buddy, position);
    // Keeps the selection on the same entry once the later entries shift down by one: with 5
    // selected, an insert at 3 makes the selection 6.
    if (position <= selectedIndex) {
      selectedIndex++;
    }
    if (select) {
      // The group opens first so the new contact is visible; otherwise updated would move the
      // selection off it.
      if ((buddy.kind == 1) && (getGroupOf(position) != null)) {
        getGroupOf(position).collapsed = false;
      }
      selectedIndex = position;
    }
    updated();
  }

  /**
   * Drops the entry and answers whether it was in the list.
   */
  public synchronized boolean hasBuddy(Buddy buddy)
  {
    int position = entries.indexOf(buddy);
    if (position == -1) {
      return false;
    }
    // Looked up before removal, while the entry still sits under its group.
    Buddy group = getGroupOf(position);
    if ((buddy.kind == 1) && (group != null)) {
      group.memberCount -= 1;
    }
    entries.removeElementAt(position);
    // Selected 5 and removing 3 gives 4, the same entry; removing the selected entry itself moves
    // the selection to the entry above.
    if (selectedIndex >= position) {
      selectedIndex = Math.max(0, selectedIndex - 1);
    }
    updated();
    return true;
  }

  public synchronized int indexOfId(int contactId)
  {
    for (int i = 0; i < entries.size(); i++) {
      // The kind check keeps groups and the lobby, whose contactId stays 0, from matching.
      if ((getEntry(i).kind == 1) && (getEntry(i).contactId == contactId)) {
        return i;
      }
    }
    return -1;
  }

  public synchronized int indexOfBuddy(int groupId)
  {
    for (int i = 0; i < entries.size(); i++) {
      if ((getEntry(i).kind == 0) && (getEntry(i).groupId == groupId)) {
        return i;
      }
    }
    return -1;
  }

  public synchronized void selectGroup(int index)
  {
    if ((index >= 0) && (index < entries.size())) {
      selectedIndex = index;
      updated();
    }
  }

  /**
   * The new name of the selected group.
   */
  public synchronized void setStatus(String name)
  {
    // Only a group is renamed; on any other selection the call changes nothing but still marks the
    // list changed.
    if (getEntry(selectedIndex).kind == 0) {
      getEntry(selectedIndex).groupName = name;
    }
    updated();
  }

  /**
   * The IM (1 MSN, 2 Yahoo!, 3 AIM) went down: its addresses go offline.
   */
  public synchronized void setService(int service)
  {
    for (int i = 0; i < entries.size(); i++) {
      Buddy b = getEntry(i);
      if (service == 1)
        b.msnStatus = 99;
      else if (service == 2)
        b.yahooStatus = 99;
      else if (service == 3)
        b.aimStatus = 99;
      // Groups and the lobby have no addresses, so updatePresence leaves their presence as it is.
      b.updatePresence();
    }
    updated();
  }

  /**
   * New statuses for one contact's addresses; -1 leaves one unchanged.
   */
  public synchronized void updateRecord(int contactId, int usernameStatus, int msnStatus, int yahooStatus, int aimStatus)
  {
    int i = indexOfId(contactId);
    if (i == -1) {
      return;
    }
    Buddy b = getEntry(i);
    if (usernameStatus != -1)
      b.usernameStatus = usernameStatus;
    if (msnStatus != -1)
      b.msnStatus = msnStatus;
    if (yahooStatus != -1)
      b.yahooStatus = yahooStatus;
    if (aimStatus != -1)
      b.aimStatus = aimStatus;
    b.updatePresence();
    updated();
  }

  public synchronized void setCollapsed(boolean value, int index)
  {
    getEntry(index).collapsed = value;
    updated();
  }

  private Buddy getGroupOf(int index)
  {
    // Walks back to the nearest group; reaching the lobby first means the entry belongs to no
    // group. On a group's own index it answers that group.
    for (int i = index; i >= 0; i--) {
      if (getEntry(i).kind == 0) {
        return getEntry(i);
      }
      if (getEntry(i).kind == 3) {
        return null;
      }
    }
    return null;
  }

  private boolean isVisible(int index)
  {
    // Groups and the lobby always show; a contact is hidden only under a collapsed group.
    return (getEntry(index).kind != 1) || (getGroupOf(index) == null) || (!getGroupOf(index).collapsed);
  }

  private int step(int from, int direction, int count)
  {
    int index = from;
    // Counts only visible entries and stops at either end, so it answers the last visible entry
    // reached, or from when none lies that way. Example: from 2 moving down by 1, with 3 and 4
    // hidden, gives 5.
    for (int i = index + direction; (count > 0) && (i >= 0) && (i < entries.size()); i += direction) {
      if (isVisible(i)) {
        index = i;
        count--;
      }
    }
    return index;
  }

  private int pageRows()
  {
    return Math.max(1, (ChatCanvas.bodyHeight - 2 * ChatCanvas.padding) / rowHeight());
  }

  private int rowHeight()
  {
    return this.owner.fontHeight + 4;
  }

  public synchronized void moveUp()
  {
    selectedIndex = step(selectedIndex, -1, 1);
  }

  public synchronized void moveDown()
  {
    selectedIndex = step(selectedIndex, 1, 1);
  }

  public synchronized void pageUp()
  {
    selectedIndex = step(selectedIndex, -1, pageRows());
  }

  public synchronized void pageDown()
  {
    selectedIndex = step(selectedIndex, 1, pageRows());
  }

  public synchronized void jumpToTop()
  {
    selectedIndex = 0;
  }

  public synchronized void jumpToBottom()
  {
    // A count as large as the list always reaches the last visible entry.
    selectedIndex = step(selectedIndex, 1, entries.size());
  }

  private void updated()
  {
    // A selection past the end is clamped to the last index and then moved back one visible entry;
    // a hidden selection moves to the visible entry above it, and stays put when there is none.
    if ((selectedIndex >= entries.size()) || (!isVisible(selectedIndex))) {
      selectedIndex = step(Math.min(selectedIndex, entries.size() - 1), -1, 1);
    }
    entryCount = entries.size();
    changed = true;
  }

  public synchronized void paint(Graphics g)
  {
    int rh = rowHeight();
    int top = ChatCanvas.headerHeight + ChatCanvas.padding;
    // Keeps the selection in view: the window moves by as many visible rows as it must.
    if (selectedIndex < this.topIndex) {
      this.topIndex = selectedIndex;
    }
    int shown = 0;
    // Counts the visible rows between the window top and the selection.
    for (int i = this.topIndex; i < selectedIndex; i++) {
      if (isVisible(i))
        shown++;
    }
    if (shown >= pageRows()) {
      // Puts the selection on the last row by starting the window pageRows - 1 visible entries
      // above it. Example: with 5 rows and the selection 7 visible rows down, the top moves to 4
      // visible rows above the selection.
      this.topIndex = step(selectedIndex, -1, pageRows() - 1);
    }
    g.setFont(ChatCanvas.measureGraphics.getFont());
    int y = top;
    // Hidden entries are skipped without using a row, so the window holds as many visible entries
    // as fit the body height.
    for (int i = this.topIndex; (i < entries.size()) && (y < top + ChatCanvas.bodyHeight); i++) {
      if (!isVisible(i)) {
        continue;
      }
      Buddy b = getEntry(i);
      if (i == selectedIndex) {
        g.setColor(251, 202, 106);
        g.fillRect(ChatCanvas.padding, y, ChatCanvas.screenWidth - 2 * ChatCanvas.padding, rh);
      }
      String text;
      int x = ChatCanvas.padding + 3;
      if (b.kind == 1) {
        // presence dot: green online, amber away or busy, grey offline
        if (b.presence == 1)
          g.setColor(0, 160, 0);
        else if (b.presence == 99)
          g.setColor(160, 160, 160);
        else
          g.setColor(230, 150, 0);
        // The 6-pixel dot sits in the gap left of the name, and the name then starts 18 pixels
        // further right.
        g.fillArc(x + 8, y + rh / 2 - 3, 6, 6, 0, 360);
        x += 18;
        text = b.displayName != null ? b.displayName : b.address != null ? b.address : "";
      } else if (b.kind == 0) {
        text = new StringBuffer().append(b.collapsed ? "+ " : "- ").append(b.groupName).append(" (").append(b.memberCount).append(")").toString();
      } else {
        text = b.groupName;
      }
      g.setColor(0, 0, 0);
      g.drawString(ChatCanvas.fitText(text, ChatCanvas.screenWidth - x - 2 * ChatCanvas.padding, g), x, y + 2, Graphics.TOP | Graphics.LEFT);
      y += rh;
    }
    changed = false;
  }
}
