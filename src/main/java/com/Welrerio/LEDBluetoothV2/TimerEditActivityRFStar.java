/*
 * Lets the user create or edit one on/off timer of type CDTimer and writes the whole timer list to
 * each selected Bluetooth device. onCreate finds the timer to edit by ID or creates one due two
 * minutes ahead. The time picker, repeat checkbox and power switch all change that shared timer
 * and call showTimer to refresh. Saving writes the list device by device through each device's
 * timer client. Only if every write succeeds is the list stored locally per device and the screen
 * closed with result 1; otherwise the user is offered a retry.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.UserControl.TimePickerDialog;
import com.Welrerio.LEDBluetoothV2.View.MySwitch;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.easyinno.meshblelight.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;

@SuppressWarnings("unchecked")
public class TimerEditActivityRFStar extends SMBActivityBase {

	TimerEditActivityRFStar activity = this;
	String[] deviceUniIDs;
	int deviceType;

	/**
	 * Timers from the intent; an edited timer is one of these objects, so only a new one needs
	 * appending on save.
	 */
	ArrayList<CDTimer> timers;
	boolean isNewTimer = false;
	
	CDTimer timer;
	
	LinearLayout rootLayout;
	Button cancelButton;
	Button saveButton;
	TextView titleText;
	TextView timeText;
	ImageButton timeButton;
	TextView dayInfoText;
	CheckBox repeatCheckBox;
	TextView powerInfoText;
	MySwitch powerSwitch;

    /**
     * Matches getUniID ignoring case; a null ID or no match gives null, which onCreate treats as a
     * new timer.
     */
    private CDTimer findTimer(ArrayList<CDTimer> timers, String uniIDForEdit) {
        if (uniIDForEdit != null) {
            for (CDTimer cdTimer : timers) {
                if (cdTimer.getUniID().equalsIgnoreCase(uniIDForEdit)) {
                    return cdTimer;
                }
            }
        }
        return null;
    }
	
	/**
	 * A daily timer shows the every-day text and any other timer its date; the checkbox and power
	 * switch are then set to match the timer.
	 */
	private void showTimer(CDTimer timerToShow) {
		DecimalFormat nf = new DecimalFormat("00");
		this.timeText.setText(nf.format(timerToShow.getHour()) + ":" + nf.format(timerToShow.getMinute()));

        if (timerToShow.isEveryDay()) {
            dayInfoText.setText(getString(R.string.TIMER_Every_Day));
        } else {
            dayInfoText.setText(nf.format(timerToShow.getYear()) + "-" + nf.format(timerToShow.getMonth()) + "-" + nf.format(timerToShow.getDay()));
        }
        // setChecked does not fire the checkbox's click listener, so this refresh does not call
        // setEveryDayAndUpdate again.
        repeatCheckBox.setChecked(timerToShow.isEveryDay());

		powerSwitch.setChecked(timerToShow.isTurnNo());
        powerInfoText.setText(timerToShow.isTurnNo() ? getString(R.string.TIMER_Will_Trun_ON) : getString(R.string.TIMER_Will_Trun_OFF));
	}
	
	private void pickTime() {
		TimePickerDialog dialog = new TimePickerDialog(this.asActivity()) {
			
			@Override
			public void onTimeSelected(int hour, int minute) {
                timer.setTime(hour, minute);
				showTimer(timer);
			}
		};
		dialog.setTime(timer.getHour(), timer.getMinute());
		dialog.show(rootLayout, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * The list is rebuilt from this.timers on each call, so a retry from the failure dialog
	 * appends a new timer once, not twice.
	 */
	private void saveTimers() {
		final ArrayList<CDTimer> timers = new ArrayList<CDTimer>(this.timers);		
		if (this.isNewTimer) {
			timers.add(this.timer);
		}		
		
		activity.showProgress(getString(R.string.txt_Loading));		
        new AsyncTask() {
			@Override
            protected Object doInBackground(Object[] objects) {
                return saveInBackground((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onSaved((Boolean)o);
            }

			protected Boolean saveInBackground(String... args) {
				BleManager bleManager = BleManager.getInstance();
				// Stops at the first device that has no client or returns a code other than 200;
				// devices earlier in the array have already been written by then.
				for (String uniID : TimerEditActivityRFStar.this.deviceUniIDs) {
					BLEPeripheralClientTimer timerClient = (BLEPeripheralClientTimer)bleManager.getClient(uniID);
					if (timerClient == null) return false;
					
					com.Welrerio.LEDBluetoothV2.COMM.OperationResult<Boolean> result = BleCommands.writeTimers(timerClient, timers);
					if (result == null || result.getCode() != 200) {
						return false;
					}
				}

				return true;
			}
			
			protected void onSaved(Boolean succeed) {
				activity.dismissProgress();
				if (succeed) {
					// The local copy is saved for each device only after all of them accepted the
					// write.
					for (String uniID : deviceUniIDs) {
		        		LightDataUtils.saveTimers(timers, uniID, activity);		        		
		        	}
					activity.setResult(1);
		        	activity.finish();
		        }
		        else {
		        	activity.showConfirmDialog(getString(R.string.TIME_Save_failed_Try), getString(R.string.TIME_Save_failed_Try), new BooleanListener() {
						
						@Override
						public void onResult(boolean tryAgain) {
							// Confirming reruns the whole save for every device, including those
							// that already succeeded.
							if (tryAgain) {
								saveTimers();
							}
						}
					});
		        }
				super.onPostExecute(succeed);
			}
		}.execute(new String[0]);

    }
	
	public void bindViews() {
        rootLayout = (LinearLayout)this.findViewById(R.id.activity_timer_edit_layoutRoot);
        cancelButton = (Button)this.findViewById(R.id.activity_timer_edit_btnCancel);
        saveButton = (Button)this.findViewById(R.id.activity_timer_edit_btnSave);
        titleText = (TextView)this.findViewById(R.id.activity_timer_edit_tvTitle);
        timeText = (TextView)this.findViewById(R.id.activity_timer_edit_tvTime);
        timeButton = (ImageButton)this.findViewById(R.id.activity_timer_edit_btnTime);
        dayInfoText = (TextView)this.findViewById(R.id.activity_timer_edit_tvDayInfo);
        repeatCheckBox = (CheckBox)this.findViewById(R.id.activity_timer_edit_chkRepeat);
        powerInfoText = (TextView)this.findViewById(R.id.activity_timer_edit_tvPowerInfo);
		powerSwitch = (MySwitch)this.findViewById(R.id.activity_timer_edit_switchPower);
		// Checked stores true through setTurnNo and unchecked stores false; showTimer then updates
		// the on/off label.
		powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
			    if (checked) {
                    timer.setTurnNo(true);
                    showTimer(timer);
                }
                else {
                    timer.setTurnNo(false);
                    showTimer(timer);
                }
			}
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickTime();
			}
		});		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();				
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.saveTimers();			
			}
		});
		// A click listener fires only on user taps, so it reads the new checked state and updates
		// the timer's repeat setting.
		repeatCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timer.setEveryDayAndUpdate(repeatCheckBox.isChecked());
				showTimer(timer);
			}
		});		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_timer_edit_rfstar);

        deviceType = this.getIntent().getIntExtra("DeviceType", 20);
		ArrayList<String> uniIDsList = this.getIntent().getStringArrayListExtra("DeviceUniIDs");

		deviceUniIDs = new String[uniIDsList.size()];
		deviceUniIDs = uniIDsList.toArray(deviceUniIDs);
		
		timers = this.getIntent().getParcelableArrayListExtra("TimerItems");

        String uniIDForEdit = this.getIntent().getStringExtra("EditUniID");
        timer = findTimer(timers, uniIDForEdit);
        // A missing ID and an ID with no match both create a new timer due two minutes from now.
        if (uniIDForEdit == null || timer == null) {
			timer = CDTimer.createAfterMinutes(2);
			isNewTimer = true;
		}
		
        // Without a BleManager no device client can be reached, so the user returns to the device
        // list and this screen closes before any view is bound.
        if (BleManager.getInstance() == null) {//App刚重新启动
            Intent intent = new Intent(asActivity(), DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        	asActivity().finish();
        }
        else {
            bindViews();
			showTimer(timer);
        }        
    }
}
