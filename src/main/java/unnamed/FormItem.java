package unnamed;

/**
 * One line of a FormScreen. type is 0 field, 1 masked field, 2 label, 4 spacer, 5 button, 6
 * toggle line. A field or button carries its caption in label and its text in value; a toggle line
 * shows label and carries its key in value. continuation is true on the first line of a wrapped
 * toggle, the one that draws the box.
 */
public final class FormItem
{
  public int type;
  public String label;
  public String value;
  public boolean checked;
  public boolean continuation;

  public FormItem(FormScreen form, boolean continuation, String value, int type, String label)
  {
    this(form, continuation, false, value, type, label);
  }

  public FormItem(FormScreen form, boolean continuation, boolean checked, String value, int type, String label)
  {
    this.continuation = continuation;
    this.checked = checked;
    this.value = value;
    this.type = type;
    this.label = label;
  }
}
