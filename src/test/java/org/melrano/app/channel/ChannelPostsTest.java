/*
 * Checks three channel helpers against fixed inputs: the reserved texts that mark a post as
 * deleted or edited, the signer check that decides which posts are withheld once a delegate is
 * revoked, and the per-key write budget. Marker texts are built from the channel id's lowercase
 * hex and are parsed back only for that same hex. Withholding is checked through the counts and
 * through the list it returns, which replaces revoked posts with withheld copies and leaves the
 * input posts as they were.
 */
package org.melrano.app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.melrano.app.api.channel.ChannelDelegationCert;
import org.melrano.app.api.channel.ChannelPost;
import org.melrano.app.api.channel.ChannelState;
import org.melrano.app.channel.ChannelPostValidator.Result;

/** Reserved post texts, posts of a revoked delegate withheld rather than dropped, and the
 *  write budget. */
public class ChannelPostsTest {

    private final byte[] channel = {(byte) 0xAB, (byte) 0xCD};
    /**
     * Every marker below is tied to this hex, and the parsers compare it exactly, so the uppercase
     * "ABCD" later fails.
     */
    private final String hex = ChannelStore.hex(channel);

    @Test
    public void markersAreBuiltAndParsed() {
        assertEquals("abcd", hex);
        String deletion = ChannelPostMarkers.deletion(channel, 5);
        assertEquals("ZRN_TOMBSTONE:abcd:5:D", deletion);
        assertEquals(5L, (long) ChannelPostMarkers.deletionTarget(deletion, hex));
        String edit = ChannelPostMarkers.edit(channel, 7, "new: text");
        // The edit text keeps its own colon, so parsing splits off only the channel and target
        // fields and takes the rest whole.
        ChannelPostMarkers.Edit parsed = ChannelPostMarkers.edit(edit, hex);
        assertEquals(7, parsed.target);
        assertEquals("new: text", parsed.text);
        assertTrue(ChannelPostMarkers.isMarker(deletion, hex));
        assertTrue(ChannelPostMarkers.isMarker(edit, hex));
        assertTrue(ChannelPostMarkers.hasReservedShape(edit));
    }

    @Test
    public void otherShapesAreNotMarkers() {
        // Each shape here is refused: the hex differs in case, the target is empty or has a
        // non-digit, or the trailing ":D" is missing.
        assertNull(ChannelPostMarkers.deletionTarget("ZRN_TOMBSTONE:abcd:5:D", "ABCD"));
        assertNull(ChannelPostMarkers.deletionTarget("ZRN_TOMBSTONE:abcd::D", hex));
        assertNull(ChannelPostMarkers.deletionTarget("ZRN_TOMBSTONE:abcd:x5:D", hex));
        assertNull(ChannelPostMarkers.deletionTarget("ZRN_TOMBSTONE:abcd:5", hex));
        // A sign before the target, text of only spaces, a target too large for a long and another
        // channel's hex are each refused with null.
        assertNull(ChannelPostMarkers.edit("ZRN_EDIT:abcd:+7:text", hex));
        assertNull(ChannelPostMarkers.edit("ZRN_EDIT:abcd:7:  ", hex));
        assertNull(ChannelPostMarkers.edit("ZRN_EDIT:abcd:99999999999999999999:t", hex));
        assertNull(ChannelPostMarkers.edit("ZRN_EDIT:ef01:7:text", hex));
        // A marker for another channel is not a marker here, yet it still has the reserved shape,
        // which ignores the hex; the shape must start the text, so a post that only contains it
        // stays plain.
        assertFalse(ChannelPostMarkers.isMarker("ZRN_EDIT:ef01:7:text", hex));
        assertTrue(ChannelPostMarkers.hasReservedShape("ZRN_EDIT:ef01:7:text"));
        assertFalse(ChannelPostMarkers.hasReservedShape("Hello ZRN_EDIT:abcd:7:text"));
    }

