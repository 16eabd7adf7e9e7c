package org.melrano.app.channel;

import java.util.Arrays;

import org.melrano.app.api.channel.ChannelDelegationCert;
import org.melrano.app.api.channel.ChannelPost;
import org.melrano.app.api.channel.ChannelState;

/** Checks who signed a channel post against the channel's keys and delegations. */
final class ChannelPostValidator {

    enum Result {
        /** Signed by the publisher. */
        PUBLISHER,
        /** Signed by a delegate whose delegation is active. */
        DELEGATE,
        /** Signed by a delegate whose delegation has been revoked. */
        DELEGATION_REVOKED,
        /** Signed by a key the channel does not know. */
        UNKNOWN_SIGNER
    }

    /** Whose key signed the post; an active delegation wins over a retired one for one key. */
    Result validateSigner(ChannelState state, ChannelPost post) {
        byte[] signer = post.getSignerEd25519PubKey();
        // The publisher is checked first, so a publisher key that is also listed as a delegate
        // reports PUBLISHER.
        if (Arrays.equals(signer, state.getPublisherEd25519PubKey())) {
            return Result.PUBLISHER;
        }
        if (delegates(state.getActiveDelegations(), signer)) {
            return Result.DELEGATE;
        }
        // Retired delegations are checked only after active ones, so a key that was revoked and
        // then delegated again counts as DELEGATE.
        if (delegates(state.getRetiredDelegations(), signer)) {
            return Result.DELEGATION_REVOKED;
        }
        return Result.UNKNOWN_SIGNER;
    }

    /**
     * Matches on the delegatee key alone; no other field of the cert is looked at here.
     */
    private static boolean delegates(Iterable<ChannelDelegationCert> certs, byte[] signer) {
        for (ChannelDelegationCert cert : certs) {
            if (Arrays.equals(cert.getDelegateeEd25519PubKey(), signer)) {
                return true;
            }
        }
        return false;
    }
}
