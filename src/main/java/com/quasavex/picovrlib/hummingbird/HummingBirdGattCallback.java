/*
 * Turns Android GATT callbacks for a connected controller into updates of
 * HummingBirdControllerService state, branching on the static deviceType, which a connection sets
 * to 1 or 2 by device name and a disconnect resets to 0. A connection starts service discovery,
 * and discovery enables notifications on the fff1 characteristic, finds the fff2 write
 * characteristic and schedules the setup tasks that send commands. Packets then arrive on fff1:
 * packets whose first byte is 168 are command replies, some of them collected piece by piece into
 * magData, gyroData, snData and versionData and decoded once the last piece lands; other packets
 * are sensor data passed to native code. Write, read and descriptor callbacks advance the
 * service's command and request queues, and OTA traffic goes to the service for type 1 or to
 * BleOTA for type 2.
 */
package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * Keeps no state of its own and writes straight into the service's fields; the OTA, request and
 * write sections take the service's otaLock, requestLock and writeLock around that shared state.
 */
final class HummingBirdGattCallback
  extends BluetoothGattCallback
{
  /**
   * Every value the callbacks read or change lives on this service instance or in its static
   * fields.
   */
  final HummingBirdControllerService service;
  
  HummingBirdGattCallback(HummingBirdControllerService service)
  {
    this.service = service;
  }
  
  // number of payload bytes (starting at index 3) that fit both the packet and the destination
  private static int copyLength(int declared, byte[] src, int capacity)
  {
    // The declared length in data[1] counts two bytes beyond the payload, so the payload is
    // declared - 2, bounded by what follows index 3 and by the room left in the target. Example:
    // declared 18, a 20-byte packet and capacity 64 give min(16, 17, 64) = 16. A declared value of
    // 0 or 1, a negative byte, or a negative capacity gives 0, so the callers' copy loops do
    // nothing.
    return Math.max(0, Math.min(Math.min(declared - 2, src.length - 3), capacity));
  }
  
  // type 0: mag calibration, gyro coefficients and SN; type 1: version, gyro offsets and calibration flag
  private void handleBootPacket(byte[] packet, int type)
  {
    // Type 0 layout: 64 mag bytes from offset 7, 36 gyro bytes from offset 71 and 17 serial bytes
    // from offset 107, so the packet must reach index 123, which the caller checks with length >
    // 123.
    if (type == 0)
    {
      for (int i = 0; i < 64; i++) {
        this.service.magData[i] = packet[(i + 7)];
      }
      float[] magCoefficients = new float[16];
      for (int i = 0; i < 16; i++) {
        // byte2float reads four bytes at offset i << 2, so the 16 coefficients cover magData bytes
        // 0 to 63.
        magCoefficients[i] = HummingBirdControllerService.byte2float(this.service.magData, i << 2);
      }
      HummingBirdControllerService.DecodeMagCalibrationCoefficient2(magCoefficients);
      for (int i = 0; i < 36; i++) {
        this.service.gyroData[i] = packet[(i + 71)];
      }
      for (int i = 0; i < 17; i++) {
        this.service.snData[i] = packet[(i + 107)];
      }
      StringBuilder sn = new StringBuilder("");
      boolean validSn = true;
      // The serial is accepted only if every byte is an ASCII digit (48-57), uppercase letter
      // (65-90) or lowercase letter (97-122); the first other byte, a zero pad included, rejects
      // the whole serial.
      for (int i = 0; i < this.service.snData.length; i++)
      {
        int c = this.service.snData[i] & 0xFF;
        if (((48 > c) || (c > 57)) && ((65 > c) || (c > 90)) && ((97 > c) || (c > 122)))
        {
          validSn = false;
          break;
        }
        sn.append(Character.toString((char)c));
      }
      if (validSn)
      {
        HummingBirdControllerService.finch2SN = sn.toString();
        Log.d("boot", "SN" + HummingBirdControllerService.finch2SN);
      }
      else
      {
        // A rejected serial is replaced by a fixed placeholder, and setFinch2SN below receives
        // whichever value was chosen.
        HummingBirdControllerService.finch2SN = "0123456789";
        Log.d("boot", "SN is null");
      }
      HummingBirdControllerService.setFinch2SN(HummingBirdControllerService.finch2SN);
      return;
    }
    if (type == 1)
    {
      for (int i = 0; i < 29; i++) {
        // Version text takes 29 bytes from offset 3; characters 18-21 become stackVersion and
        // 25-28 become appVersion, because substring excludes its end index.
        this.service.versionData[i] = packet[(i + 3)];
      }
      StringBuilder version = new StringBuilder("");
      for (int i = 0; i < 29; i++) {
        version.append(Character.toString((char)(this.service.versionData[i] & 0xFF)));
      }
      HummingBirdControllerService.stackVersion = version.substring(18, 22);
      HummingBirdControllerService.appVersion = version.substring(25, 29);
      Log.d("boot", "version" + version.toString());
      // Temperature is an unsigned little-endian 16-bit value, low byte at 32 and high byte at 33,
      // scaled as raw / 326.8 + 25. Example: raw 0 gives 25.0 and raw 3268 gives 35.0.
      float temperature1 = ((packet[33] & 0xFF) << 8 | packet[32] & 0xFF) / 326.8F + 25.0F;
      // Each offset is a signed little-endian 16-bit value; the high byte is left unmasked because
      // the short cast keeps the sign. Example: bytes 0x00 at 40 and 0xFF at 41 give 0xFF00 =
      // -256, times 0.061035156 = -15.625.
      float offsetX1 = (short)(packet[41] << 8 | packet[40] & 0xFF) * 0.061035156F;
      float offsetY1 = (short)(packet[43] << 8 | packet[42] & 0xFF) * 0.061035156F;
      float offsetZ1 = (short)(packet[45] << 8 | packet[44] & 0xFF) * 0.061035156F;
      HummingBirdControllerService.SetGyroYoffSet(temperature1, offsetX1, offsetY1, offsetZ1);
      Log.i("boot", "temperature1 = " + temperature1 + ",GyrooffSet =" + offsetX1 + "," + offsetY1 + "," + offsetZ1);
      // A second temperature and offset set sits at bytes 46-59 in the same layout and goes to
      // SetGyroYoffSet as a separate call, after the first set.
      float temperature2 = ((packet[47] & 0xFF) << 8 | packet[46] & 0xFF) / 326.8F + 25.0F;
      float offsetX2 = (short)(packet[55] << 8 | packet[54] & 0xFF) * 0.061035156F;
      float offsetY2 = (short)(packet[57] << 8 | packet[56] & 0xFF) * 0.061035156F;
      float offsetZ2 = (short)(packet[59] << 8 | packet[58] & 0xFF) * 0.061035156F;
      HummingBirdControllerService.SetGyroYoffSet(temperature2, offsetX2, offsetY2, offsetZ2);
      Log.i("boot", "temperature2 = " + temperature2 + ",GyrooffSet =" + offsetX2 + "," + offsetY2 + "," + offsetZ2);
      boolean calibrated;
      // Only a byte value of exactly 1 at offset 67 counts as calibrated; any other value reports
      // false.
      if ((packet[67] & 0xFF) == 1) {
        calibrated = true;
      } else {
        calibrated = false;
      }
      HummingBirdControllerService.FactoryCalibrationFlag(calibrated);
      Log.i("boot", "calibrationFlag =" + calibrated);
      // Gyro coefficients are decoded from gyroData as it stands, so they reflect whatever an
      // earlier 0xF2 boot packet or command 7-9 pieces stored there.
      float[] gyroCoefficients = new float[9];
      for (int i = 0; i < 9; i++) {
        gyroCoefficients[i] = HummingBirdControllerService.byte2float(this.service.gyroData, i << 2);
      }
      HummingBirdControllerService.DecodeGyroCoefficient2(gyroCoefficients);
    }
  }
  
  @Override
  public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
  {
    byte[] value = characteristic.getValue();
    String uuid = characteristic.getUuid().toString();
    // Type 2 branch. The OTA identify and block characteristics are forwarded to BleOTA before the
    // fff1 data check.
    if (HummingBirdControllerService.deviceType == 2)
    {
      if (uuid.equals(GattInfo.UUID_BLOCK.toString())) {
        BleOTA.getOTANotifyData(value);
      } else if (uuid.equals(GattInfo.UUID_IDENTFY.toString())) {
        BleOTA.getDeviceVersion(value);
      }
      if (uuid.equals("0000fff1-0000-1000-8000-00805f9b34fb"))
      {
        // Every fff1 notification is counted here, even a short one dropped below. The count is
        // logged and reported once more than 5000 ms have passed since lastReportTime, which
        // service discovery seeds.
        this.service.packageCount += 1;
        HummingBirdControllerService.lastReceiveTime = System.currentTimeMillis();
        if (HummingBirdControllerService.lastReceiveTime - HummingBirdControllerService.lastReportTime > 5000L)
        {
          HummingBirdControllerService.lastReportTime = HummingBirdControllerService.lastReceiveTime;
          Log.d("BLE", "5s receive package number : " + this.service.packageCount);
          this.service.updatePackageReport(0);
        }
        byte[] data = characteristic.getValue();
        // Packets shorter than 20 bytes are dropped before parsing and never reach nativeBleData.
        if ((data == null) || (data.length < 20))
        {
          Log.e("HummingBirdControllerService", "data missed!");
          return;
        }
        int header = data[0] & 0xFF;
        // Command replies start with 168; data[1] is the declared length, data[2] the command id
        // and the payload starts at index 3. Because data[2] is a signed byte, ids 0xF0 to 0xF3
        // appear as the cases -16 to -13.
        if (168 == header)
        {
          switch (data[2])
          {
          case -16: 
            Log.i("boot", " 0xF0");
            Log.i("boot", "calibrationEnabledret = " + data[3]);
            break;
          case -15: 
            Log.i("boot", " 0xF1");
            Log.i("boot", "calibrationIsEnabled = " + data[3]);
            break;
          case -14: 
            Log.i("boot", "0xF2");
            // calibrationPacketReceived is cleared in onServicesDiscovered before the type 2 setup
            // tasks run, so here it marks that this connection's 0xF2 reply has arrived.
            HummingBirdControllerService.calibrationPacketReceived = true;
            this.service.handler.postDelayed(new CalibrationPacketTask(this), 10L);
            // The boot packet is parsed only when it is long enough for the type 0 layout (highest
            // index 123); a shorter reply still sets the flag and posts the task.
            if (data.length > 123) {
              handleBootPacket(data, 0);
            }
            break;
          case -13: 
            Log.i("boot", "0xF3");
            this.service.handler.postDelayed(new VersionPacketTask(this), 10L);
            HummingBirdControllerService.versionPacketReceived = true;
            // The type 1 boot layout reads up to index 67, so this check leaves ample room.
            if (data.length > 120) {
              handleBootPacket(data, 1);
            }
            break;
          case 1: 
          {
            Log.i("boot", " 0x01 = " + data[3]);
            byte reportedType = data[3];
            // A device whose reported type differs from the one chosen by its name is dropped: the
            // connection is disconnected and closed, the device is cleared and deviceType goes
            // back to 0.
            if (HummingBirdControllerService.deviceType != reportedType)
            {
              this.service.disconnect();
              this.service.close();
              this.service.setConnectedDevice(null);
              HummingBirdControllerService.deviceType = 0;
            }
            break;
          }
          case 2: 
          {
            Log.i("boot", " 0x02 ");
            byte length = data[1];
            // Commands 2 to 5 fill magData in pieces at offsets 0, 16, 32 and 48; only command 5
            // decodes, so the pieces need to arrive in that order for a complete decode.
            int count = copyLength(length, data, this.service.magData.length);
            for (int i = 0; i < count; i++) {
              this.service.magData[i] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            // Hex dump for the log: each byte becomes two lowercase hex digits, padded with a
            // leading 0, so 0x0A prints as 0a.
            for (int i = 0; i < data.length; i++)
            {
              String part = Integer.toHexString(data[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("boot", "" + hex.toString());
            break;
          }
          case 3: 
          {
            Log.i("boot", " 0x03");
            byte length = data[1];
            int count = copyLength(length, data, this.service.magData.length - 16);
            for (int i = 0; i < count; i++) {
              this.service.magData[(i + 16)] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            for (int i = 0; i < data.length; i++)
            {
              String part = Integer.toHexString(data[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("boot", "" + hex.toString());
            break;
          }
          case 4: 
          {
            Log.i("boot", " 0x04");
            byte length = data[1];
            int count = copyLength(length, data, this.service.magData.length - 32);
            for (int i = 0; i < count; i++) {
              this.service.magData[(i + 32)] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            for (int i = 0; i < data.length; i++)
            {
              String part = Integer.toHexString(data[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("boot", "" + hex.toString());
            break;
          }
          case 5: 
          {
            Log.i("boot", " 0x05");
            byte length = data[1];
            int count = copyLength(length, data, this.service.magData.length - 48);
            for (int i = 0; i < count; i++) {
              this.service.magData[(i + 48)] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            for (int i = 0; i < data.length; i++)
            {
              String part = Integer.toHexString(data[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("boot", "" + hex.toString());
            StringBuilder magHex = new StringBuilder("");
            for (int i = 0; i < this.service.magData.length; i++)
            {
              String part = Integer.toHexString(this.service.magData[i] & 0xFF);
              if (part.length() < 2) {
                magHex.append(0);
              }
              magHex.append(part);
            }
            Log.d("boot", "magData = " + magHex.toString());
            // A first byte of 0xFF (read as -1) is taken as empty calibration data, and decoding
            // is skipped while the raw bytes stay in magData.
            if (this.service.magData[0] == -1)
            {
              Log.d("JJJJ6", "mag ff data");
              break;
            }
            // Sixteen floats of four bytes each cover the 64 bytes assembled by commands 2 to 5.
            float[] magCoefficients = new float[16];
            for (int i = 0; i < 16; i++) {
              magCoefficients[i] = HummingBirdControllerService.byte2float(this.service.magData, i << 2);
            }
            HummingBirdControllerService.DecodeMagCalibrationCoefficient2(magCoefficients);
            break;
          }
          case 6: 
            Log.i("boot", " 0x06");
            break;
          case 7: 
          {
            Log.i("boot", " 0x07");
            byte length = data[1];
            // Commands 7 to 9 fill gyroData in pieces at offsets 0, 16 and 32, and command 9
            // decodes all nine floats once its piece is in place.
            int count = copyLength(length, data, this.service.gyroData.length);
            for (int i = 0; i < count; i++) {
              this.service.gyroData[i] = data[(i + 3)];
            }
            break;
          }
          case 8: 
          {
            Log.i("boot", " 0x08");
            byte length = data[1];
            int count = copyLength(length, data, this.service.gyroData.length - 16);
            for (int i = 0; i < count; i++) {
              this.service.gyroData[(i + 16)] = data[(i + 3)];
            }
            break;
          }
          case 9: 
          {
            Log.i("boot", " 0x09");
            byte length = data[1];
            int count = copyLength(length, data, this.service.gyroData.length - 32);
            for (int i = 0; i < count; i++) {
              this.service.gyroData[(i + 32)] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            for (int i = 0; i < this.service.gyroData.length; i++)
            {
              String part = Integer.toHexString(this.service.gyroData[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("boot", "mgsensor = " + hex.toString());
            // Same 0xFF rule as the mag data: the coefficients are not decoded when the first
            // stored byte is 0xFF.
            if (this.service.gyroData[0] == -1)
            {
              Log.d("JJJJ6", "mgsensor ff data");
              break;
            }
            float[] gyroCoefficients = new float[9];
            for (int i = 0; i < 9; i++) {
              gyroCoefficients[i] = HummingBirdControllerService.byte2float(this.service.gyroData, i << 2);
            }
            HummingBirdControllerService.DecodeGyroCoefficient2(gyroCoefficients);
            break;
          }
          case 13: 
          {
            Log.i("boot", " 0x0D");
            byte length = data[1];
            // The MAC copy is bounded only by the packet itself, since copyLength already limits
            // it to data.length - 3 bytes.
            byte[] mac = new byte[copyLength(length, data, data.length)];
            for (int i = 0; i < mac.length; i++) {
              mac[i] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            // The bytes are printed last to first, so the log shows them in the reverse of their
            // arrival order.
            for (int i = mac.length - 1; i >= 0; i--)
            {
              String part = Integer.toHexString(mac[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("boot", "Mac" + hex.toString());
            break;
          }
          case 14: 
          {
            Log.i("boot", " 0x0E");
            byte length = data[1];
            // Command 14 stores the first part of the serial, and command 15 supplies its last
            // byte at index 16 and then validates the whole buffer.
            int count = copyLength(length, data, this.service.snData.length);
            for (int i = 0; i < count; i++) {
              this.service.snData[i] = data[(i + 3)];
            }
            break;
          }
          case 15: 
          {
            Log.i("boot", " 0x0F");
            this.service.snData[16] = data[3];
            StringBuilder sn = new StringBuilder("");
            boolean validSn = true;
            for (int i = 0; i < this.service.snData.length; i++)
            {
              int c = this.service.snData[i] & 0xFF;
              // Same character rule as the boot packet: any byte that is not an ASCII letter or
              // digit switches to the placeholder serial.
              if (((48 > c) || (c > 57)) && ((65 > c) || (c > 90)) && ((97 > c) || (c > 122)))
              {
                validSn = false;
                break;
              }
              sn.append(Character.toString((char)c));
            }
            if (validSn)
            {
              HummingBirdControllerService.finch2SN = sn.toString();
              Log.d("boot", "SN" + HummingBirdControllerService.finch2SN);
            }
            else
            {
              HummingBirdControllerService.finch2SN = "0123456789";
              Log.d("boot", "SN is null");
            }
            HummingBirdControllerService.setFinch2SN(HummingBirdControllerService.finch2SN);
            break;
          }
          case 16: 
          {
            Log.i("boot", " 0x10");
            boolean calibrated;
            // As in the boot packet, only a value of exactly 1 means calibrated.
            if ((data[3] & 0xFF) == 1) {
              calibrated = true;
            } else {
              calibrated = false;
            }
            HummingBirdControllerService.FactoryCalibrationFlag(calibrated);
            Log.i("boot", "calibrationFlag =" + calibrated);
            break;
          }
          case 17: 
            Log.i("boot", " 0x11");
            // This temperature takes data[3] as the high byte and data[4] as the low byte and is
            // only logged. Example: bytes 0x0C, 0xC4 give 3268, so 35.0.
            Log.i("boot", "temperature =" + (((data[3] & 0xFF) << 8 | data[4] & 0xFF) / 326.8F + 25.0F));
            break;
          case 18: 
            Log.i("boot", " 0x12");
            // Commands 18 and 19 fill versionData at offsets 0 and 16.
            for (int i = 0, n = copyLength(data[1], data, this.service.versionData.length); i < n; i++) {
              this.service.versionData[i] = data[(i + 3)];
            }
            break;
          case 19: 
          {
            Log.i("boot", " 0x13");
            int count = copyLength(data[1], data, this.service.versionData.length - 16);
            for (int i = 0; i < count; i++) {
              this.service.versionData[(i + 16)] = data[(i + 3)];
            }
            StringBuilder version = new StringBuilder("");
            // The text length is the second piece's declared length minus 2, plus the 16 bytes
            // already held, capped at the buffer size. Example: data[1] = 15 gives 29 characters,
            // just enough for both substrings.
            int versionLength = Math.min(data[1] + 16 - 2, this.service.versionData.length);
            for (int i = 0; i < versionLength; i++) {
              version.append(Character.toString((char)(this.service.versionData[i] & 0xFF)));
            }
            // With fewer than 29 characters, stackVersion and appVersion keep their previous
            // values.
            if (version.length() >= 29)
            {
              HummingBirdControllerService.stackVersion = version.substring(18, 22);
              HummingBirdControllerService.appVersion = version.substring(25, 29);
            }
            Log.d("boot", "version" + version.toString());
            break;
          }
          case 20: 
            Log.i("boot", " 0x14");
            Log.i("boot", "dof =" + (data[3] & 0xFF));
            break;
          case 21: 
          {
            Log.i("boot", " 0x15");
            // A first payload byte of 0xFF means no stored offsets. Otherwise temperature is
            // little-endian at 3-4 and the X, Y, Z offsets at 11-16, all inside the 20 bytes
            // guaranteed above.
            if (data[3] == -1)
            {
              Log.d("boot", "mag ff data");
              break;
            }
            float temperature = ((data[4] & 0xFF) << 8 | data[3] & 0xFF) / 326.8F + 25.0F;
            float offsetX = (short)(data[12] << 8 | data[11] & 0xFF) * 0.061035156F;
            float offsetY = (short)(data[14] << 8 | data[13] & 0xFF) * 0.061035156F;
            float offsetZ = (short)(data[16] << 8 | data[15] & 0xFF) * 0.061035156F;
            HummingBirdControllerService.SetGyroYoffSet(temperature, offsetX, offsetY, offsetZ);
            Log.i("boot", "temperature1 = " + temperature + ",GyrooffSet =" + offsetX + "," + offsetY + "," + offsetZ);
            break;
          }
          case 22: 
          {
            Log.i("boot", " 0x16");
            // Same layout as command 21, for the second temperature point; the two are passed to
            // SetGyroYoffSet in separate calls.
            if (data[3] == -1)
            {
              Log.d("boot", "mag ff data");
              break;
            }
            float temperature = ((data[4] & 0xFF) << 8 | data[3] & 0xFF) / 326.8F + 25.0F;
            float offsetX = (short)(data[12] << 8 | data[11] & 0xFF) * 0.061035156F;
            float offsetY = (short)(data[14] << 8 | data[13] & 0xFF) * 0.061035156F;
            float offsetZ = (short)(data[16] << 8 | data[15] & 0xFF) * 0.061035156F;
            HummingBirdControllerService.SetGyroYoffSet(temperature, offsetX, offsetY, offsetZ);
            Log.i("boot", "temperature2 = " + temperature + ",GyrooffSet2 =" + offsetX + "," + offsetY + "," + offsetZ);
            break;
          }
          case 23: 
          {
            Log.i("boot", " 0x17");
            Log.i("boot", "HardWareVersion = " + data[3]);
            StringBuilder product = new StringBuilder("");
            // The product name is the five bytes after the hardware version byte, each taken as
            // one character.
            for (int i = 0; i < 5; i++) {
              product.append(Character.toString((char)(data[(i + 4)] & 0xFF)));
            }
            Log.i("boot", "Product = " + product);
            break;
          }
          default: 
            break;
          }
        }
        // Every accepted fff1 packet of at least 20 bytes is handed to native code after the
        // switch, command replies as well as sensor data.
        HummingBirdControllerService.nativeBleData(characteristic.getValue());
      }
    }
    // This is a separate check, not an else; after command 1 above resets deviceType to 0, neither
    // branch applies to later packets.
    if (HummingBirdControllerService.deviceType == 1)
    {
      if (uuid.equals(HummingBirdControllerService.mCharIdentify.getUuid().toString()))
      {
        // The target image header reports a 16-bit value built from the first two bytes; bit 0
        // selects image type b (1) or a (0), and the remaining bits are the version. Example: ver
        // 5 gives type b and version 2.
        this.service.mTargImgHdr.ver = Conversion.buildUint16(value[1], value[0]);
        this.service.mTargImgHdr.imgType = (this.service.mTargImgHdr.ver & 1L) == 1L ? 'b' : 'a';
        this.service.mTargImgHdr.len = Conversion.buildUint16(value[3], value[2]);
        this.service.onTargetImageVersion((int)(this.service.mTargImgHdr.ver >> 1));
      }
      else if (uuid.equals(HummingBirdControllerService.mCharBlock.getUuid().toString()))
      {
        // The device asks for a block by number. When it asks for nBlocks while OTA is running,
        // every block has been taken and OTA stops.
        long blockRequest = Conversion.buildUint16(value[1], value[0]);
        Log.e("HummingBirdControllerService", "get back data blockReq: " + blockRequest + ", nBlocks:" + this.service.otaProgress.nBlocks);
        if ((this.service.otaProgress.nBlocks == blockRequest) && (this.service.otaRunning))
        {
          Log.e("HummingBirdControllerService", "nBlock " + this.service.otaProgress.nBlocks + " iBlock " + this.service.otaProgress.iBlocks + "ready to stop OTA");
          this.service.stopOta();
        }
        else
        {
          this.service.otaLock.lock();
          // A request that equals the previous one raises repeatedRequestCount; from the third
          // repeat on, lastResendBlock is set to request - 1 so the check below sees the request
          // as newer and rewinds.
          if (blockRequest == this.service.lastBlockRequest)
          {
            this.service.repeatedRequestCount += 1;
            if (this.service.repeatedRequestCount >= 3) {
              this.service.lastResendBlock = (blockRequest - 1L);
            }
          }
          else
          {
            // A new block number is recorded, and updateBlockRequest(0) runs under the lock.
            this.service.lastBlockRequest = blockRequest;
            this.service.updateBlockRequest(0);
          }
          this.service.otaLock.unlock();
          // the same block was requested repeatedly: resend from the requested block
          if (((this.service.repeatedRequestCount >= 3) && (blockRequest > this.service.lastResendBlock)) || ((this.service.otaProgress.nBlocks - blockRequest < 3L) && (this.service.repeatedRequestCount > 0)))
          {
            this.service.otaLock.lock();
            // The send position goes back to the block before the one requested, except for block
            // 0, which cannot go lower. iBytes is that block index shifted left by 4 (subtraction
            // binds first), so request 10 gives iBlocks 9 and iBytes 144.
            if (blockRequest != 0L)
            {
              this.service.otaProgress.iBlocks = (blockRequest - 1L);
              this.service.otaProgress.iBytes = (blockRequest - 1L << 4);
            }
            else
            {
              this.service.otaProgress.iBlocks = blockRequest;
              this.service.otaProgress.iBytes = (blockRequest << 4);
            }
            // Setting lastResendBlock to the request keeps the rewind from repeating on the same
            // pass; a later identical request is counted again, sets it back to request - 1 and
            // rewinds again.
            this.service.lastResendBlock = blockRequest;
            this.service.updateBlockRequest(0);
            this.service.otaLock.unlock();
          }
        }
      }
      // Type 1 shares the fff1 data characteristic, but its command ids differ from type 2: gyro
      // is 2, mag is 3-6, version is 8 and the mag mode flag is 9.
      if (characteristic.getUuid().equals(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")))
      {
        HummingBirdControllerService.lastReceiveTime = System.currentTimeMillis();
        byte[] data = characteristic.getValue();
        if (168 == (data[0] & 0xFF))
        {
          Log.d("HummingBirdControllerService", "received commands from HB");
          switch (data[2])
          {
          case 2: 
          {
            byte length = data[1];
            // The gyro payload goes into a new array and is decoded from bytes directly; an empty
            // payload or a first byte of 0xFF skips decoding.
            byte[] gyroBytes = new byte[copyLength(length, data, data.length)];
            for (int i = 0; i < gyroBytes.length; i++) {
              gyroBytes[i] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            for (int i = 0; i < data.length; i++)
            {
              String part = Integer.toHexString(data[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("HummingBirdControllerService", "" + hex.toString());
            if ((gyroBytes.length == 0) || (gyroBytes[0] == -1))
            {
              Log.d("HummingBirdControllerService", "gyro ff data");
              break;
            }
            HummingBirdControllerService.DecodeGyroCoefficient(gyroBytes);
            break;
          }
          case 3: 
          {
            byte length = data[1];
            // Commands 3 to 6 fill magData at offsets 0, 16, 32 and 48, and command 6 decodes the
            // full buffer.
            int count = copyLength(length, data, this.service.magData.length);
            for (int i = 0; i < count; i++) {
              this.service.magData[i] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            for (int i = 0; i < data.length; i++)
            {
              String part = Integer.toHexString(data[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("HummingBirdControllerService", "" + hex.toString());
            break;
          }
          case 4: 
          {
            byte length = data[1];
            int count = copyLength(length, data, this.service.magData.length - 16);
            for (int i = 0; i < count; i++) {
              this.service.magData[(i + 16)] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            for (int i = 0; i < data.length; i++)
            {
              String part = Integer.toHexString(data[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("HummingBirdControllerService", "" + hex.toString());
            break;
          }
          case 5: 
          {
            byte length = data[1];
            int count = copyLength(length, data, this.service.magData.length - 32);
            for (int i = 0; i < count; i++) {
              this.service.magData[(i + 32)] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            for (int i = 0; i < data.length; i++)
            {
              String part = Integer.toHexString(data[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("HummingBirdControllerService", "" + hex.toString());
            break;
          }
          case 6: 
          {
            byte length = data[1];
            int count = copyLength(length, data, this.service.magData.length - 48);
            for (int i = 0; i < count; i++) {
              this.service.magData[(i + 48)] = data[(i + 3)];
            }
            StringBuilder hex = new StringBuilder("");
            for (int i = 0; i < this.service.magData.length; i++)
            {
              String part = Integer.toHexString(this.service.magData[i] & 0xFF);
              if (part.length() < 2) {
                hex.append(0);
              }
              hex.append(part);
            }
            Log.d("HummingBirdControllerService", "" + hex.toString());
            if (this.service.magData[0] == -1)
            {
              Log.d("JJJJ6", "mag ff data");
              break;
            }
            // The decode mode passed is 1 when the last command 9 reply had a flag of 1, and 0
            // otherwise; the flag is reset to false at each service discovery.
            if (this.service.magCalibrationFlag)
            {
              HummingBirdControllerService.DecodeMagCalibrationCoefficient(this.service.magData, 1);
              break;
            }
            HummingBirdControllerService.DecodeMagCalibrationCoefficient(this.service.magData, 0);
            break;
          }
          case 8: 
          {
            // The version word is little-endian; half of it is the version number and its parity
            // chooses type a (even) or b (odd). Example: 7 gives version 3, type b.
            int version = (data[3] & 0xFF) + ((data[4] & 0xFF) << 8);
            this.service.hummingBirdVersion = version / 2;
            if (version % 2 == 0) {
              this.service.hummingBirdType = "a";
            } else {
              this.service.hummingBirdType = "b";
            }
            if (this.service.handler != null)
            {
              // Message 119 tells the handler the version is known; nothing is sent when the
              // handler is null.
              this.service.handler.sendEmptyMessage(119);
              Log.d("HummingBirdControllerService", "mHummingBirdVersion = " + this.service.hummingBirdVersion + ",mHummingBirdType = " + this.service.hummingBirdType);
            }
            break;
          }
          case 9: 
          {
            int flag = data[3] & 0xFF;
            if (flag == 1) {
              this.service.magCalibrationFlag = true;
            } else {
              this.service.magCalibrationFlag = false;
            }
            Log.d("JJJJ9", "flagData = " + flag);
            break;
          }
          default: 
            break;
          }
        }
        else
        {
          // Sensor packets are compared as hex strings with the previous one, and an exact repeat
          // is logged and dropped before any handling.
          StringBuilder hex = new StringBuilder("");
          for (int i = 0; i < data.length; i++)
          {
            String part = Integer.toHexString(data[i] & 0xFF);
            if (part.length() < 2) {
              hex.append(0);
            }
            hex.append(part);
          }
          if ((this.service.lastPacketHex != null) && (hex.toString().equalsIgnoreCase(this.service.lastPacketHex)))
          {
            Log.e("HummingBirdControllerService", "data duplicate!");
          }
          else
          {
            // The last packet is recorded before the length check, so even a packet that is not 20
            // bytes becomes the reference for the next comparison.
            this.service.lastPacketHex = hex.toString();
            if ((data != null) && (data.length == 20))
            {
              // The checksum routine is given data.length - 1, which leaves the last of the 20
              // bytes out of its range.
              this.service.crc8_xCal(data, data.length - 1);
              this.service.handleSensorPacket(data);
              // Unlike the type 2 path, only 20-byte, non-duplicate sensor packets are counted
              // here.
              this.service.packageCount += 1;
              if (HummingBirdControllerService.lastReceiveTime - HummingBirdControllerService.lastReportTime > 5000L)
              {
                HummingBirdControllerService.lastReportTime = HummingBirdControllerService.lastReceiveTime;
                Log.d("BLE", "5s receive package number : " + this.service.packageCount);
                // Message 115 carries the running packet count in arg1 to the handler, next to the
                // update report.
                Message message = this.service.handler.obtainMessage();
                message.what = 115;
                message.arg1 = this.service.packageCount;
                this.service.handler.sendMessage(message);
                this.service.updatePackageReport(0);
              }
              HummingBirdControllerService.nativeSensorEvent(characteristic.getValue());
              // The eight lark2Key fields are passed as they stand after handleSensorPacket has
              // run on this packet.
              HummingBirdControllerService.nativeLark2KeyEvent(this.service.lark2Key0, this.service.lark2Key1, this.service.lark2Key2, this.service.lark2Key3, this.service.lark2Key4, this.service.lark2Key5, this.service.lark2Key6, this.service.lark2Key7);
            }
            else
            {
              Log.e("HummingBirdControllerService", "data missed!");
            }
          }
        }
      }
    }
  }
  
  @Override
  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
    Log.d("HummingBirdControllerService", "onCharacteristicRead");
    byte[] value = characteristic.getValue();
    String uuid = characteristic.getUuid().toString();
    if (HummingBirdControllerService.deviceType == 1)
    {
      // For type 1, a completed read finishes the pending GATT operation whatever its status.
      if (this.service.waitingForGattResult) {
        this.service.onGattOperationDone(status);
      }
      if (this.service.requestQueue.size() > 0)
      {
        this.service.requestLock.lock();
        // The first queued request for this exact characteristic object (compared by identity) is
        // marked done and removed; breaking right after remove avoids skipping the element that
        // shifts into index i.
        for (int i = 0; i < this.service.requestQueue.size(); i++)
        {
          HummingBirdControllerService.bleRequest request = this.service.requestQueue.get(i);
          if (request.characteristic == characteristic)
          {
            request.status = HummingBirdControllerService.bleRequestStatus.done;
            this.service.requestQueue.remove(i);
            break;
          }
        }
        this.service.requestLock.unlock();
      }
    }
    // Type 2 passes OTA read results to BleOTA only when the read succeeded.
    if ((HummingBirdControllerService.deviceType == 2) && (status == BluetoothGatt.GATT_SUCCESS))
    {
      if (uuid.equals(GattInfo.UUID_BLOCK.toString())) {
        BleOTA.getOTANotifyData(value);
      } else if (uuid.equals(GattInfo.UUID_IDENTFY.toString())) {
        BleOTA.getDeviceVersion(value);
      }
    }
  }
  
  @Override
  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
    if (HummingBirdControllerService.deviceType == 1)
    {
      // A finished write to fff2 clears the busy flag and sends the next queued command, so each
      // command waits for the previous write's callback.
      if (characteristic.getUuid().equals(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")))
      {
        this.service.setWriteBusy(false);
        this.service.sendNextCommand();
      }
    }
    else if (HummingBirdControllerService.deviceType == 2)
    {
      if (characteristic.getUuid().equals(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")))
      {
        this.service.setWriteBusy(false);
        this.service.sendNextCommand();
      }
      // Block writes report 1 on success and 2 on failure to BleOTA.
      if ((characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) && (status == BluetoothGatt.GATT_SUCCESS) && (characteristic.getUuid().equals(GattInfo.UUID_BLOCK))) {
        BleOTA.setBlockIndex(1);
      } else if ((characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) && (status != BluetoothGatt.GATT_SUCCESS) && (characteristic.getUuid().equals(GattInfo.UUID_BLOCK))) {
        BleOTA.setBlockIndex(2);
      }
    }
    // This second type 1 block runs after the fff2 handling above and finishes the pending
    // operation under writeLock for every characteristic write.
    if (HummingBirdControllerService.deviceType == 1)
    {
      this.service.writeLock.lock();
      if (this.service.waitingForGattResult)
      {
        Log.d("HummingBirdControllerService", "get back data blockReq unlock");
        this.service.onGattOperationDone(status);
      }
      this.service.writeLock.unlock();
      if (this.service.requestQueue.size() > 0)
      {
        this.service.requestLock.lock();
        // Same removal as in onCharacteristicRead: the first request with the same characteristic
        // object is marked done and taken off the queue.
        for (int i = 0; i < this.service.requestQueue.size(); i++)
        {
          HummingBirdControllerService.bleRequest request = this.service.requestQueue.get(i);
          if (request.characteristic == characteristic)
          {
            request.status = HummingBirdControllerService.bleRequestStatus.done;
            this.service.requestQueue.remove(i);
            break;
          }
        }
        this.service.requestLock.unlock();
      }
      // A failed write is only logged; the request has already been marked done and removed.
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.e("HummingBirdControllerService", "GATT error: status=" + status);
      }
    }
  }
  
  @Override
  public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
  {
    // Callbacks are ignored while the service holds no BluetoothGatt.
    if (this.service.bluetoothGatt != null)
    {
      BluetoothDevice device = gatt.getDevice();
      // getName can return null for a device, so the name comparisons below can throw; the catch
      // lets updateConnectState and the rest of this method still run.
      try
      {
        // This switch reads deviceType before the disconnect block below resets it to 0, so the
        // per-type cleanup must stay first.
        switch (newState)
        {
        case BluetoothProfile.STATE_DISCONNECTED: 
          Log.e("HummingBirdControllerService", "disconnect ooooooo");
          HummingBirdControllerService.CONNECT_STATUS = BluetoothProfile.STATE_DISCONNECTED;
          if (HummingBirdControllerService.deviceType == 1)
          {
            // For type 1, a disconnect ends OTA, stops the request queue and clears QueueThread; a
            // connect sets QueueThread again and starts a new queueRunnable thread.
            if (this.service.otaRunning) {
              this.service.setOtaRunning(false);
            }
            this.service.setQueueRunning(false);
            HummingBirdControllerService.QueueThread = false;
            this.service.stopOta();
          }
          else if (HummingBirdControllerService.deviceType == 2)
          {
            HummingBirdControllerService.SetConnectState(false);
            // An interrupted type 2 firmware transfer is stopped and reported through BleOTA with
            // error code 3.
            if (BleOTA.mProgramming)
            {
              BleOTA.stopProgramming();
              BleOTA.broadcastOTAErrocode(3);
            }
          }
          break;
        case BluetoothProfile.STATE_CONNECTED: 
          HummingBirdControllerService.CONNECT_STATUS = BluetoothProfile.STATE_CONNECTED;
          // The device type is chosen by advertised name; a name matching none of the three leaves
          // deviceType unchanged.
          if (device.getName().equals(HummingBirdControllerService.hummingBirdName))
          {
            Log.i("HummingBirdControllerService", "device_type = 1");
            HummingBirdControllerService.deviceType = 1;
            HummingBirdControllerService.QueueThread = true;
            new Thread(this.service.queueRunnable).start();
          }
          else if ((device.getName().equals(HummingBirdControllerService.finch2Name)) || (device.getName().equals(HummingBirdControllerService.finch2NameAlt)))
          {
            HummingBirdControllerService.SetConnectState(true);
            Log.i("HummingBirdControllerService", "device_type = 2");
            HummingBirdControllerService.deviceType = 2;
          }
          break;
        default: 
          break;
        }
      }
      catch (NullPointerException e)
      {
        e.printStackTrace();
      }
      this.service.updateConnectState();
      if (newState == BluetoothProfile.STATE_CONNECTED)
      {
        Log.i("HummingBirdControllerService", "Connected to GATT server. states = " + status);
        Log.d("HummingBirdControllerService", "connect to " + this.service.deviceName + " " + this.service.deviceAddress);
        // connectionState makes discovery start only on the first CONNECTED report; the scan stops
        // and pending message 1024 is removed before discoverServices.
        if (this.service.connectionState != BluetoothProfile.STATE_CONNECTED)
        {
          this.service.connectionState = BluetoothProfile.STATE_CONNECTED;
          HummingBirdControllerService.isScanning = false;
          this.service.handler.removeMessages(1024);
          this.service.scanBleDevice(false);
          this.service.bluetoothGatt.discoverServices();
        }
        LarkStatus.connectStatus = BluetoothProfile.STATE_CONNECTED;
        this.service.updateLarkStatus("larkStatus", BluetoothProfile.STATE_CONNECTED);
      }
      else if (newState == BluetoothProfile.STATE_DISCONNECTED)
      {
        Log.i("HummingBirdControllerService", "Disconnected from GATT server. status = " + status);
        // All eight key values are sent to native code as 0 on every disconnect report.
        HummingBirdControllerService.nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
        // The cleanup runs once per connection: later DISCONNECTED reports find connectionState
        // already set and skip it.
        if (this.service.connectionState != BluetoothProfile.STATE_DISCONNECTED)
        {
          this.service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
          HummingBirdControllerService.isBleConnected = false;
          this.service.broadcastUpdate("com.quasavex.wing.ble.picobroadcast.disconnected");
          if (this.service.handler != null) {
            this.service.handler.sendEmptyMessage(117);
          }
          // Cached identity, firmware and OTA characteristic references are cleared so the next
          // device cannot inherit them, and deviceType is set to 0 only after the switch above has
          // used it.
          this.service.hummingBirdVersion = 0;
          this.service.hummingBirdType = null;
          this.service.cachedFirmware = null;
          this.service.cachedHardware = null;
          this.service.cachedInfo = null;
          HummingBirdControllerService.deviceType = 0;
          HummingBirdControllerService.stackVersion = null;
          HummingBirdControllerService.appVersion = null;
          HummingBirdControllerService.finch2SN = null;
          this.service.cachedState = 0;
          this.service.identifyCharacteristic = null;
          this.service.blockCharacteristic = null;
          this.service.close();
        }
        LarkStatus.connectStatus = BluetoothProfile.STATE_DISCONNECTED;
        this.service.updateLarkStatus("larkStatus", BluetoothProfile.STATE_DISCONNECTED);
      }
    }
  }
  
  @Override
  public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
  {
    Log.d("HummingBirdControllerService", "onDescriptorWrite");
    // The notification descriptor write from discovery finishes the pending GATT operation here.
    if (this.service.waitingForGattResult) {
      this.service.onGattOperationDone(status);
    }
  }
  
  @Override
  public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
  {
    Log.d("boot", "onMtuChanged " + mtu);
    // A failed MTU change leaves mtuSize as it was.
    if (status == BluetoothGatt.GATT_SUCCESS)
    {
      HummingBirdControllerService.mtuSize = mtu;
      // Only an MTU of exactly 131 schedules the three follow-up tasks, at 80, 300 and 500 ms on
      // the handler.
      if (HummingBirdControllerService.mtuSize == 131)
      {
        this.service.handler.postDelayed(new MtuSetupFirstTask(this), 80L);
        this.service.handler.postDelayed(new MtuSetupSecondTask(this), 300L);
        this.service.handler.postDelayed(new MtuSetupThirdTask(this), 500L);
      }
    }
  }
  
  @Override
  public final void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    // The characteristic list is cleared even when discovery fails, so a failure leaves it empty.
    this.service.gattCharacteristics.clear();
    if (status == BluetoothGatt.GATT_SUCCESS)
    {
      this.service.onDeviceConnected(gatt.getDevice());
      this.service.gattServices = this.service.getSupportedGattServices();
      if (this.service.gattServices.size() > 0)
      {
        // All characteristics of every supported service are collected into one flat list.
        for (int i = 0; i < this.service.gattServices.size(); i++)
        {
          List<BluetoothGattCharacteristic> characteristics = this.service.gattServices.get(i).getCharacteristics();
          if (characteristics.size() > 0)
          {
            for (int j = 0; j < characteristics.size(); j++) {
              this.service.gattCharacteristics.add(characteristics.get(j));
            }
          }
        }
      }
      if (HummingBirdControllerService.deviceType == 2)
      {
        Iterator<BluetoothGattService> iterator = this.service.gattServices.iterator();
        while (iterator.hasNext())
        {
          // If several services expose the identify or block characteristic, the last one found
          // wins.
          for (BluetoothGattCharacteristic characteristic : iterator.next().getCharacteristics())
          {
            String uuid = characteristic.getUuid().toString();
            if (uuid.equals(GattInfo.UUID_IDENTFY.toString()))
            {
              this.service.identifyCharacteristic = characteristic;
              continue;
            }
            if (uuid.equals(GattInfo.UUID_BLOCK.toString())) {
              this.service.blockCharacteristic = characteristic;
            }
          }
        }
      }
      if (HummingBirdControllerService.deviceType == 1) {
        // The type 1 init task runs on its own thread rather than on this callback's thread.
        new Thread(new HummingBirdInitTask(this)).start();
      }
      if (status == BluetoothGatt.GATT_SUCCESS)
      {
        if (this.service.bluetoothGatt != null)
        {
          // ServicesReadyTask runs on a new Timer thread 400 ms later, not on the service handler.
          new Timer().schedule(new ServicesReadyTask(this), 400L);
          if (this.service.bluetoothGatt.getServices() != null)
          {
            // isBleConnected turns true once getServices returns a list, even before the expected
            // service is found below.
            HummingBirdControllerService.isBleConnected = true;
            if (HummingBirdControllerService.deviceType == 1)
            {
              // Type 1 expects its data characteristics under service ffe0, type 2 under fff0;
              // both receive on fff1 and send on fff2.
              BluetoothGattService gattService = this.service.bluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
              if (gattService != null)
              {
                HummingBirdControllerService.lastReportTime = System.currentTimeMillis();
                BluetoothGattCharacteristic rxCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                if (rxCharacteristic != null)
                {
                  BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(HummingBirdControllerService.CLIENT_CONFIG);
                  // setCharacteristicNotification only enables local delivery; writing
                  // ENABLE_NOTIFICATION_VALUE to the CLIENT_CONFIG descriptor asks the device to
                  // send notifications, and the write completes in onDescriptorWrite.
                  this.service.bluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
                  if (descriptor != null)
                  {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    this.service.bluetoothGatt.writeDescriptor(descriptor);
                    Log.w("HummingBirdControllerService", "rxCharacteristic != null");
                  }
                }
                this.service.txCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                if (this.service.txCharacteristic != null)
                {
                  Log.w("HummingBirdControllerService", "txCharacteristic != null");
                  // The mag mode flag is reset before the setup commands so that only this
                  // connection's command 9 reply can set it.
                  this.service.magCalibrationFlag = false;
                  // Eight setup tasks are posted 100 ms apart, from 100 to 800 ms, so the handler
                  // runs them in this fixed order.
                  this.service.handler.postDelayed(new HummingBirdSetupFirstTask(this), 100L);
                  this.service.handler.postDelayed(new HummingBirdSetupSecondTask(this), 200L);
                  this.service.handler.postDelayed(new HummingBirdSetupThirdTask(this), 300L);
                  this.service.handler.postDelayed(new HummingBirdSetupFourthTask(this), 400L);
                  this.service.handler.postDelayed(new HummingBirdSetupFifthTask(this), 500L);
                  this.service.handler.postDelayed(new HummingBirdSetupSixthTask(this), 600L);
                  this.service.handler.postDelayed(new HummingBirdSetupSeventhTask(this), 700L);
                  this.service.handler.postDelayed(new HummingBirdSetupEighthTask(this), 800L);
                }
              }
            }
            else if (HummingBirdControllerService.deviceType == 2)
            {
              BluetoothGattService gattService = this.service.bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
              if (gattService != null)
              {
                HummingBirdControllerService.lastReportTime = System.currentTimeMillis();
                BluetoothGattCharacteristic rxCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                if (rxCharacteristic != null)
                {
                  BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(HummingBirdControllerService.CLIENT_CONFIG);
                  this.service.bluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
                  if (descriptor != null)
                  {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    this.service.bluetoothGatt.writeDescriptor(descriptor);
                    Log.w("HummingBirdControllerService", "rxCharacteristic != null");
                  }
                }
                this.service.txCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                if (this.service.txCharacteristic != null)
                {
                  Log.w("boot", "txCharacteristic != null");
                  // Both reply flags are cleared before setup, so only the 0xF2 and 0xF3 replies
                  // received on this connection set them again in onCharacteristicChanged.
                  HummingBirdControllerService.calibrationPacketReceived = false;
                  HummingBirdControllerService.versionPacketReceived = false;
                  this.service.handler.postDelayed(new Finch2SetupTask(this), 80L);
                  // The setup task goes on the handler after 80 ms; the 600 ms follow-up runs on a
                  // new Timer thread instead.
                  new Timer().schedule(new Finch2SetupTimerTask(this), 600L);
                }
              }
            }
          }
        }
      }
      else
      {
        // Reached when getServices returns null: the link is marked not connected and no setup is
        // scheduled.
        HummingBirdControllerService.isBleConnected = false;
        Log.w("HummingBirdControllerService", "onServicesDiscovered received: " + status);
      }
    }
    else
    {
      Log.e("HummingBirdControllerService", "Service discovery failed");
      // A failed discovery is broadcast with the OTA failure action.
      Intent intent = new Intent("com.quasavex.wing.ble.broadcast.ota.fail");
      this.service.sendBroadcast(intent);
    }
  }
}
