/*
 * Listener contract notified with one Payload object per call.
 */
package com.miberen.mapapp;

public interface PayloadListener {

    void onPayload(Payload payload);
}
