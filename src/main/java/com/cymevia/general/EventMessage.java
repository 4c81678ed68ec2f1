package com.cymevia.general;

import com.cymevia.sdk.KPError;

/**
 * A message posted on the event bus: its type, an optional additional parameter (the unique
 * placement id of the ad it concerns), a flag and an error.
 */
public class EventMessage {

    public enum MessageType {
        INIT_SDK,
        READY,
        LOAD_FAILED,
        NO_OFFERS,
        ERROR_RECEIVED,
        ON_AD_SHOWN,
        ON_AD_FAILED_TO_SHOW,
        ON_AD_IMPRESSION,
        REWARDED,
        CLOSE_FULL_SCREEN_AD,
        INTERSTITIAL_AD_CLOSE,
        CLOSED,
        PARENTAL_DIALOG_CLOSE
    }

    private final MessageType mMessageType;
    private String mAdditionalParam;
    private boolean mFlag;
    private KPError mError;

    /**
     * Only the type is fixed; the parameter and error stay null, and the flag false, until set.
     */
    public EventMessage(MessageType messageType) {
        mMessageType = messageType;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public String getAdditionalParam() {
        return mAdditionalParam;
    }

    public void setAdditionalParam(String additionalParam) {
        mAdditionalParam = additionalParam;
    }

    public void setFlag(boolean flag) {
        mFlag = flag;
    }

    /**
     * Null unless setError was called.
     */
    public KPError getError() {
        return mError;
    }

    public void setError(KPError error) {
        mError = error;
    }
}
