package co.gallevex.adblock.sdk;

parcelable RulesConfig;
