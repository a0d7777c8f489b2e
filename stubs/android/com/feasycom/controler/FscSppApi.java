// Stands in for Feasycom's FscSppApi: the SPP calls the app makes.
package com.feasycom.controler;

public interface FscSppApi {
    void setCallbacks(FscSppCallbacksImp callbacks);

    void initialize();

    boolean isBtEnabled();

    void startScan(int timeout);

    void stopScan();

    void connect(String mac);

    void disconnect();

    void send(byte[] data);

    void sendFile(String path);
}
