package com.lansatra.common.jdp;

/**
 * Thrown when a JDPPacket does not carry the requested information,
 * such as its version or whether it supports JMX.
 */
public class NotAvailableException extends Exception {

    /**
     * NotAvailableException constructor
     * 
     * @param message
     */
    public NotAvailableException(String message) {
        // Checked, so callers must handle a packet that carries no version or JMX flag.
        super(message);
    }
}
