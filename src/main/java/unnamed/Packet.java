/*
 * Builds, encodes and decodes the packets exchanged with the gateway. Callers add numbered fields,
 * and write serializes them in insertion order behind a short header; read rebuilds a packet from
 * the same layout. Values are held as boxed objects in one Vector, which the typed getters search
 * by field number.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A request, reply or push: a type, the id that pairs a reply with its request (0 on a push) and
 * numbered fields. On the wire: type, id and field count as shorts, then per field its number as a
 * short, a tag byte (1 String, 2 byte, 3 short, 4 int) and the value.
 */
public final class Packet
{
  public short type;
  public short id = 0;

  /**
   * Holds PacketField objects in insertion order. Only addField adds to it and it keeps at most
   * one entry per number, so write emits each number once and the header count equals the number
   * of fields written.
   */
  private Vector fields = new Vector();

  public Packet(short type)
  {
    this.type = type;
  }

  /**
   * A number stands once: adding it again replaces the field.
   */
  public void addField(PacketField field)
  {
    for (int i = 0; i < this.fields.size(); i++) {
      if (((PacketField)this.fields.elementAt(i)).number == field.number) {
        this.fields.setElementAt(field, i);
        return;
      }
    }
    this.fields.addElement(field);
  }

  /**
   * Scans linearly and returns the first matching field's boxed value, or null when the number is
   * absent; each typed getter turns that null, or a value of the wrong kind, into its own null.
   */
  private Object get(int number)
  {
    for (int i = 0; i < this.fields.size(); i++) {
      if (((PacketField)this.fields.elementAt(i)).number == number) {
        return ((PacketField)this.fields.elementAt(i)).value;
      }
    }
    return null;
  }

  public String getString(int number)
  {
    Object value = get(number);
    return value instanceof String ? (String)value : null;
  }

  /**
   * Narrows any integer box to its low byte, so an int field holding 300 reads back as 44; a
   * String or absent field gives null.
   */
  public Byte getByte(int number)
  {
    Object value = get(number);
    if (value instanceof Byte)
      return (Byte)value;
    if (value instanceof Short)
      return new Byte(((Short)value).byteValue());
    if (value instanceof Integer)
      return new Byte(((Integer)value).byteValue());
    return null;
  }

  /**
   * Accepts any integer box and sign-extends Byte and Short, so a byte field of -1 reads as -1,
   * not 255.
   */
  public Integer getInt(int number)
  {
    Object value = get(number);
    if (value instanceof Integer)
      return (Integer)value;
    if (value instanceof Short)
      return new Integer(((Short)value).intValue());
    if (value instanceof Byte)
      return new Integer(((Byte)value).intValue());
    return null;
  }

  public void write(DataOutputStream out) throws IOException
  {
    out.writeShort(this.type);
    out.writeShort(this.id);
    // The count goes out as a short, and read takes it back as a signed short.
    out.writeShort(this.fields.size());
    for (int i = 0; i < this.fields.size(); i++) {
      PacketField field = (PacketField)this.fields.elementAt(i);
      out.writeShort(field.number);
      if (field.value instanceof String) {
        out.writeByte(1);
        // writeUTF writes a two-byte length and then modified UTF-8, so a string is limited to
        // 65535 encoded bytes.
        out.writeUTF((String)field.value);
      } else if (field.value instanceof Byte) {
        out.writeByte(2);
        out.writeByte(((Byte)field.value).byteValue());
      } else if (field.value instanceof Short) {
        out.writeByte(3);
        out.writeShort(((Short)field.value).shortValue());
      } else {
        out.writeByte(4);
        out.writeInt(((Integer)field.value).intValue());
      }
    }
  }

  public static Packet read(DataInputStream in) throws IOException
  {
    Packet packet = new Packet(in.readShort());
    packet.id = in.readShort();
    // A negative count read here skips the loop, and the packet comes back with no fields.
    int count = in.readShort();
    for (int i = 0; i < count; i++) {
      int number = in.readShort();
      // Each tag picks the reader matching write's encoding. Fields go through addField, so a
      // number repeated on the wire keeps its first position but takes the later value.
      byte tag = in.readByte();
      if (tag == 1)
        packet.addField(new PacketField(number, in.readUTF()));
      else if (tag == 2)
        packet.addField(new PacketField(number, in.readByte()));
      else if (tag == 3)
        packet.addField(new PacketField(number, in.readShort()));
      else if (tag == 4)
        packet.addField(new PacketField(number, in.readInt()));
      else
        throw new IOException("bad field tag " + tag);
    }
    // The stream is left just past this packet, so several packets can be read back to back from
    // one stream.
    return packet;
  }
}
