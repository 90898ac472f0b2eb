package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback the controller service invokes on the client across Binder. Every method can throw
 * RemoteException if the other process dies during the call. The stub maps each method to a fixed
 * transaction code, so changing a signature means changing the stub's reads and the proxy's writes
 * together.
 */
public interface ICVAIDLServiceCallback
  extends IInterface
{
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
   * Takes the same three ints, in the same order, as feedbackControllerOTAProgress.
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
}
