package unnamed;

/**
 * One numbered field of a Packet: a String, byte, short or int.
 */
public final class PacketField
{
  public int number;
  public Object value;

  public PacketField(int number, String value)
  {
    this.number = number;
    this.value = value;
  }

  public PacketField(int number, byte value)
  {
    this.number = number;
    this.value = new Byte(value);
  }

  public PacketField(int number, short value)
  {
    this.number = number;
    this.value = new Short(value);
  }

  public PacketField(int number, int value)
  {
    this.number = number;
    this.value = new Integer(value);
  }
}
