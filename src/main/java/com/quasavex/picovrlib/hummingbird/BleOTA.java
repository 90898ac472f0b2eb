/*
 * Drives a block-by-block firmware update over BLE through a HummingBirdControllerService, with
 * all state held in static fields. A caller sets the service and file path, then calls startOTA:
 * it enables notifications, loads the image into fileBuffer, asks the device for its versions,
 * compares them with the versions read from the file, and only then calls startProgramming.
 * startProgramming sends the 16-byte header and starts a BlockWriteRunnable thread. Each
 * writeNextBlock sends an 18-byte packet for progInfo.blockIndex. Incoming notifications move that
 * index through getOTANotifyData and setBlockIndex, which take the shared lock. Progress and
 * errors leave as broadcast Intents, and stopProgramming clears the run flags.
 */
package com.quasavex.picovrlib.hummingbird;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOTA {
   public static final int HAL_FLASH_WORD_SIZE = 4;
   /**
    * Bytes of image data per packet; byteOffset advances by this amount per block, and blockReq <<
    * 4 yields the same offset.
    */
   public static final int OAD_BLOCK_SIZE = 16;
   /**
    * Set once by setService and never cleared; a null value makes the broadcast helpers log
    * instead of sending.
    */
   static HummingBirdControllerService service;
   private static String filePath = "";
   public static boolean mProgramming = false;
   /**
    * Gate between writes: writeNextBlock sends only while it is true and clears it after a
    * successful write, and setBlockIndex or startProgramming sets it again.
    */
   static boolean blockWritePending = false;
   /**
    * Whole image buffer of 262144 bytes; the file is read into it once, and headers, markers and
    * blocks are all copied from fixed offsets in it.
    */
   static final byte[] fileBuffer = new byte[262144];
   /**
    * Two index bytes followed by OAD_BLOCK_SIZE data bytes, giving 18.
    */
   static byte[] blockPacket = new byte[18];
   /**
    * Starts each run at initialPollingThreshold and is raised to at least 50 once a non-initial
    * block request arrives.
    */
   static int pollingThreshold = 2;
   static long lastBlockIndex = 0L;
   /**
    * Counts consecutive writeNextBlock calls that find blockIndex unchanged; above 3 each call
    * sleeps 10 ms, and above 500 the run is stopped with error 2.
    */
   static int stallCount = 0;
   private static int otaType = 0;
   private static String deviceVersion = null;
   private static String romVersion = null;
   private static String fileDeviceVersion = null;
   private static String fileRomVersion = null;
   static boolean firstBlockReceived = false;
   static int lastProgress = 0;
   /**
    * Taken by the notification handlers while they change blockIndex, byteOffset or
    * blockWritePending.
    */
   static final Lock lock = new ReentrantLock();
   static ProgInfo progInfo = new ProgInfo();
   private static ImgHdr fileImgHdr = new ImgHdr();
   static long otaEndTime = 0L;
   static long otaStartTime = 0L;
   static int initialPollingThreshold = 5;
   static int retryCount = 0;

   /**
    * Always returns 0 after clearing the counter.
    */
   static int resetRetryCount() {
      retryCount = 0;
      return 0;
   }

   /**
    * Returns false when the file is missing or unreadable (error 12 is broadcast), when
    * checkBinCorrect rejects the marker, or when the version text check does not pass. The type
    * that checkBinCorrect sets decides which fixed offset the 29 version bytes are copied from.
    */
   private static boolean loadFirmwareFile(String path) {
      boolean loaded = false;
      try {
         File file = new File(path);
         if (!file.exists()) {
            broadcastOTAErrocode(12);
            return loaded;
         }

         try (InputStream stream = new FileInputStream(file)) {
            stream.read(fileBuffer, 0, 262144);
         }
      } catch (IOException e) {
         broadcastOTAErrocode(12);
         return loaded;
      }

      if (checkBinCorrect()) {
         // The header length comes from the bytes at offsets 6 and 7; startProgramming divides it
         // by 4 to get the block count.
         ImgHdr.length = Conversion.buildUint16(fileBuffer[7], fileBuffer[6]);
         Log.i("", "mFileImgHdr.length = " + ImgHdr.length + ",mFileBuffer = " + fileBuffer[7] + "," + fileBuffer[6]);
         System.arraycopy(fileBuffer, 8, fileImgHdr.signature, 0, 4);
         byte[] versionBytes = new byte[32];
         if (otaType == 1) {
            System.arraycopy(fileBuffer, 8448, versionBytes, 0, 29);
         } else if (otaType == 2) {
            System.arraycopy(fileBuffer, 131120, versionBytes, 0, 29);
         }

         StringBuilder builder = new StringBuilder(40);

         for(int index = 0; index < 29; ++index) {
            // Masking with 255 maps each signed byte to a char from 0 to 255, so the text has
            // exactly one char per byte.
            builder.append(Character.toString((char)(versionBytes[index] & 255)));
         }

         String versionText = builder.toString();
         if (versionText.substring(0, 18).equals("")) {
            // Version text is sliced by position: chars 18 to 21 give the file ROM version and
            // chars 25 to 28 give the file device version.
            fileRomVersion = versionText.substring(18, 22);
            fileDeviceVersion = versionText.substring(25, 29);
            Log.i("", "fileRomVersion = " + fileRomVersion + ",fileDeviceVersion = " + fileDeviceVersion + "" + otaType);
            loaded = true;
         }
      } else {
         Log.i("", "not valid file");
      }

      return loaded;
   }

   /**
    * Progress reaches listeners only as a broadcast Intent; nothing is returned to the caller.
    */
   static void broadcastOTAProgress(int progress) {
      Intent intent = new Intent("com.quasavex.wing.ble.broadcast.otaupgrade.progress");
      intent.putExtra("progress", progress);
      if (service != null) {
         service.sendBroadcast(intent);
      } else {
         Log.e("", "mBluetoothLeService NULL");
      }

   }

   /**
    * Shared failure path for every step of the update; the caller decides whether to stop
    * programming as well.
    */
   public static void broadcastOTAErrocode(int errorCode) {
      Intent intent = new Intent("com.quasavex.wing.ble.updatefailed");
      intent.putExtra("erroCode", errorCode);
      if (service != null) {
         service.sendBroadcast(intent);
      } else {
         Log.e("", "mBluetoothLeService NULL");
      }

   }

   // Sends the next 16-byte block of the image and reports progress; ends on completion or stall timeout.
   static void writeNextBlock() {
      if (mProgramming) {
         // Integer percentage, so block 37 of 200 reports 18. Only a change is broadcast, which
         // keeps repeated calls on the same block from flooding listeners.
         short progress = (short)(progInfo.blockIndex * 100L / progInfo.blockCount);
         if (lastProgress != progress && progress <= 100) {
            broadcastOTAProgress(progress);
            lastProgress = progress;
         }

         if (progInfo.blockIndex < progInfo.blockCount) {
            // Any movement of blockIndex resets the stall count, so the timeout only counts calls
            // with no progress at all.
            if (progInfo.blockIndex != lastBlockIndex) {
               stallCount = 0;
               lastBlockIndex = progInfo.blockIndex;
            } else if (++stallCount > 3) {
               try {
                  Thread.sleep(10L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            if (stallCount > 500) {
               Log.i("", "ota end because timeout");
               stopProgramming();
               broadcastOTAErrocode(2);
            }

            blockPacket = new byte[18];
            // Block index goes in the first two bytes, low byte first; the receiver echoes it back
            // in its requests, which getOTANotifyData parses.
            blockPacket[0] = Conversion.loUint16(progInfo.blockIndex);
            blockPacket[1] = Conversion.hiUint16(progInfo.blockIndex);
            // Copies 16 bytes starting at byteOffset, which is blockIndex * 16 while the handlers
            // keep the two in step.
            System.arraycopy(fileBuffer, (int) progInfo.byteOffset, blockPacket, 2, OAD_BLOCK_SIZE);

            try {
               if (service != null) {
                  if (blockWritePending && service.writeOTABlock(blockPacket)) {
                     blockWritePending = false;
                  }
               } else {
                  stopProgramming();
                  broadcastOTAErrocode(4);
               }
            } catch (NullPointerException e) {
               Log.e("", "something wrong");
               stopProgramming();
               broadcastOTAErrocode(5);
               Log.e("", e.toString());
            }
         } else {
            // All blocks are sent once blockIndex reaches blockCount, so the run ends here and the
            // elapsed time is logged.
            otaEndTime = System.currentTimeMillis();
            Log.i("", "OTADone time = " + (otaEndTime - otaStartTime));
            stopProgramming();
         }
      }

   }

   // The image type marker at offset 8 selects the OTA type: 'BBBB' is 1, 'SSSS' is 2.
   public static boolean checkBinCorrect() {
      byte[] marker = new byte[4];
      System.arraycopy(fileBuffer, 8, marker, 0, 4);
      StringBuilder markerText = new StringBuilder(5);
      markerText.append(String.format("", marker[0]));
      markerText.append(String.format("", marker[1]));
      markerText.append(String.format("", marker[2]));
      markerText.append(String.format("", marker[3]));
      boolean valid;
      // Sets otaType as a side effect, which loadFirmwareFile relies on to choose the version
      // offset; any other marker sets 0 and broadcasts error 8.
      if (marker[0] == 66 && marker[1] == 66 && marker[2] == 66 && marker[3] == 66) {
         otaType = 1;
         Log.i("", "" + otaType);
         valid = true;
      } else if (marker[0] == 83 && marker[1] == 83 && marker[2] == 83 && marker[3] == 83) {
         otaType = 2;
         Log.i("", "" + otaType);
         valid = true;
      } else {
         otaType = 0;
         Log.i("", "" + otaType);
         broadcastOTAErrocode(8);
         valid = false;
      }

      return valid;
   }

   /**
    * Builds deviceVersion from the first two bytes in reverse order, with the second char replaced
    * by a dot. Only a 10-byte payload also yields romVersion, from bytes 9 and 8; for any other
    * length romVersion keeps its earlier value. startOTA checks both fields after its wait.
    */
   public static void getDeviceVersion(byte[] data) {
      Log.i("", "getDeviceVersion");
      int length = data.length;
      StringBuilder deviceBuilder = new StringBuilder(length);
      deviceBuilder.append(String.format("", data[1]));
      deviceBuilder.append(String.format("", data[0]));
      char[] deviceChars = deviceBuilder.toString().toCharArray();
      deviceChars[1] = '.';
      deviceVersion = String.valueOf(deviceChars);
      Log.i("", "deviceVersion = " + deviceVersion);
      StringBuilder romBuilder = new StringBuilder(data.length);
      if (data.length == 10) {
         romBuilder.append(String.format("", data[9]));
         romBuilder.append(String.format("", data[8]));
         char[] romChars = romBuilder.toString().toCharArray();
         romChars[1] = '.';
         romVersion = String.valueOf(romChars);
         Log.i("", "RomVersion = " + romVersion);
      } else {
         romBuilder.append("FF").append("FF");
      }

   }

   public static void getOTANotifyData(byte[] data) {
      // The requested block number is read from the first two payload bytes.
      long blockReq = Conversion.buildUint16(data[1], data[0]);
      Log.w("", "get back data blockReq: " + blockReq + ", nBlocks:" + progInfo.blockCount);
      // A request one past the last block while programming means the device holds the whole
      // image, so the run ends.
      if (progInfo.blockCount == blockReq && mProgramming) {
         Log.i("", "nBlock " + progInfo.blockCount + " iBlock " + progInfo.blockIndex + "ready to stop OTA");
         stopProgramming();
      } else {
         // The first request for block 0 only marks the start; later requests, including a repeat
         // of block 0, also raise pollingThreshold.
         if (blockReq == 0L && !firstBlockReceived) {
            firstBlockReceived = true;
            lock.lock();
            progInfo.blockIndex = blockReq;
            // Shifting left by 4 multiplies by the 16-byte block size, so request 5 gives offset
            // 80.
            progInfo.byteOffset = blockReq << 4;
         } else {
            lock.lock();
            progInfo.blockIndex = blockReq;
            progInfo.byteOffset = blockReq << 4;
            if (pollingThreshold < 50) {
               pollingThreshold = 50;
            }
         }

         lock.unlock();
      }

   }

   public static int getOTAProgress() {
      // Same integer percentage as writeNextBlock, taken from the live block index.
      return (short)(progInfo.blockIndex * 100L / progInfo.blockCount);
   }

   private static void startProgramming() {
      Log.i("", "startProgramming");
      // The flag is raised before the header is sent, so notifications that arrive right away
      // already pass the mProgramming checks.
      mProgramming = true;
      pollingThreshold = initialPollingThreshold;
      byte[] header = new byte[16];
      System.arraycopy(fileBuffer, 0, header, 0, 16);
      StringBuilder builder = new StringBuilder(16);

      for(int index = 0; index < 16; ++index) {
         builder.append(String.format("", header[index]));
      }

      Log.i("", "first data for ffc1 " + builder.toString());
      progInfo.byteOffset = 0L;
      progInfo.blockIndex = 0L;
      // The header length divided by 4 gives the block count, so a length of 4096 yields 1024
      // blocks of 16 bytes.
      progInfo.blockCount = (short)(ImgHdr.length / 4L);
      // Writes the first 16 bytes of the image; on failure it waits 10 ms and tries once more, and
      // then proceeds whatever the result.
      boolean result = service.writeOTAIdentfy(header);
      if (!result) {
         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         result = service.writeOTAIdentfy(header);
      }

      lastProgress = 0;
      broadcastOTAProgress(0);
      Log.i("", "writeOTAIdentfy first package" + result);
      // Arms the gate before the writer thread starts, so its first writeNextBlock call sends
      // block 0.
      blockWritePending = true;
      otaStartTime = System.currentTimeMillis();
      (new Thread(new BlockWriteRunnable())).start();
   }

   /**
    * Clears the type and all four version strings, so values from an earlier run cannot pass the
    * checks in startOTA.
    */
   public static void initInfomation() {
      otaType = 0;
      romVersion = null;
      deviceVersion = null;
      fileRomVersion = null;
      fileDeviceVersion = null;
   }

   /**
    * State 1 accepts the last block and advances index and offset by one block; state 2 re-arms
    * the same block for resending. Any other state, or a call made while not programming, does
    * nothing.
    */
   public static void setBlockIndex(int state) {
      if (mProgramming) {
         try {
            if (state == 1) {
               lock.lock();
               blockWritePending = true;
               ++progInfo.blockIndex;
               progInfo.byteOffset += OAD_BLOCK_SIZE;
               lock.unlock();
            } else if (state == 2) {
               lock.lock();
               blockWritePending = true;
               lock.unlock();
            }
         } catch (NullPointerException e) {
            Log.e("", e.toString());
         }
      }

   }

   public static void setFilePath(String path) {
      filePath = path;
   }

   /**
    * Only the first call takes effect; later calls are ignored. The argument must be a
    * HummingBirdControllerService, or the cast throws.
    */
   public static void setService(Service newService) {
      if (service == null) {
         service = (HummingBirdControllerService)newService;
      }

   }

   public static void startOTA() {
      initInfomation();
      Log.i("", "startOTA");
      // Notification setup is tried twice with 100 ms between attempts, and the 300 ms pause after
      // it gives the device time to settle before writes start.
      boolean notificationSet = service.setOTANotification();
      if (!notificationSet) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         notificationSet = service.setOTANotification();
      }

      try {
         Thread.sleep(300L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      Log.i("", "setOTANotification  " + notificationSet);
      if (loadFirmwareFile(filePath)) {
         // A one-byte identify write asks the device for its version. The 300 ms pause gives the
         // notification time to fill deviceVersion and romVersion before they are checked.
         boolean identifyWritten = service.writeOTAIdentfy(new byte[]{0});
         Log.e("", "writeOTAIdentfy version " + identifyWritten);
         if (identifyWritten) {
            try {
               Thread.sleep(300L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         } else {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            identifyWritten = service.writeOTAIdentfy(new byte[]{0});
            Log.e("", "writeOTAIdentfy version " + identifyWritten);

            try {
               Thread.sleep(300L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         if (romVersion == null || deviceVersion == null) {
            Log.e("", "get controller device version empty");
            // When the device did not answer, versions cached by the service are used; if those
            // are missing too, error 6 ends the attempt.
            if (HummingBirdControllerService.appVersion == null || HummingBirdControllerService.stackVersion == null) {
               broadcastOTAErrocode(6);
               Log.e("", "Hbservice get controller device version empty");
               return;
            }

            romVersion = HummingBirdControllerService.stackVersion;
            deviceVersion = HummingBirdControllerService.appVersion;
         }

         if (fileRomVersion == null || fileDeviceVersion == null) {
            broadcastOTAErrocode(7);
            Log.e("", "OTA file version empty");
            return;
         }

         if (romVersion == null || fileRomVersion == null || deviceVersion == null || fileDeviceVersion == null) {
            return;
         }

         // A type 2 image is refused when its ROM version equals the device's. A type 1 image
         // needs a different device version but the same ROM version, with errors 10 and 11
         // otherwise.
         if (otaType == 2 && romVersion.equals(fileRomVersion)) {
            broadcastOTAErrocode(9);
            Log.e("", "OTAType = 2,rom version the same");
            return;
         }

         if (otaType == 1) {
            if (deviceVersion.equals(fileDeviceVersion)) {
               broadcastOTAErrocode(10);
               Log.e("", "OTAType = 1,soft version the same");
               return;
            }

            if (!romVersion.equals(fileRomVersion)) {
               broadcastOTAErrocode(11);
               Log.e("", "OTAType = 1,rom version not the same");
               return;
            }
         }

         startProgramming();
      }

   }

   /**
    * Resets only the run flags and counters. blockIndex, byteOffset and blockCount keep their
    * values until startProgramming sets them again.
    */
   public static void stopProgramming() {
      Log.i("", "stopProgramming");
      lastProgress = 0;
      retryCount = 0;
      mProgramming = false;
      firstBlockReceived = false;
   }
}
