/*
 * Listens for Bluetooth, USB and Wi-Fi broadcasts and turns each relevant one into an empty
 * message with a fixed number on the shared Connector's mainHandler, so the connection code reacts
 * on that handler's thread. createIntentFilter builds the filter to register with, and onReceive
 * sorts incoming intents by action. While pairingPins is set, it also drives classic Bluetooth
 * pairing. Each pairing request is answered with the next PIN, a bond that drops back to none is
 * requested again, and a bond to pendingAddress ends the attempt with message 0. The pairing
 * fields are plain instance state carried between separate broadcasts.
 */
package com.pelrotor.ctprinter.ctpl;

import static android.Manifest.permission.BLUETOOTH_CONNECT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

final class ConnectionStateReceiver extends BroadcastReceiver {
    /**
     * Registered by createIntentFilter, but onReceive recognises the USB permission reply as
     * package name plus PrinterConfig.USB_PERMISSION_ACTION_SUFFIX, so the two strings must match
     * for grant or deny to be reported.
     */
    public String permissionAction;
    /**
     * Null turns automatic PIN answering off; the receiver never fills this itself.
     */
    String[] pairingPins = null;
    /**
     * Address whose bond result is awaited; bond events for other devices are ignored.
     */
    public String pendingAddress = null;
    /**
     * Position of the next PIN in pairingPins; reset to 0 when the pending bond completes.
     */
    public int pinIndex = 0;

    private ConnectionStateReceiver() {
    }

    public ConnectionStateReceiver(String permissionAction) {
        this.permissionAction = permissionAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String appPackage = context.getPackageName();
        String usbAction = appPackage + PrinterConfig.USB_PERMISSION_ACTION_SUFFIX;
        Connector connector = Connector.getInstance();
        // With no Connector or handler, every broadcast is dropped without effect.
        if (connector != null && connector.mainHandler != null) {
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Sent for any device's link loss; the address is not checked.
                connector.mainHandler.sendEmptyMessage(7);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields -1, which is not STATE_OFF and so is ignored.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Every adapter state other than STATE_OFF is ignored.
                if (BluetoothAdapter.STATE_OFF != blueState) {
                    return;
                }

                connector.mainHandler.sendEmptyMessage(6);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Attach events are ignored.
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                connector.mainHandler.sendEmptyMessage(5);
            } else if (usbAction.equals(action)) {
                // A missing extra counts as denied, so message 1 is sent.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    connector.mainHandler.sendEmptyMessage(0);
                } else {
                    connector.mainHandler.sendEmptyMessage(1);
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Both extras default to 0, so if both are missing the equal-state check below
                // drops the broadcast.
                int wifiPreState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 0);
                int wifiCurrState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (wifiPreState == wifiCurrState) {
                    return;
                }

                // Only a change into WIFI_STATE_DISABLED is reported.
                if (WifiManager.WIFI_STATE_DISABLED != wifiCurrState) {
                    return;
                }

                connector.mainHandler.sendEmptyMessage(8);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // The instanceof check also covers a missing extra, since null is not an instance
                // of NetworkInfo.
                Parcelable infoObj = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo networkInfo = null;
                if (infoObj instanceof NetworkInfo) {
                    networkInfo = (NetworkInfo)infoObj;
                }
                if (networkInfo == null) {
                    return;
                }
                boolean isWifiNetWork = ConnectivityManager.TYPE_WIFI == networkInfo.getType();
                boolean isConnected = networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
                boolean isDisconnected = networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED;
                if (!isWifiNetWork) {
                    return;
                }

                // Of the two final states, only DISCONNECTED posts message 9; CONNECTED and
                // intermediate states post nothing.
                if (isConnected || isDisconnected){
                    if (!isDisconnected) {
                        return;
                    }

                    connector.mainHandler.sendEmptyMessage(9);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // From Android 12 the device cannot be read without BLUETOOTH_CONNECT, so the
                // failure message 1 is sent instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    connector.mainHandler.sendEmptyMessage(1);
                } else {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        if (!device.getAddress().equals(this.pendingAddress)) {
                            return;
                        }

                        // The pairing state is cleared before message 0, so later bond events for
                        // the same address are ignored.
                        this.pendingAddress = null;
                        this.pairingPins = null;
                        this.pinIndex = 0;
                        connector.mainHandler.sendEmptyMessage(0);
                    } else if (this.pairingPins != null && device.getAddress().equals(this.pendingAddress) && device.getBondState() == BluetoothDevice.BOND_NONE) {
                        device.createBond();
                    }
                }
            } else {
                // Only a pairing request reaches the code below; any other action that passed the
                // filter ends here.
                if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    return;
                }

                if (this.pairingPins == null) {
                    return;
                }

                // Example: with two PINs, index 0 and index 1 are tried in turn, and the third
                // request, at index 2, sends message 1 instead of a PIN.
                if (this.pinIndex < this.pairingPins.length) {
                    // Ends the ordered broadcast here, so receivers of lower priority do not get
                    // this request.
                    this.abortBroadcast();
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        connector.mainHandler.sendEmptyMessage(1);
                    } else {
                        device.setPin(this.pairingPins[this.pinIndex].getBytes(StandardCharsets.UTF_8));
                        // Advanced only after a PIN is actually set, so a permission failure does
                        // not use up a PIN.
                        ++this.pinIndex;
                    }
                } else {
                    connector.mainHandler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * classic adds the pairing-request action, so PINs are answered only for classic Bluetooth
     * connections.
     */
    public IntentFilter createIntentFilter(boolean classic) {
        IntentFilter intentFilter = new IntentFilter();
        // A high priority puts this receiver ahead of most others for ordered broadcasts, which
        // abortBroadcast relies on.
        intentFilter.setPriority(1000);
        if (classic) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(this.permissionAction);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return intentFilter;
    }
}
