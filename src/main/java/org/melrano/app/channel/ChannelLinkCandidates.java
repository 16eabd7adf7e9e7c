package org.melrano.app.channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.data.BdfReaderFactory;
import org.melrano.core.api.data.BdfWriter;
import org.melrano.core.api.data.BdfWriterFactory;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;

/**
 * The registry of channel-link candidates, persisted per channel. Each
 * candidate belongs to exactly one channel.
 *
 * The whole registry lives in one local-settings namespace, with one entry
 * per channel holding that channel's candidates.
 *
 * Synchronized: every method holds the lock for no longer than one read or
 * one write.
 */
final class ChannelLinkCandidates {

	private static final long MINUTE_MS = 60 * 1000;

	/** How many candidates one channel may hold. */
	static final int MAX_PER_CHANNEL = 4;

	/** The local-settings namespace holding all candidates. */
	static final String NS = "zerion-channels-link-candidates";

	private final SettingsManager settings;
	private final BdfReaderFactory readerFactory;
	private final BdfWriterFactory writerFactory;

	ChannelLinkCandidates(SettingsManager settings,
						  BdfReaderFactory readerFactory,
						  BdfWriterFactory writerFactory) {
		this.settings = settings;
		this.readerFactory = readerFactory;
		this.writerFactory = writerFactory;
	}

	/** One persisted candidate. onion starts out as origin and may be
	 * replaced later, with origin remembering where the candidate came from.
	 * capability may be null. applied is whether the candidate is held
	 * applied. approvedFor is the capability a user has approved, or null.
	 * lastOkMs is when the candidate was last reached (-1: never). sinceMs is
	 * the start of its failing streak (-1: not down), and failed says whether
	 * it is currently down. */
	static final class Candidate {
		final long id;
		final String onion;
		final String origin;
		final byte[] capability;
		final boolean applied;
		final byte[] approvedFor;
		final long lastOkMs;
		final long sinceMs;
		final boolean failed;

		Candidate(long id, String onion, String origin, byte[] capability,
				boolean applied, byte[] approvedFor, long lastOkMs, long sinceMs,
				boolean failed) {
			this.id = id;
			this.onion = onion;
			this.origin = origin;
			this.capability = capability;
			this.applied = applied;
			this.approvedFor = approvedFor;
			this.lastOkMs = lastOkMs;
			this.sinceMs = sinceMs;
			this.failed = failed;
		}

		/** The same candidate with its applied flag replaced. */
		Candidate applied(boolean applied) {
			return new Candidate(id, onion, origin, capability, applied,
					approvedFor, lastOkMs, sinceMs, failed);
		}

		/** The instant this candidate becomes dormant: 90 days past the last
		 * time it was reached, or past the start of its failing streak if it
		 * was never reached; Long.MAX_VALUE if neither is known. */
		long dormantAt() {
			long last = lastOkMs >= 0 ? lastOkMs : sinceMs;
			return last >= 0 ? last + ChannelSyncStatusStore.DORMANT_AFTER_MS : Long.MAX_VALUE;
		}

		/** This candidate now failing, or failing still. The streak starts at
		 * {@code now} only if the candidate was never reached and has no
		 * streak yet. */
		Candidate failedAt(long now) {
			if (failed) return this;
			// An existing streak start is kept even if it is -1 while lastOkMs is known, so
			// dormantAt then keeps counting from the last success.
			long since = lastOkMs >= 0 || sinceMs >= 0 ? sinceMs : now;
			return new Candidate(id, onion, origin, capability, applied,
					approvedFor, lastOkMs, since, true);
		}

		/** This candidate reached at {@code now}: the streak is over. */
		Candidate reached(long now) {
			return new Candidate(id, onion, origin, capability, applied,
					approvedFor, now, -1, false);
		}

		/** Whether reached(lastOkMs) would leave this row as it stands: the
		 * candidate is not failing and was already reached in this same
		 * minute. */
		boolean reachedChangesNothing(long lastOkMs) {
			// Both times are compared by whole minute, so repeated successes within one minute
			// need no write. For example, 125000 and 179999 both fall in minute 2.
			return !failed && this.lastOkMs >= 0
					&& this.lastOkMs / MINUTE_MS == lastOkMs / MINUTE_MS;
		}

		/** The same candidate with its capability and approval replaced,
		 * keeping id, origin and onion; it is no longer applied. */
		Candidate withCapability(byte[] capability, byte[] approvedFor) {
			return new Candidate(id, onion, origin, capability, false,
					approvedFor, lastOkMs, sinceMs, failed);
		}

		/** The same candidate with its onion replaced. */
		Candidate withOnion(String onion) {
			return new Candidate(id, onion, origin, capability, applied,
					approvedFor, lastOkMs, sinceMs, failed);
		}

		/**
		 * The same candidate with approvedFor cleared, keeping whether it is applied.
		 */
		Candidate withoutApproval() {
			return new Candidate(id, onion, origin, capability, applied, null,
					lastOkMs, sinceMs, failed);
		}
	}

