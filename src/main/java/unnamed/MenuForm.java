/*
 * Builds and draws a centred overlay from a list of items and a block of wrapped body text, and
 * recomputes its size through layout after every change. Selection skips separators, scrolls a
 * window of items below the body text, and falls back to index 0 when no selectable item is found
 * in that direction. startProgress and stopProgress pair one busy count on the owner with the
 * inProgress flag, which also darkens the title bar on blinks. Every public method is synchronized
 * on the overlay, so edits and painting do not interleave.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The overlay drawn over a page: a menu, alert, notice, warning or confirmation. kind is the
 * screenState that shows it and parentState the state Back returns to. Items have an id, a label
 * (null is a separator, never selected), a type (2 is disabled), a right-hand extra text and a
 * value. Alerts, notices, warnings and confirmations show wrapped body text instead.
 */
public final class MenuForm
{
  public int kind;
  public String title;
  public int parentState;
  public int selectedIndex = 0;
  public int width;
  public int height;

  private ChatCanvas owner;
  private Vector items = new Vector();
  private Vector lines = new Vector();
  /**
   * Index of the first item drawn; the body text lines always show in full above the items.
   */
  private int topIndex = 0;
  private boolean inProgress = false;

  public MenuForm(ChatCanvas owner, int kind, String title, int parentState)
  {
    this.owner = owner;
    this.kind = kind;
    this.title = title;
    this.parentState = parentState;
    // Sets width and height even before any item or text is added.
    layout();
  }

  private static final class Item
  {
    int id;
    String label;
    byte type;
    String extra;
    int value;

    Item(int id, String label, byte type, String extra, int value)
    {
      this.id = id; this.label = label; this.type = type; this.extra = extra; this.value = value;
    }
  }

  public final synchronized void addItem(int id, String label, byte type, String extra, int value)
  {
    this.items.addElement(new Item(id, label, type, extra, value));
    layout();
  }

  /**
   * Inserts at position, so later items move down one.
   */
  public final synchronized void addItem(int id, int position, String label, byte type)
  {
    // An item added this way has no extra text and value -1.
    this.items.insertElementAt(new Item(id, label, type, null, -1), position);
    layout();
  }

  public final synchronized void setItem(int index, int id, String label, byte type, String extra, int value)
  {
    this.items.setElementAt(new Item(id, label, type, extra, value), index);
    layout();
  }

  public final synchronized int getItemCount()
  {
    return this.items.size();
  }

  private Item item(int index)
  {
    return (Item)this.items.elementAt(index);
  }

  public final synchronized String getLabel(int index)
  {
    return item(index).label;
  }

  public final synchronized int getValue(int index)
  {
    return item(index).value;
  }

  public final synchronized int getId(int index)
  {
    return item(index).id;
  }

  public final synchronized boolean isDisabled(int index)
  {
    // Out-of-range indexes, separators and type 2 items all count as disabled, so callers can test
    // a selection without checking bounds.
    return (index < 0) || (index >= this.items.size()) || (item(index).label == null) || (item(index).type == 2);
  }

  public final synchronized void resetSelection()
  {
    this.selectedIndex = 0;
    this.topIndex = 0;
    skipSeparators(1);
  }

  public final synchronized void selectNext()
  {
    // Skips separators only, so a disabled item can still be selected; when there is no later
    // item, the selection stays where it is.
    for (int i = this.selectedIndex + 1; i < this.items.size(); i++) {
      if (item(i).label != null) {
        this.selectedIndex = i;
        break;
      }
    }
    scrollToSelection();
  }

  public final synchronized void selectPrevious()
  {
    for (int i = this.selectedIndex - 1; i >= 0; i--) {
      if (item(i).label != null) {
        this.selectedIndex = i;
        break;
      }
    }
    scrollToSelection();
  }

  /**
   * Replaces the body text, wrapped to the overlay's width.
   */
  public final synchronized void setText(String text)
  {
    this.lines.removeAllElements();
    addLine(text);
  }

  public final synchronized void addLine(String text)
  {
    if (text == null) {
      text = "";
    }
    Font font = ChatCanvas.measureGraphics.getFont();
    // The wrap width is 24 pixels less than the screen width, a little narrower than the overlay.
    int maxWidth = ChatCanvas.screenWidth - 24;
    int start = 0;
    while (start < text.length()) {
      // Each line takes at least one character, so the loop always moves on; a word wider than the
      // line is cut in the middle.
      int end = start + 1;
      int lastSpace = -1;
      while ((end < text.length()) && (font.substringWidth(text, start, end + 1 - start) <= maxWidth)) {
        if (text.charAt(end) == ' ') {
          lastSpace = end;
        }
        end++;
      }
      // Breaks at the last space that fitted, unless the text ended or no space lay past start.
      // Example: "see you soon", with room for "see you so", ends the line at "see you".
      if ((end < text.length()) && (lastSpace > start)) {
        end = lastSpace;
      }
      this.lines.addElement(text.substring(start, end).trim());
      start = end;
      // Spaces at the break are dropped, so the next line does not start with one.
      while ((start < text.length()) && (text.charAt(start) == ' ')) {
        start++;
      }
    }
    // Body lines add height, so the overlay is resized.
    layout();
  }

