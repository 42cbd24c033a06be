package com.pelrotor.ctprinter.ctpl;

import java.util.HashMap;

/**
 * Supplied to CTPL.init; receives connection results and parsed data replies.
 */
public interface RespCallback {
     boolean autoSPPBond();
     void onConnectRespsonse(int pres, int res);
     void onDataResponse(HashMap<String, String> temp);
}
