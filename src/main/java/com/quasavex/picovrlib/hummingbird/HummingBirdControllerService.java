/*
 * Scans for a controller whose advertised name exactly matches one of three names. It connects to
 * the first match with a HummingBirdGattCallback and gives that callback the state and helpers it
 * works through. GATT work is kept to one operation at a time along two paths: queueRunnable
 * drains requestQueue on its own thread and waits on the gattResult monitor for each notification
 * set-up, while queueCommand feeds commandQueue and sends the next frame only when writeBusy is
 * clear. Static flags such as calibrationPacketReceived are shared with the set-up tasks, and the
 * native methods hand data to the loaded library. close ends a link and empties the command queue.
 */
package com.quasavex.picovrlib.hummingbird;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Scans for a controller, connects it and takes in its data; HummingBirdGattCallback does the
 * work on the link. Kind 1 and kind 2 controllers are told apart by their advertised names.
 */
public class HummingBirdControllerService extends Service {
   private static final String TAG = "HummingBirdControllerService";
   /**
    * Ten seconds; the delayed message 1024 stops the scan when it expires.
    */
   private static final long SCAN_PERIOD = 10000L;
   /**
    * The standard Client Characteristic Configuration descriptor, which is written to turn on
    * notifications.
    */
   static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

   /**
    * These names are public and mutable. The scan compares with equals, so "VR-CTRL-2A" matches
    * only finch2NameAlt, and a name with any extra suffix matches none of them.
    */
   public static String hummingBirdName = "VR-CTRL-1";
   public static String finch2Name = "VR-CTRL-2";
   public static String finch2NameAlt = "VR-CTRL-2A";

   static int deviceType = 0;
   static int CONNECT_STATUS = 0;
   /**
    * queueRunnable loops only while both this flag and queueRunning are true. If this flag is
    * false when the runnable starts, it exits after its first check.
    */
   static boolean QueueThread = false;
   static boolean isScanning = false;
   static boolean isBleConnected = false;
   /**
    * 23 bytes is the default BLE ATT MTU before any MTU exchange.
    */
   static int mtuSize = 23;
   static long lastReceiveTime = 0L;
   static long lastReportTime = 0L;
   /**
    * These flags are read by MtuSetupSecondTask, MtuSetupThirdTask and Finch2SetupTimerTask to
    * decide whether to ask again.
    */
   static boolean calibrationPacketReceived = false;
   static boolean versionPacketReceived = false;
   static String finch2SN;
   static String stackVersion;
   static String appVersion;
   /**
    * Static, and set by HummingBirdInitTask for the notification queue. The OAD writes use the
    * instance fields identifyCharacteristic and blockCharacteristic instead.
    */
   static BluetoothGattCharacteristic mCharIdentify;
   static BluetoothGattCharacteristic mCharBlock;

   final byte[] magData = new byte[64];
   final byte[] gyroData = new byte[36];
   final byte[] snData = new byte[17];
   final byte[] versionData = new byte[29];
   int packageCount = 0;
   Handler handler;
   BluetoothAdapter bluetoothAdapter;
   BluetoothGatt bluetoothGatt;
   BluetoothDevice connectedDevice;
   BluetoothGattCharacteristic txCharacteristic;
   BluetoothGattCharacteristic identifyCharacteristic;
   BluetoothGattCharacteristic blockCharacteristic;
   List<BluetoothGattService> gattServices = new ArrayList<>();
   final List<BluetoothGattCharacteristic> gattCharacteristics = new ArrayList<>();
   /**
    * Shared with HummingBirdInitTask. Touch it only while holding requestLock, because ArrayList
    * is not safe for concurrent use.
    */
   final List<bleRequest> requestQueue = new ArrayList<>();
   final Lock requestLock = new ReentrantLock();
   final Lock writeLock = new ReentrantLock();
   final Lock otaLock = new ReentrantLock();
   /**
    * Monitor for the queue thread's wait. waitingForGattResult is volatile so that a change to it
    * is seen across threads even outside the monitor.
    */
   private final Object gattResult = new Object();
   volatile boolean waitingForGattResult = false;
   volatile boolean otaRunning = false;
   private volatile boolean queueRunning = false;
   final OtaProgress otaProgress = new OtaProgress();
   final ImgHdr mTargImgHdr = new ImgHdr();
   long lastBlockRequest = -1L;
   int repeatedRequestCount = 0;
   long lastResendBlock = 0L;
   boolean magCalibrationFlag = false;
   int hummingBirdVersion = 0;
   String hummingBirdType;
   String lastPacketHex;
   int lark2Key0, lark2Key1, lark2Key2, lark2Key3, lark2Key4, lark2Key5, lark2Key6, lark2Key7;
   String deviceName;
   String deviceAddress;
   int connectionState = 0;
   String cachedFirmware;
   String cachedHardware;
   String cachedInfo;
   int cachedState = 0;
   /**
    * commandQueue and writeBusy are read and changed only inside synchronized (commandQueue),
    * which keeps at most one command write outstanding.
    */
   private final Queue<byte[]> commandQueue = new ArrayDeque<>();
   private boolean writeBusy = false;

