package com.pelrotor.ctprinter.ctpl;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PortPermissions {
    public PortPermissions() {
    }

    /**
     * Reads the first line of the process's cmdline file. trim strips trailing NUL padding,
     * because trim removes every character at or below U+0020. Any read failure returns null, and
     * an empty file also yields null.
     */
    public static String getProcessName(int pid) {
        String procName = null;
        BufferedReader cmdLineReader = null;

        try {
            cmdLineReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            procName = cmdLineReader.readLine();
            if (!TextUtils.isEmpty(procName)) {
                procName = procName.trim();
            }
        } catch (Throwable e) {
            procName = null;
            e.printStackTrace();
        } finally {
            // Closing happens even after a failure; an error on close is only printed and does not
            // change the result.
            if (cmdLineReader != null) {
                try {
                    cmdLineReader.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

        }

        return procName;
    }

    /**
     * Returns true on the first running service whose class name matches; a null or empty list
     * returns false.
     */
    public static boolean isServiceRunning(Context ctx, String className) {
        ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // The list is never cut short. Since Android 8 it only holds the caller's own services.
        // The match is an exact class-name comparison.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList != null && serviceList.size() != 0) {
            for(ActivityManager.RunningServiceInfo si : serviceList) {
                if (si.service.getClassName().equals(className)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * All four legacy Bluetooth and location permissions must be granted; one missing permission
     * makes the result false.
     */
    protected boolean hasBluetoothPermissions(Context ctx) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        boolean permBt = ctx.checkPermission("android.permission.BLUETOOTH", pid, uid) == PackageManager.PERMISSION_GRANTED;
        boolean permBtAdmin = ctx.checkPermission("android.permission.BLUETOOTH_ADMIN", pid, uid) == PackageManager.PERMISSION_GRANTED;
        boolean permCoarse = ctx.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pid, uid) == PackageManager.PERMISSION_GRANTED;
        boolean permFine = ctx.checkPermission("android.permission.ACCESS_FINE_LOCATION", pid, uid) == PackageManager.PERMISSION_GRANTED;
        if (permBt && permBtAdmin && permCoarse && permFine) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs read and change rights for both Wi-Fi and network state, four permissions in all.
     */
    protected boolean hasWifiPermissions(Context ctx) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        boolean permWifiState = ctx.checkPermission("android.permission.ACCESS_WIFI_STATE", pid, uid) == PackageManager.PERMISSION_GRANTED;
        boolean permChangeWifi = ctx.checkPermission("android.permission.CHANGE_WIFI_STATE", pid, uid) == PackageManager.PERMISSION_GRANTED;
        boolean permNetworkState = ctx.checkPermission("android.permission.ACCESS_NETWORK_STATE", pid, uid) == PackageManager.PERMISSION_GRANTED;
        boolean permChangeNetwork = ctx.checkPermission("android.permission.CHANGE_NETWORK_STATE", pid, uid) == PackageManager.PERMISSION_GRANTED;
        return permWifiState && permChangeWifi && permNetworkState && permChangeNetwork;
    }

    /**
     * The set checked depends on the API level. Below Android 12 it is the legacy Bluetooth pair
     * plus both location permissions. From 12 on it is BLUETOOTH_SCAN, BLUETOOTH_CONNECT and fine
     * location.
     */
    protected boolean hasBlePermissions(Context ctx) {
        int pid;
        int uid;
        boolean permByCoarse;
        boolean permByFine;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            pid = Process.myPid();
            uid = Process.myUid();
            boolean permBt = ctx.checkPermission("android.permission.BLUETOOTH", pid, uid) == PackageManager.PERMISSION_GRANTED;
            boolean permBtAdmin = ctx.checkPermission("android.permission.BLUETOOTH_ADMIN", pid, uid) == PackageManager.PERMISSION_GRANTED;
            permByCoarse = ctx.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pid, uid) == PackageManager.PERMISSION_GRANTED;
            permByFine = ctx.checkPermission("android.permission.ACCESS_FINE_LOCATION", pid, uid) == PackageManager.PERMISSION_GRANTED;
            return permBt && permBtAdmin && permByCoarse && permByFine;
        } else {
            pid = Process.myPid();
            uid = Process.myUid();
            permByFine = ctx.checkPermission("android.permission.ACCESS_FINE_LOCATION", pid, uid) == PackageManager.PERMISSION_GRANTED;
            boolean permByScan = ctx.checkPermission("android.permission.BLUETOOTH_SCAN", pid, uid) == PackageManager.PERMISSION_GRANTED;
            boolean permByConnect = ctx.checkPermission("android.permission.BLUETOOTH_CONNECT", pid, uid) == PackageManager.PERMISSION_GRANTED;
            return permByScan && permByConnect && permByFine;
        }
    }

    /**
     * Picks one bulk OUT and one bulk IN endpoint from the interface. If several of the same
     * direction exist, the last one wins. The device is changed only when both are found, so a
     * false result leaves its endpoints untouched.
     */
    protected boolean findBulkEndpoints(final UsbInterface usbInterface, final Device d) {
        UsbEndpoint outEndpoint = null;
        UsbEndpoint inEndpoint = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            // The low two bits of the attributes hold the transfer type, so interrupt, isochronous
            // and control endpoints are skipped.
            if ((ep.getType() & 0x03) == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // Bit 0x80 is the direction: masked OUT is 0 and masked IN is 0x80.
                if ((ep.getDirection() & 0x80) == (UsbConstants.USB_ENDPOINT_DIR_MASK & UsbConstants.USB_DIR_OUT)) {
                    outEndpoint = ep;
                } else if ((ep.getDirection() & 0x80) == (UsbConstants.USB_ENDPOINT_DIR_MASK & UsbConstants.USB_DIR_IN)) {
                    inEndpoint = ep;
                }
            }
        }
        if (outEndpoint == null || inEndpoint == null) {
            return false;
        }
        d.usbInEndpoint = inEndpoint;
        d.usbOutEndpoint = outEndpoint;
        return true;
    }

    /**
     * checkBluetoothAddress accepts only the upper-case colon form such as 00:11:22:AA:BB:CC, so a
     * lower-case address returns false.
     */
    protected boolean isValidBluetoothMac(Device d) {
        String s = d.getBluetoothMacAddr();
        if (!BluetoothAdapter.checkBluetoothAddress(s)) {
            return false;
        }
        return true;
    }

    /**
     * True when the value contains anywhere a run of four dot-separated groups of one to three
     * digits. The pattern always has four groups, so any match sets the result.
     */
    protected boolean isIpAddress(String value) {
        Pattern IPV4_PATTERN = Pattern.compile("([0-9]{1,3}\\.)([0-9]{1,3}\\.)([0-9]{1,3}\\.)([0-9]{1,3})");
        Matcher m = IPV4_PATTERN.matcher(value);
        boolean ipAddress = false;
        while (m.find()) {
            int cnt = m.groupCount();
            if (4 == cnt) {
                ipAddress = true;
            }
        }
        return ipAddress;
    }
}
