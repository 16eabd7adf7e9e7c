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

/**
 * Thin view model that forwards every call and LiveData to a single WalletManager and adds no
 * state of its own.
 */
public class XmrViewModel extends AndroidViewModel {

    private final WalletManager manager;

    @Inject
    public XmrViewModel(Application app, WalletManager manager) {
        super(app);
        this.manager = manager;
    }

    public LiveData<BridgeSource<String>> getSyncState() {
        return manager.getSyncState();
    }

    public LiveData<List<WalletEntry>> getBalance() {
        return manager.getBalance();
    }

    public LiveData<List<String>> getHistory() {
        return manager.getHistory();
    }

    /**
     * Secret arguments are passed as char arrays so holders can zero them; this class keeps no
     * copy.
     */
    public void createWallet(String filename, char[] password, long restoreHeight, char[] xmrMnemonic) {
        manager.createWallet(filename, password, restoreHeight, xmrMnemonic);
    }

    public boolean hasWallet(String filename) {
        return manager.hasWallet(filename);
    }

    public boolean isWalletValid(String filename) {
        return manager.isWalletValid(filename);
    }

    public void loadWallet(String filename) {
        manager.loadWallet(filename);
    }

    public void refreshWallets() {
        manager.refreshWallets();
    }

    public void selectWallet(String filename) {
        manager.selectWallet(filename);
    }

    public void clearSelection() {
        manager.clearSelection();
    }

    public void removeWallet(String filename) {
        manager.removeWallet(filename);
    }

    public void resetAll() {
        manager.resetAll();
    }

    public boolean isPasswordValid(String filename) {
        return manager.isPasswordValid(filename);
    }

    public void setWalletName(String name) {
        manager.setWalletName(name);
    }

    public void changePassword(String filename, char[] newPassword) {
        manager.changePassword(filename, newPassword);
    }

    public void deleteWallet(String filename) {
        manager.deleteWallet(filename);
    }

    public void createWalletFromSeed(String filename, String seed, String passphrase, long restoreHeight, int seedTypeCode, char[] password) {
        manager.createWalletFromSeed(filename, seed, passphrase, restoreHeight, seedTypeCode, password);
    }

    public void reconnect() {
        manager.reconnect();
    }

    public void unlockWallet(String password, char[] saveUnlock) {
        manager.unlockWallet(password, saveUnlock);
    }

    public void sendTransaction(String address, String amountStr, char[] priority) {
        manager.sendTransaction(address, amountStr, priority);
    }

    /**
     * The amount travels as characters and the priority as a long, the reverse of
     * sendTransaction's argument kinds.
     */
    public void estimateFee(String toAddress, char[] amountPiconero, long priority) {
        manager.estimateFee(toAddress, amountPiconero, priority);
    }

    public void stopSync() {
        manager.stopSync();
    }

    public void exportKeys(String filename, char[] password) {
        manager.exportKeys(filename, password);
    }

    public void setNetwork(WalletNetwork network) {
        manager.setNetwork(network);
    }

    public void setWalletSaved(String filename, boolean saved) {
        manager.setWalletSaved(filename, saved);
    }

    /**
     * Returns null when no phrase is available; the recovery fragment closes in that case and
     * wipes the array afterwards.
     */
    public char[] getRecoveryPhrase(String filename) {
        return manager.getRecoveryPhrase(filename);
    }

    public void pauseSync() {
        manager.pauseSync();
    }

    public void wipeSecret(char[] secret) {
        manager.wipeSecret(secret);
    }

    public void setPassword(String filename, char[] newPassword) {
        manager.setPassword(filename, newPassword);
    }

    public void saveKey(String filename, char[] keyDerivation) {
        manager.saveKey(filename, keyDerivation);
    }

    /**
     * Differs from saveKey: calls persistKey with the flag set to true rather than saveKey.
     */
    public void saveKeyAndRestart(String filename, char[] keyDerivation) {
        manager.persistKey(filename, keyDerivation, true);
    }

    /**
     * Emits the backup flag the recovery fragment uses to label its done button.
     */
    public LiveData<Boolean> getBackupConfirmed() {
        return manager.getBackupConfirmed();
    }

    public LiveData<Boolean> getBalanceState() {
        return manager.getBalanceState();
    }

    public LiveData<BridgeSource<XmrError>> getTransactions() {
        return manager.getTransactions();
    }

    public LiveData<Long> getOutputs() {
        return manager.getOutputs();
    }

    public WalletNetwork getNetworkInfo() {
        return manager.getNetworkInfo();
    }

    public LiveData<Long> getFeeRate() {
        return manager.getFeeRate();
    }

    public LiveData<List<String>> getAddresses() {
        return manager.getAddresses();
    }

    public LiveData<BridgeSource<String>> getUnlockState() {
        return manager.getUnlockState();
    }

    public LiveData<Boolean> getConnection() {
        return manager.getConnection();
    }

    public LiveData<BridgeSource<String>> getStatus() {
        return manager.getStatus();
    }

    public LiveData<Long> getProgress() {
        return manager.getProgress();
    }

    public LiveData<BridgeSource<String>> getError() {
        return manager.getError();
    }
}
