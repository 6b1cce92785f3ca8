package co.gallevex.adblock.sdk;

import co.gallevex.adblock.sdk.ExceptionContainer;

/**
 * Reports once how a start or stop ended.
 */
interface IRemoteCompletableCallback {
    void onComplete();
    void onError(in ExceptionContainer ec);
}
