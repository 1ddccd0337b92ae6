/*
 * Checks JDPPacket against the writeUTF wire format: building and encoding packets, decoding
 * bytes, and reading address, port, version and JMX support. Expected bytes come from the utf
 * helper, so each assertion pins the exact text layout that encode writes and decode accepts.
 * Malformed input is decoded into an already filled packet, so the tests show that decode resets
 * every field. Further tests fix that identity depends on address and port only, and fix the
 * toString wording.
 */
package com.lansatra.common.jdp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class JDPPacketTest {

    /**
     * DataOutputStream.writeUTF writes a two-byte length followed by modified UTF-8, so the result
     * has the same framing that encode is expected to produce.
     */
    private static byte[] utf(String payload) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new DataOutputStream(bos).writeUTF(payload);
        return bos.toByteArray();
    }

    /**
     * A packet with no version or JMX flag must throw on both getters rather than return a default
     * value.
     */
    private static void assertUnknownVersionAndJMX(JDPPacket packet) {
        assertThrows(NotAvailableException.class, packet::getVersion);
        assertThrows(NotAvailableException.class, packet::supportsJMX);
    }

    @Test
    public void encodesShortFormWithAddressAndPortOnly() throws IOException {
        assertArrayEquals(utf("!host!7095"), new JDPPacket("host", 7095).encode());
    }

    @Test
    public void encodesLongFormOnceVersionAndJMXAreKnown() throws IOException {
        assertArrayEquals(utf("!1.0!1!host!7095"), new JDPPacket("host", 7095, "1.0", true).encode());
    }

    @Test
    public void encodesNullForIncompleteOrOversizedPacket() {
        assertNull(new JDPPacket(null, 7095).encode());
        assertNull(new JDPPacket("host", 0).encode());
        // Seventy thousand characters exceed the 65535-byte limit of writeUTF, and the test
        // expects null instead of an exception.
        assertNull(new JDPPacket("h".repeat(70000), 7095).encode());
    }

    @Test
    public void decodesShortForm() throws IOException {
        JDPPacket packet = new JDPPacket(utf("!host!7095"));
        assertEquals("host", packet.getAddress());
        assertEquals(7095, packet.getPort());
        assertTrue(packet.isComplete());
        assertUnknownVersionAndJMX(packet);
    }

    @Test
    public void decodesLongFormFromEncodedPacket() throws NotAvailableException {
        JDPPacket packet = new JDPPacket(new JDPPacket("host", 7095, "1.0", true).encode());
        assertEquals("host", packet.getAddress());
        assertEquals(7095, packet.getPort());
        assertEquals("1.0", packet.getVersion());
        assertTrue(packet.supportsJMX());

        // A null version still encodes when JMX is known; after the round trip the version is
        // unavailable but supportsJMX still returns true.
        JDPPacket noVersion = new JDPPacket(new JDPPacket("host", 7095, null, true).encode());
        assertThrows(NotAvailableException.class, noVersion::getVersion);
        assertTrue(noVersion.supportsJMX());
    }

    @Test
    public void decodeKeepsLastGroupAndCountsUnexpectedJMXValueAsUnsupported() throws Exception {
        // The eight tokens form two groups of four, and the last group wins: version 2.0, address
        // b and port 2. Its JMX token "2" is not "1", so supportsJMX reads false.
        JDPPacket packet = new JDPPacket(utf("!1.0!1!a!1!2.0!2!b!2"));
        assertEquals("2.0", packet.getVersion());
        assertFalse(packet.supportsJMX());
        assertEquals("b:2", packet.getCanonicalName());
    }

    @Test
    public void decodeOfMalformedBytesResetsEveryField() throws IOException {
        // Each case fails in a different way, so together they cover token count, port parsing,
        // short-form shape and missing framing.
        byte[][] malformed = {
            utf("!1.0!1!host!7095!extra"), // token count not a multiple of four
            utf("!1.0!1!host!port"),       // non-numeric port in the long form
            utf("!host!7095!other"),       // address without a port in the short form
            new byte[0]                    // no writeUTF string at all
        };
        for (byte[] bytes : malformed) {
            // Every field starts set, so null, zero and two throws can only come from decode
            // clearing the packet.
            JDPPacket packet = new JDPPacket("old", 1, "0.9", true);
            packet.decode(bytes);
            assertNull(packet.getAddress());
            assertEquals(0, packet.getPort());
            assertUnknownVersionAndJMX(packet);
        }
    }

    @Test
    public void decodeOfNonNumericShortFormPortKeepsAddressWithPortZero() throws IOException {
        // Unlike the long form, a short form with a bad port keeps the address and sets the port
        // to 0, which makes the packet incomplete.
        JDPPacket packet = new JDPPacket(utf("!host!port"));
        assertEquals("host", packet.getAddress());
        assertEquals(0, packet.getPort());
        assertFalse(packet.isComplete());
    }

    @Test
    public void readsWhatThePacketSays() throws NotAvailableException {
        JDPPacket packet = new JDPPacket("host", 7095, "1.0", false);
        assertTrue(packet.isComplete());
        assertEquals("1.0", packet.getVersion());
        assertFalse(packet.supportsJMX());
        assertFalse(new JDPPacket(null, 7095).isComplete());
        assertFalse(new JDPPacket("host", 0).isComplete());
        assertUnknownVersionAndJMX(new JDPPacket("host", 7095));
    }

    @Test
    public void identityGoesByAddressAndPortOnly() {
        JDPPacket packet = new JDPPacket("host", 7095, "1.0", true);
        JDPPacket same = new JDPPacket("host", 7095);
        assertEquals("host:7095", packet.getCanonicalName());
        assertEquals(packet, same);
        assertEquals(packet.hashCode(), same.hashCode());
        assertNotEquals(packet, new JDPPacket("host", 7096));
        assertNotEquals(packet, new JDPPacket("other", 7095));
        assertNotEquals(packet, "host:7095");
        assertFalse(packet.equals(null));

        // Empty bytes decode to a null address and port 0, so the canonical name is "null:0" and
        // the hash matches that string's hash.
        JDPPacket empty = new JDPPacket(new byte[0]);
        assertEquals("null:0", empty.getCanonicalName());
        assertEquals(empty, new JDPPacket(null, 0));
        assertEquals("null:0".hashCode(), empty.hashCode());
    }

    /**
     * Version and JMX each print as "unknown" when the packet does not carry them.
     */
    @Test
    public void describesKnownAndUnknownVersionAndJMX() {
        assertEquals("JDPPacket - ManagementServer running version 1.0 exist at host:7095 with support for JMX available",
                new JDPPacket("host", 7095, "1.0", true).toString());
        assertEquals("JDPPacket - ManagementServer running version 1.0 exist at host:7095 with support for JMX not available",
                new JDPPacket("host", 7095, "1.0", false).toString());
        assertEquals("JDPPacket - ManagementServer running version unknown exist at host:7095 with support for JMX unknown",
                new JDPPacket("host", 7095).toString());
    }
}
