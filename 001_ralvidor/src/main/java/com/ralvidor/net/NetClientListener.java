package com.ralvidor.net;

/**
 * Receives the outcome of a {@link NetClient} request: its type (PAK_*), the result
 * (NetClient.SUCCESS or an ERR_* code) and the returned data, if any. Called on the client's worker thread.
 */
public interface NetClientListener {

    /**
     * Called on the worker thread, once per finished request; data is absent when the request
     * returned nothing.
     */
    void netClientEvent(byte type, int resp, Object data);
}
