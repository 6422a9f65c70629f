/*
 * Builds packets, contacts and a contact list directly and asserts each rule; the list test reads
 * the count and selection through ContactRegistry's static members.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The rules the pages rest on, without a MIDlet: the wire form of packets, a contact's presence and
 * the contact list's order, counts and movement.
 */
public class RulesTest
{
  @Test
  public void packetFieldsStandOnceAndKeepTheirTypesOnTheWire() throws Exception
  {
    Packet packet = new Packet((short)906);
    packet.id = 7;
    packet.addField(new PacketField(15, "old"));
    packet.addField(new PacketField(17, (byte)0));
    // Field 15 is added twice and reads back as "new", so a repeated number keeps only the later
    // value.
    packet.addField(new PacketField(15, "new"));
    packet.addField(new PacketField(2, 70000));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    packet.write(new DataOutputStream(bytes));
    Packet read = Packet.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(906, read.type);
    assertEquals(7, read.id);
    assertEquals("new", read.getString(15));
    assertEquals(0, read.getByte(17).byteValue());
    assertEquals(70000, read.getInt(2).intValue());
    // A byte field is expected to read as an int too, while getString on an int field and getByte
    // on an absent one give null.
    assertEquals(0, read.getInt(17).intValue());
    assertNull(read.getString(2));
    assertNull(read.getByte(16));
  }

  @Test
  public void presenceIsTheBestStatusOfTheAddressesHeld()
  {
    Buddy contact = new Buddy(null, 99, -1, 0);
    contact.setField(57, "budi");
    contact.setField(58, "99");
    contact.setField(59, "budi@msn");
    contact.setField(60, "4");
    // Statuses 99 and 4 give 4, then 1 and 4 give 1: the lowest code among the addresses wins.
    assertEquals(4, contact.presence);
    contact.setField(58, "1");
    assertEquals(1, contact.presence);
    Buddy phoneOnly = new Buddy("Caca", 99, 1, 5);
    phoneOnly.setField(1, "0899");
    assertFalse(phoneOnly.canChat());
    assertEquals(99, phoneOnly.presence);
  }

  @Test
  public void theListKeepsGroupsWithTheirContactsAndTrueCounts()
  {
    ContactRegistry list = new ContactRegistry(null);
    Buddy friends = new Buddy("Kawan", 1, false, 0);
    Buddy work = new Buddy("Gawe", 2, false, 0);
    list.addBuddy(friends, false, false);
    list.addBuddy(work, false, false);
    Buddy budi = new Buddy("budi", 1, 2, 10);
    Buddy cici = new Buddy("cici", 1, 1, 11);
    cici.setField(57, "cici");
    list.addBuddy(budi, false, false);
    list.addBuddy(cici, true, false);
    // Two groups and two contacts make five entries; cici, added with true, ends selected at index
    // 2.
    assertEquals(5, ContactRegistry.entryCount);
    assertEquals(2, list.indexOfId(11));
    assertEquals(2, ContactRegistry.getSelectedIndex());
    assertEquals(1, friends.memberCount);
    assertEquals(1, work.memberCount);

    list.setCollapsed(true, 1);
    list.jumpToTop();
    // With group 1 collapsed, two moves from the top reach index 3, passing over one entry, while
    // cici keeps index 2.
    list.moveDown();
    list.moveDown();
    assertEquals(3, ContactRegistry.getSelectedIndex());
    assertEquals(2, list.indexOfId(11));

    // hasBuddy is expected to remove the contact it finds: true once, false after, and Gawe's
    // count falls to 0.
    assertTrue(list.hasBuddy(budi));
    assertFalse(list.hasBuddy(budi));
    assertEquals(0, work.memberCount);
    list.updateRecord(11, 99, -1, -1, -1);
    assertEquals(99, cici.presence);
  }
}
