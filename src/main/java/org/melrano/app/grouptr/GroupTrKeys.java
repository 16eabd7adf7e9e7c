package org.melrano.app.grouptr;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.melrano.core.api.FormatException;
import org.melrano.core.api.client.ClientHelper;
import org.melrano.core.api.crypto.CryptoComponent;
import org.melrano.core.api.crypto.HybridSignaturePrivateKey;
import org.melrano.core.api.crypto.HybridSignaturePublicKey;
import org.melrano.core.api.crypto.KeyPair;
import org.melrano.core.api.data.BdfList;
import org.melrano.core.api.db.DbException;
import org.melrano.core.api.db.Transaction;
import org.melrano.core.api.settings.Settings;
import org.melrano.core.api.settings.SettingsManager;
import org.melrano.core.util.StringUtils;

/**
 * Persists the group key material and encodes the wire forms of the
 * rotation messages.
 */
final class GroupTrKeys {

	/**
	 * Transformation used by cipher(). Without padding the ciphertext is the plaintext plus the
	 * 16-byte tag.
	 */
	private static final String AES_GCM = "AES/GCM/NoPadding";

	/**
	 * Settings namespaces are these prefixes followed by the hex of the group's common bytes.
	 * Changing either prefix orphans every stored entry.
	 */
	static final String KEYS_PREFIX = "grouptr.k.";
	static final String BINDINGS_PREFIX = "grouptr.b.";

	// Key-namespace keys.
	private static final String K_PUB = "pub", K_PRIVATE = "private",
			K_ML_DSA = "mlDsa", K_ML_DSA_PRIVATE = "mlDsaPrivate",
			K_CREATED = "created", K_SECRET = "secret",
			K_SECRET_SEQ = "secretSeq", K_DEPARTED = "departed",
			K_PROBE_DUE = "probeDue", K_PROBED_PREFIX = "probed.",
			K_PREVIOUS_SECRET = "previousSecret",
			K_PREVIOUS_UNTIL = "previousUntil";
	// Bindings-namespace keys.
	private static final String K_PENDING_PREFIX = "pending.";
	/**
	 * Entries with the pending and answered prefixes share the bindings namespace with the plain
	 * contact-ID keys. parseBindings skips them because they do not parse as integers.
	 */
	private static final String K_ANSWERED_PREFIX = "answered.";

	/**
	 * The labels separate the hashes and signatures used for different purposes. Changing one
	 * breaks agreement with every peer and with stored data.
	 */
	static final String LABEL_BINDING =
			"org.melrano/GROUP_KEY_BINDING";
	static final String LABEL_ML_DSA =
			"org.melrano/GROUP_KEY_ML_DSA";
	static final String LABEL_PROBE =
			"org.melrano/GROUP_KEY_PROBE";
	static final String LABEL_PROBE_KEY =
			"org.melrano/GROUP_KEY_PROBE_KEY";
	static final String LABEL_SECRET =
			"org.melrano/GROUP_SECRET";
	static final String LABEL_REMOVED_TAG =
			"org.melrano/GROUP_REMOVED_TAG";
	static final String LABEL_DEPARTED =
			"org.melrano/GROUP_DEPARTED";

	/**
	 * Appended as the last byte of secretInput, so a rotation signature cannot be read as a
	 * binding signature, which ends in BINDING_DOMAIN.
	 */
	static final byte SECRET_DOMAIN = 0x0D;

	/** The domain byte appended to the signed input of every binding. */
	static final byte BINDING_DOMAIN = 0x0B;
	/**
	 * Length of the nonce that, with the secret, derives the probe key.
	 */
	static final int PROBE_NONCE_LENGTH = 32;
	/** The length of a binding input. */
	static final int BINDING_INPUT_LENGTH = 137;
	/** The encoded length of a {@link Binding}. */
	static final int BINDING_BYTES = 8738;
	/** The length of a binding sealed under the probe key. */
	static final int SEALED_BINDING_BYTES = 8754;
	/**
	 * Both identitySig and groupSig must be exactly this long. BINDING_BYTES = 32 + 1952 + 8 + 2 *
	 * 3373 = 8738, and sealing adds the 16-byte GCM tag to give 8754. BINDING_INPUT_LENGTH =
	 * common 32 + identity 32 + pub 32 + ML-DSA hash 32 + timestamp 8 + domain 1 = 137.
	 */
	private static final int BINDING_SIGNATURE_BYTES = 3373;

