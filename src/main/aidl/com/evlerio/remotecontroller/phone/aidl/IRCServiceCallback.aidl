package com.evlerio.remotecontroller.phone.aidl;

interface IRCServiceCallback {
    void onAuthReqResponse(int handle, int result);
    void onPlayControlResponse(int handle, byte orgcode, byte errorcode, String msg);
    void inform(String message);
    void onNetworkCongestion();
    void onDisconnected();
}
