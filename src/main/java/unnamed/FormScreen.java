/*
 * Builds and draws a scrollable form of labels, text fields, masked fields, spacers, buttons and
 * tick boxes, whose contents depend on the form type given to the constructor. All items sit in
 * one vector in display order, and an item's position in it is what selection and scrolling work
 * with. The constructor fills the vector through the add helpers, measures which items fit on
 * screen and picks a first selection. The key-driven methods then move selectedIndex and the
 * topIndex/bottomIndex window and set paintMode, which paint reads to lay the items out from the
 * top or from the bottom. The height each item type uses is counted in remainingAfterItem and
 * again in the draw helpers, so the two must match.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormScreen
{
	/**
	 * Shared layout heights. They are static, so the static draw helpers can read them, and every
	 * new FormScreen sets them again from the current font.
	 */
	public static int titleHeight;
	public static int bottomBarHeight;
	/**
	 * Height in pixels of a type 4 spacer item.
	 */
	public static int spacerHeight = 3;
	public static int labelHeight;
	public static int rowHeight;
	public static int checkboxHeight;

	/**
	 * X position of labels and fields. Check items and buttons are drawn two pixels further in.
	 */
	public static int leftMargin = 4;

	/**
	 * Maximum text width of a wrapped label line. It uses screenWidth as it stands when the form
	 * is created.
	 */
	private int itemWidth = ChatCanvas.screenWidth - 6;
	/**
	 * Width of a drawn text field box, 20 pixels narrower than a label line.
	 */
	private int fieldWidth = itemWidth - 20;

	private ChatCanvas owner;

	/**
	 * FormItem objects in display order. Every index-based method below works on positions in this
	 * vector.
	 */
	private Vector items = new Vector();

	public String title;
	/**
	 * Chooses which items the constructor builds and how the first selection is made. paint also
	 * checks it to draw the centred image of form 42.
	 */
	public int formType;

	/**
	 * Index of the highlighted item. It should point at a field, a button or the first line of a
	 * check item.
	 */
	public int selectedIndex = 0;

	/**
	 * Index of the first visible item. It is used when paintMode is 0.
	 */
	private int topIndex = 0;
	/**
	 * Index of the last visible item. It is used when paintMode is 1.
	 */
	private int bottomIndex = 0;

	/**
	 * 0 lays items downward from topIndex under the title; 1 lays them upward from bottomIndex.
	 */
	private int paintMode = 0;
		/**
		 * Sets the shared heights, appends the items for formType, fits the first window from the
		 * top and then selects a starting item. A formType that matches no case builds an empty
		 * form.
		 */
		public FormScreen(ChatCanvas owner, String title, int formType, String param) {
			this.owner = owner;
			this.title = title;
			this.formType = formType;
			// With a 12-pixel font, the title, row, label and checkbox heights become 14 and the
			// button height becomes 16.
			checkboxHeight = rowHeight = labelHeight = titleHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
			bottomBarHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4;
			// Item types used here: 0 text field, 1 masked field, 2 label, 4 spacer, 5 button, 6
			// check item line.
			switch (formType) {
				case 1:
					addWrappedText(new StringBuffer().append("Ver: ").append(Main.version).toString());
					addWrappedText("WWW.forum.example");
					addWrappedText("Ampoen gH4w1e: J0N.D03");
					// Type 4 items only add vertical space and can never be selected.
					items.addElement(new FormItem(this, false, null, 4, null));
					addWrappedText("Copyright 2006 Example Pty Ltd.");
					break;
				case 3:
					addWrappedText("Type of Contact:");
					// Type 5 items are buttons drawn with their label as the caption.
					items.addElement(new FormItem(this, false, null, 5, "GIANT"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Nomor HP"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "MSN"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Yahoo!"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "AIM"));
					break;
				case 4:
					addLabeledField("mig33 Username", param);
					addWrappedToggleText("Share my mobile number", false, "Share Mobile");
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "b1s t0"));
					break;
				case 5:
					addWrappedText("Username");
					addWrappedText(ChatClient.credentials[0]);
					items.addElement(new FormItem(this, false, null, 4, null));
					addWrappedText("Current Password");
					// Unlike addLabeledField, this adds a bare field. Its label "Password" is only
					// used as a key by getLabel and setCredentials, while the visible caption is
					// the wrapped text above it.
					items.addElement(new FormItem(this, false, null, 0, "Password"));
					items.addElement(new FormItem(this, false, null, 4, null));
					addLabeledField("New Password", null);
					items.addElement(new FormItem(this, false, null, 5, "Hanyari"));
					break;
				case 8:
					// String.valueOf lets a null param appear as the text "null" instead of
					// throwing.
					addWrappedText(new StringBuffer(String.valueOf(param)).append("buan na ma add mx").toString());
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Terima"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Tolak"));
					items.addElement(new FormItem(this, false, null, 4, null));
					addWrappedToggleText(new StringBuffer("isi lagi").append(param).append("Ke Kontak").toString(), true, "Tambah Ke Kontak");
					addWrappedToggleText(new StringBuffer("Share my mobile number with ").append(param).toString(), false, "Share Mobile");
					break;
				case 9:
					addLabeledField("Display Name", null);
					addLabeledField("mig33 Username", null);
					addLabeledField("Nomor HP", null);
					addLabeledField("MSN Username", null);
					addLabeledField("Yahoo! ID", null);
					addLabeledField("AIM Username", null);
					items.addElement(new FormItem(this, false, null, 5, "Hanyari"));
					break;
				case 11:
					addLabeledField("Ngaran rum hanyar", null);
					items.addElement(new FormItem(this, false, null, 5, "bikin"));
					items.addElement(new FormItem(this, false, null, 5, "Help?"));
					break;
				case 12:
				case 18:
				case 26:
				case 28:
				case 35:
				case 36:
				case 37:
				case 39:
				{
					// Each line of the text is wrapped into labels; empty lines become spacers
					int end;
					// Splits param at each newline. For "Hi\n\nBye" this adds the label "Hi", then
					// a spacer for the empty segment, then the label "Bye". A trailing newline
					// adds nothing, because start then equals the length and the loop ends.
					for (int start = 0; start < param.length(); start = end + 1) {
						if ((end = param.indexOf("\n", start)) == -1) {
							addWrappedText(param.substring(start, param.length()));
							break;
						}
						// A zero-length segment comes from two newlines in a row and becomes a
						// spacer, not an empty label.
						if (param.substring(start, end) != null && param.substring(start, end).length() != 0) {
							addWrappedText(param.substring(start, end));
						} else {
							items.addElement(new FormItem(this, false, null, 4, null));
						}
					}
					break;
				}
				case 14:
					addWrappedText("Ngaran wan Password kaina dikirim lawan sms ka numur HP mu...");
					items.addElement(new FormItem(this, false, null, 4, null));
					addLabeledField("Nomor HP", ChatCanvas.originalNumber);
					items.addElement(new FormItem(this, false, null, 5, "b1s t0"));
					break;
				case 17:
					addLabeledField("Destination Number", null);
					addLabeledField("Nomor Asli", null);
					items.addElement(new FormItem(this, false, null, 5, "lajui telpon"));
					items.addElement(new FormItem(this, false, null, 5, "Help?"));
					break;
				case 20:
					addWrappedText(ChatCanvas.balance);
					items.addElement(new FormItem(this, false, null, 5, "Recharge"));
					items.addElement(new FormItem(this, false, null, 5, "Transfer credit"));
					break;
				case 22:
					items.addElement(new FormItem(this, false, null, 2, "Username"));
					// param is dereferenced here, so form 22 needs a non-null param. The hint
					// label appears only when param is exactly "MSN".
					if (param.equals("MSN")) {
						addWrappedText("(user@mail.com)");
					}
					items.addElement(new FormItem(this, false, null, 0, "Username"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 2, "Password"));
					// Type 1 fields store their value as typed but are drawn as one '*' per
					// character.
					items.addElement(new FormItem(this, false, null, 1, "Password"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Simpan"));
					break;
				case 23:
					addWrappedText("azax temankmu tuk gabung d mig33..!!");
					items.addElement(new FormItem(this, false, null, 4, null));
					addLabeledField("Nomor HP", null);
					addLabeledField("Your name", null);
					items.addElement(new FormItem(this, false, null, 5, "azax temank"));
					break;
				case 25:
					addWrappedText("Recharge by:");
					items.addElement(new FormItem(this, false, null, 5, "Credit Card"));
					items.addElement(new FormItem(this, false, null, 5, "Voucher/Prepaid Card"));
					items.addElement(new FormItem(this, false, null, 5, "Kirim Duit"));
					break;
				case 27:
					addLabeledField("Nomor", null);
					items.addElement(new FormItem(this, false, null, 5, "Recharge"));
					items.addElement(new FormItem(this, false, null, 5, "Help?"));
					break;
				case 29:
					addLabeledField("Name on Card", null);
					addLabeledField("Credit Card Number", null);
					addLabeledField("Expiry Date (MMYY)", null);
					addLabeledField("Verification N0. (CVN)", null);
					items.addElement(new FormItem(this, false, null, 5, "Recharge AUD$10"));
					items.addElement(new FormItem(this, false, null, 5, "Recharge AUD$20"));
					items.addElement(new FormItem(this, false, null, 5, "Recharge AUD$50"));
					// The notice text is added only while ChatCanvas.notice is set.
					if (ChatCanvas.notice != null) {
						addWrappedText(ChatCanvas.notice);
					}
					items.addElement(new FormItem(this, false, null, 5, "Help?"));
					break;
				case 30:
					addLabeledField("Username", null);
					addLabeledField("Password", null);
					items.addElement(new FormItem(this, false, null, 2, "Nomor HP"));
					items.addElement(new FormItem(this, false, null, 2, "(Inc. Kode Kota)"));
					items.addElement(new FormItem(this, false, null, 0, "Nomor HP"));
					items.addElement(new FormItem(this, false, null, 4, null));
					addWrappedToggleText("Siap manyatujui keadaan (lihati www.mig33.com)", true, "TC");
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Siieep"));
					items.addElement(new FormItem(this, false, null, 5, "Help?"));
					break;
				case 34:
					addLabeledField("Ngaran kampung", param);
					items.addElement(new FormItem(this, false, null, 5, "Cari'i"));
					items.addElement(new FormItem(this, false, null, 5, "Help?"));
					break;
				case 38:
					addLabeledField("Recipient username", null);
					addLabeledField(ChatCanvas.amountLabel, null);
					if (ChatCanvas.notice != null) {
						addWrappedText(ChatCanvas.notice);
					}
					items.addElement(new FormItem(this, false, null, 5, "Siieep"));
					items.addElement(new FormItem(this, false, null, 5, "Help?"));
					break;
				case 40:
					addWrappedText("Ngene nomor telpon nya. Cek beasa pang......");
					items.addElement(new FormItem(this, false, null, 4, null));
					addLabeledField("Nomor HP", ChatCanvas.originalNumber);
					items.addElement(new FormItem(this, false, null, 5, "b1s t0"));
					break;
				case 41:
					addWrappedText("Masukkan kode aktivasi gasan manelpon, ma sms lawan dapat kredit gratis!!");
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Buati Kode"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Kirim beasa kode"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Kena haja gen"));
					break;
				case 42:
					addWrappedText("tulung plih tipe koneksi,lo da mo juja,,yg TCP z geh");
					items.addElement(new FormItem(this, false, null, 5, "TCP"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "HTTP"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Manual"));
					break;
				case 43:
					addWrappedText(new StringBuffer("Sambungan tes pakai ").append(Main.connectionType == Main.TCP ? "TCP" : "HTTP").append("ne sukses plih z age").toString());
					items.addElement(new FormItem(this, false, null, 5, "Masuk"));
					addWrappedText("Or");
					items.addElement(new FormItem(this, false, null, 5, "Registration"));
					items.addElement(new FormItem(this, false, null, 4, null));
					break;
				case 13:
					addLabeledField("Server", ServerConfig.host);
					addLabeledField("Port", ServerConfig.port);
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Sambung"));
					break;
				case 15:
					addLabeledField("Username", null);
					items.addElement(new FormItem(this, false, null, 2, "Password"));
					items.addElement(new FormItem(this, false, null, 1, "Password"));
					// Each check item starts ticked when its stored setting equals 1.
					addWrappedToggleText("Simpan Password", ChatCanvas.loadSetting(1) == 1, "Save Password");
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "macuk"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Mandaftar"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Kada Ingat Nah!!"));
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 5, "Connection Type"));
					items.addElement(new FormItem(this, false, null, 4, null));
					addWrappedText("Sambung ke:");
					addWrappedToggleText("MSN", ChatCanvas.loadSetting(4) == 1, "MSN");
					addWrappedToggleText("Yahoo!", ChatCanvas.loadSetting(5) == 1, "Yahoo!");
					addWrappedToggleText("AIM", ChatCanvas.loadSetting(7) == 1, "AIM");
					items.addElement(new FormItem(this, false, null, 4, null));
					items.addElement(new FormItem(this, false, null, 4, null));
					addWrappedToggleText("Talihat bepatak", ChatCanvas.loadSetting(6) == 1, "Talihat bepatak");
					break;
			}
			// Fits the first window by subtracting each item's height from the space under the
			// title until it goes negative.
			topIndex = 0;
			int h = ChatCanvas.screenHeight - titleHeight;
			int i;
			for (i = 0; i < items.size(); i++) {
				h = remainingAfterItem(i, h);
				if (h < 0) {
					break;
				}
			}
			// If the loop stopped on overflow, i is the item that sticks out, and it becomes
			// bottomIndex. Otherwise everything fits and the last item is bottomIndex. Example
			// with a 100-pixel screen and 12-pixel font in form 27: 86 minus 15, 16, 3, 18 and 18
			// leaves 16, so bottomIndex is 4.
			bottomIndex = (h < 0) ? i : i - 1;
			int idx = 0;
			// Text-only forms keep the selection at the top item. Forms 15 and 40 start on their
			// first button, and every other form starts on its first field or button.
			switch (formType) {
				case 1:
				case 12:
				case 18:
				case 26:
				case 28:
				case 35:
				case 36:
				case 37:
				case 39:
					idx = topIndex;
					break;
				case 15:
				case 40:
					// This loop has no upper bound, so forms 15 and 40 depend on containing a
					// button.
					while (getItemType(idx) != 5) {
						idx++;
					}
					break;
				default:
					// A text field, masked field or button stops the scan. Labels, spacers and
					// check item lines are skipped.
					while (getItemType(idx) != 5 && getItemType(idx) != 0 && getItemType(idx) != 1 && idx < items.size()) {
						idx++;
					}
					break;
			}
			setSelectedIndex(idx);
		}

	/**
	 * Adds three items: a caption label, a text field that keeps the same label as its lookup key
	 * and holds value as its initial text, and a trailing spacer.
	 */
	private void addLabeledField(String label, String value)
	{
		this.items.addElement(new FormItem(this, false, null, 2, label));
		this.items.addElement(new FormItem(this, false, value, 0, label));
		this.items.addElement(new FormItem(this, false, null, 4, null));
	}

	/**
	 * Moves the window down one item and switches to bottom-aligned painting. The overflow test is
	 * a rough estimate that treats every item as labelHeight + 1 pixels tall.
	 */
	public final void scrollDown()
	{
		synchronized (this)
		{
			if (this.bottomIndex <= getItemCount() - 1)
			{
				// Example: 86 pixels under the title with 15 pixels per item goes negative from 6
				// items on, so shorter forms never scroll here.
				int i = ChatCanvas.screenHeight - titleHeight - getItemCount() * (1 + labelHeight);
				if (i < 0)
				{
					if (this.bottomIndex != getItemCount() - 1)
					{
						this.bottomIndex += 1;
						this.topIndex += 1;
					}
					// Set even when bottomIndex is already the last item, so the last item stays
					// pinned to the bottom of the screen.
					this.paintMode = 1;
				}
			}
		}
	}

	/**
	 * Moves the selection to the next selectable item: a text field, a masked field, a button or
	 * the first line of a check item. If the selection leaves the bottom of the window, the window
	 * is fitted again from the new bottom.
	 */
	public final void selectNext()
	{
		synchronized (this)
		{
			if (this.selectedIndex < getItemCount() - 1)
			{
				int i;
				// Empty loop body. The conditions alone step i past labels, spacers and the later
				// lines of a check item.
				for (i = this.selectedIndex + 1; (i <= getItemCount() - 1) && (getItemType(i) != 0) && (getItemType(i) != 1) && (getItemType(i) != 5) && ((getItemType(i) != 6) || ((getItemType(i) == 6) && (!isContinuation(i)))); i++) {}
				if (i > getItemCount() - 1) {
					// Nothing selectable follows, so the selection and the window stay as they
					// are.
					return;
				}
				// The new item is at or past the current bottom edge, so the window is rebuilt
				// around it. An item inside the window is only selected, in the else branch.
				if (i >= this.bottomIndex)
				{
					setSelectedIndex(i);
					if (getItemType(i) == 6) {
						// For a wrapped check item, the bottom edge moves to its last line so that
						// the whole item shows.
						while ((i + 1 <= getItemCount() - 1) && (getItemType(i + 1) == 6) && (!isContinuation(i + 1))) {
							i++;
						}
					}
					this.bottomIndex = i;
					// Walks upward from the new bottom, subtracting heights, to find how far up
					// the screen reaches.
					int j = ChatCanvas.screenHeight - titleHeight;
					int k;
					for (k = this.bottomIndex; k >= 0; k--)
					{
						j = remainingAfterItem(k, j);
						if (j < 0) {
							break;
						}
					}
					// A positive remainder means the loop ran out of items with no overflow, so k
					// is -1, topIndex becomes 0 and painting from the top is enough. Otherwise k
					// is the item cut off at the top, and bottom-aligned painting keeps the
					// selected item fully on screen.
					if (j > 0)
					{
						this.topIndex = (k + 1);
						this.paintMode = 0;
					}
					else
					{
						this.topIndex = k;
						this.paintMode = 1;
					}
				}
				else
				{
					setSelectedIndex(i);
				}
			}
		}
	}

	/**
	 * Moves the window up one item and switches back to top-aligned painting. This only happens
	 * when the whole form is taller than the space under the title.
	 */
	public final void scrollUp()
	{
		synchronized (this)
		{
			if (this.topIndex >= 0)
			{
				// Adds up the full form height to see whether scrolling is possible at all.
				int i = ChatCanvas.screenHeight - titleHeight;
				int j;
				for (j = 0; j < getItemCount(); j++)
				{
					i = remainingAfterItem(j, i);
					if (i < 0) {
						break;
					}
				}
				if (i < 0)
				{
					// Once topIndex is 0 only paintMode changes, which puts the form back at the
					// top.
					if (this.topIndex > 0)
					{
						this.bottomIndex -= 1;
						this.topIndex -= 1;
					}
					this.paintMode = 0;
				}
			}
		}
	}

	/**
	 * Moves the selection to the previous text field, masked field, button or first check item
	 * line. If that item, together with the labels and spacers just above it, reaches above the
	 * window, the window is fitted again from there downward.
	 */
	public final void selectPrevious()
	{
		synchronized (this)
		{
			if (this.selectedIndex > 0)
			{
				int i;
				// Empty loop body. It steps back over spacers, labels and later check item lines,
				// and stops at index 0 at the latest.
				for (i = this.selectedIndex - 1; (i > 0) && ((getItemType(i) == 4) || (getItemType(i) == 2) || ((getItemType(i) == 6) && (!isContinuation(i)))); i--) {}
				if (i > 0)
				{
					setSelectedIndex(i);
					// Widens the view upward to include the caption label and spacer above the
					// selected field, so the field is not shown without its label.
					while ((i - 1 >= 0) && ((getItemType(i - 1) == 4) || (getItemType(i - 1) == 2))) {
						i--;
					}
					// This refitting only happens when the item block starts at or above the
					// current top edge.
					if (i <= this.topIndex)
					{
						this.topIndex = i;
						int j = ChatCanvas.screenHeight - titleHeight;
						int k;
						for (k = this.topIndex; k < getItemCount(); k++)
						{
							j = remainingAfterItem(k, j);
							if (j < 0) {
								break;
							}
						}
						// k is the first item that overflows, or getItemCount() when every
						// remaining item fits.
						this.bottomIndex = k;
						this.paintMode = 0;
					}
				}
			}
		}
	}

	// Subtracts the height of the item from the remaining space; unknown item types yield 0
	private int remainingAfterItem(int paramInt, int paramInt2)
	{
		// These amounts must match what the draw helpers return. Otherwise the computed window
		// would not match what is actually drawn.
		switch (getItemType(paramInt))
		{
		case 2:
			paramInt2 -= labelHeight + 1;break;
		case 6:
			paramInt2 -= checkboxHeight + 2;break;
		case 4:
			paramInt2 -= spacerHeight;break;
		case 5:
			paramInt2 -= bottomBarHeight + 2;break;
		case 0:
		case 1:
			paramInt2 -= rowHeight + 2;break;
		default:
			return 0;
		}
		return paramInt2;
	}

	/**
	 * Replaces every field labelled "Username" with a text field holding the first string and
	 * every field labelled "Password" with a masked field holding the second. When the form
	 * reaches a button, the selection moves to the first of these fields that is still empty.
	 */
	public final synchronized void setCredentials(String paramString1, String paramString2)
	{
		int i = -1;
		for (int j = 0; j < getItemCount(); j++) {
			if ((getItemType(j) == 0) || (getItemType(j) == 1))
			{
				// The new FormItem replaces the old one, so any text already typed there is lost.
				if (getLabel(j).equals("Username"))
				{
					this.items.setElementAt(new FormItem(this, false, paramString1, 0, "Username"), j);
					if ((paramString1 == null) || (paramString1.length() == 0)) {
						i = j;
					}
				}
				else if (getLabel(j).equals("Password"))
				{
					// An empty username takes priority. An empty password is chosen only when no
					// empty username came before it.
					this.items.setElementAt(new FormItem(this, false, paramString2, 1, "Password"), j);
					if (((paramString2 == null) || (paramString2.length() == 0)) && (i == -1)) {
						i = j;
					}
				}
			}
			else if ((getItemType(j) == 5) && (i != -1))
			{
				// Runs for each button found after an empty field. Because i no longer changes,
				// every such call picks the same field.
				setSelectedIndex(i);
			}
		}
	}

	public final synchronized int getItemCount()
	{
		return this.items.size();
	}

	public final synchronized int getItemType(int paramInt)
	{
		return ((FormItem)this.items.elementAt(paramInt)).type;
	}

	/**
	 * Returns the flag passed to FormItem. addWrappedToggleText sets it only on a check item's
	 * first line, which is where drawCheckItem puts the box and where selection can stop.
	 */
	private synchronized boolean isContinuation(int paramInt)
	{
		return ((FormItem)this.items.elementAt(paramInt)).continuation;
	}

	public final synchronized boolean isChecked(int paramInt)
	{
		return ((FormItem)this.items.elementAt(paramInt)).checked;
	}

	public final synchronized void setChecked(int paramInt, boolean paramBoolean)
	{
		((FormItem)this.items.elementAt(paramInt)).checked = paramBoolean;
		// The later lines of a wrapped toggle carry its key too, so they take the same tick.
		for (int i = paramInt + 1; (i < getItemCount()) && (getItemType(i) == 6) && (!isContinuation(i)); i++) {
			((FormItem)this.items.elementAt(i)).checked = paramBoolean;
		}
	}

	public final synchronized void setValue(int paramInt, String paramString)
	{
		((FormItem)this.items.elementAt(paramInt)).value = paramString;
	}

	public final synchronized String getValue(int paramInt)
	{
		return ((FormItem)this.items.elementAt(paramInt)).value;
	}

	public final synchronized String getLabel(int paramInt)
	{
		return ((FormItem)this.items.elementAt(paramInt)).label;
	}

	/**
	 * Clears the screen to white, draws the optional image for form 42 and then paints the items
	 * in the layout chosen by paintMode. Holding the same lock as the navigation methods keeps it
	 * from painting a window that is only half updated.
	 */
	public final synchronized void paint(Graphics paramGraphics)
	{
		paramGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		paramGraphics.setColor(255, 255, 255);
		paramGraphics.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
		// The image is centred in the area under the title.
		if (this.formType == 42)
		{
			Image localImage = ChatCanvas.getImage(40);
			int i = (ChatCanvas.screenWidth - localImage.getWidth()) / 2;
			int j = (ChatCanvas.screenHeight - FormScreen.titleHeight + 1 - localImage.getHeight()) / 2 + FormScreen.titleHeight + 1;
			paramGraphics.drawImage(localImage, i, j, Graphics.TOP | Graphics.LEFT);
		}
		if (this.paintMode == 0) {
			paintItems(paramGraphics);
		} else {
			paintItemsFromBottom(paramGraphics);
		}
	}

	/**
	 * Paints downward from the title, starting at topIndex. Each draw call returns the height it
	 * used, which moves y down for the next item.
	 */
	private void paintItems(Graphics paramGraphics)
	{
		int j = FormScreen.leftMargin;
		int k = FormScreen.titleHeight;
		int m = this.topIndex;
		// Stops at the first item whose top would fall below the screen, so at most one item is
		// partly cut off at the bottom.
		while ((k <= ChatCanvas.screenHeight) && (m <= getItemCount() - 1))
		{
			paramGraphics.setStrokeStyle(Graphics.SOLID);
			switch (((FormItem)this.items.elementAt(m)).type)
			{
			case 0:
				k += drawTextField(paramGraphics, ((FormItem)this.items.elementAt(m)).value, k, m == this.selectedIndex, false);break;
			case 1:
				k += drawTextField(paramGraphics, ((FormItem)this.items.elementAt(m)).value, k, m == this.selectedIndex, true);break;
			case 4:
				k += FormScreen.spacerHeight;break;
			case 2:
				k += drawLabel(paramGraphics, ((FormItem)this.items.elementAt(m)).label, k);break;
			case 5:
				k += drawButton(paramGraphics, ((FormItem)this.items.elementAt(m)).label, j + 2, k, m == this.selectedIndex);break;
			case 6:
				k += drawCheckItem(paramGraphics, ((FormItem)this.items.elementAt(m)).label, j + 2, k, m == this.selectedIndex, ((FormItem)this.items.elementAt(m)).continuation, ((FormItem)this.items.elementAt(m)).checked);
			}
			m++;
		}
		// Painted after the items so that it covers anything drawn into the title area.
		paintTitle(paramGraphics);
		if (this.topIndex > 0) {
			ChatCanvas.drawUpArrow(paramGraphics, ChatCanvas.screenWidth - 7, FormScreen.titleHeight + 4);
		}
		// A y position past the bottom means some items were cut off, so the down arrow is shown.
		if (k > ChatCanvas.screenHeight) {
			ChatCanvas.drawDownArrow(paramGraphics, ChatCanvas.screenWidth - 10, ChatCanvas.screenHeight - 7);
		}
	}

	/**
	 * Paints upward from bottomIndex. Each item is drawn at the current y, and then y is lowered
	 * by that item's height.
	 */
	private void paintItemsFromBottom(Graphics paramGraphics)
	{
		int j = FormScreen.leftMargin;
		// The starting y leaves room for a button and the bottom border, so the last item stays
		// fully visible.
		int k = ChatCanvas.screenHeight - FormScreen.bottomBarHeight - 4;
		int m = this.bottomIndex;
		while ((k >= 0) && (m >= 0))
		{
			switch (((FormItem)this.items.elementAt(m)).type)
			{
			case 0:
				k -= drawTextField(paramGraphics, ((FormItem)this.items.elementAt(m)).value, k, m == this.selectedIndex, false);break;
			case 1:
				k -= drawTextField(paramGraphics, ((FormItem)this.items.elementAt(m)).value, k, m == this.selectedIndex, true);break;
			case 4:
				k -= FormScreen.spacerHeight;break;
			case 2:
				k -= drawLabel(paramGraphics, ((FormItem)this.items.elementAt(m)).label, k);break;
			case 5:
				k -= drawButton(paramGraphics, ((FormItem)this.items.elementAt(m)).label, j + 2, k, m == this.selectedIndex);break;
			case 6:
				k -= drawCheckItem(paramGraphics, ((FormItem)this.items.elementAt(m)).label, j + 2, k, m == this.selectedIndex, ((FormItem)this.items.elementAt(m)).continuation, ((FormItem)this.items.elementAt(m)).checked);
			}
			m--;
		}
		paintTitle(paramGraphics);
		// Arrows are shown only when the items overflowed past the top. The down arrow also needs
		// items below bottomIndex.
		if (k < 0)
		{
			if (this.topIndex >= 0) {
				ChatCanvas.drawUpArrow(paramGraphics, ChatCanvas.screenWidth - 7, FormScreen.titleHeight + 4);
			}
			if (this.bottomIndex != getItemCount() - 1) {
				ChatCanvas.drawDownArrow(paramGraphics, ChatCanvas.screenWidth - 10, ChatCanvas.screenHeight - 7);
			}
		}
	}

	/**
	 * Draws one line of a check item. Only a line with the flag set gets a box image: images 4 and
	 * 3 when selected, 2 and 1 when not, the first of each pair showing a tick. The text is
	 * indented past the box on every line so that wrapped lines line up.
	 */
	private static int drawCheckItem(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
	{
		paramGraphics.setColor(0, 0, 0);
		if (paramBoolean2)
		{
				if (paramBoolean1) paramGraphics.drawImage(ChatCanvas.getImage((paramBoolean3) ? 4 : 3), paramInt1, paramInt2 + 2, Graphics.TOP | Graphics.LEFT);
				else paramGraphics.drawImage(ChatCanvas.getImage((paramBoolean3) ? 2 : 1), paramInt1, paramInt2 + 2, Graphics.TOP | Graphics.LEFT);
		}
		// The text is centred vertically within checkboxHeight, using the measured font height.
		paramGraphics.drawString(paramString, paramInt1 + leftMargin + 12, paramInt2 + checkboxHeight / 2 - ChatCanvas.measureFont(paramGraphics) / 2, Graphics.TOP | Graphics.LEFT);
		return FormScreen.checkboxHeight + 2;
	}

	/**
	 * Fills the title bar, centres the title text in it and outlines both the bar and the whole
	 * screen.
	 */
	private void paintTitle(Graphics paramGraphics)
	{
		paramGraphics.setColor(170, 204, 238);
		paramGraphics.fillRect(2, 2, ChatCanvas.screenWidth - 3, titleHeight - 1);
		paramGraphics.setColor(0, 0, 0);
		paramGraphics.drawString(this.title, ChatCanvas.screenWidth / 2, (FormScreen.titleHeight + 2) / 2 - ChatCanvas.measureFont(paramGraphics) / 2, Graphics.TOP | Graphics.HCENTER);
		paramGraphics.drawRect(0, 0, ChatCanvas.screenWidth - 1, titleHeight + 1);
		paramGraphics.drawRect(0, 0, ChatCanvas.screenWidth - 1, ChatCanvas.screenHeight - 1);
	}

	/**
	 * Draws a label at the left margin, centred vertically in labelHeight, and returns labelHeight
	 * + 1.
	 */
	private static int drawLabel(Graphics paramGraphics, String paramString, int paramInt)
	{
		paramGraphics.setColor(0, 0, 0);
		paramGraphics.drawString(paramString, leftMargin, paramInt + labelHeight / 2 - ChatCanvas.measureFont(paramGraphics) / 2, Graphics.TOP | Graphics.LEFT);
		return FormScreen.labelHeight + 1;
	}

	/**
	 * Draws a field box with its text. The selected field gets layered coloured edges in place of
	 * the plain grey outline. Returns rowHeight + 2, which matches remainingAfterItem.
	 */
	private int drawTextField(Graphics paramGraphics, String paramString, int paramInt, boolean paramBoolean1, boolean paramBoolean2)
	{
		if (paramBoolean1)
		{
			paramGraphics.setColor(0, 0, 0);
			paramGraphics.drawRect(leftMargin, paramInt, fieldWidth, rowHeight);
			paramGraphics.setColor(229, 151, 0);
			paramGraphics.drawLine(leftMargin + 1, paramInt + 1, leftMargin + fieldWidth - 1, paramInt + 1);
			paramGraphics.setColor(248, 179, 48);
			paramGraphics.drawLine(leftMargin + 1, paramInt + 1 + 1, leftMargin + fieldWidth - 1, paramInt + 1 + 1);
			paramGraphics.setColor(251, 202, 106);
			paramGraphics.drawRect(leftMargin + 1, paramInt + 1 + 1, 1, rowHeight - 2 - 1);
			paramGraphics.drawRect(leftMargin + fieldWidth - 2, paramInt + 1 + 1, 1, rowHeight - 2 - 1);
			paramGraphics.setColor(253, 216, 137);
			paramGraphics.drawLine(leftMargin + 1, paramInt + rowHeight - 1 - 1, leftMargin + fieldWidth - 1, paramInt + rowHeight - 1 - 1);
			paramGraphics.setColor(255, 240, 207);
			paramGraphics.drawLine(leftMargin + 1, paramInt + rowHeight - 1, leftMargin + fieldWidth - 1, paramInt + rowHeight - 1);
		}
		else
		{
			paramGraphics.setColor(60, 60, 60);
			paramGraphics.drawRect(leftMargin, paramInt, fieldWidth, rowHeight);
		}
		// A null or empty value draws only the box.
		if ((paramString != null) && (paramString.length() > 0))
		{
			// Masking keeps the length, so "abc" is drawn as "***".
			if (paramBoolean2)
			{
				StringBuffer localStringBuffer = new StringBuffer();
				for (int i = 0; i < paramString.length(); i++) {
					localStringBuffer.append('*');
				}
				paramString = localStringBuffer.toString();
			}
			paramGraphics.setColor(0, 0, 0);
			// The text is shortened by ChatCanvas.fitText to leave 3 pixels of padding on each
			// side of the box.
			paramGraphics.drawString(ChatCanvas.fitText(paramString, fieldWidth - 6, paramGraphics), leftMargin + 4, paramInt + rowHeight / 2 - ChatCanvas.measureFont(paramGraphics) / 2, Graphics.TOP | Graphics.LEFT);
		}
		return FormScreen.rowHeight + 2;
	}

	/**
	 * Draws a button as wide as its caption plus 10 pixels and bottomBarHeight tall. It is shaded
	 * from white at the top to light blue at the bottom, and highlighted edges mark the selected
	 * button. Returns bottomBarHeight + 2.
	 */
	private int drawButton(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
	{
		// Example: a caption 40 pixels wide at x = 6 gives a right edge at 56.
		int i = paramInt1 + paramGraphics.getFont().stringWidth(paramString) + 10;
		int j = paramInt2 + bottomBarHeight;
		paramGraphics.setColor(148, 149, 162);
		paramGraphics.drawLine(paramInt1, j - 1, paramInt1, paramInt2 + 1);
		paramGraphics.drawLine(paramInt1 + 1, paramInt2, i - 1, paramInt2);
		paramGraphics.setColor(90, 91, 100);
		paramGraphics.drawLine(i, paramInt2 + 1, i, j - 1);
		paramGraphics.drawLine(i - 1, j, paramInt1 + 1, j);
		// Fills one horizontal line per row, with each colour taken from ColorUtil.gradientColor
		// for that row between the top and bottom inner edges.
		for (int k = paramInt2 + 1; k <= j - 1; k++)
		{
			int[] arrayOfInt = ColorUtil.gradientColor(255, 255, 255, 188, 212, 246, k, paramInt2 + 1, j - 1);
			paramGraphics.setColor(arrayOfInt[0], arrayOfInt[1], arrayOfInt[2]);
			paramGraphics.drawLine(paramInt1 + 1, k, i - 1, k);
		}
		if (paramBoolean)
		{
			paramGraphics.setColor(255, 240, 207);
			paramGraphics.drawLine(paramInt1 + 1, paramInt2 + 1, i - 1, paramInt2 + 1);
			paramGraphics.setColor(253, 216, 137);
			paramGraphics.drawLine(paramInt1 + 1, paramInt2 + 1 + 1, i - 1, paramInt2 + 1 + 1);
			paramGraphics.setColor(251, 202, 106);
			paramGraphics.drawRect(paramInt1 + 1, paramInt2 + 1 + 1, 1, j - paramInt2 - 2 - 1);
			paramGraphics.drawRect(i - 2, paramInt2 + 1 + 1, 1, j - paramInt2 - 2 - 1);
			paramGraphics.setColor(248, 179, 48);
			paramGraphics.drawLine(paramInt1 + 1, j - 1 - 1, i - 1, j - 1 - 1);
			paramGraphics.setColor(229, 151, 0);
			paramGraphics.drawLine(paramInt1 + 1, j - 1, i - 1, j - 1);
		}
		// Sets the font again before drawing the caption, so the text width matches the width
		// measured at the start of the method.
		paramGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		paramGraphics.setColor(0, 0, 0);
		paramGraphics.drawString(paramString, paramInt1 + 6, paramInt2 + (j - paramInt2 - ChatCanvas.measureFont(paramGraphics)) / 2, Graphics.TOP | Graphics.LEFT);
		return FormScreen.bottomBarHeight + 2;
	}

	/**
	 * Sets the selection and shifts the window by one step when the new index falls outside it.
	 * Callers that jump further, such as selectNext and selectPrevious, fit the window again
	 * afterwards.
	 */
	public final synchronized void setSelectedIndex(int paramInt)
	{
		if (paramInt > this.bottomIndex) {
			this.topIndex += 1;
			this.bottomIndex = paramInt;
		} else if (paramInt < this.topIndex) {
			this.topIndex = paramInt;
			this.bottomIndex -= 1;
		}
		this.selectedIndex = paramInt;
	}

	/**
	 * Breaks text into label lines, adding words while the line stays within itemWidth when
	 * measured with the shared measuring font. Words are never split. Empty text adds no items.
	 */
	private synchronized void addWrappedText(String paramString)
	{
		int i = 0;
		int j = 0;
		String str1 = "";
		// Count the space-separated words
		if (paramString.length() > 0) {
			// j ends as the number of spaces plus one. For example, "a b  c" gives 4, including an
			// empty word between the two spaces.
			do
			{
				j++;
				i = paramString.indexOf(" ", i) + 1;
			} while (i > 0);
		}
		int m = 0;
		for (int n = 0; n < j; n++)
		{
			String str2;
			Object localObject1;
			if (n < j - 1)
			{
				str2 = paramString.substring(m, paramString.indexOf(" ", m));
				m = paramString.indexOf(" ", m) + 1;
			}
			else
			{
				str2 = paramString.substring(m, paramString.length());
			}
			// The word fits on the current line after a joining space.
			if ((str1.length() > 0) && (ChatCanvas.measureGraphics.getFont().stringWidth(new StringBuffer().append(str1).append(" ").append(str2).toString()) <= itemWidth)) {
				localObject1 = str1.concat(new StringBuffer().append(" ").append(str2).toString());
			} else if ((str1.length() == 0) && (ChatCanvas.measureGraphics.getFont().stringWidth(str2) <= itemWidth)) {
				localObject1 = str1.concat(str2);
			} else {
				// The word does not fit, so the current line is added as a label and the word
				// starts a new line. A first word wider than itemWidth is preceded by a label with
				// empty text.
				this.items.addElement(new FormItem(this, false, null, 2, str1));
				localObject1 = str2;
			}
			str1 = (String) localObject1;
			if (n + 1 == j) {
				// The line still being built is added after the last word.
				this.items.addElement(new FormItem(this, false, null, 2, str1));
			}
		}
	}

	/**
	 * Wraps a check item's text the same way as addWrappedText, but into type 6 lines that share
	 * the same starting tick state and key string. The lines are narrower to leave room for the
	 * box: with itemWidth 114 the limit is 114 - 19 - 4 = 91 pixels.
	 */
	private synchronized void addWrappedToggleText(String paramString1, boolean paramBoolean, String paramString2)
	{
		int i = 0;
		int j = 0;
		String str1 = "";
		boolean bool = true;
		// Count the space-separated words
		if (paramString1.length() > 0) {
			do
			{
				j++;
				i = paramString1.indexOf(" ", i) + 1;
			} while (i > 0);
		}
		int k = 0;
		for (int m = 0; m < j; m++)
		{
			String str2;
			Object localObject;
			if (m < j - 1)
			{
				str2 = paramString1.substring(k, paramString1.indexOf(" ", k));
				k = paramString1.indexOf(" ", k) + 1;
			}
			else
			{
				str2 = paramString1.substring(k, paramString1.length());
			}
			if ((str1.length() > 0) &&
				(ChatCanvas.measureGraphics.getFont().
				stringWidth(new StringBuffer().append(str1).append(" ").append(str2).toString()) <= itemWidth - 19 - leftMargin)) {
				localObject = str1.concat(new StringBuffer().append(" ").append(str2).toString());
			} else if ((str1.length() == 0) &&
				(ChatCanvas.measureGraphics.getFont().stringWidth(str2) <= itemWidth - 19 - leftMargin)) {
				localObject = str1.concat(str2);
			} else {
				// Only the first line added gets the flag set to true. Every line after it gets
				// false, which selection, setChecked and drawCheckItem use to treat the lines as
				// one item.
				this.items.addElement(new FormItem(this, bool, paramBoolean, paramString2, 6, str1));
				localObject = str2;
				bool = false;
			}
			str1 = (String) localObject;
			if (m + 1 == j)
			{
				// Adds the last line. It has the flag set only when the whole text fit on a single
				// line.
				this.items.addElement(new FormItem(this, bool, paramBoolean, paramString2, 6, str1));
				bool = false;
			}
		}
	}
}
