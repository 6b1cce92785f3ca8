package co.gallevex.adblock.sdk;

import co.gallevex.adblock.sdk.AdBlockVpnState;

interface IRemoteVpnStateListener {
    void onStateChanged(in AdBlockVpnState state);
}
