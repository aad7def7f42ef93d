/*
 * Shows and manages the timers of one or more Bluetooth LED or speaker devices. onCreate reads the
 * device ids, type and minimum firmware version from the intent, picks one device to read from,
 * and calls loadTimers. loadTimers reads that device's timers on a background task and copies them
 * into timerItems, the list the list adapter displays. Adding or editing a timer opens an editor
 * activity that gets all the timers and device ids, and the list is reloaded when the editor
 * returns. Deleting a timer rebuilds the full timer command from the remaining items, sends it to
 * every device, stores the result locally and reloads the list.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerGroup;
import com.Welrerio.LEDBluetoothV2.Data.TimerDataStore;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.adapter.TimerItemAdapter;
import com.Welrerio.LEDBluetoothV2.adapter.TimerSpeakerAdapter;
import com.oblevik.core.BLEPeripheralClient;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;
import smb.bytes.TimeFormatter;

public class TimerListActivity extends SMBActivityBase {

	/**
	 * View references; they are null until initViews binds them.
	 */
	LinearLayout layoutRoot;
	ImageButton btnBack;
	TextView tvTitle, tvDeviceTime;
	Button btnAddTimer;
	ListView listView;

	/**
	 * Gives the anonymous listeners and tasks below a direct reference to the activity.
	 */
	TimerListActivity activity = this;
	/**
	 * Taken from the intent, with 20 as the default. A value of 245 selects the speaker adapter,
	 * menu and encoding. Values 21 and 52 decide whether sun-mode timers are offered.
	 */
	int deviceType;
	/**
	 * Every timer command is sent to all of these ids. Only one of them is read back.
	 */
	String[] deviceUniIds;
	/**
	 * With deviceType 21, a value of 5 or less selects readTimersV3 and buildTimerCommandAlt
	 * instead of the default read and encoding.
	 */
	int minDeviceVersion = 255;
	/**
	 * The device whose timers are read. It is reused for reloads, for the device-time query and
	 * for the local storage lookup.
	 */
	String currentDeviceId = "";
	TimerItemAdapter timerAdapter;
	TimerSpeakerAdapter speakerAdapter;
	/**
	 * The adapter's backing list. showTimers refills this same instance instead of replacing it,
	 * so the adapter keeps seeing the current items. The list is also passed to every editor.
	 */
	ArrayList<TimerDetailItem> timerItems = new ArrayList<TimerDetailItem>();

	/**
	 * Opens TimerEditActivity with request code 1. A null timer means a new timer. Otherwise
	 * EditUniID tells the editor which item in TimerItems to edit.
	 */
	private void startEditor(TimerDetailItem timer) {
		Intent intent = new Intent();

		if (deviceType == 245) {
			intent.setClass(activity, TimerEditActivity.class);
		} else {
			intent.setClass(activity, TimerEditActivity.class);
		}

		// The intent extra needs an ArrayList, so the id array is copied into one.
		intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(this.deviceUniIds)));
		intent.putParcelableArrayListExtra("TimerItems", timerItems);

		if (timer != null) {
			intent.putExtra("EditUniID", timer.uuid);
		}

		intent.putExtra("DeviceType", this.deviceType);
		intent.putExtra("MinDeviceVersion", this.minDeviceVersion);
		asActivity().startActivityForResult(intent, 1);
	}

	/**
	 * Same extras as startEditor plus SunMode. The add menu and the edit branch pass 0 for sunrise
	 * and 1 for sunset.
	 */
	private void startSunModeEditor(TimerDetailItem timer, int sunMode) {
		Intent intent = new Intent(asActivity(), TimerEditChangeSunModeActivity.class);
		intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(this.deviceUniIds)));
		intent.putParcelableArrayListExtra("TimerItems", timerItems);

		if (timer != null) {
			intent.putExtra("EditUniID", timer.uuid);
		}

		intent.putExtra("DeviceType", this.deviceType);
		intent.putExtra("MinDeviceVersion", this.minDeviceVersion);
		intent.putExtra("SunMode", sunMode);

		asActivity().startActivityForResult(intent, 1);
	}

	/**
	 * Same extras as startEditor, but the caller chooses the editor class; here that is the FM or
	 * ring editor used for speaker timers.
	 */
	private void startEditorActivity(TimerDetailItem timer, Class<?> activityClass) {
		Intent intent = new Intent(asActivity(), activityClass);
		intent.putStringArrayListExtra("DeviceUniIDs", new ArrayList<String>(Arrays.asList(this.deviceUniIds)));
		intent.putParcelableArrayListExtra("TimerItems", timerItems);

		if (timer != null) {
			intent.putExtra("EditUniID", timer.uuid);
		}

		intent.putExtra("DeviceType", this.deviceType);
		intent.putExtra("MinDeviceVersion", this.minDeviceVersion);
		asActivity().startActivityForResult(intent, 1);
	}

	/**
	 * Shows a progress dialog and reads timers on a background thread, then updates the list and
	 * the device-time label on the UI thread. checkStorage is true only for the first load from
	 * onCreate. Reloads after editing, deleting or sending pass false.
	 */
	private void loadTimers(final String deviceId, final boolean checkStorage) {
		showProgress(getString(R.string.txt_Loading));

		new AsyncTask<String, Void, OperationResult<TimerGroup>>() {

			@Override
			protected OperationResult<TimerGroup> doInBackground(String... params) {
				String deviceId = params[0];
				BLEPeripheralClient client = BleManager.getInstance().getClient(deviceId);

				OperationResult<TimerGroup> result = null;
				// Old type 21 firmware (version 5 or lower) uses a separate read command. Every
				// other device passes its type and version to readTimers.
				if (deviceType == 21 && minDeviceVersion <= 5) {
					result = BleCommands.readTimersV3(client);
				} else {
					result = BleCommands.readTimers(client, deviceType, minDeviceVersion);
				}

				return result;
			}

			protected void onPostExecute(OperationResult<TimerGroup> result) {
				activity.dismissProgress();

				// 200 is the success code; any other code leads to the retry dialog.
				if (result.getCode() == 200) {
					TimerGroup timerGroup = result.getData();

					LedDeviceInfo dev = BleManager.getInstance().getDeviceInfo(deviceId);
					// Local storage only comes into play when checkStorage is set, device info
					// exists, the mesh name has none of the three prefixes, the type is 21 and the
					// version is below 7. For example, a type 21 device at version 6 named
					// "LEDBlue…" qualifies, and the same device at version 7 shows the device list
					// directly.
					if (checkStorage && dev != null && !dev.getMeshName().startsWith("LEDBLE") && dev != null && !dev.getMeshName().startsWith("LEDShoe") && dev != null
							&& !dev.getMeshName().startsWith("FluxBlue") && dev != null && dev.getType() == 21 && dev.getVersion() < 7) {
						// 灯条、鞋灯、flux只有蓝牙定时，不需要检查存储的定时与设备上定时

						if (timerGroup.items.size() > 0) {
							storeTimers(timerGroup.items);
							showTimers(timerGroup.items);
						} else {
							showTimers(restoreStoredTimers());
						}
					} else {
						showTimers(timerGroup.items);
					}

					// The time reported with the timer read is shown as the device time, so it is
					// refreshed on every successful load.
					String txt = TimeFormatter.formatDateTime(activity, timerGroup.baseTime.getTime());
					tvDeviceTime.setText(txt);
				} else {
					activity.showConfirmDialog(getString(R.string.TIMER_Load_timer_failed), getString(R.string.TIMER_Load_timer_failed_try_again), new smb.android.controls.SMBActivityBase.BooleanListener() {

						@Override
						public void onResult(boolean success) {
							// Confirming retries with the same device and checkStorage flag.
							// Declining closes the screen.
							if (success) {
								loadTimers(deviceId, checkStorage);
							} else {
								activity.finish();
							}
						}
					});
				}

				super.onPostExecute(result);
			}

		}.execute(deviceId);
	}

	/**
	 * For each device id, deletes that device's stored timers and saves the list again. Each
	 * item's name field is set to the device id before saving. The same item objects are
	 * relabelled on every pass, so they end up holding the last id.
	 */
	private void storeTimers(ArrayList<TimerDetailItem> timers) {
		for (String uuid : deviceUniIds) {
			TimerDataStore store = new TimerDataStore(activity);
			store.deleteByDevice(uuid);

			for (TimerDetailItem item : timers) {
				item.name = uuid;
			}

			store.saveAll(timers);
		}
	}

	/**
	 * Copies the current list and removes the chosen timer by equals, then deletes it from storage
	 * by uuid. The device receives the complete remaining list, not a single-item delete.
	 */
	private void deleteTimer(final String[] uniIds, final TimerDetailItem timerToDelete) {
		final ArrayList<TimerDetailItem> remaining = new ArrayList<TimerDetailItem>(this.timerItems);
		remaining.remove(timerToDelete);

		TimerDataStore store = new TimerDataStore(activity);
		store.deleteById(timerToDelete.uuid);
		showProgress(getString(R.string.txt_Loading));

		new AsyncTask<String, Void, Boolean>() {

			protected Boolean doInBackground(String... params) {

				BleManager mgr = BleManager.getInstance();

				// Three encodings: the older one for type 21 at version 5 or lower, the speaker
				// protocol for type 245, and the default for everything else.
				if (deviceType == 21 && minDeviceVersion <= 5) {
					byte[] data = ProtocolCodec.buildTimerCommandAlt(remaining);
					mgr.sendCommand(deviceUniIds, data);
				} else if (deviceType == 245) {
					byte[] data = SpeakerProtocol.buildTimerCommand(remaining);
					mgr.sendCommand(deviceUniIds, data);
				} else {
					byte[] data = ProtocolCodec.buildTimerCommand(remaining);
					mgr.sendCommand(deviceUniIds, data);
				}

				// A fixed one-second pause before returning. doInBackground returns true
				// unconditionally, so onPostExecute always stores the list and reloads it.
				try {
					Thread.sleep(1000);
					// wait
				} catch (InterruptedException e) {

				}

				return true;
			}

			protected void onPostExecute(Boolean success) {
				activity.dismissProgress();

				if (success) {
					storeTimers(remaining);
					// Reloads from the first id without the storage check, so the list shows what
					// the device now reports.
					loadTimers(uniIds[0], false);
				}

				super.onPostExecute(success);
			}

		}.execute();
	}

	/**
	 * Sends a complete timer list to all devices, then stores it and reloads it in the same way as
	 * deleteTimer. Only the type 21 older encoding and the default encoding are chosen here.
	 */
	private void sendTimers(final String[] uniIds, final ArrayList<TimerDetailItem> timers) {
		showProgress(getString(R.string.txt_Loading));

		new AsyncTask<String, Void, Boolean>() {

			protected Boolean doInBackground(String... params) {

				BleManager mgr = BleManager.getInstance();

				if (deviceType == 21 && minDeviceVersion <= 5) {

					byte[] data = ProtocolCodec.buildTimerCommandAlt(timers);
					mgr.sendCommand(deviceUniIds, data);
				} else {

					byte[] data = ProtocolCodec.buildTimerCommand(timers);
					mgr.sendCommand(deviceUniIds, data);

				}

				try {
					Thread.sleep(1000);
					// wait
				} catch (InterruptedException e) {

				}

				return true;
			}

			protected void onPostExecute(Boolean success) {
				activity.dismissProgress();

				if (success) {
					storeTimers(timers);
					loadTimers(uniIds[0], false);
				}

				super.onPostExecute(success);
			}

		}.execute();

	}

	/**
	 * Asks for confirmation and deletes the timer from all devices only when the user agrees.
	 */
	private void confirmDelete(final TimerDetailItem item) {
		showConfirmDialog(getString(R.string.str_Note), getString(R.string.TIMER_Item_Delete_Ask), new BooleanListener() {

			@Override
			public void onResult(boolean ok) {
				if (ok) {
					deleteTimer(deviceUniIds, item);
				}
			}
		});
	}

	/**
	 * Triggered by tapping the time label. If the query does not return 200, the label keeps
	 * showing the loading text.
	 */
	private void loadDeviceTime(final String deviceId) {
		tvDeviceTime.setText(getString(R.string.txt_Loading));

		new AsyncTask<String, Void, OperationResult<Calendar>>() {

			@Override
			protected OperationResult<Calendar> doInBackground(String... params) {
				String deviceId = params[0];
				BLEPeripheralClient client = BleManager.getInstance().getClient(deviceId);
				OperationResult<Calendar> result = BleCommands.queryTime(client);
				return result;
			}

			protected void onPostExecute(OperationResult<Calendar> result) {
				if (result.getCode() == 200) {
					String txt = TimeFormatter.formatDateTime(activity, result.getData().getTime());
					tvDeviceTime.setText(txt);
				}

				super.onPostExecute(result);
			}

		}.execute(deviceId);
	}

	/**
	 * Replaces the list contents and notifies whichever adapter initViews created for this device
	 * type.
	 */
	private void showTimers(ArrayList<TimerDetailItem> items) {
		this.timerItems.clear();
		this.timerItems.addAll(items);

		if (deviceType == 245) {
			this.speakerAdapter.notifyDataSetChanged();
		} else {
			this.timerAdapter.notifyDataSetChanged();
		}

		// At most six timers can be added: with 5 timers the button is visible, and with 6 or more
		// it is hidden.
		if (this.timerItems.size() < 6) {
			this.btnAddTimer.setVisibility(View.VISIBLE);
		} else {
			this.btnAddTimer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Decides whether sunrise and sunset timers can be offered. With several devices, each one
	 * must be type 52, or type 21 at version 7 or higher with a mesh name starting "LEDBlue". With
	 * one device, type 52 qualifies, and type 21 needs a version above 6 plus the same name
	 * prefix.
	 */
	private boolean supportsSunMode() {
		if (this.deviceUniIds.length > 1) {
			for (String uuid : this.deviceUniIds) {
				LedDeviceInfo dev = BleManager.getInstance().getDeviceInfo(uuid);
				if (dev.getType() == 52 || dev.getType() == 21) {
					if (dev.getType() == 21 && (dev.getVersion() < 7 || !dev.getMeshName().startsWith("LEDBlue")))
						return false;// 老的灯具固件版本小于7，不支持日出日落
				} else {
					return false;
				}
			}

			// 设备都支持
			return true;
		} else {
			if (deviceType == 52) {
				return true;
			}

			if (deviceType == 21) {
				LedDeviceInfo dev = BleManager.getInstance().getDeviceInfo(this.deviceUniIds[0]);
				if (dev.getVersion() > 6 && dev.getMeshName().startsWith("LEDBlue")) {
					// 检测只有fw>6
					return true;
				} else {
					return false;
				}
			}

			return false;
		}

	}

	/**
	 * Reads the timers stored for currentDeviceId. If there are any, it sends them to all devices
	 * straight away on the calling thread. It returns the stored list, which may be empty.
	 */
	private ArrayList<TimerDetailItem> restoreStoredTimers() {
		// 从存储中拿定时
		TimerDataStore store = new TimerDataStore(activity);
		ArrayList<TimerDetailItem> storedTimer = store.getTimers(this.currentDeviceId);

		if (storedTimer.size() > 0) {
			// 把存储的定时发出去
			if (deviceType == 21 && minDeviceVersion <= 5) {
				byte[] command = ProtocolCodec.buildTimerCommandAlt(storedTimer);
				BleManager.getInstance().sendCommand(this.deviceUniIds, command);
			} else {
				byte[] command = ProtocolCodec.buildTimerCommand(storedTimer);
				BleManager.getInstance().sendCommand(this.deviceUniIds, command);
			}
		}

		return storedTimer;
	}

	/**
	 * Menu values: 0 is a normal timer, 1 and 2 are sunrise and sunset for lights, and 3 and 4 are
	 * FM and ring for speakers (type 245).
	 */
	private void showAddTimerMenu() {
		ArrayList<NamedValue> menuItems = new ArrayList<NamedValue>();
		menuItems.add(new NamedValue(0, getString(R.string.TIMER_SUN_Title_Normal)));
		if (deviceType == 245) {
			menuItems.add(new NamedValue(3, getString(R.string.sound_timer_paly_fm)));
			menuItems.add(new NamedValue(4, getString(R.string.sound_timer_paly_ring)));
		} else {
			menuItems.add(new NamedValue(1, getString(R.string.TIMER_SUN_Title_Sunrise)));
			menuItems.add(new NamedValue(2, getString(R.string.TIMER_SUN_Title_Sunset)));
		}

		ActionSheet abSheet = new ActionSheet(activity) {

			@Override
			public void onItemSelected(int pos, NamedValue item) {
				// Values 1 and 2 map to sunMode 0 and 1. Values 3 and 4 open the FM and ring
				// editors.
				if (item.value == 0) {
					startEditor(null);
				} else if (item.value == 1) {
					startSunModeEditor(null, 0);
				} else if (item.value == 2) {
					startSunModeEditor(null, 1);
				} else if (item.value == 3) {
					startEditorActivity(null, TimerEditActivityFM.class);
				} else if (item.value == 4) {
					startEditorActivity(null, TimerEditActivityRing.class);
				}
			}
		};

		abSheet.setItems(menuItems);
		abSheet.show(this.layoutRoot);
	}

	/**
	 * Must run after deviceType and minDeviceVersion are read, because the adapter class is chosen
	 * by type and both adapters are built with these values. showTimers later relies on the
	 * matching adapter field being set.
	 */
	public void initViews() {
		layoutRoot = (LinearLayout) findViewById(R.id.activity_timerlist_layoutRoot);
		btnBack = (ImageButton) findViewById(R.id.activity_timerlist_btnBack);
		tvTitle = (TextView) findViewById(R.id.activity_timerlist_tvTitle);
		tvDeviceTime = (TextView) findViewById(R.id.activity_timerlist_tvDeviceTime);
		btnAddTimer = (Button) findViewById(R.id.activity_timerlist_btnAddTimer);

		// init list view
		listView = (ListView) findViewById(R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		// The empty view is shown in place of the list whenever timerItems has no entries.
		listView.setEmptyView(emptyView);
		if (deviceType == 245) {
			this.speakerAdapter = new TimerSpeakerAdapter(
					activity, timerItems, deviceType, minDeviceVersion);
			listView.setAdapter(this.speakerAdapter);
		} else {
			this.timerAdapter = new TimerItemAdapter(
					activity, timerItems, deviceType, minDeviceVersion);
			listView.setAdapter(this.timerAdapter);
		}

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				asActivity().finish();
			}
		});

		btnAddTimer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Speakers always get the add menu. Lights get it only when sun mode is supported;
				// otherwise the normal editor opens directly.
				if (deviceType == 245 || supportsSunMode()) {
					showAddTimerMenu();
				} else {
					startEditor(null);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final TimerDetailItem selected;
				if (deviceType == 245) {
					// The row's timer is fetched from whichever adapter matches the device type.
					selected = speakerAdapter.getTimerItem(position);
				} else {
					selected = timerAdapter.getTimerItem(position);
				}

				ArrayList<NamedValue> menuItems = new ArrayList<NamedValue>();
				menuItems.add(new NamedValue(1, getString(R.string.TIMER_Item_Edit)));
				menuItems.add(new NamedValue(2, getString(R.string.TIMER_Item_Delete)));

				ActionSheet abSheet = new ActionSheet(activity) {

					@Override
					public void onItemSelected(int pos, NamedValue item) {
						if (item.value == 1) {
							// Effect -95 and -94 mark sunrise and sunset timers, which go to the
							// sun-mode editor. reserved2 values 1 and 2 mark FM and ring timers.
							// Anything else opens the normal editor.
							if (selected.effect == -95) {
								activity.startSunModeEditor(selected, 0);
							} else if (selected.effect == -94) {
								activity.startSunModeEditor(selected, 1);
							} else if (selected.reserved2 == 1) {
								startEditorActivity(selected, TimerEditActivityFM.class);
							} else if (selected.reserved2 == 2) {
								startEditorActivity(selected, TimerEditActivityRing.class);
							} else {
								activity.startEditor(selected);
							}
						} else if (item.value == 2) {
							confirmDelete(selected);
						} else if (item.value == 3) {
							if (selected.active) {
								selected.active = false;
							} else {
								selected.active = true;
							}

							timerItems.set(position, selected);
							sendTimers(deviceUniIds, timerItems);
						}
					}
				};

				abSheet.setItems(menuItems);
				abSheet.show(layoutRoot);
			}

		});

		tvDeviceTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadDeviceTime(currentDeviceId);
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the list without the storage check when the result code is 1. requestCode is not
		// examined.
		if (resultCode == 1 && resultCode == 1) {
			// result comes from a timer edit activity
			loadTimers(currentDeviceId, false);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timerlist);

		// Without a DeviceType extra, type 20 is assumed; that value is neither 21, 52 nor 245.
		this.deviceType = getIntent().getIntExtra("DeviceType", 20);

		ArrayList<String> extraIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
		this.deviceUniIds = new String[extraIds.size()];
		this.deviceUniIds = extraIds.toArray(this.deviceUniIds);

		this.minDeviceVersion = getIntent().getIntExtra("MinDeviceVersion", 255);

		// If there is no BleManager instance, the app returns to the device list, clearing the
		// activities above it, and closes this screen.
		if (BleManager.getInstance() == null) {
			Intent intent = new Intent(asActivity(), DeviceListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			asActivity().finish();
		} else {
			initViews();

			// With several devices, the first one that is type 21 with a version below 7 or a name
			// not starting "LEDBlue", or any type other than 21 and 52, becomes the read target.
			// For example, for ids [A type 52, B type 21 v6], B is read.
			if (this.deviceUniIds.length > 1) {
				for (String uuid : this.deviceUniIds) {
					LedDeviceInfo dev = BleManager.getInstance().getDeviceInfo(uuid);
					if (dev.getType() == 52 || dev.getType() == 21) {
						if (dev.getType() == 21 && (dev.getVersion() < 7 || !dev.getMeshName().startsWith("LEDBlue"))) {
							// 老的灯具固件版本小于7，使用本地定时
							this.currentDeviceId = uuid;
							loadTimers(uuid, true);
							return;
						}
					} else {
						// 不需要检查存储的定时与设备上定时
						this.currentDeviceId = uuid;
						loadTimers(uuid, true);
						return;
					}
				}
			}

			// Used for a single device, or when no device matched the loop above.
			this.currentDeviceId = this.deviceUniIds[0];
			loadTimers(this.deviceUniIds[0], true);
		}
	}
}
