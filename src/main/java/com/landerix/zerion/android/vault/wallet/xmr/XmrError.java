package com.landerix.zerion.android.vault.wallet.xmr;

/** What went wrong with a wallet action. */
public enum XmrError {
    /**
     * WalletManager reports these through getErrors, each wrapped in a BridgeSource.
     */
    CORRUPTED_ITEM,
    WALLET_NEEDS_PASSWORD,
    SESSION_INVALIDATED,
    NATIVE_OPEN_FAILED,
    EMPTY_PASSWORD,
    MALFORMED_SEED,
    BUSY,
    NATIVE_UNAVAILABLE,
    WRONG_PASSWORD
}