	private static final int ID_LENGTH = 32;
	private static final int KEY_LENGTH = 32;
	private static final int ML_DSA_PUBKEY_LENGTH = 1952;
	private static final int ML_DSA_PRIVKEY_LENGTH = 4032;
	/**
	 * A GCM tag of 128 bits is 16 bytes. This is the difference between SEALED_BINDING_BYTES and
	 * BINDING_BYTES.
	 */
	private static final int TAG_BITS = 128;
	private static final int AES_IV_LENGTH = 12;

	/** The group-secret length. */
	static final int SECRET_LENGTH = 32;
	/** The most member keys that are remembered as removed. */
	static final int MAX_DEPARTED = 16;

	/** How long the previous group secret stays decipherable. */
	static final long PREVIOUS_SECRET_KEPT_MS = 14L * 24 * 60 * 60 * 1000;

	/**
	 * An answer marked for a contact within a span of this length counts as
	 * recent.
	 */
	static final long ANSWER_AGAIN_MS = 24L * 60 * 60 * 1000;

	private final SettingsManager settingsManager;
	private final CryptoComponent crypto;
	private final ClientHelper clientHelper;

	/** The contacts bound to the group, keyed by their contact ID. */
	Map<Integer, Bound> bindings(byte[] common) {
		// Reads outside any transaction. Use the overload that takes a transaction when the read
		// must see uncommitted writes.
		return parseBindings(settingsManager.getSettings(bindingsNamespace(common)));
	}

	/** The group's public identity alone, or null if none is stored. */
	Pub pub(byte[] common) {
		return parsePub(settingsManager.getSettings(keysNamespace(common)));
	}

	/** As {@link #pub(byte[])}, but reading the namespace from the transaction. */
	Pub pub(Transaction transaction, byte[] common) {
		return parsePub(settingsManager.getSettings(transaction, keysNamespace(common)));
	}

	/** As {@link #bindings(byte[])}, but reading the namespace from the transaction. */
	Map<Integer, Bound> bindings(Transaction transaction, byte[] common) {
		return parseBindings(
				settingsManager.getSettings(transaction, bindingsNamespace(common)));
	}

	GroupTrKeys(SettingsManager settingsManager, CryptoComponent crypto,
			ClientHelper clientHelper) {
		this.settingsManager = settingsManager;
		this.crypto = crypto;
		this.clientHelper = clientHelper;
	}

	static String bindingsNamespace(byte[] common) {
		return BINDINGS_PREFIX + StringUtils.toHexString(common);
	}

	/**
	 * Runs AES-GCM in the given mode under the probe key derived from the
	 * two inputs.
	 */
	@SneakyThrows
	private byte[] cipher(int mode, byte[] secret, byte[] nonce, byte[] input) {
		// The AES key changes with every (secret, nonce) pair.
		byte[] key = crypto.hash(LABEL_PROBE_KEY, secret, nonce);
		try {
			Cipher cipher = Cipher.getInstance(AES_GCM);
			cipher.init(mode, new SecretKeySpec(key, "AES"),
					new GCMParameterSpec(TAG_BITS, new byte[AES_IV_LENGTH]));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			// A GCM authentication failure surfaces here as a DbException, thrown unchecked
			// through @SneakyThrows. open() catches it and returns null.
			throw new DbException(e);
		} finally {
			// The derived key is wiped even when init or doFinal throws.
			Arrays.fill(key, (byte) 0);
		}
	}

	/** Decodes a binding at the wire form; groupSig is mandatory. */
	static Binding decodeBinding(byte[] binding) throws FormatException {
		// The exact length check means every later get() stays in bounds.
		if (binding.length != BINDING_BYTES) throw new FormatException();
		ByteBuffer b = ByteBuffer.wrap(binding);
		byte[] pub = new byte[ID_LENGTH];
		byte[] mlDsa = new byte[ML_DSA_PUBKEY_LENGTH];
		byte[] identitySig = new byte[BINDING_SIGNATURE_BYTES];
		byte[] groupSig = new byte[BINDING_SIGNATURE_BYTES];
		// The reads must follow the same order as encodeBinding: pub, mlDsa, timestamp,
		// identitySig, groupSig.
		b.get(pub);
		b.get(mlDsa);
		long timestamp = b.getLong();
		b.get(identitySig);
		b.get(groupSig);
		// The timestamp is checked only after the whole buffer is read. A negative value rejects
		// the binding.
		if (timestamp < 0) throw new FormatException();
		return new Binding(pub, mlDsa, timestamp, identitySig, groupSig);
	}