  /**
   * The owner's busy count makes the header blink while the request is pending. A second stop
   * does nothing, so each start is matched once.
   */
  public final synchronized void startProgress()
  {
    if (!this.inProgress) {
      this.inProgress = true;
      this.owner.beginBusy();
    }
  }

  public final synchronized void stopProgress()
  {
    if (this.inProgress) {
      this.inProgress = false;
      this.owner.endBusy();
    }
  }

  private void skipSeparators(int step)
  {
    // Moves past separators in the given direction; running off either end falls back to index 0,
    // which may itself be a separator.
    while ((this.selectedIndex >= 0) && (this.selectedIndex < this.items.size()) && (item(this.selectedIndex).label == null)) {
      this.selectedIndex += step;
    }
    if ((this.selectedIndex < 0) || (this.selectedIndex >= this.items.size())) {
      this.selectedIndex = 0;
    }
  }

  private int lineHeight()
  {
    return ChatCanvas.measureGraphics.getFont().getHeight() + 2;
  }

  private int visibleRows()
  {
    // Rows left for items after the title, the 4-pixel margin and the body text, at least 1.
    // Example: height 116 with line height 14 and 3 body lines gives (116 - 14 - 4 - 42) / 14 = 4.
    return Math.max(1, (this.height - lineHeight() - 4 - this.lines.size() * lineHeight()) / lineHeight());
  }

  private void scrollToSelection()
  {
    if (this.selectedIndex < this.topIndex) {
      this.topIndex = this.selectedIndex;
    } else if (this.selectedIndex >= this.topIndex + visibleRows()) {
      // Scrolls only as far as needed to put the selection on the last visible row.
      this.topIndex = this.selectedIndex - visibleRows() + 1;
    }
  }

  private void layout()
  {
    // An edit can leave the selection past the end or on a separator, so it moves forward, or back
    // to 0.
    if ((this.selectedIndex >= this.items.size()) || (item(this.selectedIndex).label == null)) {
      skipSeparators(1);
    }
    this.width = ChatCanvas.screenWidth - 16;
    // One line each for the title, every body line and every item, plus 4 pixels, capped 8 pixels
    // short of the body. Example: line height 14 with 3 lines and 4 items gives 14 * 8 + 4 = 116.
    int wanted = lineHeight() * (1 + this.lines.size() + this.items.size()) + 4;
    this.height = Math.min(wanted, ChatCanvas.bodyHeight - 8);
  }

  public final synchronized void paint(Graphics g)
  {
    int x = (ChatCanvas.screenWidth - this.width) / 2;
    // Centred in the body area below the header.
    int y = (ChatCanvas.bodyHeight - this.height) / 2 + ChatCanvas.headerHeight;
    int lh = lineHeight();
    g.setFont(ChatCanvas.measureGraphics.getFont());
    g.setColor(255, 255, 255);
    g.fillRect(x, y, this.width, this.height);
    // The title bar darkens on every other blink while this overlay's request is pending.
    if ((this.inProgress) && (this.owner.cursorBlink))
      g.setColor(51, 85, 153);
    else
      g.setColor(142, 179, 231);
    g.fillRect(x, y, this.width, lh);
    g.setColor(0, 0, 0);
    g.drawString(ChatCanvas.fitText(this.title == null ? "" : this.title, this.width - 4, g), x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
    int row = y + lh + 2;
    for (int i = 0; i < this.lines.size(); i++) {
      g.drawString((String)this.lines.elementAt(i), x + 4, row, Graphics.TOP | Graphics.LEFT);
      row += lh;
    }
    // Only the item window is drawn; items beyond the height stay hidden until the selection
    // scrolls to them.
    int last = Math.min(this.items.size(), this.topIndex + visibleRows());
    for (int i = this.topIndex; i < last; i++) {
      Item it = item(i);
      if (it.label == null) {
        g.setColor(160, 160, 160);
        g.drawLine(x + 4, row + lh / 2, x + this.width - 5, row + lh / 2);
      } else {
        if (i == this.selectedIndex) {
          g.setColor(251, 202, 106);
          g.fillRect(x + 1, row, this.width - 2, lh);
        }
        g.setColor(it.type == 2 ? 160 : 0, it.type == 2 ? 160 : 0, it.type == 2 ? 160 : 0);
        // The label is fitted to the width left after the right-aligned extra text and its 4-pixel
        // gap.
        int extraWidth = it.extra == null ? 0 : g.getFont().stringWidth(it.extra) + 4;
        g.drawString(ChatCanvas.fitText(it.label, this.width - 8 - extraWidth, g), x + 4, row + 1, Graphics.TOP | Graphics.LEFT);
        if (it.extra != null) {
          g.drawString(it.extra, x + this.width - 4, row + 1, Graphics.TOP | Graphics.RIGHT);
        }
      }
      row += lh;
    }
    g.setColor(51, 85, 153);
    g.drawRect(x, y, this.width - 1, this.height - 1);
  }
}
