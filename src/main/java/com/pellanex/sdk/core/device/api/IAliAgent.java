/*
 * Declares the agent operations: installing an IAliBt implementation, connecting, requesting a
 * signature for a token, product number and MAC address, disconnectLp and checkFgsState.
 */
package com.pellanex.sdk.core.device.api;

import com.pellanex.sdk.core.device.bt.api.IAliBt;
import com.pellanex.sdk.core.device.bt.callback.IFgsStateCheckCallback;

public interface IAliAgent {
    void customBtImpl(IAliBt iAliBt);

    void deviceConnect();

    void getSignByTokenFromDevice(String token, String productNumber, String macAddress);

    void disconnectLp();

    void checkFgsState(IFgsStateCheckCallback iFgsStateCheckCallback);
}
