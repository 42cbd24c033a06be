/*
 * Holds one decoded device reply frame as plain fields, with getters for the payload and a debug
 * toString. success is a boxed Boolean, so it can also be null. toString prints the byte fields as
 * two-digit hex, so a negative byte such as -1 appears as ff.
 */
package com.pelrotor.ctprinter.ctpl;

import ctpl.ByteUtils;

final class DeviceResponse {
    boolean valid;
    byte serialNum;
    byte funcScope;
    byte funcOperate;
    int contentSize;
    Boolean success;
    byte[] content;
    byte crc;

    DeviceResponse() {
    }

    public int getContentSize() {
        return contentSize;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceResp{");
        sb.append("serialNum=").append(serialNum);
        sb.append(", funcScope= 0x").append(String.format("%02x ", funcScope));
        sb.append(", funcOperate= 0x").append(String.format("%02x ", funcOperate));
        sb.append(", contentSize=").append(contentSize);
        sb.append(", content=").append(ByteUtils.toHexString(content));
        sb.append(", crc=").append(String.format("%02x ", crc));
        sb.append('}');
        return sb.toString();
    }
}
