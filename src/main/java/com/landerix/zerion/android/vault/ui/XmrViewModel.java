/*
 * Exposes a WalletManager to the UI as an AndroidViewModel: apart from
 * removeWalletWithPasswordAndReset, each method forwards to the manager method of the same name
 * and returns its result unchanged. Wallet state and the LiveData streams therefore live in the
 * manager, not here. XmrViewModel_Factory builds it with the Application and manager, and
 * XmrRecoveryPhraseFragment obtains it scoped to the activity. char[] arguments are passed on as
 * the same arrays, so clearing them is up to the manager or the caller.
 */
package com.landerix.zerion.android.vault.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.landerix.zerion.android.vault.wallet.xmr.WalletManager;
import com.landerix.zerion.android.vault.wallet.xmr.XmrError;

import java.util.List;

import javax.inject.Inject;

import network.WalletNetwork;
import q7.BridgeSource;
import u7.WalletEntry;

public class XmrViewModel extends AndroidViewModel {

    /**
     * The only field; every method reads from it or delegates to it.
     */
    private final WalletManager manager;

    @Inject
    public XmrViewModel(Application app, WalletManager manager) {
        super(app);
        this.manager = manager;
    }

    public LiveData<BridgeSource<String>> getRemoved() {
        return manager.getRemoved();
    }

    public LiveData<List<WalletEntry>> getWallets() {
        return manager.getWallets();
    }

    public LiveData<List<String>> getHistory() {
        return manager.getHistory();
    }

    /**
     * Takes the phrase as a char[], while restoreWalletFromSeed takes the seed as a String plus
     * passphrase and seedTypeCode; both pass their values through untouched.
     */
    public void restoreWallet(String label, char[] phrase, long restoreHeight, char[] password) {
        manager.restoreWallet(label, phrase, restoreHeight, password);
    }

    public boolean hasWallet(String walletId) {
        return manager.hasWallet(walletId);
    }

    public boolean isWalletValid(String walletId) {
        return manager.isWalletValid(walletId);
    }

    /**
     * XmrRecoveryPhraseFragment calls this right after it starts observing getBackupConfirmed.
     */
    public void loadWallet(String walletId) {
        manager.loadWallet(walletId);
    }

    public void refreshWallets() {
        manager.refreshWallets();
    }

    public void selectWallet(String walletId) {
        manager.selectWallet(walletId);
    }

    public void clearSelection() {
        manager.clearSelection();
    }

    public void removeWallet(String walletId) {
        manager.removeWallet(walletId);
    }

    public void resetAll() {
        manager.resetAll();
    }

    public boolean isPasswordValid(String walletId) {
        return manager.isPasswordValid(walletId);
    }

    public void setWalletName(String name) {
        manager.setWalletName(name);
    }

    public void openWallet(String walletId, char[] password) {
        manager.openWallet(walletId, password);
    }

    public void deleteWallet(String walletId) {
        manager.deleteWallet(walletId);
    }

    public void restoreWalletFromSeed(String label, String seed, String passphrase, long restoreHeight, int seedTypeCode, char[] password) {
        manager.restoreWalletFromSeed(label, seed, passphrase, restoreHeight, seedTypeCode, password);
    }

    public void reconnect() {
        manager.reconnect();
    }

    public void unlockWallet(String walletId, char[] password) {
        manager.unlockWallet(walletId, password);
    }

    /**
     * Address, amount and priority pass through unconverted; this class does no parsing or
     * validation.
     */
    public void sendTransaction(String address, String amountStr, char[] priority) {
        manager.sendTransaction(address, amountStr, priority);
    }

    public void estimateFee(String toAddress, char[] amountPiconero, long priority) {
        manager.estimateFee(toAddress, amountPiconero, priority);
    }

    public void stopSync() {
        manager.stopSync();
    }

    public void exportKeys(String walletId, char[] password) {
        manager.exportKeys(walletId, password);
    }

    public void setNetwork(WalletNetwork network) {
        manager.setNetwork(network);
    }

    /**
     * The recovery fragment passes true when the quiz passes, and false when a new wallet's backup
     * is skipped.
     */
    public void setWalletSaved(String walletId, boolean saved) {
        manager.setWalletSaved(walletId, saved);
    }

    /**
     * The recovery fragment treats null as unavailable and zero-fills the returned array when it
     * is done with it.
     */
    public char[] getRecoveryPhrase(String walletId) {
        return manager.getRecoveryPhrase(walletId);
    }

    public void pauseSync() {
        manager.pauseSync();
    }

    public void wipeSecret(char[] secret) {
        manager.wipeSecret(secret);
    }

    public void createWallet(String label, char[] password) {
        manager.createWallet(label, password);
    }

    public void removeWalletWithPassword(String walletId, char[] password) {
        manager.removeWalletWithPassword(walletId, password);
    }

    /**
     * Differs from removeWalletWithPassword: calls the manager's three-argument
     * removeWalletWithPassword with the reset flag set to true rather than the two-argument one.
     */
    public void removeWalletWithPasswordAndReset(String walletId, char[] password) {
        manager.removeWalletWithPassword(walletId, password, true);
    }

    /**
     * The recovery fragment counts a null value as unconfirmed.
     */
    public LiveData<Boolean> getBackupConfirmed() {
        return manager.getBackupConfirmed();
    }

    public LiveData<Boolean> getBusy() {
        return manager.getBusy();
    }

    public LiveData<BridgeSource<XmrError>> getErrors() {
        return manager.getErrors();
    }

    public LiveData<Long> getBalance() {
        return manager.getBalance();
    }

    /**
     * Returns a plain value rather than LiveData, so callers read it once instead of observing it.
     */
    public WalletNetwork getNetworkInfo() {
        return manager.getNetworkInfo();
    }

    public LiveData<Long> getFeeRate() {
        return manager.getFeeRate();
    }

    public LiveData<List<String>> getAddresses() {
        return manager.getAddresses();
    }

    public LiveData<BridgeSource<String>> getCreated() {
        return manager.getCreated();
    }

    public LiveData<Boolean> getConnection() {
        return manager.getConnection();
    }

    public LiveData<BridgeSource<String>> getOpened() {
        return manager.getOpened();
    }

    public LiveData<Long> getHeight() {
        return manager.getHeight();
    }

    public LiveData<BridgeSource<String>> getError() {
        return manager.getError();
    }
}
