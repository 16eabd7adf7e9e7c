package org.melrano.transport;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bouncycastle.util.encoders.Base64;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.api.system.Clock;
import org.melrano.tor.BridgeList;
import org.melrano.tor.BridgeListKeys;

/**
 * Stores the current bridge list (see {@link BridgeList} for its format).
 * A strictly higher {@code seq} is the only condition under which a newly
 * received list replaces the stored one; an equal or lower {@code seq} is
 * always rejected.
 */
@Singleton
public class BridgeListStore {

	/** Sequence number of the bundled list. */
	public static final long BUNDLED_SEQ = 1;

	static final String KEY_LIST = "list";
	static final String KEY_SIGNATURE = "signature";
	static final String KEY_NEXT_FETCH = "next-fetch-ms";
	static final String KEY_FETCHED_VERSION = "fetched-version";
	static final String KEY_HIGHEST_SEQ_PREFIX = "highest-seq:";
	static final String KEY_BUILT_IN_DAY = "built-in-bridges-day";
	static final String KEY_BUILT_IN_OWNER = "built-in-bridges-owner";

	/** How many days ago the built-in bridges may last have been used
	 * for {@link #builtInBridgesRecent()} to still call them recent. */
	public static final int RECENT_BRIDGE_DAYS = 30;

	public static final String NAMESPACE = "tor-bridge-list";

	public enum Verdict {
		ACCEPTED,
		/** Well-formed and correctly signed, but not newer than what's
		 * already held. */
		NOT_NEWER,
		/** Not signed by any of the allowed keys. */
		BAD_SIGNATURE,
		/** Empty, too large or not parseable. */
		MALFORMED,
		/** {@code expires_day} is already in the past. */
		EXPIRED,
		/** {@code issued_day} is further in the future than
		 * {@link #MAX_FUTURE_DAYS} allows. */
		NOT_YET_VALID,
		/** The settings could not be read or written; nothing was
		 * stored. */
		UNAVAILABLE
	}

	/**
	 * How many days a list's {@code issued_day} may lie ahead of this
	 * device's current day.
	 */
	static final int MAX_FUTURE_DAYS = 1;

	private static final long DAY_MS = 24 * 60 * 60 * 1000;
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private final SettingsManager settingsManager;
	private final Clock clock;
	private final BridgeListKeys keys;
	private final BridgeHealth.Owner owner;

	/** Guards the three fields below. */
	private final Object lock = new Object();
	private String cachedList = null;
	private String cachedSignature = null;
	private BridgeList cached = null;

	/** Whether the built-in bridges are in use in this process. */
	private volatile boolean builtInNow = false;

	@Inject
	public BridgeListStore(SettingsManager settingsManager, Clock clock,
							BridgeListKeys keys, BridgeHealth.Owner owner) {
		this.settingsManager = settingsManager;
		this.clock = clock;
		this.keys = keys;
		this.owner = owner;
	}

	/**
	 * Each signing key gets its own high-water mark, keyed by its Base64 form.
	 */
	static String highestSeqKey(byte[] publicKey) {
		return KEY_HIGHEST_SEQ_PREFIX + Base64.toBase64String(publicKey);
	}

	/**
	 * The highest seq stored for any of the local keys, or 0 if the
	 * settings could not be read.
	 */
	public long highestSeq() {
		try {
			return highestSeq(settingsManager.getSettings(NAMESPACE));
		} catch (DbException e) {
			return 0;
		}
	}

	/** The highest seq recorded for any of the local keys. */
	private long highestSeq(Settings settings) {
		long highest = 0;
		// With no local keys the loop never runs and the result is 0.
		for (byte[] key : keys.forLocalFile()) {
			highest = Math.max(highest, settings.getLong(highestSeqKey(key), 0));
		}
		return highest;
	}

