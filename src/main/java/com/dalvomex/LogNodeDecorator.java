package com.dalvomex;

/**
 * Chain link that prints with its wrapped node when enabled, then always forwards to the next
 * node.
 */
public class LogNodeDecorator implements LogNode {

    private boolean enabled = true;
    private LogNode logNode;
    private LogNode next;

    public LogNodeDecorator(LogNode logNode) {
        this.logNode = logNode;
    }

    /**
     * Prints the log data with the wrapped LogNode (if enabled) and then passes it on to the next LogNode in the chain.
     *
     * @param priority The priority/type of this log message
     * @param tag      Tag for the log message
     * @param msg      The actual message to be logged.
     * @param tr       If an exception was thrown, this can be sent along for the logging facilities to extract and print useful information.
     */
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {

        // Disabling skips only this node; later nodes in the chain still receive the message.
        if (enabled) {
            this.logNode.println(priority, tag, msg, tr);
        }

        if (this.next != null) {
            this.next.println(priority, tag, msg, tr);
        }
    }

    public void setNext(LogNode node) {
        this.next = node;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
