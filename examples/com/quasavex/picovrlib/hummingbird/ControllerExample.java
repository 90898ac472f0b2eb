/*
 * Drives HummingBirdControllerService with ControllerStandIn devices, advancing the main looper
 * only when idle() runs. Packets come from HummingBirdControllerServiceTest's helpers, and results
 * are read back from the service's static and instance fields and from the broadcasts the
 * application recorded. Firmware updates go through BleOTA's static file path and startOTA, one
 * file at a time, and the broadcasts of each are printed after it.
 */
package com.quasavex.picovrlib.hummingbird;

import static com.quasavex.picovrlib.hummingbird.HummingBirdControllerServiceTest.bootCalibration;
import static com.quasavex.picovrlib.hummingbird.HummingBirdControllerServiceTest.bootVersion;
import static com.quasavex.picovrlib.hummingbird.HummingBirdControllerServiceTest.sensor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ControllerStandIn;

/**
 * The host app's part: starts the controller service; a kind-2 controller connects, sends its
 * boot packets and sensor data and has its firmware update tried with three files; then a
 * kind-1 controller connects and presses keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerExample {

    /**
     * Index into the recorded broadcast list up to which lines have been printed.
     */
    private int broadcastsShown = 0;

    private void idle() {
        // Runs main-looper tasks that fall due within the next second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void printBroadcasts(Application app) {
        java.util.List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Prints only broadcasts added since the last call: with 3 shown and 5 recorded, indexes 3
        // and 4 print and the mark moves to 5.
        for (Intent intent : intents.subList(broadcastsShown, intents.size())) {
            System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
        }
        broadcastsShown = intents.size();
    }

    private void updateFirmware(Application app, String path) throws InterruptedException {
        BleOTA.setFilePath(path);
        // startOTA runs on its own thread, and join waits for it to return before the broadcasts
        // are printed.
        Thread host = new Thread(BleOTA::startOTA);
        host.start();
        host.join();
        System.out.println("firmware update with " + new File(path).getName() + ":");
        printBroadcasts(app);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) passes no flags and start id 1 after onCreate.
        HummingBirdControllerService service = Robolectric.buildService(HummingBirdControllerService.class)
                .create().startCommand(0, 1).get();

        ControllerStandIn finch = new ControllerStandIn(HummingBirdControllerService.finch2Name, "00:11:22:33:44:55", 2);
        finch.appear();
        // Lets main-looper work from the appearance run before the boot packets are sent.
        idle();
        finch.send(bootCalibration("SN0123456789ABCDE"));
        finch.send(bootVersion());
        idle();
        // Three sensor packets with first argument 0, 1 and 2 and second argument 0.
        for (int i = 0; i < 3; i++) {
            finch.send(sensor(i, 0));
        }
        System.out.println("kind " + HummingBirdControllerService.deviceType + ": SN " + HummingBirdControllerService.finch2SN
                + ", stack " + HummingBirdControllerService.stackVersion + ", app " + HummingBirdControllerService.appVersion
                + ", MTU " + HummingBirdControllerService.mtuSize + ", packets " + service.packageCount);
        printBroadcasts(app);

        File folder = Files.createTempDirectory("firmware").toFile();
        updateFirmware(app, new File(folder, "missing.bin").getPath());
        File wrong = new File(folder, "wrong-marker.bin");
        // Sixty-four zero bytes, without the SSSS bytes the next file carries at offset 8.
        Files.write(wrong.toPath(), new byte[64]);
        updateFirmware(app, wrong.getPath());
        File image = new File(folder, "well-formed.bin");
        byte[] bytes = new byte[131200];
        // All zeros except the ASCII bytes SSSS at offsets 8 to 11, in a file of 131200 bytes.
        System.arraycopy("SSSS".getBytes(StandardCharsets.US_ASCII), 0, bytes, 8, 4);
        Files.write(image.toPath(), bytes);
        updateFirmware(app, image.getPath());

        finch.disconnect();
        idle();
        ControllerStandIn lark = new ControllerStandIn(HummingBirdControllerService.hummingBirdName, "00:11:22:33:44:66", 1);
        lark.appear();
        // Blocks the test thread, polling every 5 ms, until the service sets mCharBlock; the loop
        // has no other exit.
        while (HummingBirdControllerService.mCharBlock == null) {
            Thread.sleep(5);
        }
        idle();
        // The second argument is a bit pattern: 0b0001 sets bit 0, 0b1001 sets bits 0 and 3.
        lark.send(sensor(1, 0b0001));
        lark.send(sensor(2, 0b1001));
        System.out.println("kind " + HummingBirdControllerService.deviceType + ": keys " + service.lark2Key0 + service.lark2Key1
                + service.lark2Key2 + service.lark2Key3 + service.lark2Key4 + service.lark2Key5 + service.lark2Key6
                + service.lark2Key7);
        printBroadcasts(app);
    }
}