	/**
	 * Decodes, verifies and parses a stored list and signature, caching
	 * the result (including a failed one) for the same inputs.
	 */
	private BridgeList load(String encoded, String signature) {
		synchronized (lock) {
			// A cache hit also returns a cached null, so a stored list that failed to verify or
			// parse is not decoded again until the stored strings change.
			if (encoded.equals(cachedList) && signature.equals(cachedSignature)) return cached;
			BridgeList list = null;
			try {
				byte[] listBytes = Base64.decode(encoded);
				if (BridgeList.signatureValid(listBytes, signature.getBytes(ASCII), keys.forLocalFile())) {
					list = BridgeList.parse(listBytes);
				}
			} catch (RuntimeException e) {
				/* bad store contents - no list */
			}
			cachedList = encoded;
			cachedSignature = signature;
			cached = list;
			return list;
		}
	}

	private int today() {
		return utcDay(clock.currentTimeMillis());
	}

	/** Days since the epoch in UTC, rounding down for negative times. */
	static int utcDay(long timestampMs) {
		long day = timestampMs / DAY_MS;
		// Java division truncates toward zero, so a negative time that is not a whole day would
		// land one day too late; for example -1 ms gives 0 / DAY_MS = 0, and the decrement makes
		// it day -1.
		if (timestampMs < 0 && timestampMs % DAY_MS != 0) day--;
		return (int) day;
	}

	/**
	 * Whether the built-in bridges were used by this owner within the
	 * last {@link #RECENT_BRIDGE_DAYS} days. Nothing stored, or a DB
	 * error, reads as "not recent"; an invalid record is deleted.
	 */
	public boolean builtInBridgesRecent() {
		// Use in this process counts as recent without reading the store.
		if (builtInNow) return true;
		Settings settings;
		try {
			settings = settingsManager.getSettings(NAMESPACE);
		} catch (DbException e) {
			return false;
		}
		// When neither key is present, nothing was ever recorded and there is nothing to delete.
		if (settings.get(KEY_BUILT_IN_DAY) == null && settings.get(KEY_BUILT_IN_OWNER) == null) {
			return false;
		}
		long day = settings.getLong(KEY_BUILT_IN_DAY, -1);
		int today = today();
		/* Allow one day of slack at the future edge only */
		if (day < 0 || day > today + 1 || today - day > RECENT_BRIDGE_DAYS
			|| !owner.id().equals(settings.get(KEY_BUILT_IN_OWNER))) {
			try {
				settingsManager.deleteSettings(NAMESPACE, Arrays.asList(KEY_BUILT_IN_DAY, KEY_BUILT_IN_OWNER));
			} catch (DbException e) {
				/* the next read re-derives "not recent" on its own */
			}
			return false;
		}
		return true;
	}

	/**
	 * The stored list if it verifies, is newer than the bundled list and
	 * is currently valid, otherwise null. Validity is re-checked on
	 * every read.
	 */
	public BridgeList current() {
		Settings settings;
		try {
			settings = settingsManager.getSettings(NAMESPACE);
		} catch (DbException e) {
			return null;
		}
		String encoded = settings.get(KEY_LIST);
		String signature = settings.get(KEY_SIGNATURE);
		if (encoded == null || encoded.isEmpty() || signature == null || signature.isEmpty()) return null;
		BridgeList list = load(encoded, signature);
		// A stored list with a seq no higher than the bundled one is ignored, so the caller falls
		// back to the bundled list.
		if (list == null || list.getSeq() <= BUNDLED_SEQ) return null;
		if (list.getExpiresDay() < today()) return null;
		if (list.getIssuedDay() > today() + MAX_FUTURE_DAYS) return null;
		return list;
	}

	public static final class FetchState {
		public final long nextFetchMs;
		public final long fetchedVersion;

		FetchState(long nextFetchMs, long fetchedVersion) {
			this.nextFetchMs = nextFetchMs;
			this.fetchedVersion = fetchedVersion;
		}
	}

	/**
	 * The stored fetch scheduling state, or null if the store could not
	 * be read.
	 */
	public FetchState fetchState() {
		try {
			Settings settings = settingsManager.getSettings(NAMESPACE);
			// A value that was never stored reads as 0 for both fields.
			return new FetchState(settings.getLong(KEY_NEXT_FETCH, 0), settings.getLong(KEY_FETCHED_VERSION, 0));
		} catch (DbException e) {
			return null;
		}
	}

