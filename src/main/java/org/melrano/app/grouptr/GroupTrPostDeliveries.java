package org.melrano.app.grouptr;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.melrano.app.api.grouptr.GroupTrMember;
import org.melrano.app.api.grouptr.GroupTrPostDelivery;
import org.melrano.core.util.StringUtils;

/**
 * Folds per-copy send and acknowledgement status into each post's aggregate delivery state.
 *
 * A post is <em>delivered</em> once every copy is acknowledged and every member who joined at
 * or before the post's epoch has acknowledged it, <em>sent</em> once every copy is sent, and
 * waiting otherwise.
 */
final class GroupTrPostDeliveries {
  /** One copy's status, the post it carries and the member it is for. */
  static final class Copy {
    final String postId;
    final long epoch;
    final String member;
    final boolean sent;
    final boolean acknowledged;

    /**
     * @param postId the copied post's id
     * @param epoch the post's epoch, deciding whether a member was owed the post
     * @param member the member the copy is for
     * @param sent whether the copy was sent
     * @param acknowledged whether the copy was acknowledged
     */
    Copy(String postId, long epoch, String member, boolean sent, boolean acknowledged) {
      this.postId = postId;
      this.epoch = epoch;
      this.member = member;
      this.sent = sent;
      this.acknowledged = acknowledged;
    }
  }

  private GroupTrPostDeliveries() {}

  private static boolean everyMemberAcknowledged(Tally tally, Collection<GroupTrMember> members) {
    for (GroupTrMember member : members) {
      // Members who joined after the post's epoch were never owed it, so they do not hold back
      // delivery.
      if (member.getJoinedAtEpoch() > tally.epoch
          || tally.acknowledgedBy.contains(StringUtils.toHexString(member.getPubKey()))) continue;
      return false;
    }
    return true;
  }

  /**
   * Collapses per-copy status to one delivery per post id.
   *
   * @param copies the posts' copies
   * @param members the group's members
   * @return each post id mapped to its aggregate delivery
   */
  static Map<String, GroupTrPostDelivery> of(Collection<Copy> copies, Collection<GroupTrMember> members) {
    Map<String, Tally> tallies = new LinkedHashMap<>();
    for (Copy copy : copies) {
      Tally tally = tallies.get(copy.postId);
      if (tally == null) {
        tally = new Tally();
        // The epoch is taken from the first copy seen for each post id, and later copies are
        // assumed to agree.
        tally.epoch = copy.epoch;
        tallies.put(copy.postId, tally);
      }
      // One unsent copy keeps the post from SENT, and one unacknowledged copy keeps it from
      // DELIVERED.
      if (!copy.sent) tally.allSent = false;
      if (copy.acknowledged) tally.acknowledgedBy.add(copy.member);
      else tally.allAcknowledged = false;
    }
    Map<String, GroupTrPostDelivery> deliveries = new HashMap<>();
    for (Map.Entry<String, Tally> entry : tallies.entrySet()) {
      Tally tally = entry.getValue();
      GroupTrPostDelivery delivery;
      // DELIVERED is checked before SENT, so a fully acknowledged post counts as delivered even
      // when a copy shows as unsent. A post with no members owed it needs only its copies
      // acknowledged.
      if (tally.allAcknowledged && everyMemberAcknowledged(tally, members)) delivery = GroupTrPostDelivery.DELIVERED;
      else if (tally.allSent) delivery = GroupTrPostDelivery.SENT;
      else delivery = GroupTrPostDelivery.WAITING;
      deliveries.put(entry.getKey(), delivery);
    }
    return deliveries;
  }

  /** The status accumulating per post id across its copies. */
  private static final class Tally {
    long epoch;
    boolean allSent = true;
    boolean allAcknowledged = true;
    final Set<String> acknowledgedBy = new HashSet<>();
  }
}
