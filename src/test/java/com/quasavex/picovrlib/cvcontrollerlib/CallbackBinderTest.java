/*
 * Checks the binder path for ICVAIDLServiceCallback within one process. asInterface on the
 * callback's own binder must give the same object back. CVAIDLServiceCallbackProxy, built directly
 * on that binder, must still deliver each call with its arguments and in order. A transaction
 * whose interface token names another interface must be refused and reported in the reply, with no
 * method run. RecordingCallback turns every call into one line of text, so a single list
 * comparison checks method, arguments and order together.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackBinderTest {

    /** A client's callback that records each call as text. */
    static class RecordingCallback extends ICVAIDLServiceCallback.Stub {
        final List<String> calls = new ArrayList<>();
        public void feedbackConnectStatus(int a, int b) { calls.add("connect " + a + " " + b); }
        public void feedbackControllerBusyStatus(int a) { calls.add("busy " + a); }
        public void feedbackControllerCombinedKeyUnbind(int a) { calls.add("keyUnbind " + a); }
        public void feedbackControllerControllerSn(int a, String b) { calls.add("sn " + a + " " + b); }
        public void feedbackControllerDeviceVersion(int a, String b) { calls.add("version " + a + " " + b); }
        public void feedbackControllerDeviceVersionSN(int a, String b) { calls.add("versionSn " + a + " " + b); }
        public void feedbackControllerOTAErroCode(int a, int b, int c) { calls.add("otaError " + a + " " + b + " " + c); }
        public void feedbackControllerOTAProgress(int a, int b, int c) { calls.add("otaProgress " + a + " " + b + " " + c); }
        public void feedbackControllerOTAStatusCode(int a, int b) { calls.add("otaStatus " + a + " " + b); }
        public void feedbackControllerStatus(int a) { calls.add("status " + a); }
        public void feedbackControllerThreadStarted() { calls.add("threadStarted"); }
        public void feedbackControllerUnbind(int a) { calls.add("unbind " + a); }
        public void feedbackControllerUniqueIdentifier(String a) { calls.add("id " + a); }
        public void feedbackDeviceInfo(String a, String b, int c) { calls.add("device " + a + " " + b + " " + c); }
        public void feedbackMainControllerSerialNumChanged(int a) { calls.add("main " + a); }
        public void feedbackOTAComplete(int a) { calls.add("otaComplete " + a); }
        public void feedbackStationOTAErroCode(int a) { calls.add("stationError " + a); }
        public void feedbackStationOTAProgress(int a) { calls.add("stationProgress " + a); }
    }

    @Test
    public void callsCrossTheProxyWithArgumentsInOrder() throws Exception {
        RecordingCallback stub = new RecordingCallback();
        // A binder that lives in the same process is returned as the callback itself, with no
        // proxy around it.
        assertSame(stub, ICVAIDLServiceCallback.Stub.asInterface(stub.asBinder()));
        // Building the proxy by hand forces each call through transact and Parcel marshalling,
        // which asInterface skips here.
        ICVAIDLServiceCallback proxy = new CVAIDLServiceCallbackProxy(stub.asBinder());
        // Three ints, two strings and an int, an int and a string, and no arguments cover each
        // argument layout the proxy writes.
        proxy.feedbackControllerOTAProgress(1, 2, 3);
        proxy.feedbackControllerOTAErroCode(4, 5, 6);
        proxy.feedbackDeviceInfo("name", "addr", 7);
        proxy.feedbackControllerDeviceVersion(8, "v1");
        proxy.feedbackControllerThreadStarted();
        assertEquals(List.of("otaProgress 1 2 3", "otaError 4 5 6", "device name addr 7",
                "version 8 v1", "threadStarted"), stub.calls);
    }

    @Test
    public void stubRejectsAParcelWithAnotherInterfaceToken() throws Exception {
        RecordingCallback stub = new RecordingCallback();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token is wrong, but two ints still follow, so the token is the only reason left for
        // a refusal.
        data.writeInterfaceToken("some.other.Interface");
        data.writeInt(1);
        data.writeInt(2);
        data.setDataPosition(0);
        try {
            // The rejection reaches the caller in the reply, as across processes.
            stub.transact(1, data, reply, 0);
            // Rewinds the reply so readException reads it from the start.
            reply.setDataPosition(0);
            // readException rethrows the SecurityException that the transaction wrote into the
            // reply instead of throwing it.
            assertThrows(SecurityException.class, reply::readException);
            // The refused call reached no callback method.
            assertEquals(0, stub.calls.size());
        } finally {
            // Parcels come from a shared pool and are returned even when an assertion fails.
            data.recycle();
            reply.recycle();
        }
    }
}