	/** Stores a channel's candidates, dropping its entry when none are left. */
	private void write(byte[] channel, List<Candidate> candidates)
			throws DbException {
		// An empty list deletes the channel's entry instead of storing an empty list, which keeps
		// channels() from reporting it.
		if (candidates.isEmpty()) {
			removeAll(channel);
			return;
		}
		BdfList list = new BdfList();
		for (Candidate c : candidates) {
			BdfList row = new BdfList();
			// New fields must only ever be appended at the end, or rows written earlier will
			// misread in list.
			row.add(c.id);
			row.add(c.onion);
			row.add(c.capability);
			row.add(c.applied);
			row.add(c.sinceMs);
			row.add(c.origin);
			row.add(c.approvedFor);
			row.add(c.lastOkMs);
			row.add(c.failed);
			list.add(row);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		BdfWriter out = writerFactory.createWriter(stream);
		try {
			out.writeList(list);
			out.flush();
		} catch (IOException e) {
			throw new DbException(e);
		}
		Settings s = new Settings();
		// The channel key is its hex form, the same key list and removeAll use.
		s.put(ChannelStore.hex(channel),
				Base64.getEncoder().withoutPadding()
						.encodeToString(stream.toByteArray()));
		// Merging touches only this channel's key and leaves the other channels in the namespace
		// untouched.
		settings.mergeSettings(s, NS);
	}

	/** Files a new candidate for origin with this capability, or returns the
	 * channel's existing one for the same origin (with any capability if
	 * anyCapability is set). Returns null when the channel is already full. */
	synchronized Candidate add(byte[] channel, long id, String origin,
			byte[] capability, boolean anyCapability) throws DbException {
		List<Candidate> all = list(channel);
		for (Candidate c : all) {
			// An existing match is returned before the capacity check, so a full channel still
			// answers for an origin it already holds.
			if (c.origin.equals(origin)
					&& (anyCapability || Arrays.equals(c.capability, capability))) {
				return c;
			}
		}
		// A full channel yields null and nothing is written.
		if (all.size() >= MAX_PER_CHANNEL) return null;
		// The origin also serves as the first onion, and the new candidate starts never reached
		// and not down.
		Candidate added = new Candidate(id, origin, origin, capability, false,
				null, -1L, -1L, false);
		all.add(added);
		write(channel, all);
		return added;
	}

	/** The keys of every channel holding at least one candidate. */
	synchronized List<String> channels() {
		List<String> keys = new ArrayList<>();
		for (Map.Entry<String, String> e
				: settings.getSettings(NS).entrySet()) {
			// Empty values are skipped because list reads them as holding no candidates.
			if (e.getValue() != null && !e.getValue().isEmpty()) keys.add(e.getKey());
		}
		return keys;
	}

	/** The one of channel's candidates with this id, or null if it is gone. */
	Candidate get(byte[] channel, long id) {
		synchronized (this) {
			for (Candidate c : list(channel)) {
				if (c.id == id) return c;
			}
			return null;
		}
	}

	/** A channel's candidates, in the order they were added. An unreadable
	 * entry reads as empty. Fields missing from older rows get defaults. */
	synchronized List<Candidate> list(byte[] channel) {
		String encoded = settings.getSettings(NS).get(ChannelStore.hex(channel));
		List<Candidate> candidates = new ArrayList<>();
		if (encoded == null || encoded.isEmpty()) return candidates;
		try {
			BdfList filed = readerFactory.createReader(
					new ByteArrayInputStream(Base64.getDecoder()
							.decode(encoded))).readList();
			for (Object o : filed) {
				// Rows are read by position, so the write order of the fields is fixed: sinceMs
				// sits at index 4 and origin at 5 because later fields were appended after the
				// first five.
				BdfList row = (BdfList) o;
				long since = row.getLong(4);
				candidates.add(new Candidate(row.getLong(0),
						row.getString(1), row.size() > 5 ? row.getString(5) : row.getString(1),
						row.getOptionalRaw(2),
						row.getBoolean(3), row.size() > 6 ? row.getOptionalRaw(6) : null,
						row.size() > 7 ? row.getLong(7) : -1L,
						since, row.size() > 8 ? row.getBoolean(8) : since >= 0));
			}
			return candidates;
		} catch (IOException | IllegalArgumentException
				| ClassCastException e) {
			return new ArrayList<>();
		}
	}

	void remove(byte[] channel, long id) throws DbException {
		synchronized (this) {
			List<Candidate> all = list(channel), kept = new ArrayList<>();
			// Every candidate with this id is dropped, and nothing is written if none matched.
			for (Candidate c : all) if (c.id != id) kept.add(c);
			if (kept.size() != all.size()) {
				write(channel, kept);
			}
		}
	}

	/** Drops every candidate of a channel. */
	synchronized void removeAll(byte[] channel) {
		settings.deleteSettings(NS, Collections.singletonList(ChannelStore.hex(channel)));
	}

	/** Replaces the candidate with current's id; files nothing if the
	 * channel no longer holds it. */
	synchronized void update(byte[] channel, Candidate current)
			throws DbException {
		List<Candidate> all = list(channel);
		for (int i = 0; i < all.size(); i++) {
			// Only the first candidate with this id is replaced.
			if (all.get(i).id == current.id) {
				all.set(i, current);
				write(channel, all);
				return;
			}
		}
	}
}
