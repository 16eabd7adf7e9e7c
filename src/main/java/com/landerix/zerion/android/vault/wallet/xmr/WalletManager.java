package com.landerix.zerion.android.vault.wallet.xmr;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import network.WalletNetwork;
import q7.BridgeSource;
import u7.WalletEntry;

/**
 * Keeps the Monero wallets under the app's files: each wallet is a keys file, held by the wallet
 * library, and a properties file with its label and backup flag. Actions run on the calling (main)
 * thread and report through the streams below, under the names XmrViewModel hands on. Secret
 * arguments are wiped once used; at most one wallet is open at a time.
 */
@Singleton
public class WalletManager {

    /** The seed type of the 25-word phrase, the only one the wallet library takes. */
    private static final int SEED_TYPE_25_WORDS = 0;

    /**
     * Holds each wallet's <id>.keys and <id>.properties, plus the exports folder.
     */
    private final File dir;

    /** The wallet list. */
    private final MutableLiveData<List<WalletEntry>> wallets = new MutableLiveData<>();
    /** Whether an action is running. */
    private final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);
    /** The error of the last action that failed. */
    private final MutableLiveData<BridgeSource<XmrError>> errors = new MutableLiveData<>();
    /** The id of a wallet just restored or opened. */
    private final MutableLiveData<BridgeSource<String>> opened = new MutableLiveData<>();
    /** The id of a wallet just created, whose phrase is to be shown. */
    private final MutableLiveData<BridgeSource<String>> created = new MutableLiveData<>();
    /** The id of a wallet just removed. */
    private final MutableLiveData<BridgeSource<String>> removed = new MutableLiveData<>();
    /** The backup flag of the loaded wallet; null while never set. */
    private final MutableLiveData<Boolean> backupConfirmed = new MutableLiveData<>();
    /** The open wallet's transaction ids, its height and its balance in piconero. */
    private final MutableLiveData<List<String>> history = new MutableLiveData<>();
    private final MutableLiveData<Long> height = new MutableLiveData<>();
    private final MutableLiveData<Long> balance = new MutableLiveData<>();
    /** The fee of the last transfer estimated, in piconero. */
    private final MutableLiveData<Long> feeRate = new MutableLiveData<>();
    /** The open wallet's addresses. */
    private final MutableLiveData<List<String>> addresses = new MutableLiveData<>();
    /** Whether a node is connected. */
    private final MutableLiveData<Boolean> connection = new MutableLiveData<>(false);
    /** Why the last transfer was refused. */
    private final MutableLiveData<BridgeSource<String>> transferErrors = new MutableLiveData<>();

    private WalletNetwork network = WalletNetwork.MAINNET;
    /**
     * openedWallet and openId are set together in hold and cleared together in closeWallet;
     * loadedId is separate and may name a wallet that is not open.
     */
    private XmrLibrary.Wallet openedWallet;
    private String openId;
    private String loadedId;

    @Inject
    public WalletManager(Application app) {
        dir = new File(app.getFilesDir(), "xmr");
    }

    public LiveData<List<WalletEntry>> getWallets() {
        return wallets;
    }

    public LiveData<Boolean> getBusy() {
        return busy;
    }

    public LiveData<BridgeSource<XmrError>> getErrors() {
        return errors;
    }

    public LiveData<BridgeSource<String>> getOpened() {
        return opened;
    }

    public LiveData<BridgeSource<String>> getCreated() {
        return created;
    }

    public LiveData<BridgeSource<String>> getRemoved() {
        return removed;
    }

    public LiveData<Boolean> getBackupConfirmed() {
        return backupConfirmed;
    }

    public LiveData<List<String>> getHistory() {
        return history;
    }

    public LiveData<Long> getHeight() {
        return height;
    }

    public LiveData<Long> getBalance() {
        return balance;
    }

    public LiveData<Long> getFeeRate() {
        return feeRate;
    }

    public LiveData<List<String>> getAddresses() {
        return addresses;
    }

    public LiveData<Boolean> getConnection() {
        return connection;
    }

    public LiveData<BridgeSource<String>> getError() {
        return transferErrors;
    }

    /** Creates a wallet with a new phrase under {@code label}; it stays open for its phrase. */
    public void createWallet(String label, char[] password) {
        // This phrase is wiped by addWallet once the wallet is made.
        char[] phrase = XmrLibrary.newPhrase();
        // No chain to take the current height from, so the wallet restores from the start.
        addWallet(label, phrase, 0L, password, created);
    }

    /** Restores a wallet from its phrase and restore height; it stays open. */
    public void restoreWallet(String label, char[] phrase, long restoreHeight, char[] password) {
        // addWallet is not reached on this path, so both secrets are wiped here.
        if (!XmrLibrary.isPhraseValid(phrase)) {
            wipeSecret(phrase);
            wipeSecret(password);
            fail(XmrError.MALFORMED_SEED);
            return;
        }
        addWallet(label, phrase, restoreHeight, password, opened);
    }

    /** As restoreWallet, for a phrase given as text with its offset passphrase and seed type. */
    public void restoreWalletFromSeed(String label, String seed, String passphrase, long restoreHeight,
                                      int seedTypeCode, char[] password) {
        // Any offset passphrase, or any seed type but the 25-word one, is refused as a malformed
        // seed.
        if (!passphrase.isEmpty() || seedTypeCode != SEED_TYPE_25_WORDS) {
            wipeSecret(password);
            fail(XmrError.MALFORMED_SEED);
            return;
        }
        restoreWallet(label, seed.toCharArray(), restoreHeight, password);
    }

    private void addWallet(String label, char[] phrase, long restoreHeight, char[] password,
                           MutableLiveData<BridgeSource<String>> done) {
        try {
            // Checked before busy is set; the finally block still wipes both secrets on this early
            // return.
            if (password.length == 0) {
                fail(XmrError.EMPTY_PASSWORD);
                return;
            }
            busy.setValue(true);
            // The random id is also the file name of both wallet files.
            String id = UUID.randomUUID().toString();
            // hold closes any wallet already open, so the new one is the only one open.
            hold(id, XmrLibrary.createWallet(keys(id), password, phrase, restoreHeight));
            // No backup flag yet, so loadWallet on this wallet publishes null.
            saveInfo(id, label, null);
            refreshWallets();
            // Posted after the list is refreshed, so an observer of done already finds the new
            // entry in the list.
            done.setValue(new BridgeSource<>(id));
        } catch (IOException e) {
            fail(XmrError.NATIVE_OPEN_FAILED);
        } finally {
            // Runs on every path, success, failure or early return, so no secret outlives the
            // call.
            wipeSecret(phrase);
            wipeSecret(password);
            busy.setValue(false);
        }
    }

    /** Opens the wallet with the password. */
    public void openWallet(String id, char[] password) {
        XmrLibrary.Wallet wallet = open(id, password);
        if (wallet != null) {
            hold(id, wallet);
            opened.setValue(new BridgeSource<>(id));
        }
    }

    /** Opens the wallet with the password. */
    public void unlockWallet(String id, char[] password) {
        openWallet(id, password);
    }

    /** Removes the wallet once the password opens it. */
    public void removeWalletWithPassword(String id, char[] password) {
        removeWalletWithPassword(id, password, false);
    }

    /** Removes the wallet once the password opens it; with {@code reset} reloads the state. */
    public void removeWalletWithPassword(String id, char[] password, boolean reset) {
        // Opened only to prove the password; this handle is closed before the files go.
        XmrLibrary.Wallet wallet = open(id, password);
        if (wallet == null) return;
        wallet.close();
        deleteWallet(id);
        if (reset) resetAll();
    }

    /** Copies the wallet's keys file to the app's exports once the password opens it. */
    public void exportKeys(String id, char[] password) {
        XmrLibrary.Wallet wallet = open(id, password);
        if (wallet == null) return;
        wallet.close();
        try {
            File exports = new File(dir, "exports");
            // If the folder can't be made, the copy throws and CORRUPTED_ITEM is reported.
            exports.mkdirs();
            // A later export of the same wallet overwrites the earlier copy.
            Files.copy(keys(id).toPath(), new File(exports, id + ".keys").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            fail(XmrError.CORRUPTED_ITEM);
        }
    }

    /** Opens the wallet's keys file, reporting an error and returning null when it fails. */
    private XmrLibrary.Wallet open(String id, char[] password) {
        try {
            // An empty password never reaches the library.
            if (password.length == 0) {
                fail(XmrError.EMPTY_PASSWORD);
                return null;
            }
            busy.setValue(true);
            return XmrLibrary.openWallet(keys(id), password);
        } catch (XmrLibrary.WrongPasswordException e) {
            fail(XmrError.WRONG_PASSWORD);
        } catch (IOException e) {
            fail(XmrError.CORRUPTED_ITEM);
        } finally {
            // The password is wiped even when the wallet opens, so a caller can't reuse it.
            wipeSecret(password);
            busy.setValue(false);
        }
        return null;
    }

    /** Deletes the wallet's files and announces its removal. */
    public void deleteWallet(String id) {
        // Closed first so the open handle is not left on a deleted keys file.
        if (id.equals(openId)) closeWallet();
        keys(id).delete();
        info(id).delete();
        removed.setValue(new BridgeSource<>(id));
    }

    public void removeWallet(String id) {
        deleteWallet(id);
    }

    public boolean hasWallet(String id) {
        return keys(id).exists();
    }

    /** Whether the wallet's files are whole. */
    public boolean isWalletValid(String id) {
        // Both files are needed: a keys file alone is not listed, and properties alone can't be
        // opened.
        return info(id).isFile() && XmrLibrary.isSound(keys(id));
    }

    /** Whether the wallet's keys file is whole, so a password can be checked against it. */
    public boolean isPasswordValid(String id) {
        return isWalletValid(id);
    }

    /** Closes the open wallet, forgets the loaded one and reloads the list. */
    public void resetAll() {
        clearSelection();
        refreshWallets();
        busy.setValue(false);
    }

    /** Reloads the wallet list from the files, sorted by label. */
    public void refreshWallets() {
        List<WalletEntry> list = new ArrayList<>();
        // Wallets are found by their properties files; listFiles gives null when the folder does
        // not exist yet, which reads as an empty list.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".properties"));
        for (File f : files == null ? new File[0] : files) {
            // Strips the suffix: "abc.properties" gives the id "abc".
            String id = f.getName().substring(0, f.getName().length() - ".properties".length());
            // A wallet without a label is listed under its id.
            list.add(new WalletEntry(id, readInfo(id).getProperty("label", id), WalletEntry.Type.XMR));
        }
        // Case-insensitive, so "alpha" sorts before "Beta".
        Collections.sort(list, (a, b) -> a.label.compareToIgnoreCase(b.label));
        wallets.setValue(list);
    }

    /** Makes the wallet the loaded one and publishes its backup flag. */
    public void loadWallet(String id) {
        loadedId = id;
        String saved = readInfo(id).getProperty("saved");
        // An absent flag publishes null; "true" gives true and any other text false.
        backupConfirmed.setValue(saved == null ? null : Boolean.valueOf(saved));
    }

    public void selectWallet(String id) {
        loadWallet(id);
    }

    public void clearSelection() {
        loadedId = null;
        backupConfirmed.setValue(null);
        closeWallet();
    }

    /** Renames the loaded wallet. */
    public void setWalletName(String name) {
        if (loadedId == null) return;
        // saveInfo rewrites the whole file, so the saved flag must be carried over or it would be
        // lost.
        saveInfo(loadedId, name, readInfo(loadedId).getProperty("saved"));
        refreshWallets();
    }

    /** Records whether the wallet's phrase is backed up. */
    public void setWalletSaved(String id, boolean saved) {
        // Keeps the current label, falling back to the id as the list does.
        saveInfo(id, readInfo(id).getProperty("label", id), String.valueOf(saved));
        if (id.equals(loadedId)) backupConfirmed.setValue(saved);
    }

    /** A copy of the open wallet's phrase for the caller to wipe, or null if it is not open. */
    public char[] getRecoveryPhrase(String id) {
        // Only the wallet that is open can give its phrase; any other id gives null.
        return id.equals(openId) && openedWallet != null ? openedWallet.getSeed() : null;
    }

    public void wipeSecret(char[] secret) {
        // Takes null, so callers can wipe without checking.
        if (secret != null) Arrays.fill(secret, '\0');
    }

    /** Sends the amount (piconero) from the open wallet. */
    public void sendTransaction(String address, String amount, char[] priority) {
        // The priority is wiped without being read.
        wipeSecret(priority);
        Long fee = transfer(address, amount);
        // A sent transfer republishes height and balance, and empties the history.
        if (fee != null) refreshWallet();
    }

    /** Publishes the fee of a transfer of the amount from the open wallet. */
    public void estimateFee(String address, char[] amount, long priority) {
        Long fee = transfer(address, new String(amount));
        // Nothing is published when the transfer was refused.
        if (fee != null) feeRate.setValue(fee);
    }

    private Long transfer(String address, String amount) {
        if (openedWallet == null) {
            // Goes to errors, not to transferErrors, since no transfer was tried.
            fail(XmrError.WALLET_NEEDS_PASSWORD);
            return null;
        }
        try {
            // The amount is in piconero and trimmed first: " 1000 " gives 1000. A malformed amount
            // throws NumberFormatException and lands in the catch below.
            return openedWallet.createTransaction(address, Long.parseLong(amount.trim()));
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into "null" rather than failing.
            transferErrors.setValue(new BridgeSource<>(String.valueOf(e.getMessage())));
            return null;
        }
    }

    /** Tries to reach a node. */
    public void reconnect() {
        connection.setValue(XmrLibrary.connect());
    }

    /** Stops syncing; without a chain no sync runs, so there is nothing to stop. */
    public void stopSync() {
    }

    /** Pauses syncing; without a chain no sync runs, so there is nothing to pause. */
    public void pauseSync() {
    }

    public void setNetwork(WalletNetwork network) {
        this.network = network;
    }

    public WalletNetwork getNetworkInfo() {
        return network;
    }

    private void hold(String id, XmrLibrary.Wallet wallet) {
        // Closing first keeps at most one wallet open.
        closeWallet();
        openedWallet = wallet;
        openId = id;
        refreshWallet();
    }

    private void refreshWallet() {
        // openedWallet must be set here; the history is always published empty.
        history.setValue(Collections.emptyList());
        height.setValue(openedWallet.getHeight());
        balance.setValue(openedWallet.getBalance());
    }

    private void closeWallet() {
        if (openedWallet != null) openedWallet.close();
        openedWallet = null;
        openId = null;
    }

    private void fail(XmrError error) {
        // Clears busy, so a failed action never leaves it stuck true.
        busy.setValue(false);
        errors.setValue(new BridgeSource<>(error));
    }

    private File keys(String id) {
        return new File(dir, id + ".keys");
    }

    private File info(String id) {
        return new File(dir, id + ".properties");
    }

    private Properties readInfo(String id) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(info(id))) {
            p.load(in);
        } catch (IOException ignored) {
            // A missing or unreadable file reads as empty.
        }
        return p;
    }

    private void saveInfo(String id, String label, String saved) {
        Properties p = new Properties();
        // Properties refuses a null value, so label must never be null.
        p.setProperty("label", label);
        if (saved != null) p.setProperty("saved", saved);
        // Overwrites the file: any key not set above is dropped.
        try (OutputStream out = new FileOutputStream(info(id))) {
            p.store(out, null);
        } catch (IOException e) {
            fail(XmrError.CORRUPTED_ITEM);
        }
    }
}