	/** Encodes a binding to its wire form. */
	static byte[] encodeBinding(Binding binding) {
		// The fields must add up to BINDING_BYTES exactly. A field of the wrong length makes put()
		// throw or leaves trailing zeros.
		ByteBuffer b = ByteBuffer.allocate(BINDING_BYTES);
		b.put(binding.pub);
		b.put(binding.mlDsa);
		b.putLong(binding.timestamp);
		b.put(binding.identitySig);
		b.put(binding.groupSig);
		return b.array();
	}

	/** Encodes the stored form of a bound contact. */
	@SneakyThrows
	private String encodeBound(byte[] identity, byte[] pub, byte[] mlDsa, long timestamp) {
		try {
			// Stored as hex of a BDF list [identity, pub, mlDsa, timestamp]. parseBound reads the
			// same four positions.
			return StringUtils.toHexString(clientHelper.toByteArray(
					BdfList.of(identity, pub, mlDsa, timestamp)));
		} catch (FormatException e) {
			throw new DbException(e);
		}
	}

	static String keysNamespace(byte[] common) {
		return KEYS_PREFIX + StringUtils.toHexString(common);
	}

	/** Both namespaces of a group. */
	static List<String> namespaces(byte[] common) {
		return Arrays.asList(keysNamespace(common), bindingsNamespace(common));
	}

