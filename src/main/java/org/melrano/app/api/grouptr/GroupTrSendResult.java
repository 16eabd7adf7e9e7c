package org.melrano.app.api.grouptr;

/**
 * Outcome of sending one post to a group. Counts only, no member names.
 * <p>
 * {@link #getReached()} counts reachability, not confirmed delivery.
 */
public final class GroupTrSendResult {

    private final byte[] postId;
    private final int members;
    private final int recipients;
    private final int failed;
    private final int skipped;

    /**
     * The counts are stored unchecked; nothing here enforces failed at most recipients or any tie
     * between members, recipients and skipped.
     */
    public GroupTrSendResult(byte[] postId, int members, int recipients,
            int failed, int skipped) {
        this.postId = postId;
        this.members = members;
        this.recipients = recipients;
        this.failed = failed;
        this.skipped = skipped;
    }

    /** Failed contact-deliveries. */
    public int getFailed() {
        return failed;
    }

    /** Group members. */
    public int getMembers() {
        return members;
    }

    public byte[] getPostId() {
        return postId;
    }

    /** recipients - failed. */
    public int getReached() {
        return recipients - failed;
    }

    public int getRecipients() {
        return recipients;
    }

    /** Members that were skipped. */
    public int getSkipped() {
        return skipped;
    }
}