   static {
      // Runs once when the class loads; if the library is missing, loading the class fails with
      // UnsatisfiedLinkError.
      System.loadLibrary("Pvr_UnitySDK");
   }

   static native void nativeBleData(byte[] data);
   static native void nativeSensorEvent(byte[] data);
   static native void nativeLark2KeyEvent(int key0, int key1, int key2, int key3, int key4, int key5, int key6, int key7);
   static native void DecodeMagCalibrationCoefficient(byte[] data, int flag);
   static native void DecodeMagCalibrationCoefficient2(float[] coefficients);
   static native void DecodeGyroCoefficient(byte[] data);
   static native void DecodeGyroCoefficient2(float[] coefficients);
   static native void SetGyroYoffSet(float temperature, float x, float y, float z);
   static native void FactoryCalibrationFlag(boolean calibrated);
   static native void setFinch2SN(String sn);
   static native void SetConnectState(boolean connected);

   static class bleRequest {
      final BluetoothGattCharacteristic characteristic;
      /**
       * Volatile, so the queue thread's status changes are seen by readers that do not hold
       * requestLock.
       */
      volatile bleRequestStatus status = bleRequestStatus.waiting;

      bleRequest(BluetoothGattCharacteristic characteristic) {
         this.characteristic = characteristic;
      }
   }

   enum bleRequestStatus {
      /**
       * A request moves from waiting to running to done, and is removed from the list right after
       * done.
       */
      waiting, running, done
   }

   // kind-1 firmware update progress, in 16-byte blocks
   static class OtaProgress {
      long nBlocks;
      long iBlocks;
      long iBytes;
   }

