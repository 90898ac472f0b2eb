package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a BLE controller (a device), on Robolectric's Bluetooth shadows. It appears in
 * the LE scans running now with its name, offers its GATT services (kind 1: 0000ffe0, kind 2:
 * 0000fff0, each with fff1 notify and fff2 write, plus the OAD service with identify and block),
 * connects, sends the packets a run gives it as notifications on fff1 (or on another of its
 * characteristics), and drops the link. It answers no command by itself.
 */
public class ControllerStandIn {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic rx;
    private BluetoothGatt gatt;

    public ControllerStandIn(String name, String address, int kind) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService main = service(kind == 1 ? "0000ffe0-0000-1000-8000-00805f9b34fb"
                : "0000fff0-0000-1000-8000-00805f9b34fb");
        rx = characteristic(main, "0000fff1-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(main, "0000fff2-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService oad = service("f000ffc0-0451-4000-b000-000000000000");
        characteristic(oad, "f000ffc1-0451-4000-b000-000000000000",
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(oad, "f000ffc2-0451-4000-b000-000000000000",
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Advertises to the running LE scans; if a scanner opened a GATT client to this device, offers
     * the services there and connects. Returns whether it connected.
     */
    public boolean appear() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -40, new byte[0]);
        }
        List<BluetoothGatt> opened = shadowOf(device).getBluetoothGatts();
        if (opened.isEmpty()) {
            return false;
        }
        gatt = opened.get(opened.size() - 1);
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        return true;
    }

    /** Sends a notification on fff1. */
    public void send(byte[] packet) {
        send(rx, packet);
    }

    /** Sends a notification on one of its characteristics. */
    public void send(BluetoothGattCharacteristic characteristic, byte[] packet) {
        characteristic.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** The last bytes the service wrote to a characteristic or descriptor of this device. */
    public byte[] lastWritten() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
