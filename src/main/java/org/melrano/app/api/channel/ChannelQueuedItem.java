/*
 * Describes one request queued for a channel: its id and kind, the post it is for, the text, the
 * comments flag, the time it was queued, whether it was sent, a reason and a time to live.
 * Instances are immutable. The two shorter constructors pass to the full one, filling in the
 * reason from the not-sent flag and a time to live of 0. The nested enums give the kinds, reasons
 * and delete results that go with such items.
 */
package org.melrano.app.api.channel;

/**
 * Something queued for a channel.
 */
public final class ChannelQueuedItem {
    private final long id;
    private final Kind kind;
    /** The channel post this item is for. */
    private final long postSeqNum;
    private final String text;
    private final boolean commentsOn;
    private final long queuedAtMs;
    private final boolean notSent;
    private final Reason reason;
    /** Time to live in seconds; 0 unless given. */
    private final long ttlSeconds;
    
    public enum DeleteResult {
        DELETED,
        SENT,
        GONE,
    }
    
    public enum Kind {
        COMMENT, REACTION, ANNOUNCE, POST, EDIT, DELETE, COMMENTS_SETTING
    }
    
    public enum Reason {
        NONE,
        REFUSED,
        NO_ACCESS,
        EXPIRED,
        TOO_MANY_TRIES,
    }
    
    /** An item that was not sent gets the reason REFUSED, any other NONE. */
    public ChannelQueuedItem(long id, Kind kind, long postSeqNum, String text,
            boolean commentsOn, long queuedAtMs, boolean notSent) {
        // For example, notSent true gives REFUSED and notSent false gives NONE; a different
        // pairing needs the constructors that take a reason.
        this(id, kind, postSeqNum, text, commentsOn, queuedAtMs, notSent, notSent ? Reason.REFUSED :
                Reason.NONE);
    }
    
    public ChannelQueuedItem(long id, Kind kind, long postSeqNum, String text,
            boolean commentsOn, long queuedAtMs, boolean notSent, Reason reason) {
        // No time to live is given here, so it is stored as 0.
        this(id, kind, postSeqNum, text, commentsOn, queuedAtMs, notSent, reason, 0);
    }
    
    public ChannelQueuedItem(long id, Kind kind, long postSeqNum, String text,
            boolean commentsOn, long queuedAtMs, boolean notSent, Reason reason, long ttlSeconds) {
        // All values are stored as given without checks, so a null kind, text or reason comes back
        // from its getter as null.
        this.id = id;
        this.kind = kind;
        this.postSeqNum = postSeqNum;
        this.text = text;
        this.commentsOn = commentsOn;
        this.queuedAtMs = queuedAtMs;
        this.notSent = notSent;
        this.reason = reason;
        this.ttlSeconds = ttlSeconds;
    }
    
    public long getId() {
        return id;
    }
    
    public Kind getKind() {
        return kind;
    }
    
    public long getPostSeqNum() {
        return postSeqNum;
    }
    
    public long getQueuedAtMs() {
        return queuedAtMs;
    }
    
    public Reason getReason() {
        return reason;
    }
    
    public String getText() {
        return text;
    }
    
    public long getTtlSeconds() {
        return ttlSeconds;
    }
    
    public boolean isCommentsOn() {
        return commentsOn;
    }
    
    public boolean isNotSent() {
        return notSent;
    }
}