   private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
         String name = device.getName();
         // The null check stops later matches from opening a second link while bluetoothGatt is
         // set; close clears it.
         if (bluetoothGatt == null && (hummingBirdName.equals(name) || finch2Name.equals(name) || finch2NameAlt.equals(name))) {
            // Drops the pending timed stop, because the scan is stopped here directly.
            handler.removeMessages(1024);
            scanBleDevice(false);
            deviceName = name;
            deviceAddress = device.getAddress();
            // autoConnect false asks for a direct connection attempt now rather than waiting in
            // the background.
            bluetoothGatt = device.connectGatt(HummingBirdControllerService.this, false, new HummingBirdGattCallback(HummingBirdControllerService.this));
         }
      }
   };

   // Sets up each notification that HummingBirdInitTask queued, one GATT operation at a time.
   final Runnable queueRunnable = new Runnable() {
      @Override
      public void run() {
         setQueueRunning(true);
         while (QueueThread && queueRunning) {
            bleRequest request = null;
            requestLock.lock();
            for (bleRequest queued : requestQueue) {
               // Takes the first waiting request in insertion order. The lock covers only this
               // walk, not the GATT work.
               if (queued.status == bleRequestStatus.waiting) {
                  request = queued;
                  break;
               }
            }
            requestLock.unlock();
            if (request == null) {
               // When nothing is waiting, the loop checks again every 20 ms.
               sleep(20L);
               continue;
            }
            request.status = bleRequestStatus.running;
            // Set before the write, so a result that arrives before awaitGattResult starts still
            // clears the flag, and the wait then ends at once.
            waitingForGattResult = true;
            if (enableNotification(request.characteristic)) {
               // Waits at most 1000 ms, after which the request counts as finished whether or not
               // its result came. A refused write skips the wait entirely.
               awaitGattResult(1000L);
            }
            waitingForGattResult = false;
            requestLock.lock();
            request.status = bleRequestStatus.done;
            requestQueue.remove(request);
            requestLock.unlock();
         }
      }
   };

   @Override
   public void onCreate() {
      super.onCreate();
      // Created on the main looper, so these messages, and the scan starts and stops they trigger,
      // run on the main thread.
      handler = new Handler(Looper.getMainLooper()) {
         @Override
         public void handleMessage(Message msg) {
            switch (msg.what) {
               // 115 logs a count passed in arg1, 117 starts a scan, 119 logs the version fields
               // and 1024 stops the scan.
               case 115:
                  Log.d(TAG, "packages in 5 s: " + msg.arg1);
                  break;
               case 117:
                  scanBleDevice(true);
                  break;
               case 119:
                  Log.d(TAG, "firmware version " + hummingBirdVersion + hummingBirdType);
                  break;
               case 1024:
                  scanBleDevice(false);
                  break;
               default:
                  break;
            }
         }
      };
      // Registers this instance with BleOTA. onDestroy undoes this only if no other instance has
      // registered since.
      BleOTA.setService(this);
      bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      scanBleDevice(true);
      // START_STICKY asks the system to recreate the service after it is killed and call this
      // method again, which starts a fresh scan.
      return START_STICKY;
   }

   @Override
   public void onDestroy() {
      scanBleDevice(false);
      close();
      if (BleOTA.service == this) {
         BleOTA.service = null;
      }
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   // An LE scan for the controllers' names; message 1024 ends it after SCAN_PERIOD.
   void scanBleDevice(boolean enable) {
      if (enable) {
         isScanning = true;
         // Each start schedules its own stop message; a match in scanCallback removes all pending
         // ones.
         handler.sendEmptyMessageDelayed(1024, SCAN_PERIOD);
         bluetoothAdapter.startLeScan(scanCallback);
      } else {
         isScanning = false;
         bluetoothAdapter.stopLeScan(scanCallback);
      }
   }

   static float byte2float(byte[] data, int offset) {
      // Little-endian: bytes 00 00 80 3F at offset give 1.0f. If fewer than four bytes follow
      // offset, wrap throws.
      return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
   }

   void disconnect() {
      if (bluetoothGatt != null) {
         // bluetoothGatt stays set, so scans keep ignoring new devices until close clears it.
         bluetoothGatt.disconnect();
      }
   }

   void close() {
      if (bluetoothGatt != null) {
         bluetoothGatt.close();
         bluetoothGatt = null;
      }
      // Drops unsent commands and clears writeBusy. No completion will arrive for an outstanding
      // write after close, and a stuck flag would block every later command.
      synchronized (commandQueue) {
         commandQueue.clear();
         writeBusy = false;
      }
   }

   void setConnectedDevice(BluetoothDevice device) {
      connectedDevice = device;
   }

   void onDeviceConnected(BluetoothDevice device) {
      setConnectedDevice(device);
      broadcastUpdate("com.quasavex.wing.ble.picobroadcast.connected");
   }

   List<BluetoothGattService> getSupportedGattServices() {
      // Returns an empty list rather than null when no link is open.
      return bluetoothGatt == null ? Collections.<BluetoothGattService>emptyList() : bluetoothGatt.getServices();
   }

   void broadcastUpdate(String action) {
      sendBroadcast(new Intent(action));
   }

   void updateConnectState() {
      Intent intent = new Intent("com.quasavex.wing.ble.picobroadcast.connectstate");
      intent.putExtra("connectStatus", CONNECT_STATUS);
      intent.putExtra("deviceType", deviceType);
      intent.putExtra("isBleConnected", isBleConnected);
      sendBroadcast(intent);
   }

   void updateLarkStatus(String key, int value) {
      Intent intent = new Intent("com.quasavex.wing.ble.picobroadcast.larkstatus");
      intent.putExtra(key, value);
      sendBroadcast(intent);
   }

   void updatePackageReport(int count) {
      packageCount = count;
   }

   void updateBlockRequest(int count) {
      repeatedRequestCount = count;
   }

   // The command queue on txCharacteristic: each completed write sends the next command.
   static void queueCommand(HummingBirdControllerService service, byte[] command) {
      // Adds the command, then tries to send. If a write is outstanding, the command waits for a
      // later sendNextCommand call.
      synchronized (service.commandQueue) {
         service.commandQueue.add(command);
      }
      service.sendNextCommand();
   }

   void setWriteBusy(boolean busy) {
      synchronized (commandQueue) {
         writeBusy = busy;
      }
   }

   void sendNextCommand() {
      byte[] command;
      synchronized (commandQueue) {
         // The check and the claim of writeBusy happen under one lock, so two threads cannot both
         // send; the write itself runs outside the lock.
         if (writeBusy || (command = commandQueue.poll()) == null) {
            return;
         }
         writeBusy = true;
      }
      // For example, CommandTask with 0xF3 sends 0xA8, 2, 0xF3. If the write is refused, the
      // polled command is not put back, and writeBusy is cleared so the next queued command can
      // go.
      if (!write(txCharacteristic, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
         Log.w(TAG, "command not written");
         setWriteBusy(false);
      }
   }

   void setOtaRunning(boolean running) {
      otaRunning = running;
   }

   void setQueueRunning(boolean running) {
      queueRunning = running;
   }

   void stopOta() {
      setOtaRunning(false);
   }

   void onTargetImageVersion(int version) {
      Log.i(TAG, "target image version " + version + " type " + mTargImgHdr.imgType);
   }

   // Ends the queue thread's wait for the result of its GATT operation.
   void onGattOperationDone(int status) {
      // status is not examined; any result ends the wait.
      synchronized (gattResult) {
         waitingForGattResult = false;
         gattResult.notifyAll();
      }
   }

   private void awaitGattResult(long timeoutMs) {
      long end = System.currentTimeMillis() + timeoutMs;
      synchronized (gattResult) {
         while (waitingForGattResult && System.currentTimeMillis() < end) {
            try {
               // Waits at least 1 ms because wait(0) would wait with no limit. The loop absorbs
               // spurious wakeups, and an interrupt ends the wait early.
               gattResult.wait(Math.max(1L, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
               return;
            }
         }
      }
   }

   private static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // Restores the interrupt flag so the caller can still see it.
         Thread.currentThread().interrupt();
      }
   }

   // CRC-8 (polynomial 0x07) of the first len bytes.
   byte crc8_xCal(byte[] data, int len) {
      int crc = 0;
      for (int i = 0; i < len; i++) {
         crc ^= data[i] & 255;
         for (int bit = 0; bit < 8; bit++) {
            // MSB-first, initial value 0 and no final XOR: the single byte 0x01 gives 0x07.
            crc = (crc & 128) != 0 ? (crc << 1 ^ 7) & 255 : crc << 1 & 255;
         }
      }
      return (byte) crc;
   }

   // Byte 18 of a sensor packet (the one before the CRC) holds the keys, one bit each.
   void handleSensorPacket(byte[] data) {
      // Needs at least 19 bytes. For example, 0x05 sets lark2Key0 and lark2Key2 to 1 and the rest
      // to 0. Only the fields are updated here.
      int keys = data[18] & 255;
      lark2Key0 = keys & 1;
      lark2Key1 = keys >> 1 & 1;
      lark2Key2 = keys >> 2 & 1;
      lark2Key3 = keys >> 3 & 1;
      lark2Key4 = keys >> 4 & 1;
      lark2Key5 = keys >> 5 & 1;
      lark2Key6 = keys >> 6 & 1;
      lark2Key7 = keys >> 7 & 1;
   }

   boolean setOTANotification() {
      // Uses & rather than && so the block notification is still attempted when the identify one
      // fails.
      return enableNotification(identifyCharacteristic) & enableNotification(blockCharacteristic);
   }

   boolean writeOTAIdentfy(byte[] data) {
      return write(identifyCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
   }

   boolean writeOTABlock(byte[] data) {
      // Write without response, so no ATT acknowledgement is awaited for each block.
      return write(blockCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
   }

   private boolean write(BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
      BluetoothGatt gatt = bluetoothGatt;
      if (gatt == null || characteristic == null) {
         return false;
      }
      // Type and value are set on the shared characteristic object just before the write. The
      // result says only whether the stack accepted the write, not that it completed.
      characteristic.setWriteType(writeType);
      characteristic.setValue(data);
      return gatt.writeCharacteristic(characteristic);
   }

   private boolean enableNotification(BluetoothGattCharacteristic characteristic) {
      BluetoothGatt gatt = bluetoothGatt;
      BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
      // Both steps are needed: setCharacteristicNotification routes incoming notifications
      // locally, and the descriptor write asks the controller to send them.
      if (gatt == null || descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
         return false;
      }
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      return gatt.writeDescriptor(descriptor);
   }
}
