/*
 * Keeps an in-memory index of held copies of posts. Callers register copies with add, map message
 * ids back to their group and post with changed, list a post's copies with copies, and prune by
 * message, group or keep-set. byGroup and postOf point at the same Post objects and are kept in
 * step. Every method reads or changes them only inside the one lock. A contact's first add fixes
 * the member hex stored for all its copies.
 */
package org.melrano.app.grouptr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.sync.MessageId;
import org.melrano.core.util.StringUtils;

/**
 * Indexes held copies of group-tr posts: group -> post -> copies,
 * and copy id -> post, each copy remembering the contact holding it.
 */
class GroupTrOwnCopies {
    /**
     * Guards byGroup, postOf and holders together.
     */
    private final Object lock = new Object();
    // groupIdHex -> (postIdHex -> post)
    private final Map<String, Map<String, Post>> byGroup = new HashMap<>();
    /**
     * Maps each message id to the Post whose refs contain it; forget and retain clear these
     * entries so that changed finds no post for ids that were removed.
     */
    private final Map<MessageId, Post> postOf = new HashMap<>();
    // holders interned: all copies held by one contact share one Holder
    private final Map<ContactId, Holder> holders = new HashMap<>();

    final static class Holder {
        final ContactId contact;

        final String member;

        private Holder(final ContactId contact, final String member) {
            this.contact = contact;
            this.member = member;
        }
    }

    final static class Ref {
        final Holder holder;

        final MessageId id;

        final boolean flooded;

        private Ref(final Holder holder, final MessageId id, final boolean flooded) {
            this.holder = holder;
            this.id = id;
            this.flooded = flooded;
        }
    }

    private final static class Post {
        final byte[] groupId;

        final byte[] postId;

        final List<Ref> refs = new ArrayList<>(2);

        private Post(final byte[] groupId, final byte[] postId) {
            this.groupId = groupId;
            this.postId = postId;
        }
    }

    final static class Changed {
        final byte[] groupId;

        final List<byte[]> postIds = new ArrayList<>(1);

        private Changed(final byte[] groupId) {
            this.groupId = groupId;
        }
    }

    void add(final byte[] groupId, final byte[] postId, final ContactId contact,
             final byte[] member, final MessageId mid, final boolean flooded) {
        synchronized (this.lock) {
            // A message id already indexed is not added a second time; its flooded flag can only
            // go from false to true here, never back.
            Post post = this.postOf.get(mid);
            if (post == null) {
                // Holders are looked up by contact alone, so a later add with a different member
                // for the same contact keeps the member string from the first add.
                Holder holder = this.holders.get(contact);
                if (holder == null) {
                    holder = new Holder(contact, StringUtils.toHexString(member));
                    this.holders.put(contact, holder);
                }
                // LinkedHashMap keeps a group's posts in the order they were first added.
                final Map<String, Post> posts = this.byGroup.computeIfAbsent(
                        StringUtils.toHexString(groupId), k -> new LinkedHashMap<>());
                final String postHex = StringUtils.toHexString(postId);
                post = posts.get(postHex);
                if (post == null) {
                    post = new Post(groupId, postId);
                    posts.put(postHex, post);
                }
                post.refs.add(new Ref(holder, mid, flooded));
                this.postOf.put(mid, post);
            } else if (flooded) {
                // a flooded re-add marks every existing ref for this mid
                // as flooded
                for (int i = 0; i < post.refs.size(); i++) {
                    final Ref ref = post.refs.get(i);
                    if (ref.id.equals(mid) && !ref.flooded) {
                        // Ref fields are final, so the flag is changed by replacing the element at
                        // index i.
                        post.refs.set(i, new Ref(ref.holder, mid, true));
                    }
                }
            }
        }
    }

    /**
     * Post does not override equals, so seen compares by identity. For example, ids a and b that
     * are both copies of post P in group G yield one Changed for G holding P's postId once.
     */
    Collection<Changed> changed(final Collection<MessageId> ids) {
        // groups the posts behind the given ids by group, each post once
        final Map<Post, Boolean> seen = new IdentityHashMap<>();
        final Map<String, Changed> out = new LinkedHashMap<>();
        synchronized (this.lock) {
            if (this.postOf.isEmpty()) {
                // With nothing indexed, any ids give an empty result without walking them.
                return out.values();
            }
            for (final MessageId id : ids) {
                final Post p = this.postOf.get(id);
                if (p == null || seen.put(p, Boolean.TRUE) != null) {
                    continue;
                }
                final String groupHex = StringUtils.toHexString(p.groupId);
                Changed c = out.get(groupHex);
                if (c == null) {
                    c = new Changed(p.groupId);
                    out.put(groupHex, c);
                }
                c.postIds.add(p.postId);
            }
        }
        // The values view belongs to a map built fresh for this call.
        return out.values();
    }

    List<Ref> copies(final String groupIdHex, final String postIdHex) {
        synchronized (this.lock) {
            final Map<String, Post> posts = this.byGroup.get(groupIdHex);
            final Post p = posts == null ? null : posts.get(postIdHex);
            // Returns a new list so callers can walk it outside the lock while adds change the
            // original.
            return p == null ? new ArrayList<>() : new ArrayList<>(p.refs);
        }
    }

    void drop(final MessageId id) {
        synchronized (this.lock) {
            final Post p = this.postOf.remove(id);
            if (p != null) {
                // The Post stays listed under its group even when this leaves it with no refs;
                // only forget or retain take it out of byGroup.
                p.refs.removeIf(r -> r.id.equals(id));
            }
        }
    }

    // drops all bookkeeping for the group
    void forget(final String groupIdHex) {
        synchronized (this.lock) {
            // Removing a group also removes the id of every ref of every post in it from postOf.
            final Map<String, Post> posts = this.byGroup.remove(groupIdHex);
            if (posts != null) {
                for (final Post p : posts.values()) {
                    for (final Ref r : p.refs) {
                        this.postOf.remove(r.id);
                    }
                }
            }
        }
    }

    // keeps only the listed posts of the group, dropping the group
    // entry once none are left
    void retain(final String groupIdHex, final Set<String> keepPostHex) {
        synchronized (this.lock) {
            final Map<String, Post> posts = this.byGroup.get(groupIdHex);
            if (posts != null) {
                // Removing through the iterator allows entries to be dropped while the map is
                // walked.
                final Iterator<Map.Entry<String, Post>> it = posts.entrySet().iterator();
                while (it.hasNext()) {
                    final Map.Entry<String, Post> e = it.next();
                    if (!keepPostHex.contains(e.getKey())) {
                        for (final Ref r : e.getValue().refs) {
                            this.postOf.remove(r.id);
                        }
                        it.remove();
                    }
                }
                // For example, an empty keep-set removes every post and then the group entry
                // itself.
                if (posts.isEmpty()) {
                    this.byGroup.remove(groupIdHex);
                }
            }
        }
    }
}
