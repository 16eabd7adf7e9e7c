package org.melrano.app.channel;

import java.util.ArrayList;
import java.util.List;

import org.melrano.app.api.channel.ChannelPost;
import org.melrano.app.api.channel.ChannelState;

/**
 * Pure helpers for withholding posts signed by a revoked delegate.
 *
 * <p>A delegate's posts are <em>withheld, not discarded</em>: posts signed by a delegate whose
 * delegation is revoked are marked withheld rather than dropped.
 *
 * <p>This class holds no state and no I/O.
 */
final class ChannelWithholding {
    private ChannelWithholding() {}

    /**
     * Return the sequence numbers of posts that are signed by a delegate now revoked as of
     * {@code state} and have not already been withheld. Owner-signed and already-withheld posts
     * are never returned.
     *
     * @param validator the channel's validator
     * @param state the current delegation state
     * @param posts posts to check (only their signer is consulted)
     * @return the sequence numbers to withhold; empty when none
     */
    static List<Long> newlyRevoked(
            ChannelPostValidator validator, ChannelState state, List<ChannelPost> posts) {
        List<Long> revoked = new ArrayList<>();
        // Posts are checked in list order, and the returned sequence numbers follow that order.
        for (ChannelPost post : posts) {
            if (post.isWithheld()) continue;
            if (!post.signedByDelegate()) continue;
            // Only a DELEGATION_REVOKED result counts; any other validator result leaves the post
            // as it is.
            if (validator.validateSigner(state, post)
                    == ChannelPostValidator.Result.DELEGATION_REVOKED) {
                revoked.add(post.getSeqNum());
            }
        }
        return revoked;
    }

    /** Number of posts that are neither read nor withheld. */
    static int unreadCount(List<ChannelPost> posts) {
        int unread = 0;
        for (ChannelPost p : posts) {
            if (!p.isRead() && !p.isWithheld()) unread++;
        }
        return unread;
    }

    /**
     * Return a copy of {@code posts} with every newly-revoked post (per {@link #newlyRevoked})
     * marked {@link ChannelPost#withheld()}; other posts are passed through unchanged. Returns
     * {@code null} when nothing needs withholding, so callers can skip the rewrite.
     */
    static List<ChannelPost> withholdRevoked(
            ChannelPostValidator validator, ChannelState state, List<ChannelPost> posts) {
        List<Long> toWithhold = newlyRevoked(validator, state, posts);
        // null, not an empty list, signals that no change is needed.
        if (toWithhold.isEmpty()) return null;
        List<ChannelPost> out = new ArrayList<>(posts.size());
        for (ChannelPost p : posts) {
            // The match is by sequence number, so posts sharing a revoked post's number are
            // withheld too; contains is linear, so large lists cost size times hits.
            out.add(toWithhold.contains(p.getSeqNum()) ? p.withheld() : p);
        }
        return out;
    }
}
