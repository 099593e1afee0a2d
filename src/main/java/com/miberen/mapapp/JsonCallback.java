/*
 * Callback contract that receives one parsed JSON object per call.
 */
package com.miberen.mapapp;

import org.json.JSONObject;

public interface JsonCallback {

    void onJsonReceived(JSONObject jObj);
}
