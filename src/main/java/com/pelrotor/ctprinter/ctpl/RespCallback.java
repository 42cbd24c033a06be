/*
 * Callbacks for bonding choice, connection results and parsed response data.
 */
package com.pelrotor.ctprinter.ctpl;

import java.util.HashMap;

public interface RespCallback {
     boolean autoSPPBond();
     void onConnectRespsonse(int port, int reason);
     void onDataResponse(HashMap<String, String> paraMap);
}
