/*
 * Client-side Binder proxy that turns each ICVAIDLServiceCallback call into a synchronous
 * transaction on one remote IBinder. Every method follows the same pattern: obtain a request
 * Parcel and a reply Parcel, write the interface token and then the arguments in parameter order,
 * transact under a method-specific code, rethrow any exception the remote side put in the reply,
 * and recycle both parcels in a finally block. The eighteen methods use codes 1 through 18, one
 * each, so the code alone tells the receiver which method was called and how to read the rest. The
 * only state is the binder given to the constructor.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Package-private and final, so it is created only by code in this package and cannot be
 * subclassed.
 */
final class CVAIDLServiceCallbackProxy implements ICVAIDLServiceCallback {
   /**
    * Target of every transact call; only the constructor assigns it.
    */
   private IBinder remote;

   /**
    * The binder is stored unchecked; if it is null, every later method fails with a
    * NullPointerException at transact.
    */
   CVAIDLServiceCallbackProxy(IBinder remote) {
      this.remote = remote;
   }

   /**
    * Hands back the wrapped remote binder, so passing this proxy on through Binder passes the same
    * remote reference.
    */
   @Override
   public final IBinder asBinder() {
      return this.remote;
   }

   /**
    * Code 1; the controller index is written before the connect status, and the receiver must read
    * the two ints in that order.
    */
   @Override
   public final void feedbackConnectStatus(int controllerIndex, int connectStatus) throws RemoteException {
      // Both parcels come from Android's pool and must be recycled exactly once, which the finally
      // block does even when transact or readException throws.
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         // The descriptor token lets the receiving side check that the caller speaks this
         // interface before it reads any arguments.
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(controllerIndex);
         data.writeInt(connectStatus);
         // Flags 0 makes the call two-way, so this thread blocks until the remote side has handled
         // it and filled the reply.
         this.remote.transact(1, data, reply, 0);
         // Rethrows an exception the remote implementation recorded in the reply; a clean reply
         // only has its status header consumed.
         reply.readException();
      } finally {
         // Reply is recycled before data; neither parcel may be used after this point.
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 9 with a single int, the busy status.
    */
   @Override
   public final void feedbackControllerBusyStatus(int busyStatus) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(busyStatus);
         this.remote.transact(9, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 13 with a single int status.
    */
   @Override
   public final void feedbackControllerCombinedKeyUnbind(int status) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(status);
         this.remote.transact(13, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 6; the index int goes before the serial string, matching the parameter order.
    */
   @Override
   public final void feedbackControllerControllerSn(int controllerIndex, String serialNumber) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(controllerIndex);
         data.writeString(serialNumber);
         this.remote.transact(6, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 5; index int, then version string.
    */
   @Override
   public final void feedbackControllerDeviceVersion(int controllerIndex, String version) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(controllerIndex);
         data.writeString(version);
         this.remote.transact(5, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 11; same int-then-string layout as code 5 but a different code, so the receiver tells
    * the two apart only by code.
    */
   @Override
   public final void feedbackControllerDeviceVersionSN(int controllerIndex, String versionSn) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(controllerIndex);
         data.writeString(versionSn);
         this.remote.transact(11, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 17 with three ints in order: controller index, OTA type, error code.
    */
   @Override
   public final void feedbackControllerOTAErroCode(int controllerIndex, int otaType, int errorCode) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(controllerIndex);
         data.writeInt(otaType);
         data.writeInt(errorCode);
         this.remote.transact(17, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 16; same three-int layout as code 17, with progress in the last slot.
    */
   @Override
   public final void feedbackControllerOTAProgress(int controllerIndex, int otaType, int progress) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(controllerIndex);
         data.writeInt(otaType);
         data.writeInt(progress);
         this.remote.transact(16, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 10; controller index, then status code.
    */
   @Override
   public final void feedbackControllerOTAStatusCode(int controllerIndex, int statusCode) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(controllerIndex);
         data.writeInt(statusCode);
         this.remote.transact(10, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 8 with one int status.
    */
   @Override
   public final void feedbackControllerStatus(int status) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(status);
         this.remote.transact(8, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 4 carries no arguments, only the interface token, yet still waits for the reply and
    * checks it for an exception.
    */
   @Override
   public final void feedbackControllerThreadStarted() throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         this.remote.transact(4, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 7 with one int status; same layout as code 13, told apart only by code.
    */
   @Override
   public final void feedbackControllerUnbind(int status) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(status);
         this.remote.transact(7, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 12 with one string and no index.
    */
   @Override
   public final void feedbackControllerUniqueIdentifier(String identifier) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeString(identifier);
         this.remote.transact(12, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 2; two strings and then an int, the only layout here that puts strings first.
    */
   @Override
   public final void feedbackDeviceInfo(String deviceName, String deviceAddress, int deviceType) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeString(deviceName);
         data.writeString(deviceAddress);
         data.writeInt(deviceType);
         this.remote.transact(2, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 3 with a single int.
    */
   @Override
   public final void feedbackMainControllerSerialNumChanged(int serialNum) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(serialNum);
         this.remote.transact(3, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 18 with a single int status.
    */
   @Override
   public final void feedbackOTAComplete(int status) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(status);
         this.remote.transact(18, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 15; error code only, with no controller index or OTA type, unlike code 17.
    */
   @Override
   public final void feedbackStationOTAErroCode(int errorCode) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(errorCode);
         this.remote.transact(15, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }

   /**
    * Code 14; progress only, unlike the three-int layout of code 16.
    */
   @Override
   public final void feedbackStationOTAProgress(int progress) throws RemoteException {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();

      try {
         data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
         data.writeInt(progress);
         this.remote.transact(14, data, reply, 0);
         reply.readException();
      } finally {
         reply.recycle();
         data.recycle();
      }

   }
}
