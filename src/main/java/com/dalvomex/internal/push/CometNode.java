/*
 * Parses a "host:port" address into its host and port and tracks the highest public and private
 * message ids seen so far. Both ids start at 0.
 */
package com.dalvomex.internal.push;

public class CometNode {

    private String host;
    private String port;

    private long preMaxPublicMsgId;
    private long preMaxPrivateMsgId;

    /**
     * "a:b" gives host "a" and port "b"; an address without a colon throws
     * ArrayIndexOutOfBoundsException.
     */
    public CometNode(String address) {
        String[] pair = address.split(":");
        this.host = pair[0];
        this.port = pair[1];
    }

    /**
     * Stores and returns true only for a strictly larger id, so a repeated or older id leaves the
     * value and returns false.
     */
    public boolean setPreMaxPrivateMsgId(long preMaxPrivateMsgId) {
        if (this.preMaxPrivateMsgId < preMaxPrivateMsgId) {
            this.preMaxPrivateMsgId = preMaxPrivateMsgId;
            return true;
        }
        return false;
    }

    public boolean setPreMaxPublicMsgId(long preMaxPublicMsgId) {
        if (this.preMaxPublicMsgId < preMaxPublicMsgId) {
            this.preMaxPublicMsgId = preMaxPublicMsgId;
            return true;
        }
        return false;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        // Throws NumberFormatException if the port text is not an integer.
        return Integer.valueOf(port);
    }
}
