package com.lansatra.common.jdp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class JDPPacket {

    /**
     * Delimiter used in generating JDPPackets
     */
    private final static char DELIMITER = '!';

    private String m_address = null;
    
    private int m_port = 0;
    
    private String m_version = null;
        
    private int m_supportsJMX = JMXSUPPORTUNKNOWN;
        
    final private static int JMXSUPPORTUNKNOWN = -1;
    
    final private static int JMXNOTSUPPORTED = 0;
    
    final private static int JMXSUPPORTED = 1;
    
    /**
     * Construct a JDPPacket from a byte array.
     * 
     */
    public JDPPacket(byte[] packet) {
        decode(packet);
    }

    /**
     * JDPPacket constructor
     * 
     * @param address
     * @param port
     */
    public JDPPacket(String address, int port) {
        m_address = address;
        m_port = port;
    }

    /**
     * JDPPacket constructor
     * 
     * @param address
     * @param port
     */
    public JDPPacket(String address, int port, String version, boolean supportsJMX) {
        this(address, port);
        m_version = version;
        m_supportsJMX = (supportsJMX ? JMXSUPPORTED : JMXNOTSUPPORTED);
    }

    /**
     * Generates JDPPacket attributes from a byte array
     * 
     * @param rawData
     */
    public void decode(byte[] rawData) {
        ByteArrayInputStream bis = new ByteArrayInputStream(rawData);
        DataInputStream dis = new DataInputStream(bis);
	
        String payload = null;
        
        try 
        {
        	payload = dis.readUTF();
        	StringTokenizer strTok = new StringTokenizer(payload, String.valueOf(DELIMITER), false);
        	
        	//If has at least four tokens, version has been included. 
        	if (strTok.countTokens() >= 4) {
        		while (strTok.hasMoreTokens()) {
        			// Each pass consumes four tokens; a count that is not a multiple of four runs
        			// out mid-pass, throws NoSuchElementException and resets every field in the
        			// catch below. With several groups, the last one wins.
        			String version = strTok.nextToken();
        			setVersion("null".equals(version) ? null : version);
        			setSupportsJMX(Integer.parseInt(strTok.nextToken()));
        			setAddress(strTok.nextToken());
        			setPort(Integer.parseInt(strTok.nextToken()));
        		}
        	}
        	//version has not been included, only address and port.
        	else {
        		// An odd token count leaves the address without a port, throwing here and
        		// resetting all fields.
        		while (strTok.hasMoreTokens()) {
        			setAddress(strTok.nextToken());
                    try {
                        // A non-numeric port leaves port 0, so isComplete() reports false while
                        // the address is still kept.
                        setPort(Integer.parseInt(strTok.nextToken()));                            
                    }
                    catch (NumberFormatException nfe) {
                        setPort(0);
                    }
        		}
        	}
        }
        catch (Exception e) {
            //In the case something went wrong during packet parsing all attributes are reset.
            
            m_supportsJMX = JMXSUPPORTUNKNOWN;
            m_address = null;
            m_port = 0;
            m_version = null;
        }
    }

    /**
     * @return a byte array representation of this JDPPacket.
     */
    public byte[] encode() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        
        // Incomplete packets are never encoded, so a receiver always gets a nonzero port and a
        // non-null address.
        if (!isComplete()) {
            return null;
        }
        
        try 
        {
        	String packet ="";

        	//version and JMX support are only included when either is known; otherwise just address and port.
        	if (m_version != null || m_supportsJMX != JMXSUPPORTUNKNOWN) {
        		// This produces a leading DELIMITER, for example "!1.0!1!host!7095"; decode relies
        		// on the tokenizer dropping the empty first token.
        		// An unknown version is appended as the text "null", which decode reads as unknown.
        		packet = packet + DELIMITER + m_version + DELIMITER + m_supportsJMX;
        	}
        	packet = packet + DELIMITER + getAddress() + DELIMITER + getPort();
        	
	        // writeUTF adds a two-byte length prefix and fails with an IOException (here null)
	        // once the modified UTF-8 form is longer than 65535 bytes.
	        dos.writeUTF(packet);
	        dos.flush();
        }
        catch (IOException e) {
            return null;
        }

        return bos.toByteArray();
    }

    /**
     * 
     * @return the JDP address
     */
    public String getAddress() {
        return m_address;
    }

    /**
     * 
     * @return whether the JVM supports JMX 
     * 
     */
    public boolean supportsJMX() throws NotAvailableException
    {
    	if (m_supportsJMX == JMXSUPPORTUNKNOWN) {
    		throw new NotAvailableException("Information about JMX support is not available in packet.");
    	}
    	
    	// Any value other than JMXSUPPORTED counts as not supported, including unexpected numbers
    	// parsed from a packet.
    	if (m_supportsJMX == JMXSUPPORTED) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * @return the JDP port 
     */
    public int getPort() {
        return m_port;
    }

    /**
     * @param address
     */
    private void setAddress(String address) {
        m_address = address;
    }

    /**
     * @param supportsJMX
     */
    private void setSupportsJMX(int supportsJMX) {
    	m_supportsJMX = supportsJMX;
    }
    
    /**
     * @param port
     */
    private void setPort(int port) {
        m_port = port;
    }

    
    /**
     * 
     * @return the version.
     */
    public String getVersion() throws NotAvailableException
    {
    	if (m_version == null)
        {
            throw new NotAvailableException("Version information not available in packet.");
        }
        
    	return m_version;
    }
    
    /**
     * @param version
     */
	private void setVersion(String version) {
		m_version = version;
	}

	
    /**
     * @return true if both address and port are set
     */
    public boolean isComplete() {
        // Port 0 marks "unset", so a packet for port 0 can never be complete or encoded.
        if ((m_address == null) || (m_port == 0)) {
            return false;
        }
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String jmx = "unknown";
        String version = "unknown";
        
        if (m_supportsJMX != JMXSUPPORTUNKNOWN) {
        	jmx = (m_supportsJMX == JMXSUPPORTED ? "available" : "not available");
        }
        if (m_version != null) {
            version = m_version;
        }
        
        return "JDPPacket - ManagementServer running version " + version + " exist at " + getAddress() + ":" + getPort() + " with support for JMX " + jmx;
    }
    
    /**
     * Equivalent to <code>getAddress() + ":" + getPort()</code>.
     * 
     * @return the canonical name of the description
     */
    public String getCanonicalName() {
        // A null address renders as "null", which keeps equals and hashCode from throwing.
        return getAddress() + ":" + getPort();
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object arg)
    {
    	if ( arg == this ) 
    	{
    		return true;
    	} 
    	else 
    	{		  
    		if (arg == null)
    		{
    			return false;
    		}
    		try
    		{
    			// Identity is address and port only, so packets that differ in version or JMX
    			// support are equal and collapse in hash-based collections.
    			return this.getCanonicalName().equals (((JDPPacket) arg).getCanonicalName());
    		}
    		catch (ClassCastException cce)
    		{
    			return false;
    		}
    	}     
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return getCanonicalName().hashCode();
    }
    
    /**
     * Default JDP port.
     */
    public static final int DEFAULT_PORT = 7095;
    
    /**
     * Default JDP address.
     */
    public static final String DEFAULT_ADDRESS = "232.192.1.212";
}
