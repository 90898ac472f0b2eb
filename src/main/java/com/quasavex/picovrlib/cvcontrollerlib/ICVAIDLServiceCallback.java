/*
 * Defines a callback contract through which a remote service reports controller and station events
 * to a client: connection state, device info, versions, serial numbers, unbinding and OTA progress
 * or errors. The nested Stub is the receiving side. It is a Binder that reads each incoming
 * transaction code, checks the interface descriptor, pulls the arguments from the Parcel in a
 * fixed order and calls the matching abstract method that a subclass implements. asInterface hands
 * a client either the local Stub itself or a CVAIDLServiceCallbackProxy around the remote binder.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICVAIDLServiceCallback
  extends IInterface
{
  /**
   * Arrives as transaction code 1. controllerIndex is read from the Parcel before connectStatus,
   * so the sender must write them in that order.
   */
  public abstract void feedbackConnectStatus(int controllerIndex, int connectStatus)
    throws RemoteException;

  public abstract void feedbackControllerBusyStatus(int busyStatus)
    throws RemoteException;

  public abstract void feedbackControllerCombinedKeyUnbind(int status)
    throws RemoteException;

  public abstract void feedbackControllerControllerSn(int controllerIndex, String serialNumber)
    throws RemoteException;

  public abstract void feedbackControllerDeviceVersion(int controllerIndex, String version)
    throws RemoteException;

  public abstract void feedbackControllerDeviceVersionSN(int controllerIndex, String versionSn)
    throws RemoteException;

  /**
   * Arrives as code 17 with three ints read in the order controllerIndex, type, errorCode.
   */
  public abstract void feedbackControllerOTAErroCode(int controllerIndex, int type, int errorCode)
    throws RemoteException;

  public abstract void feedbackControllerOTAProgress(int controllerIndex, int type, int progress)
    throws RemoteException;

  public abstract void feedbackControllerOTAStatusCode(int controllerIndex, int statusCode)
    throws RemoteException;

  public abstract void feedbackControllerStatus(int status)
    throws RemoteException;

  public abstract void feedbackControllerThreadStarted()
    throws RemoteException;

  public abstract void feedbackControllerUnbind(int status)
    throws RemoteException;

  public abstract void feedbackControllerUniqueIdentifier(String identifier)
    throws RemoteException;

  /**
   * Arrives as code 2: two strings, name then address, followed by an int type.
   */
  public abstract void feedbackDeviceInfo(String name, String address, int type)
    throws RemoteException;

  public abstract void feedbackMainControllerSerialNumChanged(int serialNum)
    throws RemoteException;

  public abstract void feedbackOTAComplete(int status)
    throws RemoteException;

  public abstract void feedbackStationOTAErroCode(int errorCode)
    throws RemoteException;

  public abstract void feedbackStationOTAProgress(int progress)
    throws RemoteException;

  /**
   * Subclasses supply the feedback methods. Incoming binder calls reach them through onTransact on
   * whatever thread Binder dispatches on.
   */
  public static abstract class Stub extends Binder
    implements ICVAIDLServiceCallback
  {
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface find this object in the same process.
      // Without it, asInterface would always build a proxy even for a local stub.
      attachInterface(this, "com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
    }

    public static ICVAIDLServiceCallback asInterface(IBinder binder)
    {
      // A null binder yields null rather than a proxy, so callers must check the result.
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
      // The instanceof test guards against an unrelated IInterface registered under the same
      // descriptor.
      if ((localInterface != null) && ((localInterface instanceof ICVAIDLServiceCallback)))
        return (ICVAIDLServiceCallback)localInterface;
      // No matching local object means the binder lives in another process, so calls must go
      // through the proxy.
      return new CVAIDLServiceCallbackProxy(binder);
    }

    @Override
    public IBinder asBinder()
    {
      // The stub is itself the Binder, so it returns itself.
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Codes 1 to 18 each map to exactly one method. The numbering follows neither the
      // declaration order nor the names, and it must match the codes the sender uses.
      switch (code)
      {
      case 1:
        // enforceInterface checks the descriptor token the caller wrote at the start of the
        // Parcel. It throws a SecurityException on a mismatch, before any argument is read.
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        // Java evaluates arguments left to right, so the first readInt becomes controllerIndex.
        // Reordering these reads would silently swap the values.
        feedbackConnectStatus(data.readInt(), data.readInt());
        // None of these methods returns a value, so the reply holds only the no-exception header
        // that the caller reads back.
        reply.writeNoException();
        break;
      case 2:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        // Both strings are read before the int, matching the name, address, type order of the
        // declaration.
        feedbackDeviceInfo(data.readString(), data.readString(), data.readInt());
        reply.writeNoException();
        break;
      case 3:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackMainControllerSerialNumChanged(data.readInt());
        reply.writeNoException();
        break;
      case 4:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        // There are no arguments here, so only the descriptor check runs before the call.
        feedbackControllerThreadStarted();
        reply.writeNoException();
        break;
      case 5:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerDeviceVersion(data.readInt(), data.readString());
        reply.writeNoException();
        break;
      case 6:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerControllerSn(data.readInt(), data.readString());
        reply.writeNoException();
        break;
      case 7:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerUnbind(data.readInt());
        reply.writeNoException();
        break;
      case 8:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerStatus(data.readInt());
        reply.writeNoException();
        break;
      case 9:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerBusyStatus(data.readInt());
        reply.writeNoException();
        break;
      case 10:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerOTAStatusCode(data.readInt(), data.readInt());
        reply.writeNoException();
        break;
      case 11:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerDeviceVersionSN(data.readInt(), data.readString());
        reply.writeNoException();
        break;
      case 12:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerUniqueIdentifier(data.readString());
        reply.writeNoException();
        break;
      case 13:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerCombinedKeyUnbind(data.readInt());
        reply.writeNoException();
        break;
      case 14:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackStationOTAProgress(data.readInt());
        reply.writeNoException();
        break;
      case 15:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackStationOTAErroCode(data.readInt());
        reply.writeNoException();
        break;
      case 16:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        // Reads controllerIndex, type and progress in that order. Code 17 below has the same
        // layout for the error code.
        feedbackControllerOTAProgress(data.readInt(), data.readInt(), data.readInt());
        reply.writeNoException();
        break;
      case 17:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackControllerOTAErroCode(data.readInt(), data.readInt(), data.readInt());
        reply.writeNoException();
        break;
      case 18:
        data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        feedbackOTAComplete(data.readInt());
        reply.writeNoException();
        break;
      // INTERFACE_TRANSACTION is Binder's standard query for the descriptor. It skips
      // enforceInterface because the caller may not yet know the descriptor.
      case INTERFACE_TRANSACTION:
        // report the descriptor
        reply.writeString("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        break;
      default:
        // Unknown codes go to Binder's default handling, and its result is returned.
        return super.onTransact(code, data, reply, flags);
      }
      // True tells Binder the code was handled.
      return true;
    }
  }
}
