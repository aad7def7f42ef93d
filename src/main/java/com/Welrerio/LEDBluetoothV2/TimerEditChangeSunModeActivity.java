/*
 * Edits one sunrise or sunset dimming timer for a set of BLE devices, then sends the whole timer
 * list back to them. onCreate reads the device ids, version, timer list and mode from the Intent,
 * and either picks the item to edit by id or builds a new default one. If BleManager has no
 * instance, it returns to the device list instead of showing the screen. Three seek bars hold the
 * duration in minutes and the start and end brightness, and their listeners write into editItem.
 * The time and weekday pickers change editItem and redraw it through refreshDisplay. Save runs the
 * send and sync on a background task.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Common.DeviceUtil;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.MultiItemPicker;
import com.Welrerio.LEDBluetoothV2.UserControl.TimePickerDialog;
import com.Welrerio.LEDBluetoothV2.View.TimeLineChangeView;
import com.easyinno.meshblelight.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import smb.android.controls.SMBActivityBase;
import smb.bytes.ByteUtils;
import smb.bytes.TimeFormatter;

public class TimerEditChangeSunModeActivity extends SMBActivityBase
{
	//region Views

	private LinearLayout layoutRoot;			// 主Layout

	private TimeLineChangeView timeLineView;	// 时间线
	private Button btnCancel;					// 取消
	private Button btnSave;						// 保存
	private ImageButton btnWeekInfo;			// 按周选择日期
	private ImageButton btnTime;				// 选择时间
	private TextView tvTitle;					// 标题
	private TextView tvTime;					// 时分
	private TextView tvDayInfo;					// 日期
	private TextView tvDuration;				// 总时长
	private TextView tvDurationInfo;			// 总时长 起始结束时间信息
	private TextView tvStartLight;				// 起始亮度
	private TextView tvEndLight;				// 结束亮度

	private SeekBar durationSeekBar;			// 总时长
	private SeekBar startLightSeekBar;			// 起始亮度
	private SeekBar endLightSeekBar;			// 结束亮度

	//endregion

	//region Members

	private int deviceType;									// 设备类型
	private String[] deviceUniIds;							// 设备列表
	/**
	 * Replaced by the Intent extra in onCreate; saveTimers uses it with deviceType to pick the
	 * command format.
	 */
	private int minDeviceVersion = 0xFF;					// 设备最小版本
	private ArrayList<TimerDetailItem> timerItems;			// 定时列表
	private TimerDetailItem editItem;						// 当前编辑项
	/**
	 * Lets anonymous listeners and the AsyncTask reach the activity, where `this` would be the
	 * inner object.
	 */
	private TimerEditChangeSunModeActivity self = this;
	/**
	 * True only when onCreate built a fresh item; saveTimers then appends it, while an existing
	 * item is already inside timerItems.
	 */
	private boolean isNewItem = false;
	/**
	 * 0 selects sunrise (brightness rises); any other value selects sunset (brightness falls).
	 */
	private int sunMode = 0;
	//endregion

	//region Init

	private TimerDetailItem findItemByUniId(ArrayList<TimerDetailItem> items, String uniID)
	{
		TimerDetailItem result = null;
		// A null id returns null without scanning; otherwise the first case-insensitive uuid match
		// wins.
		if (uniID != null)
		{
			for (TimerDetailItem item : items)
			{
				if (item.uuid.equalsIgnoreCase(uniID))
				{
					// 根据UniID找到当前编辑项
					result = item;
					break;
				}
			}
		}
		return result;
	}

	public void bindViews()
	{
		layoutRoot = (LinearLayout) findViewById(R.id.activity_timer_edit_sunmode_layoutRoot);

		timeLineView = (TimeLineChangeView) findViewById(R.id.activity_timer_edit_sunmode_timeLineView1);

		btnCancel = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnCancel);
		btnSave = (Button) findViewById(R.id.activity_timer_edit_sunmode_btnSave);
		btnWeekInfo = (ImageButton) findViewById(R.id.activity_timer_edit_sunmode_btnWeekInfo);
		btnTime = (ImageButton) findViewById(R.id.activity_timer_edit_sunmode_btnTime);
		tvTitle = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTitle);
		tvTime = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvTime);
		tvDayInfo = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDayInfo);
		tvDuration = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDuration);
		tvDurationInfo = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvDurationInfo);
		tvStartLight = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvStartLight);
		tvEndLight = (TextView) findViewById(R.id.activity_timer_edit_sunmode_tvEndLight);

		durationSeekBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarDuration);
		startLightSeekBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarStartLight);
		endLightSeekBar = (SeekBar) findViewById(R.id.activity_timer_edit_sunmode_seekBarEndLight);

		btnTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTimePicker();
			}
		});

		btnWeekInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWeekdayPicker();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.finish();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.saveTimers(deviceUniIds);
			}
		});

		durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Zero minutes is not allowed; setProgress(1) re-enters this listener with
				// progress 1.
				if (seekBar.getProgress() == 0) {
					seekBar.setProgress(1);
				}
				// Progress is in minutes and formatDuration takes seconds, e.g. 30 becomes 1800.
				tvDuration.setText(DeviceUtil.formatDuration(seekBar.getProgress() * 60, self));

				// Programmatic changes from setSliderValues skip the redraw; onCreate redraws once
				// through refreshDisplay afterwards.
				if (fromUser) {
					updateDurationText();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.getProgress() == 0) {
					seekBar.setProgress(1);
				}
				// Duration reaches editItem only when the drag ends, stored as a byte.
				editItem.speed = (byte)seekBar.getProgress();
			}
		});

		startLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is treated as 0–255 and shown as an integer percent, e.g. 128 * 100 /
				// 255 = 50%.
				tvStartLight.setText(String.valueOf(seekBar.getProgress() * 100 / 255) + "%");
				int endLight = endLightSeekBar.getProgress();
				// Sunrise keeps start at least 13 below end: start is capped at 243, and end is
				// pushed up, e.g. start 200 with end 205 moves end to 213. That setProgress fires
				// the end listener, which updates editItem.green.
				if (sunMode == 0) {
					if (seekBar.getProgress() > 243) {
						seekBar.setProgress(243);
					}

					if (endLight - seekBar.getProgress() < 13) {
						endLightSeekBar.setProgress(seekBar.getProgress() + 13);
					}
				}else{
					if (seekBar.getProgress() < 13) {
						seekBar.setProgress(13);
					}

					if (seekBar.getProgress() - endLight < 13) {
						endLightSeekBar.setProgress(seekBar.getProgress() - 13);
					}
				}
				// red carries the start brightness; values above 127 wrap negative in the byte and
				// are read back with & 0xFF.
				editItem.red = (byte)seekBar.getProgress();

				if (fromUser) {
					updateDurationText();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		endLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvEndLight.setText(String.valueOf(seekBar.getProgress() * 100 / 255) + "%");
				int startLight = startLightSeekBar.getProgress();
				// Sunrise floors end at 13 and pulls start down to end − 13 when the gap is under
				// 13, so start stays below end.
				if (sunMode == 0) {
					if (seekBar.getProgress() < 13) {
						seekBar.setProgress(13);
					}

					if (seekBar.getProgress() - startLight < 13) {
						startLightSeekBar.setProgress(seekBar.getProgress() - 13);
					}
				}else{
					// Sunset caps end at 243 and pushes start up to end + 13 when the gap is under
					// 13.
					if (seekBar.getProgress() > 243) {
						seekBar.setProgress(243);
					}

					if (startLight - seekBar.getProgress() < 13) {
						startLightSeekBar.setProgress(seekBar.getProgress() + 13);
					}
				}
				// green carries the end brightness.
				editItem.green = (byte)seekBar.getProgress();
				if (fromUser) {
					updateDurationText();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_edit_change_sunmode);

		// region 初始化Extra

		Intent intent = getIntent();

		// 0x14 is used when the caller gives no device type.
		deviceType = intent.getIntExtra("DeviceType", 0x14);
		sunMode = intent.getIntExtra("SunMode",0);
		// The device id list must be present; it is copied into a String array for the BLE calls.
		ArrayList<String> listDevice = intent.getStringArrayListExtra("DeviceUniIDs");
		deviceUniIds = new String[listDevice.size()];
		deviceUniIds = listDevice.toArray(deviceUniIds);
		minDeviceVersion = intent.getIntExtra("MinDeviceVersion", 255);
		timerItems = intent.getParcelableArrayListExtra("TimerItems");
		String editUniID = intent.getStringExtra("EditUniID");
		// The result is a reference into timerItems, so slider and picker edits change that list
		// entry directly.
		editItem = findItemByUniId(timerItems, editUniID);

		// endregion

		if ((editUniID == null) || (editItem == null))
		{
			// 创建模式
			editItem = TimerDetailItem.createInMinutes(0x02);
			if(sunMode == 0) {
				editItem.effect = -95;
				editItem.setTimeWithRepeat(6, 30);
				editItem.red = 0;
				editItem.green = (byte)0xFF;
			}else{
				editItem.effect = -94;
				editItem.setTimeWithRepeat(17, 30);
				editItem.red = (byte)0xFF;
				editItem.green = 0;
			}
			// New items default to a 30-minute ramp.
			editItem.speed = 30;
			editItem.setEnabled(true);
			isNewItem = true;
		}

		// Without a BLE manager the views are never bound; the device list is brought back with
		// CLEAR_TOP and this screen closes.
		if (BleManager.getInstance() == null)
		{
			Intent listIntent = new Intent(asActivity(), DeviceListActivity.class);
			listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(listIntent);
			asActivity().finish();
		}
		else
		{
			// Must run before the slider setup below, which uses the bound views and listeners.
			bindViews();

			// region 初始化数据
			setSliderValues(editItem.speed, editItem.red, editItem.green, editItem.blue);

			// The sliders are set first (their listeners clamp with fromUser false), then the text
			// and timeline are drawn once.
			refreshDisplay(editItem);

			if(sunMode == 0) {
				tvTitle.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunrise));
			}else{
				tvTitle.setText(getString(R.string.TIMER_EditTitle) + " - " + getString(R.string.TIMER_SUN_Sunset));
			}

			//endregion
		}
	}

	//endregion

	//region Logic

	private void setSliderValues(byte durationMinutes, byte startLight, byte endLight, byte blue)
	{
		// Masking turns signed bytes back into 0–255, so 0xFF gives 255 rather than -1.
		int startProgress = (startLight & 0xFF);
		int endProgress = (endLight & 0xFF);
		durationSeekBar.setProgress(durationMinutes);
		startLightSeekBar.setProgress(startProgress);
		endLightSeekBar.setProgress(endProgress);
		tvDuration.setText(DeviceUtil.formatDuration(durationMinutes * 60, this.self));
		tvStartLight.setText(String.valueOf(startProgress * 100 / 255) + "%");
		tvEndLight.setText(String.valueOf(endProgress * 100 / 255) + "%");
	}

	private void refreshDisplay(TimerDetailItem editItem)
	{
		// Pads date parts to two digits, e.g. month 3 shows as 03.
		DecimalFormat format = new DecimalFormat("00");

		tvTime.setText(TimeFormatter.formatTime(this.self, editItem.hour, editItem.minute));

		boolean[] days = editItem.getRepeatDays();

		// With no repeat days, a fixed date is shown, with the stored year offset from 2000.
		if (TimerDetailItem.isNoneSelected(days))
		{
			// 显示为固定日期
			tvDayInfo.setText(format.format(editItem.year + 2000) + "-" +
					format.format(editItem.month) + "-" +
					format.format(editItem.day));
		}
		else
		{
			if (TimerDetailItem.isAllSelected(days))
			{
				// 显示为“每天”
				tvDayInfo.setText(getString(R.string.TIMER_Every_Day));
			}
			else
			{
				// 显示重复星期
				String info = "";
				// Index 0 is Monday through 6 Sunday. Selected days stay plain, unselected ones
				// are grayed, and the whole string is parsed as HTML.
				for (int i = 0; i < days.length; i++)
				{
					boolean marked = days[i];
					String dayName = "";
					if (i == 0x00)
					{
						dayName = getString(R.string.TIMER_Mo) + " ";
					}
					else if (i == 0x01)
					{
						dayName = getString(R.string.TIMER_Tu) + " ";
					}
					else if (i == 0x02)
					{
						dayName = getString(R.string.TIMER_We) + " ";
					}
					else if (i == 0x03)
					{
						dayName = getString(R.string.TIMER_Th) + " ";
					}
					else if (i == 0x04)
					{
						dayName = getString(R.string.TIMER_Fr) + " ";
					}
					else if (i == 0x05)
					{
						dayName = getString(R.string.TIMER_Sa) + " ";
					}
					else if (i == 0x06)
					{
						dayName = getString(R.string.TIMER_Su) + " ";
					}

					if (marked)
					{
						info += dayName;
					}
					else
					{
						info += grayHtml(dayName);
					}
				}
				tvDayInfo.setText(Html.fromHtml(info));
			}
		}

		// Runs on every refresh so the timeline and start/end text follow time changes.
		updateDurationText();
	}

	private void saveTimers(final String[] deviceUniIDs)
	{
		// A copy is sent; an edited existing item is already in the list because editItem
		// references it.
		final ArrayList<TimerDetailItem> items = new ArrayList<TimerDetailItem>(timerItems);
		if (isNewItem) {
			items.add(editItem);
		}
		// The progress dialog stays until onPostExecute dismisses it.
		showProgress(getString(R.string.txt_Loading));
		new AsyncTask<String, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(String... params)
			{
				BleManager mgr = BleManager.getInstance();
				// Type 21 devices at version 5 or lower get the alternate command builder and the
				// alternate sync.
				if(deviceType == 21 && minDeviceVersion <= 5) {
					// 类型21且版本不高于5的设备使用另一种格式下发定时器
					byte[] commandBytes = ProtocolCodec.buildTimerCommandAlt(items);
					LogUtil.logDebug("Set Time:" + ByteUtils.bytesToHex(commandBytes));

					// Waits 500 ms after sending before asking the devices to sync their timers;
					// interruptions are ignored.
					mgr.sendCommand(deviceUniIDs, commandBytes);
					try {
						// 等待定时器下发
						Thread.sleep(500);
					} catch (InterruptedException ex) {
					}
					BleCommands.syncTimersAlt(deviceUniIDs);
				}else{
					// 其他设备下发定时器
					byte[] commandBytes = ProtocolCodec.buildTimerCommand(items);
					LogUtil.logDebug("Set Time:" + ByteUtils.bytesToHex(commandBytes));

					mgr.sendCommand(deviceUniIDs, commandBytes);
					try {
						// 等待定时器下发
						Thread.sleep(500);
					} catch (InterruptedException ex) {
					}
					BleCommands.syncTimers(deviceUniIDs);
				}

				// A further second is allowed for status to settle before returning.
				try {
					// 等待状态同步
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
				}

				// The result is always true, so the screen always returns result 0x01 and closes.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				self.dismissProgress();
				if (result)
				{
					self.setResult(0x01);
					self.finish();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Maps 1–7 to Monday–Sunday; any other value gives an empty string.
	 */
	private String getWeekdayName(int weekday)
	{
		String result = "";
		switch (weekday)
		{
			case 1:
				result = getString(R.string.TIMER_Monday);
				break;
			case 2:
				result = getString(R.string.TIMER_Tuesday);
				break;
			case 3:
				result = getString(R.string.TIMER_Wednesday);
				break;
			case 4:
				result = getString(R.string.TIMER_Thursday);
				break;
			case 5:
				result = getString(R.string.TIMER_Friday);
				break;
			case 6:
				result = getString(R.string.TIMER_Saturday);
				break;
			case 7:
				result = getString(R.string.TIMER_Sunday);
				break;
		}
		return result;
	}

	/**
	 * The gray font tag only works because the text is passed through Html.fromHtml.
	 */
	private String grayHtml(String string) { return "<font color=\"#505050\">" + string + "</font>"; }

	//endregion

	//region Show Pickers

	private void showTimePicker()
	{
		TimePickerDialog dialog = new TimePickerDialog(this.asActivity())
		{
			@Override
			public void onTimeSelected(int hour, int minute)
			{
				// The new time is stored, then the date text and timeline are redrawn.
				editItem.setTimeWithRepeat(hour, minute);

				refreshDisplay(editItem);
			}
		};
		dialog.setTime(editItem.hour, editItem.minute);
		dialog.show(layoutRoot, Gravity.CENTER, 0, 0);
	}

	private void showWeekdayPicker()
	{
		ArrayList<NamedValue> weekdays = new ArrayList<NamedValue>();

		boolean[] days = editItem.getRepeatDays();
		// Values run 1–7 and flags come from days[day − 1], so the callback can map selections
		// back to array indexes.
		for (int day = 1; day <= 7; day++)
		{
			NamedValue item = new NamedValue(day, getWeekdayName(day));
			item.setFlag(days[day - 1]);
			weekdays.add(item);
		}

		MultiItemPicker picker = new MultiItemPicker(this.asActivity())
		{
			@Override
			public void onItemsSelected(ArrayList<NamedValue> items)
			{
				int hour = editItem.hour;
				int minute = editItem.minute;

				// Days are rebuilt from only the returned items; an empty selection leaves all
				// false, which refreshDisplay shows as a fixed date.
				boolean[] days = new boolean[7];
				for (NamedValue day : items)
				{
					days[day.value - 1] = true;
				}

				// Hour and minute are kept; only the repeat days change.
				editItem.setTime(hour, minute, days);

				refreshDisplay(editItem);
			}
		};
		picker.setTitle(getString(R.string.TIMER_EditRepeat));

		picker.setItems(weekdays);

		picker.show(layoutRoot, Gravity.CENTER, 0, 0);
	}

	/**
	 * 刷新时间线以及起始、结束时间文本
	 */
	private void updateDurationText() {
		int duration = durationSeekBar.getProgress();
		int startLight = startLightSeekBar.getProgress();
		int endLight = endLightSeekBar.getProgress();
		// The timeline gets raw 0–255 brightness, the duration in minutes and the start time.
		timeLineView.updateTimeLine(startLight, endLight, duration, editItem.hour, editItem.minute);

		// Today's date at the timer's hour and minute, with seconds zeroed.
		Calendar baseCalendar = Calendar.getInstance();
		baseCalendar.set(Calendar.HOUR_OF_DAY, editItem.hour);
		baseCalendar.set(Calendar.MINUTE, editItem.minute);
		baseCalendar.set(Calendar.SECOND, 0);

		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTimeInMillis(baseCalendar.getTimeInMillis());
		// End time is the start plus the duration, e.g. 06:30 + 30 minutes gives 07:00:00;
		// Calendar rolls past midnight.
		endCalendar.add(Calendar.SECOND, duration * 60);

		SimpleDateFormat shortFormat = new SimpleDateFormat("HH:mm");
		SimpleDateFormat longFormat = new SimpleDateFormat("HH:mm:ss");

		String timeFormat = getString(R.string.TIMER_SUN_FromTo);
		// The localized template's placeholders are filled as short start time and long end time.
		timeFormat = timeFormat.replace("{StartTime}", shortFormat.format(baseCalendar.getTime()));
		timeFormat = timeFormat.replace("{EndTime}", longFormat.format(endCalendar.getTime()));
		tvDurationInfo.setText(timeFormat);
	}

	//endregion
}
