/*
 * Stand-in for a Bluetooth LE logger, which does not exist here, played through Robolectric's
 * Bluetooth shadows (the host's stand-in for Android's Bluetooth). It advertises to the app's LE
 * scan, answers its GATT connection with the logger's service and characteristic, reassembles the
 * command fragments the app writes and notifies the replies back in fragments
 * ([packet id][fragment number, 0x80 on the last][up to 18 bytes]). The commands are answered by
 * the same logic as the TCP stand-in logger, a StandInLogger.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.quaderen.easysense.BtCommunication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.logger.StandInLogger;

public class StandInBleLogger extends BluetoothGattCallback implements StandInLogger.Sink {
    public final StandInLogger logger = new StandInLogger(0, false);
    public final BluetoothDevice device;
    private final BluetoothGattService mService = new BluetoothGattService(
            BtCommunication.NONACK_PACKET_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic mNotified = characteristic();
    private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
    private BluetoothGatt mGatt;
    private int mPacketId = 0;

    /** Turns the host's Bluetooth on, with the app's permissions granted, and makes a logger device. */
    public StandInBleLogger(String name, String address) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        mService.addCharacteristic(characteristic());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            mGatt = gatt;
            shadowOf(gatt).setGattCallback(this);
            shadowOf(gatt).addDiscoverableService(mService);
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
    }

    private static BluetoothGattCharacteristic characteristic() {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BtCommunication.NONACK_PACKET_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(BtCommunication.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Answers the app's LE scan, as the logger's advertisement does. */
    public void advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks())
            scan.onLeScan(device, -50, new byte[0]);
    }

    /** The radio link drops. */
    public void drop() {
        shadowOf(mGatt).notifyDisconnection(device.getAddress());
    }

    /** Each fragment the app writes: a whole command goes to the logger and its reply comes back. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        byte[] fragment = c.getValue();
        if ((fragment[1] & 0x7F) == 0)
            mCommand.reset();
        mCommand.write(fragment, 2, fragment.length - 2);
        if ((fragment[1] & 0x80) != 0) {
            try {
                byte[] reply = logger.reply(mCommand.toByteArray(), this);
                if (reply != null)
                    send(reply);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        BtCommunication.mGattCallback.onCharacteristicWrite(gatt, c, status);
    }

    /** Notifies a payload to the app, fragment by fragment. */
    @Override
    public synchronized void send(byte[] payload) {
        int id = mPacketId++ & 0xFF;
        for (int n = 0, offset = 0; offset < payload.length || n == 0; n++, offset += 18) {
            int end = Math.min(payload.length, offset + 18);
            byte[] fragment = new byte[2 + end - offset];
            fragment[0] = (byte) id;
            fragment[1] = (byte) ((n & 0x7F) | (end == payload.length ? 0x80 : 0));
            System.arraycopy(payload, offset, fragment, 2, end - offset);
            mNotified.setValue(fragment);
            BtCommunication.mGattCallback.onCharacteristicChanged(mGatt, mNotified);
        }
    }

    // The rest of the GATT conversation goes on to the app as it comes.

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BtCommunication.mGattCallback.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BtCommunication.mGattCallback.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BtCommunication.mGattCallback.onDescriptorWrite(gatt, descriptor, status);
    }
}