    @Test
    public void revokedDelegatesPostsAreWithheldAndNotCounted() {
        byte[] publisher = {1}, delegate = {2}, revoked = {3}, stranger = {4};
        // The active list holds delegate, and the revoked list holds both revoked and delegate, so
        // delegate appears in both lists.
        ChannelState state = new ChannelState(channel, publisher, null,
                List.of(new ChannelDelegationCert(delegate, null)),
                List.of(new ChannelDelegationCert(revoked, null),
                        new ChannelDelegationCert(delegate, null)));
        ChannelPostValidator validator = new ChannelPostValidator();
        ChannelPost own = new ChannelPost(1, publisher, false, false, false);
        ChannelPost delegated = new ChannelPost(2, delegate, true, false, false);
        ChannelPost revokedUnread = new ChannelPost(3, revoked, true, false, false);
        ChannelPost revokedRead = new ChannelPost(4, revoked, true, true, false);
        ChannelPost alreadyWithheld = new ChannelPost(5, revoked, true, false, true);
        ChannelPost unknown = new ChannelPost(6, stranger, true, false, false);
        assertSame(Result.PUBLISHER, validator.validateSigner(state, own));
        // A delegate active again is not revoked by its retired certificate
        assertSame(Result.DELEGATE, validator.validateSigner(state, delegated));
        assertSame(Result.DELEGATION_REVOKED, validator.validateSigner(state, revokedUnread));
        assertSame(Result.UNKNOWN_SIGNER, validator.validateSigner(state, unknown));

        List<ChannelPost> posts =
                List.of(own, delegated, revokedUnread, revokedRead, alreadyWithheld, unknown);
        // Of the six posts, 4 are counted, because revokedRead (fourth flag set) and
        // alreadyWithheld (fifth flag set) are skipped; after withholding, revokedUnread is
        // skipped too, giving 3.
        assertEquals(4, ChannelWithholding.unreadCount(posts));
        // Only the revoked delegate's posts not yet withheld come back, by sequence number,
        // whether read or not; post 5 is already withheld and post 6's unknown signer is not a
        // revocation.
        assertEquals(List.of(3L, 4L), ChannelWithholding.newlyRevoked(validator, state, posts));
        // The result is a new list of the same six posts in order: revoked posts become withheld
        // copies, the originals are untouched, and the other posts are the same instances.
        List<ChannelPost> withheld = ChannelWithholding.withholdRevoked(validator, state, posts);
        assertEquals(6, withheld.size());
        assertTrue(withheld.get(2).isWithheld());
        assertEquals(3, withheld.get(2).getSeqNum());
        assertFalse(revokedUnread.isWithheld());
        assertSame(delegated, withheld.get(1));
        assertEquals(3, ChannelWithholding.unreadCount(withheld));
        // With nothing left to withhold, the method returns null rather than an unchanged list.
        assertNull(ChannelWithholding.withholdRevoked(validator, state, withheld));
    }

    @Test
    public void writeBudgetRefillsUnderFrequentChecksAndFillsToItsBurstAfterALongPause() {
        // Key "often" is drained at time 0 and then checked every minute; those checks must not
        // hold back the refill, which gives room again at minute 30.
        ChannelWriteBudget budget = new ChannelWriteBudget(3, 2);
        budget.spend("often", 3, 0);
        for (long minute = 1; minute < 30; minute++) assertFalse(budget.hasRoom("often", minute * 60_000L));
        assertTrue(budget.hasRoom("often", 30 * 60_000L));
        // Key "key" is overdrawn to 11 and left for 64 hours: room returns, but spending 3 uses it
        // all up, so the refill stops at a cap instead of building up over the pause.
        budget.spend("key", 11, 0);
        long later = 64 * 3600_000L;
        assertTrue(budget.hasRoom("key", later));
        budget.spend("key", 3, later);
        assertFalse(budget.hasRoom("key", later));
    }
}
