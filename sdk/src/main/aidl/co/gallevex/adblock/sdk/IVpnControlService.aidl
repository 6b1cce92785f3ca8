package co.gallevex.adblock.sdk;

import android.os.Bundle;
import co.gallevex.adblock.sdk.AdBlockVpnState;
import co.gallevex.adblock.sdk.IRemoteCompletableCallback;
import co.gallevex.adblock.sdk.IRemoteEventListener;
import co.gallevex.adblock.sdk.IRemoteTrafficListener;
import co.gallevex.adblock.sdk.IRemoteVpnStateListener;
import co.gallevex.adblock.sdk.RulesConfig;

/**
 * The VPN service's control interface, implemented by ServiceDelegateImpl.
 */
interface IVpnControlService {
    void startListenState(IRemoteVpnStateListener stateListener);
    void stopListenState(IRemoteVpnStateListener stateListener);

    void startListenTraffic(IRemoteTrafficListener trafficListener);
    void stopListenTraffic(IRemoteTrafficListener trafficListener);

    void startListenEvents(IRemoteEventListener eventListener);
    void stopListenEvents(IRemoteEventListener eventListener);

    /** A CheckResult as a Bundle; empty when no rule matched. */
    Bundle shouldBlock(String url);

    void filtersApply(in RulesConfig config);
    void filtersPreload(boolean force);

    AdBlockVpnState getState();

    /** The outcome arrives later through callback. */
    void start(in Bundle extra, IRemoteCompletableCallback callback);
    void stop(IRemoteCompletableCallback callback);
}
