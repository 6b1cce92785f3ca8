package co.gallevex.adblock.sdk;

parcelable AdBlockVpnState;
