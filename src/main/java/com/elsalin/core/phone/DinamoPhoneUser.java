package com.elsalin.core.phone;

import android.content.Context;

import com.elsalin.core.common.PairedData;

public interface DinamoPhoneUser
{
    String bluetoothListenerUUID();
    String bluetoothRFCommName();
    int    getBetaSlot(Context context);

    void   serviceHasStarted();
    boolean isPaired(Context context);
    void   deletePairing(Context context);
    void   savePairingInfo(Context context, String key, String passwd, String cryptoBlock);
    PairedData getPairedData(Context context);
    String getPassword(Context context);
    void   setLinkStatus(boolean b);
    boolean termsAccepted(Context context);

    void   pairingSuccess();
    void   pairingFailure();
    void   pairingDiscarded();
    void   restoreStarted();
}
