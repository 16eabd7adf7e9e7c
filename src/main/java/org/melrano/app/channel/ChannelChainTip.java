package org.melrano.app.channel;

/** Sequence number and hash of a chain's tip. */
final class ChannelChainTip {

    final long seqNum;
    final byte[] hash;

    /**
     * The hash array is kept as given, without copying.
     */
    ChannelChainTip(long seqNum, byte[] hash) {
        this.seqNum = seqNum;
        this.hash = hash;
    }

}
