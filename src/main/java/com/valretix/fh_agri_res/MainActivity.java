/*
 * Bridges a Flutter UI to a Bluetooth label printer driven through the CTPL singleton.
 * configureFlutterEngine registers a method channel whose handler dispatches by method name to
 * private helpers that scan, connect, query and print, plus an event channel whose sink those
 * helpers share to push scan hits and connection responses to Dart. Printing builds a label on
 * CTPL (clean, setSize, draw calls) and sends it with print(1).execute(). drawDetailInfo reuses
 * drawBitmap without printing so image and text go out as one label.
 */
package com.valretix.fh_agri_res;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.pelrotor.ctprinter.ctpl.CTPL;
import com.pelrotor.ctprinter.ctpl.Device;
import com.pelrotor.ctprinter.ctpl.RespCallback;
import com.pelrotor.ctprinter.ctpl.param.QREncodeMode;
import com.pelrotor.ctprinter.ctpl.param.QRLevel;
import com.pelrotor.ctprinter.ctpl.param.Rotate;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MainActivity extends FlutterActivity {

    /**
     * Both names must match the strings the Dart side opens, or calls and events never arrive.
     */
    private static final String CHANNEL = "com.valretix.agricultural_res_management";
    private static final String SCAN_CHANNEL = "com.valretix.agricultural_res_management/scan";
    /**
     * Set by onListen and cleared by onCancel; scan hits and connection responses share it, and
     * while it is null they are dropped, not queued.
     */
    private EventChannel.EventSink eventSink;
    /**
     * Kept so stopScanDevice hands the same callback object to stopScan; it is not reset to null
     * after stopping.
     */
    private ScanCallback leCallBack;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // Separate ifs rather than else-if, but the names are distinct so at most one branch runs
        // per call; call.argument yields null when Dart omits a key.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            Log.d("App.TAG", "Method called: " + call.method);
            if(call.method.equals("setConnectListener")){
                setConnectListener();
            }
            if(call.method.equals("startScanDevice")){
                startScanDevice();
            }
            if(call.method.equals("connectDevice")){
                String deviceMac = call.argument("deviceMac");
                Log.d("App.TAG", "deviceMac: " + deviceMac);
                connect2Device(deviceMac);
            }
            if(call.method.equals("stopScanDevice")){
                stopScanDevice();
            }
            if(call.method.equals("drawQRCode")){
                String content = call.argument("content");
                Log.d("App.TAG", "content: " + content);
                drawQRCode(content);
            }
            if(call.method.equals("disconnectDevice")){
                disconnectDevice();
            }
            if(call.method.equals("getPrinterModel")){
                getPrinterModel();
            }
            if(call.method.equals("isConnected")){
                result.success(isConnected());
            }
            if(call.method.equals("drawBitmap")){
                Map<String, Object> arguments = call.arguments();
                // A Dart Uint8List arrives as byte[] through the standard codec, which is what
                // this cast expects.
                byte[] image = (byte[]) arguments.get("image");
                drawBitmap(image, true);
            }
            if(call.method.equals("drawDetailInfo")){
                Map<String, Object> arguments = call.arguments();
                byte[] image = (byte[]) arguments.get("image");
                String sourceNumber = (String) arguments.get("sourceNumber");
                String proportion = (String) arguments.get("proportion");
                String inData = (String) arguments.get("inData");
                String productionName = (String) arguments.get("productionName");
                String manufacturer = (String) arguments.get("manufacturer");
                drawDetailInfo(image, sourceNumber, proportion, inData, productionName, manufacturer);
            }
        });
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), SCAN_CHANNEL).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    private void setConnectListener(){
        // Connection results for connect2Device reach Dart through onConnectRespsonse in the
        // callback registered here.
        CTPL.getInstance().init(App.getInstance(), new RespCallback() {
            @Override
            public void onConnectRespsonse(int port, int reason) {
                if(eventSink != null) {
                    // Port 2 with reason 0 is sent as "2|&|0"; scan hits use "&|&" instead, which
                    // lets Dart tell the two kinds apart on the shared stream.
                    eventSink.success(port + "|&|" + reason);
                }

                Log.d("App.TAG", "port=" + port + ",reason=" + reason);
            }

            @Override
            public void onDataResponse(HashMap<String, String> paraMap) {
                // Data responses are only logged, key by key, and never forwarded to Dart.
                Iterator<Map.Entry<String, String>> it = paraMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    Log.d("App.TAG", entry.getKey() + " = " + entry.getValue());
                }
            }

            @Override
            public boolean autoSPPBond() {
                return true;
            }
        });
    }

    private void startScanDevice(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        stopScanDevice();
        leCallBack = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // A device with a null or empty name is skipped, and of the rest only LE and
                // dual-mode types are forwarded, so a named classic-only device never reaches
                // Dart.
                BluetoothDevice device = result.getDevice();
                //不得有空名字设备
                if (TextUtils.isEmpty(device.getName())) return;

                //只保留BLE和双模设备
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL){
                    if(eventSink != null) {
                        Log.d("App.TAG", "Device found: " + device.getName() + "&|&" + device.getAddress());
                        // No de-duplication is done here, so each repeated report of one device is
                        // sent again as name, "&|&", MAC.
                        eventSink.success(device.getName() + "&|&" + device.getAddress());
                    }
                }
            }
        };
        // Each call stops the scan started before it and replaces leCallBack, so stopScanDevice
        // always stops the one scan that runs.
        adapter.getBluetoothLeScanner().startScan(leCallBack);
    }

    private void stopScanDevice(){
        // Does nothing until a first scan has been started, since leCallBack is null before that.
        if(leCallBack != null){
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.getBluetoothLeScanner().stopScan(leCallBack);
        }
    }

    /**
     * Any outcome reported by CTPL comes back through the callback set in setConnectListener, not
     * as a return value here.
     */
    private void connect2Device(String deviceMac){
        Device device = new Device();
        device.setPort(CTPL.Port.BLE); //使用这个连接方式
        device.setBluetoothMacAddr(deviceMac);
        device.setBleServiceUUID("49535343-fe7d-4ae5-8fa9-9fafd205e455");//打印机的BLE服务UUID
        CTPL.getInstance().connect(device);
    }

    private void drawQRCode(String content){
        Log.d("App.TAG", "接收到了打印二维码指令");
        // Label is rebuilt on each call; the 55 by 40 size differs from the 50 by 40 that
        // drawBitmap sets, and the QR code sits at (90, 40) with error correction level M.
        CTPL.getInstance().clean();
        CTPL.getInstance().setSize(55, 40);
        Point position = new Point(90, 40);
        QRLevel ecc = QRLevel.ECC_M;
        //打印二维码
        CTPL.getInstance().drawQRCode(position, ecc, 8, QREncodeMode.MANUAL, content);
        CTPL.getInstance().print(1).execute();
    }

    private void drawBitmap(byte[] sourceBytes, boolean isExecute){
        Log.d("App.TAG", "接收到了打印图片指令");
        CTPL.getInstance().clean();
        CTPL.getInstance().setSize(50, 40);
        // A null array throws at .length, and bytes BitmapFactory cannot decode give a null Bitmap
        // that createScaledBitmap cannot scale.
        Bitmap source = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length);
        // Forced to 150 by 150 whatever the aspect ratio, so a 300 by 150 image is squashed to
        // half its width.
        source = Bitmap.createScaledBitmap(source, 150, 150, true);
        //绘制bitmap
        Rect desRect = new Rect(14, 14, source.getWidth() + 14, source.getHeight() + 14);//为方便起见，这里建议使用和Bitmap相同宽高的Rect
        // With the 14 offset the rect spans (14, 14) to (164, 164), leaving the column from x 170
        // free for drawDetailInfo's text.
        CTPL.getInstance().drawBitmap(desRect, source, false, null);
        Log.d("App.TAG", "宽度：" + source.getWidth() + " 高度：" + source.getHeight());
        // drawDetailInfo passes false so its text joins this label before one print.
        if(isExecute){
            CTPL.getInstance().print(1).execute();
        }
    }

    private void drawDetailInfo(byte[] backImage, String sourceNumber, String proportion, String inData, String productionName, String manufacturer){
        //绘制图片和文本
        drawBitmap(backImage, false);
        // drawBitmap must run first because it cleans and sizes the label; text drawn before it
        // would precede that reset. Right-column lines start at x 170, just past the image edge at
        // 164, at y 12, 66, 90 and 124, the fixed caption at 66 sitting above proportion.
        CTPL.getInstance().drawText(new Point(170, 12), Rotate.Degree0, 1, 1, sourceNumber);
        CTPL.getInstance().drawText(new Point(170, 66), Rotate.Degree0, 1, 1, "包装比例：");
        CTPL.getInstance().drawText(new Point(170, 90), Rotate.Degree0, 1, 1, proportion);
        CTPL.getInstance().drawText(new Point(170, 124), Rotate.Degree0, 1, 1, inData);
        // Product name goes below the image bottom at y 164 and uses 2, 2 where the other lines
        // use 1, 1; manufacturer follows at y 234.
        CTPL.getInstance().drawText(new Point(14, 174), Rotate.Degree0, 2, 2, productionName);
        CTPL.getInstance().drawText(new Point(14, 234), Rotate.Degree0, 1, 1, manufacturer);
        CTPL.getInstance().print(1).execute();
    }

    private void getPrinterModel(){
        // Nothing is returned to Dart from this call; the only data handler registered here is
        // onDataResponse, which logs.
        CTPL.getInstance().queryHardwareModel().execute();
    }

    private void disconnectDevice(){
        // When no link is up, disconnect is skipped, so a second call from Dart does nothing.
        if(!CTPL.getInstance().isConnected()){
            return;
        }
        CTPL.getInstance().disconnect();
    }

    /**
     * Its boolean goes back to Dart through result.success in the channel handler.
     */
    protected boolean isConnected(){
        return CTPL.getInstance().isConnected();
    }

}
