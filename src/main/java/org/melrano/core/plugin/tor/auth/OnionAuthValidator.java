/*
 * Checks that a synced auth record is well formed and turns its fields into metadata. Records
 * stamped more than a day ahead of the local clock are rejected. The five-element body is then
 * checked in order: a group id equal to the message's group, a known type and a generation of at
 * least 1. An offer must then carry a v3 onion address and a 32-byte credential, and the other
 * types two nulls. Any failed check throws FormatException.
 */
package org.melrano.core.plugin.tor.auth;

import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.COMMIT;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.CREDENTIAL_LENGTH;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.ID_LENGTH;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_CREDENTIAL;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_GENERATION;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_GROUP;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_ONION;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.K_TYPE;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.OFFER;
import static org.melrano.core.plugin.tor.auth.OnionAuthRecords.REVOKE;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.data.BdfDictionary;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.data.MetadataEncoder;
import org.melrano.core.api.db.Metadata;
import org.melrano.core.api.sync.Message;
import org.melrano.core.api.sync.validation.ValidationManager;
import org.melrano.core.api.system.Clock;

/** Checks the shape of an auth record (see {@link OnionAuthRecords}) and gives its metadata. */
class OnionAuthValidator implements ValidationManager.MessageValidator {

	/** How far a record's timestamp may lie ahead of this device's clock. */
	static final long MAX_CLOCK_DIFFERENCE = TimeUnit.DAYS.toMillis(1);

	/** A v3 onion address without the ".onion" suffix. */
	private static final Pattern ONION_V3 = Pattern.compile("[a-z2-7]{56}");

	private final ClientHelper clientHelper;
	private final MetadataEncoder metadataEncoder;
	private final Clock clock;

	OnionAuthValidator(ClientHelper clientHelper, MetadataEncoder metadataEncoder, Clock clock) {
		this.clientHelper = clientHelper;
		this.metadataEncoder = metadataEncoder;
		this.clock = clock;
	}

	@Override
	public Metadata validateMessage(Message m) throws FormatException {
		// Only the future side is bounded: with the clock at 1,000,000 ms, a timestamp of
		// 87,400,000 passes and 87,400,001 fails, while any older timestamp passes.
		if (m.getTimestamp() - clock.currentTimeMillis() > MAX_CLOCK_DIFFERENCE) {
			throw new FormatException();
		}
		BdfList body = clientHelper.toList(m.getBody());
		// Exactly five elements, even for COMMIT and REVOKE, whose last two must be null.
		if (body.size() != 5) throw new FormatException();
		byte[] group = body.getRaw(0);
		// The group named in the body must be the group the message arrived in, so a record copied
		// into another group fails.
		if (group.length != ID_LENGTH || !Arrays.equals(group, m.getGroupId())) {
			throw new FormatException();
		}
		long type = body.getLong(1);
		// Read as a long, so any value other than the three constants, negatives included, fails
		// here.
		if (type != OFFER && type != COMMIT && type != REVOKE) throw new FormatException();
		long generation = body.getLong(2);
		// Generations start at 1; 0 and negatives fail.
		if (generation < 1) throw new FormatException();
		BdfDictionary meta = new BdfDictionary();
		if (type == OFFER) {
			String onion = body.getString(3);
			// Must match the whole string: exactly 56 characters from a to z and 2 to 7, lowercase
			// only, with no .onion suffix.
			if (!ONION_V3.matcher(onion).matches()) throw new FormatException();
			byte[] credential = body.getRaw(4);
			// Checked before any metadata is set, so a bad offer produces none.
			if (credential.length != CREDENTIAL_LENGTH) throw new FormatException();
			meta.put(K_ONION, onion);
			meta.put(K_CREDENTIAL, credential);
		} else if (body.get(3) != null || body.get(4) != null) {
			throw new FormatException();
		}
		// Group, type and generation are set for every type, so readers of the metadata can rely
		// on them.
		meta.put(K_GROUP, group);
		meta.put(K_TYPE, type);
		meta.put(K_GENERATION, generation);
		return metadataEncoder.encode(meta);
	}
}
