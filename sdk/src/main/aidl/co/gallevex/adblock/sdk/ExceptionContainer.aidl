package co.gallevex.adblock.sdk;

parcelable ExceptionContainer;