	/** Parses the bindings namespace; malformed entries are ignored. */
	private Map<Integer, Bound> parseBindings(Settings settings) {
		Map<Integer, Bound> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : settings.entrySet()) {
			int contactId;
			try {
				// Keys that are not integers, such as "pending.7" or "answered.7", are skipped
				// here.
				contactId = Integer.parseInt(e.getKey());
			} catch (NumberFormatException ignored) {
				continue;
			}
			Bound bound = parseBound(contactId, e.getValue());
			if (bound != null) result.put(contactId, bound);
		}
		return result;
	}

	/** Parses a stored bound contact, or null when malformed. */
	private Bound parseBound(int contactId, String stored) {
		if (stored == null || stored.isEmpty()) return null;
		try {
			BdfList list = clientHelper.toList(StringUtils.fromHexString(stored));
			// The mlDsa length is not checked here, only the identity and pub lengths.
			Bound bound = new Bound(contactId, list.getRaw(0), list.getRaw(1), list.getRaw(2),
					list.getLong(3));
			// Treat a corrupt entry as absent.
			if (bound.identity.length != ID_LENGTH
					|| bound.pub.length != ID_LENGTH) return null;
			return bound;
		} catch (FormatException e) {
			return null;
		}
	}

	/** Parses our stored keypair. */
	private static Own parseOwn(Settings s) {
		Pub pub = parsePub(s);
		String privateKey = s.get(K_PRIVATE);
		String mlDsaPrivate = s.get(K_ML_DSA_PRIVATE);
		if (pub == null || privateKey == null || mlDsaPrivate == null
				|| privateKey.isEmpty() || mlDsaPrivate.isEmpty()) return null;
		try {
			// Returns null when the public half is missing or corrupt, so a private key is never
			// returned without its public key.
			Own own = new Own(pub.pub, pub.mlDsa, pub.created,
					StringUtils.fromHexString(privateKey),
					StringUtils.fromHexString(mlDsaPrivate));
			// Treat a corrupt keypair as absent.
			if (own.getPrivateKey().length != KEY_LENGTH
					|| own.getMlDsaPrivateKey().length != ML_DSA_PRIVKEY_LENGTH) {
				// Wipes the decoded key bytes before discarding the keypair.
				own.clear();
				return null;
			}
			return own;
		} catch (FormatException e) {
			return null;
		}
	}

	/** Parses our public half; the private keys are not exposed. */
	private static Pub parsePub(Settings s) {
		String pub = s.get(K_PUB);
		String mlDsa = s.get(K_ML_DSA);
		if (pub == null || mlDsa == null || pub.isEmpty() || mlDsa.isEmpty()) {
			return null;
		}
		try {
			Pub result = new Pub(StringUtils.fromHexString(pub),
					StringUtils.fromHexString(mlDsa), s.getLong(K_CREATED, 0));
			if (result.pub.length != ID_LENGTH
					|| result.mlDsa.length != ML_DSA_PUBKEY_LENGTH) return null;
			return result;
		} catch (FormatException e) {
			return null;
		}
	}

	/**
	 * Parses a group-secret rotation, checking its arity and the ranges of
	 * its fields.
	 */
	static Secret parseSecret(BdfList body) throws FormatException {
		// Four fields are required: seq, secret, the departed list, and the signature as appended
		// by secretList.
		if (body.size() != 4) throw new FormatException();
		long seq = body.getLong(0);
		byte[] secret = body.getRaw(1);
		BdfList departedList = body.getList(2);
		if (seq < 0 || secret.length != SECRET_LENGTH
				|| departedList.size() > MAX_DEPARTED) {
			throw new FormatException();
		}
		List<byte[]> departed = new ArrayList<>(departedList.size());
		for (int i = 0; i < departedList.size(); i++) {
			byte[] key = departedList.getRaw(i);
			// Each departed key must be ID_LENGTH + 1 = 33 bytes.
			if (key.length != ID_LENGTH + 1) throw new FormatException();
			departed.add(key);
		}
		return new Secret(seq, secret, departed);
	}

	/** Encodes the secret as a list, followed by {@code signature}. */
	static BdfList secretList(Secret secret, byte[] signature) {
		BdfList departed = new BdfList();
		for (byte[] d : secret.departed) departed.add(d);
		// Field order must match parseSecret: seq, secret, departed, then signature at index 3.
		return BdfList.of(secret.seq, secret.secret, departed, signature);
	}

	byte[] mlDsaHash(byte[] mlDsaPubKey) {
		return crypto.hash(LABEL_ML_DSA, mlDsaPubKey);
	}

	/** The input both signatures of a binding are made over. */
	byte[] bindingInput(byte[] common, byte[] identity, byte[] pub, byte[] mlDsa,
			long timestamp) {
		// The fixed size assumes common and identity are 32 bytes each. Other lengths overflow or
		// underfill the buffer.
		ByteBuffer b = ByteBuffer.allocate(BINDING_INPUT_LENGTH);
		b.put(common);
		b.put(identity);
		b.put(pub);
		// The full ML-DSA key is signed through its hash, which keeps the input at 137 bytes.
		b.put(mlDsaHash(mlDsa));
		b.putLong(timestamp);
		b.put(BINDING_DOMAIN);
		return b.array();
	}

	/** Binds our group key to an identity, signed under both keys. */
	@SneakyThrows
	Binding bind(byte[] common, Own own, byte[] identity,
			HybridSignaturePrivateKey identityKey, long timestamp) {
		byte[] input = bindingInput(common, identity, own.pub, own.mlDsa, timestamp);
		byte[] identitySig;
		try {
			// The identity signature is made first, then the group signature, over the same input.
			// verify() checks them in that order.
			identitySig = crypto.hybridSign(LABEL_BINDING, input, identityKey);
		} catch (GeneralSecurityException e) {
			throw new DbException(e);
		}
		byte[] groupSig = sign(own, LABEL_BINDING, input);
		return new Binding(own.pub, own.mlDsa, timestamp, identitySig, groupSig);
	}

	/** The removal tag for a group and an identity. */
	byte[] removalTag(byte[] groupId, byte[] identity) {
		return crypto.hash(LABEL_REMOVED_TAG, groupId, identity);
	}

	/** The probe tag for a secret and a nonce. */
	byte[] probeTag(byte[] secret, byte[] nonce) {
		return crypto.hash(LABEL_PROBE, secret, nonce);
	}

	byte[] departedHash(List<byte[]> departed) {
		return crypto.hash(LABEL_DEPARTED, departed.toArray(new byte[0][]));
	}

	/** The input a group-secret rotation is signed over. */
	byte[] secretInput(byte[] common, long epoch, Secret secret) {
		// common 32 || seq 8 || epoch 8 || secret 32 || departed hash 32 || domain 1
		ByteBuffer b = ByteBuffer.allocate(113);
		b.put(common);
		b.putLong(secret.seq);
		b.putLong(epoch);
		b.put(secret.secret);
		// The departed list is committed through its hash. Its order changes the hash.
		b.put(departedHash(secret.departed));
		b.put(SECRET_DOMAIN);
		return b.array();
	}

	/** Our key material for the group, or null if none is stored. */
	Own own(byte[] common) {
		return parseOwn(settingsManager.getSettings(keysNamespace(common)));
	}

	/** Signs the input under our group key. */
	@SneakyThrows
	byte[] sign(Own own, String label, byte[] input) {
		HybridSignaturePrivateKey hybrid = new HybridSignaturePrivateKey(
				own.getPrivateKey(), own.getMlDsaPrivateKey());
		try {
			return crypto.hybridSign(label, input, hybrid);
		} catch (GeneralSecurityException e) {
			throw new DbException(e);
		}
		finally {
			// The wrapper is cleared on every path, including a failed signature.
			hybrid.clear();
		}
	}

	/** Creates a keypair. */
	Own generate(long created) {
		KeyPair keyPair = crypto.generateHybridSignatureKeyPair();
		HybridSignaturePublicKey pub =
				(HybridSignaturePublicKey) keyPair.getPublic();
		HybridSignaturePrivateKey priv =
				(HybridSignaturePrivateKey) keyPair.getPrivate();
		try {
			return new Own(pub.getEd25519PublicKey(), pub.getMlDsaPublicKey(),
					created, priv.getEd25519PrivateKey(),
					priv.getMlDsaPrivateKey());
		} finally {
			// Clears the generated private key whether or not the Own is built.
			priv.clear();
		}
	}

	void store(Transaction txn, byte[] common, Own own) {
		Settings s = new Settings();
		s.put(K_PUB, StringUtils.toHexString(own.pub));
		s.put(K_PRIVATE, StringUtils.toHexString(own.getPrivateKey()));
		s.put(K_ML_DSA, StringUtils.toHexString(own.mlDsa));
		s.put(K_ML_DSA_PRIVATE, StringUtils.toHexString(own.getMlDsaPrivateKey()));
		s.putLong(K_CREATED, own.created);
		// Merges, so other keys in the namespace, such as the secret and probe state, survive a
		// new keypair.
		settingsManager.mergeSettings(txn, s, keysNamespace(common));
	}

	/** Stores the binding of a contact. */
	void storeBinding(Transaction txn, byte[] common, int contactId, byte[] identity,
			byte[] pub, byte[] mlDsa, long timestamp) {
		Settings s = new Settings();
		s.put(Integer.toString(contactId), encodeBound(identity, pub, mlDsa, timestamp));
		settingsManager.mergeSettings(txn, s, bindingsNamespace(common));
	}

	/** Holds a contact's binding pending, with when it arrived. */
	void storePending(Transaction txn, byte[] common, int contactId, byte[] identity,
			Binding binding, long received, boolean answer) {
		Settings s = new Settings();
		s.put(K_PENDING_PREFIX + contactId,
				received + ":" + (answer ? "1" : "0") + ":"
						+ encodeBound(identity, binding.pub, binding.mlDsa, binding.timestamp));
		settingsManager.mergeSettings(txn, s, bindingsNamespace(common));
	}

	/** The bindings held pending, keyed by contact ID; malformed entries are ignored. */
	Map<Integer, Pending> pending(byte[] common) {
		Settings settings = settingsManager.getSettings(bindingsNamespace(common));
		Map<Integer, Pending> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : settings.entrySet()) {
			if (!e.getKey().startsWith(K_PENDING_PREFIX)) continue;
			String value = e.getValue();
			if (value == null || value.isEmpty()) continue;
			// received:answer:bound
			String[] parts = value.split(":");
			if (parts.length != 3) continue;
			try {
				int contactId = Integer.parseInt(
						e.getKey().substring(K_PENDING_PREFIX.length()));
				long received = Long.parseLong(parts[0]);
				Bound bound = parseBound(contactId, parts[2]);
				if (bound != null) {
					result.put(contactId,
							new Pending(bound, received, parts[1].equals("1")));
				}
			} catch (NumberFormatException ignored) {
			}
		}
		return result;
	}

	void dropPending(Transaction txn, byte[] common, Collection<Integer> contactIds) {
		// An empty collection returns early, with no delete.
		if (contactIds.isEmpty()) return;
		List<String> keys = new ArrayList<>(contactIds.size());
		for (int contactId : contactIds) keys.add(K_PENDING_PREFIX + contactId);
		settingsManager.deleteSettings(txn, bindingsNamespace(common), keys);
	}

	/** The current group secret, or null if none is stored. */
	Secret secret(byte[] common) {
		Settings s = settingsManager.getSettings(keysNamespace(common));
		String stored = s.get(K_SECRET);
		long seq = s.getLong(K_SECRET_SEQ, -1);
		if (stored == null || stored.isEmpty() || seq < 0) return null;
		try {
			byte[] secret = StringUtils.fromHexString(stored);
			if (secret.length != SECRET_LENGTH) return null;
			List<byte[]> departed = new ArrayList<>();
			String departedHex = s.get(K_DEPARTED);
			if (departedHex != null && !departedHex.isEmpty()) {
				for (String hex : departedHex.split(",")) {
					byte[] key = StringUtils.fromHexString(hex);
					// Skip keys of the wrong length.
					if (key.length == ID_LENGTH + 1) departed.add(key);
				}
			}
			return new Secret(seq, secret, departed);
		} catch (FormatException e) {
			return null;
		}
	}

	/**
	 * Stores a group secret. A different secret stored before it is kept as
	 * the previous one for {@link #PREVIOUS_SECRET_KEPT_MS}.
	 */
	void storeSecret(Transaction txn, byte[] common, Secret secret, long now) {
		List<String> departed = new ArrayList<>();
		for (byte[] d : secret.departed) departed.add(StringUtils.toHexString(d));
		String hex = StringUtils.toHexString(secret.secret);
		// Reads the current secret within the same transaction, so a secret written earlier in
		// this transaction is seen.
		String current = settingsManager.getSettings(txn, keysNamespace(common)).get(K_SECRET);
		Settings s = new Settings();
		// Storing the same secret again does not move it to previous or extend its expiry.
		if (current != null && !current.isEmpty() && !current.equals(hex)) {
			s.put(K_PREVIOUS_SECRET, current);
			// Example: with now = 1,000, the previous secret expires at 1,000 + 1,209,600,000 (14
			// days).
			s.putLong(K_PREVIOUS_UNTIL, now + PREVIOUS_SECRET_KEPT_MS);
		}
		s.put(K_SECRET, hex);
		s.putLong(K_SECRET_SEQ, secret.seq);
		// An empty departed list is stored as "". secret() reads that back as no departed keys.
		s.put(K_DEPARTED, String.join(",", departed));
		settingsManager.mergeSettings(txn, s, keysNamespace(common));
	}

	/** The previous group secret while it is still kept, or null. */
	byte[] previousSecret(byte[] common, long now) {
		Settings s = settingsManager.getSettings(keysNamespace(common));
		String previous = s.get(K_PREVIOUS_SECRET);
		long until = s.getLong(K_PREVIOUS_UNTIL, -1);
		if (previous == null || previous.isEmpty() || now >= until
				|| until > now + PREVIOUS_SECRET_KEPT_MS) return null;
		try {
			byte[] secret = StringUtils.fromHexString(previous);
			if (secret.length != SECRET_LENGTH) return null;
			return secret;
		} catch (FormatException e) {
			return null;
		}
	}

	/** When the next probe is due, or -1 if none is set. */
	long probeDue(byte[] common) {
		return settingsManager.getSettings(keysNamespace(common)).getLong(K_PROBE_DUE, -1);
	}

	void setProbeDue(Transaction txn, byte[] common, long due) {
		Settings s = new Settings();
		s.putLong(K_PROBE_DUE, due);
		settingsManager.mergeSettings(txn, s, keysNamespace(common));
	}

	void clearProbeDue(Transaction txn, byte[] common) {
		settingsManager.deleteSettings(txn, keysNamespace(common),
				Collections.singletonList(K_PROBE_DUE));
	}

	/** Whether the contact has been marked as probed. */
	boolean probed(Transaction txn, byte[] common, int contactId) {
		String value = settingsManager.getSettings(txn, keysNamespace(common))
				.get(K_PROBED_PREFIX + contactId);
		// Any non-empty value counts as probed. The stored time is not compared with anything.
		return value != null && !value.isEmpty();
	}

	void markProbed(Transaction txn, byte[] common, int contactId, long now) {
		Settings s = new Settings();
		s.putLong(K_PROBED_PREFIX + contactId, now);
		settingsManager.mergeSettings(txn, s, keysNamespace(common));
	}

	/**
	 * Encrypts a binding under the probe key derived from the secret and a
	 * nonce.
	 */
	byte[] seal(byte[] secret, byte[] nonce, Binding binding) {
		return cipher(Cipher.ENCRYPT_MODE, secret, nonce, encodeBinding(binding));
	}

	/**
	 * Decrypts a sealed binding, or returns null when it does not open or
	 * decode.
	 */
	Binding open(byte[] secret, byte[] nonce, byte[] sealed) {
		// A length other than 8754 is rejected before any key is derived.
		if (sealed.length != SEALED_BINDING_BYTES) return null;
		try {
			return decodeBinding(cipher(Cipher.DECRYPT_MODE, secret, nonce, sealed));
		} catch (DbException | FormatException e) {
			return null;
		}
	}

	/** Verifies a binding under both the candidate's own key and the group's. */
	boolean verify(byte[] common, Binding b, byte[] contactIdentity,
			byte[] contactIdentityMlDsa) {
		// Reject identity keys of the wrong length.
		if (contactIdentity.length != ID_LENGTH || contactIdentityMlDsa == null
				|| contactIdentityMlDsa.length != ML_DSA_PUBKEY_LENGTH) return false;
		// An identity key equal to the group key is rejected.
		if (Arrays.equals(contactIdentity, b.pub)) return false;
		// The input is rebuilt from the contact's known identity, not taken from the wire, so a
		// binding signed for another identity fails.
		byte[] input = bindingInput(common, contactIdentity, b.pub, b.mlDsa, b.timestamp);
		// Both signatures must verify. The second runs only when the first passes.
		return verifyHybrid(b.identitySig, LABEL_BINDING, input,
				contactIdentity, contactIdentityMlDsa)
				&& verifyHybrid(b.groupSig, LABEL_BINDING, input, b.pub, b.mlDsa);
	}

	boolean verifyHybrid(byte[] signature, String label, byte[] input,
			byte[] publicKey, byte[] mlDsaPublicKey) {
		// Reject empty input and wrong-length material.
		if (input.length == 0
				|| publicKey.length != ID_LENGTH
				|| mlDsaPublicKey.length != ML_DSA_PUBKEY_LENGTH
				|| signature.length != BINDING_SIGNATURE_BYTES) return false;
		try {
			return crypto.verifyHybridSignature(signature, label, input,
					new HybridSignaturePublicKey(publicKey, mlDsaPublicKey));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Whether the contact was answered for this identity within
	 * {@link #ANSWER_AGAIN_MS} before {@code now}.
	 */
	boolean answeredRecently(byte[] common, int contactId, byte[] identity, long now) {
		Map<String, String> stored = settingsManager.getSettings(bindingsNamespace(common));
		String value = stored.get(K_ANSWERED_PREFIX + contactId);
		if (value == null || value.isEmpty()) return false;
		// The value is "<millis>:<identity hex>", as written by markAnswered. Only the first colon
		// is used to split it.
		int colon = value.indexOf(':');
		if (colon < 0) return false;
		// An answer for a previous identity does not count for the current one.
		if (!value.substring(colon + 1).equals(StringUtils.toHexString(identity))) {
			return false;
		}
		try {
			// Example: at = 0 and now = 86,399,999 is recent, while now = 86,400,000 is not.
			long at = Long.parseLong(value.substring(0, colon));
			// A mark from the future is treated as expired, not as recent.
			return at <= now && now - at < ANSWER_AGAIN_MS;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	void markAnswered(Transaction txn, byte[] common, int contactId, byte[] identity,
			long now) {
		Settings s = new Settings();
		// Overwrites any earlier mark for this contact, including one for another identity.
		s.put(K_ANSWERED_PREFIX + contactId, now + ":" + StringUtils.toHexString(identity));
		settingsManager.mergeSettings(txn, s, bindingsNamespace(common));
	}

	/** The binding stored for a contact. */
	static final class Bound {

		/** The contact's ID. */
		final int contactId;
		/** The contact's identity key. */
		final byte[] identity;
		/** The member's per-group public key. */
		final byte[] pub;
		/** The member's per-group ML-DSA public key. */
		final byte[] mlDsa;
		/** The signed binding timestamp. */
		final long timestamp;

		Bound(int contactId, byte[] identity, byte[] pub, byte[] mlDsa,
				long timestamp) {
			this.contactId = contactId;
			this.identity = identity;
			this.pub = pub;
			this.mlDsa = mlDsa;
			this.timestamp = timestamp;
		}
	}

	/** A binding held pending, with when it arrived and whether it is to be answered. */
	static final class Pending {

		final Bound bound;
		/** When it arrived. */
		final long received;
		/** Whether an answer is owed. */
		final boolean answer;

		private Pending(Bound bound, long received, boolean answer) {
			this.bound = bound;
			this.received = received;
			this.answer = answer;
		}
	}

	/** A key binding as sent. */
	static final class Binding {

		final byte[] pub;
		final byte[] mlDsa;
		final long timestamp;
		/** The member's signature, under its identity key. */
		final byte[] identitySig;
		/** The member's signature, under its group key. */
		final byte[] groupSig;

		Binding(byte[] pub, byte[] mlDsa, long timestamp, byte[] identitySig,
				byte[] groupSig) {
			this.pub = pub;
			this.mlDsa = mlDsa;
			this.timestamp = timestamp;
			this.identitySig = identitySig;
			this.groupSig = groupSig;
		}

		/**
		 * Reads a binding from wire material, at the wire ranges.
		 *
		 * @throws FormatException Thrown when the material is malformed.
		 */
		@SneakyThrows
		static Binding parse(BdfList b) {
			if (b.size() != 5) throw new FormatException();
			byte[] pub = b.getRaw(0);
			byte[] mlDsa = b.getRaw(1);
			long timestamp = b.getLong(2);
			byte[] identitySig = b.getRaw(3);
			byte[] groupSig = b.getRaw(4);
			if (pub.length != ID_LENGTH
					|| mlDsa.length != ML_DSA_PUBKEY_LENGTH
					|| timestamp < 0
					|| identitySig.length != BINDING_SIGNATURE_BYTES
					|| groupSig.length != BINDING_SIGNATURE_BYTES) {
				throw new FormatException();
			}
			return new Binding(pub, mlDsa, timestamp, identitySig, groupSig);
		}

		BdfList toList() {
			return BdfList.of(pub, mlDsa, timestamp, identitySig, groupSig);
		}
	}

	/** The public half of the group's keypair. */
	static class Pub {

		final byte[] pub;
		final byte[] mlDsa;
		final long created;

		private Pub(byte[] pub, byte[] mlDsa, long created) {
			this.pub = pub;
			this.mlDsa = mlDsa;
			this.created = created;
		}
	}

	/**
	 * Our keypair for the group. {@link #clear()} zeroises the private keys;
	 * the public halves stay readable.
	 */
	static final class Own extends Pub {

		private final byte[] privateKey;
		private final byte[] mlDsaPrivateKey;

		private Own(byte[] pub, byte[] mlDsa, long created, byte[] privateKey,
				byte[] mlDsaPrivateKey) {
			super(pub, mlDsa, created);
			this.privateKey = privateKey;
			this.mlDsaPrivateKey = mlDsaPrivateKey;
		}

		private byte[] getPrivateKey() {
			return privateKey;
		}

		private byte[] getMlDsaPrivateKey() {
			return mlDsaPrivateKey;
		}

		/** Zeroises the private keys. */
		void clear() {
			// Only the private keys are wiped. After clear() the Own cannot sign but still exposes
			// its public keys.
			Arrays.fill(privateKey, (byte) 0);
			Arrays.fill(mlDsaPrivateKey, (byte) 0);
		}
	}

	/**
	 * The group's shared secret, with the state a member holds because of it.
	 */
	static final class Secret {

		/** The rotation's sequence number. */
		final long seq;
		final byte[] secret;
		/** The keys of the members removed. */
		final List<byte[]> departed;

		Secret(long seq, byte[] secret, List<byte[]> departed) {
			this.seq = seq;
			this.secret = secret;
			this.departed = departed;
		}
	}
}
