/*
 * Calls the controller callback interface through CVAIDLServiceCallbackProxy, built on the binder
 * of a PrintingCallback. Every feedback method the test invokes should end in PrintingCallback,
 * which prints the method's label and its arguments. Nothing is asserted; the printed lines are
 * the result, one per call that reaches the Stub.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A client implements the callback's Stub; the controller service sees it through the proxy
 * that wraps the client's binder, and each call crosses Binder to the Stub.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackExample {

    /**
     * Every method only puts a short label before its arguments and prints the line, so the output
     * shows which method arrived and with what values; none keeps state.
     */
    static class PrintingCallback extends ICVAIDLServiceCallback.Stub {
        /**
         * The fixed prefix marks lines printed on the receiving side.
         */
        private void print(String text) { System.out.println("stub received " + text); }
        public void feedbackConnectStatus(int index, int status) { print("connect status " + index + ", " + status); }
        public void feedbackControllerBusyStatus(int status) { print("busy " + status); }
        public void feedbackControllerCombinedKeyUnbind(int status) { print("combined key unbind " + status); }
        public void feedbackControllerControllerSn(int index, String sn) { print("sn " + index + ", " + sn); }
        public void feedbackControllerDeviceVersion(int index, String version) { print("version " + index + ", " + version); }
        public void feedbackControllerDeviceVersionSN(int index, String sn) { print("version sn " + index + ", " + sn); }
        public void feedbackControllerOTAErroCode(int index, int type, int code) { print("OTA error " + index + ", " + type + ", " + code); }
        public void feedbackControllerOTAProgress(int index, int type, int progress) { print("OTA progress " + index + ", " + type + ", " + progress); }
        public void feedbackControllerOTAStatusCode(int index, int code) { print("OTA status " + index + ", " + code); }
        public void feedbackControllerStatus(int status) { print("status " + status); }
        public void feedbackControllerThreadStarted() { print("thread started"); }
        public void feedbackControllerUnbind(int status) { print("unbind " + status); }
        public void feedbackControllerUniqueIdentifier(String id) { print("identifier " + id); }
        public void feedbackDeviceInfo(String name, String address, int type) { print("device " + name + ", " + address + ", " + type); }
        public void feedbackMainControllerSerialNumChanged(int serial) { print("main controller " + serial); }
        public void feedbackOTAComplete(int status) { print("OTA complete " + status); }
        public void feedbackStationOTAErroCode(int code) { print("station OTA error " + code); }
        public void feedbackStationOTAProgress(int progress) { print("station OTA progress " + progress); }
    }

    @Test
    public void run() throws Exception {
        // The caller holds only the interface, and its calls go through CVAIDLServiceCallbackProxy
        // around the Stub's binder instead of calling PrintingCallback directly.
        ICVAIDLServiceCallback service = new CVAIDLServiceCallbackProxy(new PrintingCallback().asBinder());
        // When delivered, this prints stub received connect status 0, 2.
        service.feedbackConnectStatus(0, 2);
        // Arguments are index, type and progress, printed as OTA progress 0, 2, 40.
        service.feedbackControllerOTAProgress(0, 2, 40);
        // Two strings and an int, printed in the order name, address, type.
        service.feedbackDeviceInfo("controller", "00:11:22:33:44:55", 2);
        service.feedbackControllerDeviceVersion(0, "1.0.3");
    }
}
