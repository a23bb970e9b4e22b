/*
 * Holds one queued command step: what to send, which reply to await, how long to wait before
 * sending and for the answer, and how many tries remain.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

/**
 * 队列中的一条指令：cmd为等待的应答指令，type为要发送的指令（未指定时与cmd相同），
 * timeout为等待应答的毫秒数，delay为每次发送前等待的毫秒数
 */
public class QueuedBean {

    private final String cmd;
    private int retryCount;
    private final long timeout;
    private long delay;
    private final String type;

    public QueuedBean(String cmd, int retryCount, long timeout) {
        this(cmd, retryCount, timeout, 0);
    }

    /**
     * The sent type defaults to cmd, so the command that goes out and the reply awaited are the
     * same name.
     */
    public QueuedBean(String cmd, int retryCount, long timeout, long delay) {
        this(cmd, retryCount, timeout, delay, cmd);
    }

    public QueuedBean(String cmd, int retryCount, long timeout, long delay, String type) {
        this.cmd = cmd;
        this.retryCount = retryCount;
        this.timeout = timeout;
        this.delay = delay;
        this.type = type;
    }

    public String getCmd() {
        return cmd;
    }

    public String getType() {
        return type;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * retryCount and delay are the only fields that change after construction; cmd, type and
     * timeout stay fixed for the bean's life.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
