/*
 * Stores each contact's onion-auth Record as flat settings keys, together with a reverse index
 * from group id to contact id and the device-wide own generation. put writes every field and the
 * index entry in one merge, and parse rebuilds a Record from those keys. remove reads the record
 * first, because the stored group names the index key to delete. Every method takes the caller's
 * transaction, so a caller can keep a read and the write that follows it together.
 */
package org.melrano.core.plugin.tor.auth;

import static java.util.Arrays.asList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.contact.ContactId;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.plugin.OnionClientAuthManager.State;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.util.StringUtils;

/**
 * Keeps the auth state in the settings namespace {@link #NAMESPACE}: each contact's under keys
 * that start with its id, the index of contact groups under "group." and the generation of this
 * device's authorized service under {@link #K_OWN_GENERATION}.
 */
class OnionAuthStore {

	static final String NAMESPACE = "onion-auth";
	static final String K_OWN_GENERATION = "ownGeneration";
	/**
	 * Index keys are this prefix followed by the group id in hex; the value is the contact id.
	 */
	private static final String K_GROUP_INDEX = "group.";
	/**
	 * Per-contact suffixes, so contact 7 has keys such as 7.state and 7.onion.
	 */
	private static final String K_STATE = ".state", K_GROUP = ".group", K_COMMIT_SENT = ".commitSent",
			K_REPAIRS = ".repairs", K_REKEYING = ".rekeying", K_SILENCE = ".silenceRepairs",
			K_OPEN_DIALS = ".openDials", K_OWN_GEN = ".ownGeneration",
			K_CONTACT_GEN = ".contactGeneration", K_PREVIOUS = ".holdsPrevious",
			K_ONION = ".onion", K_CREDENTIAL = ".credential", K_LAST_CONTACT = ".lastContact";
	/**
	 * Every per-contact suffix, used by remove; a field added to Record must be listed here or
	 * remove leaves its key behind.
	 */
	private static final List<String> FIELDS = asList(K_STATE, K_GROUP, K_COMMIT_SENT, K_REPAIRS,
			K_REKEYING, K_SILENCE, K_OPEN_DIALS, K_OWN_GEN, K_CONTACT_GEN, K_PREVIOUS, K_ONION,
			K_CREDENTIAL, K_LAST_CONTACT);

	/** One contact's auth state. */
	static class Record {
		/**
		 * A new Record is LEGACY until the caller sets another state.
		 */
		State state = State.LEGACY;
		byte[] group;
		boolean commitSent, rekeying, holdsPrevious;
		int repairs, silenceRepairs, openDials;
		long ownGeneration, contactGeneration, lastContactMs;
		/** The contact's authorized service address and this device's credential for it. */
		String onion;
		byte[] credential;
	}

	private final SettingsManager settingsManager;

