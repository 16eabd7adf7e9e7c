package network;

/** The Monero network a wallet works on. */
public enum WalletNetwork {
    /**
     * The only network, and WalletManager's default.
     */
    MAINNET
}
