/*
 * Drives HummingBirdControllerService through ControllerStandIn on Robolectric's Bluetooth
 * shadows. Packets are built here byte by byte and sent as notifications, and the tests read back
 * the service's static and instance fields, the broadcasts the app sent and the bytes written to
 * the device. setUp clears the static state, then creates and starts the service. connect makes
 * the controller appear to the running scan and, for kind 1, waits for the background threads.
 * idle then runs the main looper for a second so posted steps complete. The OTA tests drive BleOTA
 * against a firmware file in a temporary folder and read failures from the updatefailed
 * broadcasts.
 */
package com.quasavex.picovrlib.hummingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class HummingBirdControllerServiceTest {

    private static final String VERSION = "CONTROLLER-BOOT-V11.02APP2.05";
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private HummingBirdControllerService service;

    @Before
    public void setUp() {
        // These fields are static, so values one test leaves behind would otherwise be seen by the
        // service in the next.
        BleOTA.service = null;
        BleOTA.mProgramming = false;
        HummingBirdControllerService.deviceType = 0;
        HummingBirdControllerService.QueueThread = false;
        HummingBirdControllerService.mCharIdentify = null;
        HummingBirdControllerService.mCharBlock = null;
        HummingBirdControllerService.calibrationPacketReceived = false;
        HummingBirdControllerService.versionPacketReceived = false;
        HummingBirdControllerService.finch2SN = null;
        app = RuntimeEnvironment.getApplication();
        // Flags 0 and start id 1; the service is live before any test runs.
        service = Robolectric.buildService(HummingBirdControllerService.class).create().startCommand(0, 1).get();
    }

    private static void idle() {
        // Runs everything the main looper has due within the next second, including delayed steps
        // such as a new scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Fails through assertTrue if the scan opened no GATT client for the controller.
     */
    private ControllerStandIn connect(String name, int kind) throws InterruptedException {
        ControllerStandIn controller = new ControllerStandIn(name, ADDRESS, kind);
        assertTrue(controller.appear());
        if (kind == 1) {
            // The init thread keeps the OAD characteristics; the queue thread turns on their notifications.
            long deadline = System.currentTimeMillis() + 5000;
            while (HummingBirdControllerService.mCharBlock == null || !service.requestQueue.isEmpty()
                    || HummingBirdControllerService.mCharBlock.getDescriptors().get(0).getValue() == null) {
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(5);
            }
        }
        idle();
        return controller;
    }

    /**
     * Byte 0 and byte 2 are the header bytes the service checks; the serial sits at offset 107,
     * after a 3-byte header in a 130-byte packet.
     */
    static byte[] bootCalibration(String sn) {
        byte[] packet = new byte[130];
        packet[0] = (byte) 0xA8;
        packet[1] = 127;
        packet[2] = (byte) 0xF2;
        byte[] text = sn.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, packet, 107, text.length);
        return packet;
    }

    static byte[] bootVersion() {
        byte[] packet = new byte[124];
        packet[0] = (byte) 0xA8;
        packet[1] = 121;
        packet[2] = (byte) 0xF3;
        // The 29 bytes are all of VERSION, from offset 3. Byte 67 is set to 1, and the gyro test
        // writes bytes 40 and 41.
        System.arraycopy(VERSION.getBytes(StandardCharsets.US_ASCII), 0, packet, 3, 29);
        packet[67] = 1;
        return packet;
    }

    /**
     * Byte 3 carries the kind. A report whose kind differs from the connected one makes the
     * service drop the link, as otherKindReport shows.
     */
    static byte[] kindReport(int kind) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xA8;
        packet[1] = 3;
        packet[2] = 1;
        packet[3] = (byte) kind;
        return packet;
    }

    /**
     * Byte 0 is the sequence number; byte 18 holds the key bits, bit 0 for lark2Key0 and so on.
     */
    static byte[] sensor(int sequence, int keys) {
        byte[] packet = new byte[20];
        packet[0] = (byte) sequence;
        packet[18] = (byte) keys;
        return packet;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * -1 marks a failure broadcast that carries no erroCode extra.
     */
    private List<Integer> otaErrors() {
        List<Integer> codes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.quasavex.wing.ble.updatefailed".equals(intent.getAction())) {
                codes.add(intent.getIntExtra("erroCode", -1));
            }
        }
        return codes;
    }

    @Test
    public void kind2ControllerConnectsAndTakesInItsBootPackets() throws Exception {
        ControllerStandIn controller = connect(HummingBirdControllerService.finch2Name, 2);
        assertEquals(2, HummingBirdControllerService.deviceType);
        // The kind 2 connection negotiates an MTU of 131.
        assertEquals(131, HummingBirdControllerService.mtuSize);
        controller.send(bootCalibration("SN0123456789ABCDE"));
        controller.send(bootVersion());
        idle();
        // After 0xF3 the service asks for the kind report.
        assertArrayEquals(new byte[]{(byte) 0xA8, 2, 1}, controller.lastWritten());
        assertEquals("SN0123456789ABCDE", HummingBirdControllerService.finch2SN);
        // Both versions come from the VERSION text carried in bytes 3 to 31.
        assertEquals("1.02", HummingBirdControllerService.stackVersion);
        assertEquals("2.05", HummingBirdControllerService.appVersion);
        assertTrue(broadcasts().contains("com.quasavex.wing.ble.picobroadcast.connected"));
    }

    @Test
    public void kind1ControllerReportsKeysAndDropsShortAndDuplicatePackets() throws Exception {
        ControllerStandIn controller = connect(HummingBirdControllerService.hummingBirdName, 1);
        assertEquals(1, HummingBirdControllerService.deviceType);
        // 0b101 sets keys 0 and 2 and clears key 1.
        controller.send(sensor(1, 0b101));
        assertEquals(1, service.lark2Key0);
        assertEquals(0, service.lark2Key1);
        assertEquals(1, service.lark2Key2);
        assertEquals(1, service.packageCount);

        // The repeated sequence 1 and the 19-byte packet are both dropped, so packageCount stays
        // at 1. Sequence 2 is counted and clears the keys.
        controller.send(sensor(1, 0b101));
        controller.send(new byte[19]);
        assertEquals(1, service.packageCount);
        controller.send(sensor(2, 0));
        assertEquals(2, service.packageCount);
        assertEquals(0, service.lark2Key0);
    }

    /** Takes the gyro offsets the service hands to the runtime's native SetGyroYoffSet. */
    @Implements(HummingBirdControllerService.class)
    public static class GyroOffsets {
        /**
         * Only x is recorded; the other three arguments are ignored.
         */
        static final List<Float> handed = new ArrayList<>();

        @Implementation
        protected static void SetGyroYoffSet(float temperature, float x, float y, float z) {
            handed.add(x);
        }
    }

    @Test
    @Config(instrumentedPackages = "com.quasavex.picovrlib.hummingbird", shadows = GyroOffsets.class)
    public void gyroOffsetLowByteOf0x80AndAboveKeepsTheHighByte() throws Exception {
        ControllerStandIn controller = connect(HummingBirdControllerService.finch2Name, 2);
        // Raw 0x0180 (low byte 0x80, high byte 0x01) is 384 steps of 0.061035156.
        byte[] boot = bootVersion();
        // Read unsigned, 0x80 gives 384 steps, that is 23.4375. Sign-extended it would give 128
        // steps, 7.8125, so the expected list pins unsigned reading.
        boot[40] = (byte) 0x80;
        boot[41] = 1;
        byte[] offsets = kindReport(2);
        // Byte 2 first 0x15, then 0x16 on the same packet. The expected list fixes how many values
        // reach SetGyroYoffSet and their order: the zero is second.
        offsets[2] = 0x15;
        offsets[11] = (byte) 0x80;
        offsets[12] = 1;
        GyroOffsets.handed.clear();
        controller.send(boot);
        controller.send(offsets);
        offsets[2] = 0x16;
        controller.send(offsets);
        assertEquals(List.of(23.4375f, 0f, 23.4375f, 23.4375f), GyroOffsets.handed);
    }

    @Test
    public void snWithANonAlphanumericByteGivesThePlaceholder() throws Exception {
        ControllerStandIn controller = connect(HummingBirdControllerService.finch2Name, 2);
        controller.send(bootCalibration("SN-0123456789ABCD"));
        // One non-alphanumeric byte replaces the whole serial with "0123456789"; the dash is not
        // simply dropped.
        assertEquals("0123456789", HummingBirdControllerService.finch2SN);
    }

    @Test
    public void otherKindReportOrDisconnectResetsStateBroadcastsAndScansAgain() throws Exception {
        ControllerStandIn controller = connect(HummingBirdControllerService.finch2Name, 2);
        controller.send(bootCalibration("SN0123456789ABCDE"));
        // Kind 1 arrives while a kind 2 controller is connected, which ends the connection.
        controller.send(kindReport(1));
        assertEquals(0, HummingBirdControllerService.deviceType);
        assertNull(service.bluetoothGatt);
        assertNull(HummingBirdControllerService.finch2SN);
        assertTrue(broadcasts().contains("com.quasavex.wing.ble.picobroadcast.disconnected"));
        // The new scan is posted, not started at once, so it shows only after idle.
        idle();
        assertTrue(HummingBirdControllerService.isScanning);

        controller = connect(HummingBirdControllerService.finch2Name, 2);
        controller.send(bootVersion());
        assertEquals("1.02", HummingBirdControllerService.stackVersion);
        controller.disconnect();
        assertNull(HummingBirdControllerService.stackVersion);
        assertNull(service.bluetoothGatt);
        assertFalse(HummingBirdControllerService.isBleConnected);
        idle();
        assertTrue(HummingBirdControllerService.isScanning);
    }

    @Test
    public void onlyMtu131StartsTheMtuSteps() {
        // Stopping the scan and removing message 1024 empties the main looper, so any task
        // scheduled afterwards comes from onMtuChanged.
        service.scanBleDevice(false);
        service.handler.removeMessages(1024);
        HummingBirdGattCallback callback = new HummingBirdGattCallback(service);
        callback.onMtuChanged(null, 100, 0);
        assertEquals(100, HummingBirdControllerService.mtuSize);
        // An MTU of 100 is stored but schedules nothing.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime());
        callback.onMtuChanged(null, 131, 0);
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().compareTo(Duration.ZERO) > 0);
    }

    @Test
    public void thirdRepeatedBlockRequestRewinds() {
        // The service is set up by hand as kind 1 with the two OAD characteristics, with no
        // connection.
        HummingBirdControllerService.deviceType = 1;
        HummingBirdControllerService.mCharIdentify = new BluetoothGattCharacteristic(GattInfo.UUID_IDENTFY, 0, 0);
        BluetoothGattCharacteristic block = new BluetoothGattCharacteristic(GattInfo.UUID_BLOCK, 0, 0);
        HummingBirdControllerService.mCharBlock = block;
        service.otaProgress.nBlocks = 100;
        service.otaProgress.iBlocks = 50;
        HummingBirdGattCallback callback = new HummingBirdGattCallback(service);
        // The bytes 10, 0 ask for block 10, and every notification repeats that request.
        block.setValue(new byte[]{10, 0});
        for (int request = 0; request < 3; request++) {
            callback.onCharacteristicChanged(null, block);
        }
        // Three identical requests leave iBlocks at 50; the fourth rewinds to 9 with iBytes 144,
        // which is 9 × 16.
        assertEquals(50, service.otaProgress.iBlocks);
        callback.onCharacteristicChanged(null, block);
        assertEquals(9, service.otaProgress.iBlocks);
        assertEquals(144, service.otaProgress.iBytes);
    }

    @Test
    public void firmwareUpdateTurnsOnNotificationsAndChecksTheFile() throws Exception {
        // The update works on the restarted service, not the destroyed one.
        service.onDestroy();
        service = Robolectric.buildService(HummingBirdControllerService.class).create().startCommand(0, 1).get();
        ControllerStandIn controller = connect(HummingBirdControllerService.finch2Name, 2);
        // 131200 bytes, with "SSSS" at offset 8 and VERSION at 131120, the places where startOTA
        // reads its marker and version.
        File firmware = folder.newFile("firmware.bin");
        byte[] image = new byte[131200];
        System.arraycopy("SSSS".getBytes(StandardCharsets.US_ASCII), 0, image, 8, 4);
        System.arraycopy(VERSION.getBytes(StandardCharsets.US_ASCII), 0, image, 131120, 29);
        Files.write(firmware.toPath(), image);
        BleOTA.setFilePath(firmware.getPath());
        // startOTA runs on a thread of its own and is joined, so every check below sees all it
        // did.
        Thread host = new Thread(BleOTA::startOTA);
        host.start();
        host.join();
        // Notifications were turned on in the service's copy of the block characteristic and
        // written to the device.
        BluetoothGattDescriptor blockConfig = service.blockCharacteristic.getDescriptors().get(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, blockConfig.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, controller.lastWritten());
        // The file's tag is compared with a hidden literal, so a well-formed file stops there.
        assertEquals(List.of(), otaErrors());
        // No failure was broadcast, and programming did not start.
        assertFalse(BleOTA.mProgramming);
    }

    @Test
    public void firmwareUpdateReportsAMissingFileAndAWrongMarker() throws Exception {
        BleOTA.setFilePath(new File(folder.getRoot(), "missing.bin").getPath());
        BleOTA.startOTA();
        File wrong = folder.newFile("wrong.bin");
        Files.write(wrong.toPath(), new byte[64]);
        BleOTA.setFilePath(wrong.getPath());
        BleOTA.startOTA();
        // Error codes in call order: 12 for the missing file, 8 for the file whose marker is
        // wrong.
        assertEquals(List.of(12, 8), otaErrors());
    }
}