	@Inject
	OnionAuthStore(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	/** The contact's record, or null if it has none. */
	Record get(Transaction txn, ContactId c) throws DbException {
		// parse returns null when the contact has no state key.
		return parse(settingsManager.getSettings(txn, NAMESPACE), c.getInt());
	}

	/** The contacts that have a record. */
	Collection<ContactId> getContacts(Transaction txn) throws DbException {
		Settings s = settingsManager.getSettings(txn, NAMESPACE);
		List<ContactId> contacts = new ArrayList<>();
		for (String key : s.keySet()) {
			// put always writes the state key, so it marks which contacts have a record; for
			// example 7.state yields contact 7.
			if (key.endsWith(K_STATE)) {
				contacts.add(new ContactId(Integer.parseInt(
						key.substring(0, key.length() - K_STATE.length()))));
			}
		}
		return contacts;
	}

	/** The contact whose group has the id, or null if none. */
	ContactId getContact(Transaction txn, byte[] group) throws DbException {
		// -1 stands for no index entry for this group.
		long id = settingsManager.getSettings(txn, NAMESPACE)
				.getLong(K_GROUP_INDEX + StringUtils.toHexString(group), -1);
		// Narrowed back to int, the type contact ids are written from.
		return id == -1 ? null : new ContactId((int) id);
	}

	/**
	 * Writes every field, so a Record that is read, changed and put back replaces the stored one;
	 * group must be set, since its hex is both a field and part of the index key.
	 */
	void put(Transaction txn, ContactId c, Record r) throws DbException {
		String id = String.valueOf(c.getInt());
		Settings s = new Settings();
		s.put(id + K_STATE, r.state.name());
		s.put(id + K_GROUP, StringUtils.toHexString(r.group));
		s.put(K_GROUP_INDEX + StringUtils.toHexString(r.group), id);
		s.putBoolean(id + K_COMMIT_SENT, r.commitSent);
		s.putBoolean(id + K_REKEYING, r.rekeying);
		s.putBoolean(id + K_PREVIOUS, r.holdsPrevious);
		s.putInt(id + K_REPAIRS, r.repairs);
		s.putInt(id + K_SILENCE, r.silenceRepairs);
		s.putInt(id + K_OPEN_DIALS, r.openDials);
		s.putLong(id + K_OWN_GEN, r.ownGeneration);
		s.putLong(id + K_CONTACT_GEN, r.contactGeneration);
		s.putLong(id + K_LAST_CONTACT, r.lastContactMs);
		// An empty value reads as absent.
		s.put(id + K_ONION, r.onion == null ? "" : r.onion);
		s.put(id + K_CREDENTIAL, r.credential == null ? "" : StringUtils.toHexString(r.credential));
		// Merged into the namespace alongside the other contacts' keys and the own generation.
		settingsManager.mergeSettings(txn, s, NAMESPACE);
	}

	void remove(Transaction txn, ContactId c) throws DbException {
		// No record means nothing to delete; otherwise its group gives the index key.
		Record r = get(txn, c);
		if (r == null) return;
		List<String> keys = new ArrayList<>();
		// For contact 7 this yields 7.state, 7.group and so on through 7.lastContact.
		for (String field : FIELDS) keys.add(c.getInt() + field);
		keys.add(K_GROUP_INDEX + StringUtils.toHexString(r.group));
		settingsManager.deleteSettings(txn, NAMESPACE, keys);
	}

	long getOwnGeneration(Transaction txn) throws DbException {
		// 0 until setOwnGeneration first stores a value.
		return settingsManager.getSettings(txn, NAMESPACE).getLong(K_OWN_GENERATION, 0);
	}

	void setOwnGeneration(Transaction txn, long generation) throws DbException {
		Settings s = new Settings();
		s.putLong(K_OWN_GENERATION, generation);
		settingsManager.mergeSettings(txn, s, NAMESPACE);
	}

	private static Record parse(Settings s, int id) throws DbException {
		String state = s.get(id + K_STATE);
		// No state key means no record, even if other keys for this id remain.
		if (state == null) return null;
		Record r = new Record();
		try {
			// valueOf throws IllegalArgumentException for an unknown state name, reported as
			// DbException just like bad hex.
			r.state = State.valueOf(state);
			r.group = StringUtils.fromHexString(s.get(id + K_GROUP));
			String credential = s.get(id + K_CREDENTIAL);
			// An absent credential gives null, matching a Record put without one.
			r.credential = credential == null ? null : StringUtils.fromHexString(credential);
		} catch (FormatException | IllegalArgumentException e) {
			throw new DbException(e);
		}
		r.commitSent = s.getBoolean(id + K_COMMIT_SENT, false);
		r.rekeying = s.getBoolean(id + K_REKEYING, false);
		r.holdsPrevious = s.getBoolean(id + K_PREVIOUS, false);
		// Counters are read as long and narrowed to int; a missing counter is 0.
		r.repairs = (int) s.getLong(id + K_REPAIRS, 0);
		r.silenceRepairs = (int) s.getLong(id + K_SILENCE, 0);
		r.openDials = (int) s.getLong(id + K_OPEN_DIALS, 0);
		r.ownGeneration = s.getLong(id + K_OWN_GEN, 0);
		r.contactGeneration = s.getLong(id + K_CONTACT_GEN, 0);
		r.lastContactMs = s.getLong(id + K_LAST_CONTACT, 0);
		// Null when no onion is stored, matching a Record put without one.
		r.onion = s.get(id + K_ONION);
		return r;
	}
}
