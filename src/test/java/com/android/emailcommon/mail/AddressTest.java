/*
 * Checks that an Address list survives both the packed storage form and the header form, including
 * a name that holds a comma and an entry with no name, and that malformed addresses are refused or
 * dropped on parsing.
 */
package com.android.emailcommon.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Test
    public void listsRoundTripThroughPackAndHeader() {
        Address[] list = {
            new Address("ann@example.com", "Ann Lee"),
            new Address("bob@example.org", "Lee, Bob"),
            new Address("cy@example.net", null)
        };
        Address[] unpacked = Address.unpack(Address.pack(list));
        // assertArrayEquals compares the elements with equals, so this rests on Address.equals
        // matching the unpacked entries.
        assertArrayEquals(list, unpacked);
        assertEquals("Lee, Bob", unpacked[1].getPersonal());
        // With no personal name, getDisplayName falls back to the address itself.
        assertEquals("cy@example.net", unpacked[2].getDisplayName());

        String header = Address.toHeader(list);
        // The comma inside the name forces quotes in the header; the entry without a name is
        // written as a bare address.
        assertEquals("Ann Lee <ann@example.com>, \"Lee, Bob\" <bob@example.org>, cy@example.net", header);
        Address[] parsed = Address.parse(header);
        assertArrayEquals(list, parsed);
        assertEquals("Ann Lee", parsed[0].getPersonal());
    }

    @Test
    public void badAddressesAreRefused() {
        assertFalse(Address.isValidAddress("ann@"));
        assertFalse(Address.isValidAddress("not an address"));
        assertTrue(Address.isValidAddress("ann@example.com"));
        assertFalse(Address.isAllValid("ann@example.com, bob"));
        // Parsing drops invalid entries instead of failing: of the three given, only the first
        // survives.
        Address[] parsed = Address.parse("ann@example.com, bob, @example.org");
        assertEquals(1, parsed.length);
        assertEquals("ann@example.com", parsed[0].getAddress());
    }
}
