package unnamed;

/**
 * One entry of the contact list: a group (kind 0), a contact (kind 1) or the chat-room lobby (kind
 * 3). A status of 99 is offline; 1 is online, and 4 and 3 are the other presences.
 */
public final class Buddy
{
  public int kind;
  public int groupId;
  public String groupName;
  public boolean collapsed;
  public int memberCount;

  public int contactId;
  public String displayName;
  public String mobile;
  public String username;
  public int usernameStatus;
  public String msnName;
  public int msnStatus;
  public String yahooName;
  public int yahooStatus;
  public String aimName;
  public int aimStatus;
  /** The best status of the addresses the contact has, 99 when none is online. */
  public int presence;
  /** The first address the contact has, shown when it has no display name. */
  public String address;

  public Buddy(String name, int groupId, boolean collapsed, int memberCount)
  {
    this.kind = 0;
    this.groupName = name;
    this.groupId = groupId;
    this.collapsed = collapsed;
    this.memberCount = memberCount;
  }

  /**
   * A contact with every status set to presence. contactId 0 is no contact of the user's: the
   * server numbers contacts from 1.
   */
  public Buddy(String displayName, int presence, int groupId, int contactId)
  {
    this.kind = 1;
    this.displayName = displayName;
    this.presence = presence;
    this.usernameStatus = this.msnStatus = this.yahooStatus = this.aimStatus = presence;
    this.groupId = groupId;
    this.contactId = contactId;
  }

  /**
   * A phone-only contact has no address to chat on.
   */
  public boolean canChat()
  {
    return (this.username != null) || (this.msnName != null) || (this.yahooName != null) || (this.aimName != null);
  }

  public void setField(int code, String text)
  {
    switch (code) {
    case 1:
      this.mobile = text;
      break;
    case 4:
      this.displayName = text;
      break;
    case 53:
      this.contactId = Integer.parseInt(text);
      break;
    case 54:
      this.groupId = Integer.parseInt(text);
      break;
    case 57:
      this.username = text;
      break;
    case 58:
      this.usernameStatus = Integer.parseInt(text);
      break;
    case 59:
      this.msnName = text;
      break;
    case 60:
      this.msnStatus = Integer.parseInt(text);
      break;
    case 69:
      this.address = text;
      break;
    case 75:
      this.yahooName = text;
      break;
    case 76:
      this.yahooStatus = Integer.parseInt(text);
      break;
    case 77:
      this.aimName = text;
      break;
    case 78:
      this.aimStatus = Integer.parseInt(text);
      break;
    default:
      return;
    }
    updatePresence();
  }

  void updatePresence()
  {
    if (!canChat()) {
      return;
    }
    this.presence = 99;
    int[] statuses = { this.username != null ? this.usernameStatus : 99, this.msnName != null ? this.msnStatus : 99, this.yahooName != null ? this.yahooStatus : 99, this.aimName != null ? this.aimStatus : 99 };
    for (int i = 0; i < statuses.length; i++) {
      if (statuses[i] == 1) {
        this.presence = 1;
        return;
      }
      if (statuses[i] != 99) {
        this.presence = statuses[i];
      }
    }
  }
}
