package co.gallevex.adblock.sdk;

interface IRemoteTrafficListener {
    void onTrafficStats(long rx, long tx);
}
