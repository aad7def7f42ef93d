/*
 * For each LED device in the first collection passed to execute, this task picks a client type
 * from the mesh name, connects with retries, queries the device state, lets the subclass build a
 * payload from that state and writes it. The client and request fields hold whatever the worker is
 * using at that moment. lock guards their replacement so that cancelTask, run from another thread,
 * can close them.
 */
package com.Welrerio.LEDBluetoothV2.task;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtil;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.oblevik.core.BLECommandRequest;
import com.oblevik.core.BLEPeripheralClient;
import com.oblevik.core.BLEPeripheralClientTimer;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BleConnectTask extends AsyncTask {

	Context context;
	BluetoothAdapter bluetoothAdapter;
	BLEPeripheralClient client;
	BLECommandRequest request;
	Lock lock =new ReentrantLock();

	public BleConnectTask(Context context) {
		this.context = context;
		final BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
	}




	public void cancelTask() {
        // cancel(true) sets the flag that operateAll and connect poll and interrupts the worker,
        // and then the client and request in use are closed as well.
        this.cancel(true);
		lock.lock();
		if(this.client!=null){
			this.client.close();
		}
		if(this.request!=null){
			this.request.Close();
		}
		lock.unlock();
	}

	/**
	 * Returns the bytes to write for this device given its state, and a null return skips the
	 * write.
	 */
	public abstract byte[] buildData(LedDeviceInfo deviceInfo,DeviceStateInfoBase stateInfo);

	private void operateDevice(LedDeviceInfo deviceInfo) {
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceInfo.getMac());
        if (device != null) {
            String meshName = deviceInfo.getMeshName();
 			lock.lock();
			// The client type follows the mesh name: no name or an unsupported name gives a timer
			// client, and a name starting with LEDBLE, LEDSpeaker or LEDShoe gives a client built
			// with true, so LEDShoe-2 takes that branch. Any other name gives a client built with
			// false.
			if(meshName==null){
				client=new BLEPeripheralClientTimer(device);
			}else {
				boolean isUnsupported = DeviceUtil.isUnsupportedDevice(meshName);
				if (isUnsupported) {
					client=new BLEPeripheralClientTimer(device);
				} else if (meshName.startsWith("LEDBLE") || meshName.startsWith("LEDSpeaker") || meshName.startsWith("LEDShoe")) {
					client = new BLEPeripheralClient(device, true);
				} else {
					client = new BLEPeripheralClient(device, false);
				}
			}
			lock.unlock();
            // Connecting happens outside the lock, so cancelTask can take the lock and close the
            // client while the connect is still running.
            boolean result = connect(client);
            if (result) {
				OperationResult<DeviceStateInfoBase> stateInfo = requestState(client, 2000);
				if (stateInfo.getCode() == 200) {
					byte[] data = buildData(deviceInfo,stateInfo.getData());
					if (data != null) {
						try {
							// Short pauses surround the write, and an interrupt from cancel(true)
							// is swallowed, so the write still goes out.
							Thread.sleep(60);
						} catch (InterruptedException e) {
						}
						client.sendData(data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						try {
							Thread.sleep(60);
						} catch (InterruptedException e) {
						}
					}
				} else {
					LogUtil.logDebug("BLEDeviceOperateTask operateDevice：读取返回数据失败：" + deviceInfo.getUuid() + " msg:" + stateInfo.getMessage());
				}
            } else {
				LogUtil.logDebug("BLEDeviceOperateTask operateDevice：无法连接设备：" + deviceInfo.getUuid());
            }
            client.close();
        }
    }

    /**
     * The request is published under the lock so cancelTask can close it, and the finally block
     * closes it on every path, including the early returns. A null parse result stores the message
     * "Response empty" with no data, and an exception stores its own message instead.
     */
    public OperationResult<DeviceStateInfoBase> requestState(BLEPeripheralClient client, int timeoutMS) {
        OperationResult<DeviceStateInfoBase> responseResult = new OperationResult<>();
		lock.lock();
		request = new BLECommandRequest(client);
		lock.unlock();
        try {
            byte[] command= ProtocolCodec.buildStatusQuery();
            byte[] stateCode = request.startRequest(command, timeoutMS);
            DeviceStateInfoBase stateInfo = ProtocolCodec.parseDeviceState(stateCode);
            if (stateInfo == null) {
                responseResult.setMessage("Response empty");
                return responseResult;
            }
            responseResult.setData(stateInfo);
        } catch (Exception e) {
            responseResult.setMessage(e.getMessage());
            return responseResult;
        } finally {
			request.Close();
        }

        return responseResult;
    }

	/**
	 * Only params[0] is used, and cancellation is checked between devices, so this check does not
	 * skip a device that is already being handled.
	 */
	protected Void operateAll(Collection<LedDeviceInfo>... params) {
		for (LedDeviceInfo deviceInfo : params[0]) {
			if (this.isCancelled()) {
				break;
			}
			LogUtil.logDebug("BLEDeviceOperateTask Operate:" + deviceInfo.getMac() + " Name:" + deviceInfo.getUuid());
			operateDevice(deviceInfo);
		}
		return null;
	}



	@Override
	protected Object doInBackground(Object[] params) {
		return operateAll((Collection<LedDeviceInfo>[]) params);
	}

	/**
	 * Returns true at once when the data service is already connected, and otherwise makes up to
	 * four ConnectSynch attempts with a 5000 ms timeout each. The loop stops on success, on
	 * cancellation, on an exception, or when an attempt that left no GATT connection took more
	 * than 5000 ms, while a GATT connection without the service is always retried. For example, a
	 * failure after 1200 ms with no GATT connection retries, and one after 5100 ms gives up.
	 */
	public boolean connect(BLEPeripheralClient client) {
		boolean isConnected = false;
		if (client == null) {
			return isConnected;
		}
		if (!client.isConnectedDataService()) {
			for (int i = 0; i < 4; i++) {
				try {
					Date d = new Date();
					if (isCancelled()) {
						LogUtil.logDebug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----cancal");
						break;
					}
					LogUtil.logDebug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----start");
					boolean connectResult = client.ConnectSynch(context, 5000);
					LogUtil.logDebug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----end:" + connectResult);
					if (connectResult) {
						isConnected = true;
						break;
					} else {
						if (client.getIsConnectedGatt()) {
							LogUtil.logDebug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----connected but can not found server continue");
						} else {
							LogUtil.logDebug("ConnectionManager ConnectDeviceByUniIDSyna(i=" + i + ")  ----can not connect continue");
							// give up when the failed attempt already took longer than the connect timeout
							Date d2 = new Date();
							if ((d2.getTime() - d.getTime()) > 5000) {
								break;
							}
							continue;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
		} else {
			isConnected = true;
		}
		return isConnected;
	}
}