	/**
	 * Records whether the built-in bridges are in use. If they are, the
	 * current day and owner are stored unless already stored.
	 */
	public void noteBuiltInBridges(boolean builtInNow) {
		this.builtInNow = builtInNow;
		if (!builtInNow) return;
		int day = today();
		String owner = this.owner.id();
		try {
			Settings settings = settingsManager.getSettings(NAMESPACE);
			// Skipping the write when the day and owner already match keeps repeated calls within
			// one day from writing to the database.
			if (settings.getLong(KEY_BUILT_IN_DAY, -1) == day
				&& owner.equals(settings.get(KEY_BUILT_IN_OWNER))) {
				return;
			}
			Settings write = new Settings();
			write.putLong(KEY_BUILT_IN_DAY, day);
			write.put(KEY_BUILT_IN_OWNER, owner);
			settingsManager.mergeSettings(write, NAMESPACE);
		} catch (DbException e) {
			/* ignored */
		}
	}

	/**
	 * Validates an offered list and stores it if its seq is higher than
	 * any stored for the local keys.
	 *
	 * @param fromInstalledPlugin whether to check the signature against
	 *   the local-file keys rather than the network keys.
	 */
	public Verdict offer(byte[] listBytes, byte[] signature, boolean fromInstalledPlugin) {
		// Anything over MAX_FILE_BYTES is rejected before any signature work is done.
		if (listBytes.length == 0 || listBytes.length > BridgeList.MAX_FILE_BYTES) return Verdict.MALFORMED;
		List<byte[]> allowedKeys = fromInstalledPlugin ? keys.forLocalFile() : keys.forNetwork();
		byte[] signingKey = BridgeList.signingKey(listBytes, signature, allowedKeys);
		if (signingKey == null) return Verdict.BAD_SIGNATURE;
		BridgeList list = BridgeList.parse(listBytes);
		if (list == null) return Verdict.MALFORMED;
		/* Over-future check before the expiry check */
		if (list.getIssuedDay() > today() + MAX_FUTURE_DAYS) return Verdict.NOT_YET_VALID;
		if (list.getExpiresDay() < today()) return Verdict.EXPIRED;
		// Holding the lock keeps the read-compare-write sequence atomic, so two concurrent offers
		// cannot both pass the seq check and store.
		synchronized (lock) {
			Settings settings;
			try {
				settings = settingsManager.getSettings(NAMESPACE);
			} catch (DbException e) {
				return Verdict.UNAVAILABLE;
			}
			// The bundled seq sets the floor, so a list with seq 1 or lower is reported as
			// NOT_NEWER even when nothing is stored yet.
			long highest = Math.max(BUNDLED_SEQ, highestSeq(settings));
			if (list.getSeq() <= highest) return Verdict.NOT_NEWER;
			Settings write = new Settings();
			write.put(KEY_LIST, Base64.toBase64String(listBytes));
			// This is the same trimmed ASCII form that load() turns back into bytes for
			// verification.
			write.put(KEY_SIGNATURE, new String(signature, ASCII).trim());
			// The seq is recorded under the key that signed the list. highestSeq only reads the
			// local-file keys, so a seq stored under a network-only key does not raise the floor
			// for later offers.
			write.putLong(highestSeqKey(signingKey), list.getSeq());
			try {
				settingsManager.mergeSettings(write, NAMESPACE);
			} catch (DbException e) {
				return Verdict.UNAVAILABLE;
			}
			// Clearing the cache makes the next current() call verify the new stored strings
			// instead of reusing the old result.
			cachedList = null;
			cachedSignature = null;
			cached = null;
		}
		return Verdict.ACCEPTED;
	}

	public void saveFetchState(long nextFetchMs, long fetchedVersion) {
		Settings settings = new Settings();
		settings.putLong(KEY_NEXT_FETCH, nextFetchMs);
		settings.putLong(KEY_FETCHED_VERSION, fetchedVersion);
		try {
			settingsManager.mergeSettings(settings, NAMESPACE);
		} catch (DbException e) {
			/* ignored */
		}
	}
}
