import com.lansatra.common.jdp.JDPPacket;
import com.lansatra.common.jdp.NotAvailableException;

/**
 * Example caller: builds a JDPPacket from its arguments, encodes it, decodes the bytes
 * into a new JDPPacket and prints what the decoded packet says.
 * 
 * Usage: java -cp target/classes examples/JDPExample.java address port [version true|false]
 */
public class JDPExample {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: JDPExample address port [version true|false]");
            System.exit(1);
        }
        int port = Integer.parseInt(args[1]);
        // With three arguments JMX support is false, and Boolean.parseBoolean also yields false
        // for any text other than "true" in any case.
        JDPPacket sent = (args.length < 3)
            ? new JDPPacket(args[0], port)
            : new JDPPacket(args[0], port, args[2], args.length > 3 && Boolean.parseBoolean(args[3]));

        byte[] encoded = sent.encode();
        // encode returns null for a missing address, port 0, or an address too long for one
        // writeUTF string.
        if (encoded == null) {
            System.out.println("Incomplete packet (no address or port 0), not encoded: " + sent);
            return;
        }

        JDPPacket received = new JDPPacket(encoded);
        System.out.println(received);
        // Separate try blocks, so a missing version still lets JMX support print.
        try {
            System.out.println("Version: " + received.getVersion());
        }
        catch (NotAvailableException e) {
            System.out.println(e.getMessage());
        }
        try {
            System.out.println("Supports JMX: " + received.supportsJMX());
        }
        catch (NotAvailableException e) {
            System.out.println(e.getMessage());
        }
    }
}
