package co.gallevex.adblock.sdk;

import android.os.Bundle;

/**
 * name is one of ServiceDelegateImpl's EVENT_ constants, data holds its DATA_ keys.
 */
interface IRemoteEventListener {
    void onEvent(String name, in Bundle data);
}
