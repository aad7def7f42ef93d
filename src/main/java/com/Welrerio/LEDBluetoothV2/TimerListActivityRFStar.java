/*
 * Lists the timers of one or more devices and lets the user add, edit, delete and resync them.
 * Timers are loaded from local storage for the first device, and only future timers are kept. That
 * filtered list becomes the timers field. The same list is passed to the editor and written to
 * every device when deleting or syncing. Those writes run on AsyncTasks and stop at the first
 * device that fails. After a successful write the activity saves locally and reloads. Reading the
 * device clock runs separately and shows a sync button when the clock is off by more than a
 * minute. The editor is started with request code 1, and result code 1 triggers a reload.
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
import com.Welrerio.LEDBluetoothV2.Data.CDTimer;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.adapter.TimerListAdapter;
import com.oblevik.core.BLEPeripheralClientTimer;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import smb.android.controls.SMBActivityBase;
import smb.bytes.TimeFormatter;

public class TimerListActivityRFStar extends SMBActivityBase {
    /**
     * All target devices; index 0 is the device whose stored timers and clock are shown, so the
     * list must not be empty.
     */
    String[] deviceUniIds;
    /**
     * Passed on to the adapter and the editor; set from the intent, with 0x14 when the extra is
     * missing.
     */
    int deviceType;
    Button syncButton;
    Button addTimerButton;
    ImageButton backButton;
    TextView deviceTimeView;
    TextView titleView;
    LinearLayout layoutRoot;
    /**
     * The future timers last given to showTimers; delete and sync write exactly this list.
     */
    ArrayList<CDTimer> timers;
    TimerListAdapter timerAdapter;
    ListView listView;
    /**
     * Lets the anonymous listener and task classes reach the activity.
     */
    TimerListActivityRFStar self=this;

    /**
     * Passes the whole list plus the chosen timer's EditUniID. onActivityResult reloads only when
     * the editor returns result code 1.
     */
    private void openEditor(CDTimer timer){
        Intent intent=new Intent(asActivity(), TimerEditActivityRFStar.class);
        ArrayList<String> strUids=new ArrayList<>(Arrays.asList(deviceUniIds));

        intent.putStringArrayListExtra("DeviceUniIDs",strUids);
        intent.putParcelableArrayListExtra("TimerItems",timers);
        intent.putExtra("EditUniID",timer.getUniID());
        intent.putExtra("DeviceType",deviceType);
        asActivity().startActivityForResult(intent,1);
    }
    /**
     * Builds a new adapter on each call. The add button is shown only while fewer than 6 timers
     * are listed; INVISIBLE keeps its space in the layout.
     */
    private void showTimers(ArrayList<CDTimer> timers){
        this.timers=timers;

        this.timerAdapter=new TimerListAdapter(self,timers,deviceType);
        this.listView.setAdapter(this.timerAdapter);

        if (this.timers.size()<6)
            this.addTimerButton.setVisibility(View.VISIBLE);
        else
            this.addTimerButton.setVisibility(View.INVISIBLE);
    }
    private void confirmDelete(final CDTimer timer){
        showConfirmDialog(getString(R.string.str_Note), getString(R.string.TIMER_Item_Delete_Ask), new BooleanListener() {
            @Override
            public void onResult(boolean delete) {
                if (delete)
                    deleteTimer(timer);
            }
        });
    }
    /**
     * After showing the stored timers, also starts the background read of that device's clock.
     */
    private void loadTimers(String deviceUniid){        //only show timer in future.
        //获取设备的所有计时器，仅显示将来的计时器
        ArrayList<CDTimer>  all=  LightDataUtils.loadTimers(deviceUniid, self);
        ArrayList<CDTimer> future=new ArrayList<>();
        for (CDTimer timer:all){
            if (timer.isInFuture())
                future.add(timer);
        }
        this.showTimers(future);

        loadDeviceTime(deviceUniid);
    }
    /**
     * Works on a copy, so the shown list changes only after every device accepts the shorter list.
     */
    private void deleteTimer(final CDTimer timer){
        final ArrayList<CDTimer> remaining =new ArrayList<>(this.timers);
        remaining.remove(timer);

        this.showProgress(getString(R.string.txt_Loading));
        new AsyncTask<String,Integer,Boolean>(){
            // Each device gets the full remaining list. A null result or any code other than 200
            // stops the loop and returns false, and devices already written keep the new list.
            protected Boolean saveInBackground(String... params){      //run on child thread
                BleManager manager= BleManager.getInstance();
                for (String uid:deviceUniIds){
                    BLEPeripheralClientTimer client= (BLEPeripheralClientTimer) manager.getClient(uid);
                    OperationResult<Boolean> result= BleCommands.writeTimers(client,remaining);
                    if (result==null || result.getCode()!=200)
                        return false;
                }
                return true;
            }
            protected void onSaveResult(Boolean result){
                self.dismissProgress();
                // Local storage is updated for every ID only after all writes succeed; the list is
                // then reloaded from the first device.
                if (result){
                    for (String strUid:deviceUniIds){
                        LightDataUtils.saveTimers(remaining,strUid, self);
                    }
                    loadTimers(deviceUniIds[0]);  //reLoad timers from first device
                }else{
                    //删除失败
                    self.showConfirmDialog(getString(R.string.TIME_Save_failed_Try), getString(R.string.TIME_Save_failed_Try), new BooleanListener() {
                        @Override
                        public void onResult(boolean tryAgain) {
                            // A retry reruns the whole delete, rebuilding the remaining list from
                            // the current timers.
                            if (tryAgain)
                                deleteTimer(timer);
                        }
                    });
                }

                super.onPostExecute(result);
            }
            @Override
            protected Boolean doInBackground(String... params) {   //runs on child thread
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                onSaveResult(aBoolean);
            }

        }.execute();
    }
    /**
     * The label reads "loading" until the result arrives. When no client exists, an empty
     * OperationResult goes through the same code check as a real one.
     */
    private void loadDeviceTime(final String deviceUniid){
        this.deviceTimeView.setText(getString(R.string.txt_Loading));

        new AsyncTask<String,Integer,OperationResult<Calendar>>(){
            protected OperationResult<Calendar> loadTimeInBackground(String... params){     //在异步线程处理
                BLEPeripheralClientTimer client=(BLEPeripheralClientTimer)BleManager.getInstance().getClient(deviceUniid);
                if (client!=null){
                    return  BleCommands.queryTimerTime(client);
                }
                else
                    return  new OperationResult<Calendar>();
            }
            protected void onTimeLoaded(OperationResult<Calendar> result){
                if (result.getCode()==200){
                    String strTime=TimeFormatter.formatDateTime(result.getData().getTime());
                    deviceTimeView.setText(strTime);

                    // The difference is positive when the phone clock is ahead. More than 60,000
                    // ms either way shows the sync button; for example, 90 s shows it and 30 s
                    // hides it.
                    long diff= (Calendar.getInstance().getTimeInMillis() - result.getData().getTimeInMillis());
                    if (Math.abs(diff)>60*1000)
                        syncButton.setVisibility(View.VISIBLE);
                    else
                        syncButton.setVisibility(View.GONE);
                }
                else{
                    deviceTimeView.setText(getString(R.string.TIMER_Load_deviceTime_failed));
                }
                super.onPostExecute(result);
            }

            @Override
            protected OperationResult<Calendar> doInBackground(String... strings) {
                return loadTimeInBackground(strings);
            }

            @Override
            protected void onPostExecute(OperationResult<Calendar> calendarOperationResult) {
                onTimeLoaded(calendarOperationResult);
            }
        }.execute(deviceUniid);
    }
    /**
     * Same as openEditor but without EditUniID, so the editor gets no timer to edit.
     */
    private void openAddTimer(){
        Intent intent=new Intent(asActivity(), TimerEditActivityRFStar.class);
        ArrayList<String> strUids=new ArrayList<>(Arrays.asList(deviceUniIds));

        intent.putStringArrayListExtra("DeviceUniIDs",strUids);
        intent.putParcelableArrayListExtra("TimerItems",timers);
        intent.putExtra("DeviceType",deviceType);
        asActivity().startActivityForResult(intent,1);
    }
    /**
     * Writes the shown timers to every device, stopping at the first failure. On success it
     * rereads the first device's clock, which decides again whether the sync button is shown.
     */
    private void syncTimers(){
        showProgress(getString(R.string.txt_Loading));

        new AsyncTask<String,Integer,Boolean>(){
            protected Boolean syncInBackground(String... params){
                BleManager manager=BleManager.getInstance();
                //把timers传输到device
                for (String strDevice:deviceUniIds){
                    BLEPeripheralClientTimer client= (BLEPeripheralClientTimer) manager.getClient(strDevice);
                    OperationResult<Boolean> result= BleCommands.writeTimers(client,timers);
                    if (result==null || result.getCode()!=200)
                        return false;
                }
                // An interrupted pause is ignored, and the task still reports success.
                try{        //short delay
                    Thread.sleep(100);
                }catch (InterruptedException e){
                }
                return true;        //success
            }
            protected void onSyncResult(Boolean result){
                self.dismissProgress();
                if (!result){       //失败了
                    self.showConfirmDialog(getString(R.string.TIME_Save_failed_Try), getString(R.string.TIME_Save_failed_Try), new BooleanListener() {
                        @Override
                        public void onResult(boolean isRetry) {
                            if (isRetry) {
                                syncTimers();
                            }
                        }
                    });
                }else{
                    loadDeviceTime(deviceUniIds[0]);
                }
                super.onPostExecute(result);
            }
            @Override
            protected Boolean doInBackground(String... strings) {
                return syncInBackground(strings);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                onSyncResult(aBoolean);
            }
        }.execute();
    }

    public void initViews(){
        this.layoutRoot=(LinearLayout)findViewById(R.id.activity_timerlist_layoutRoot);
        this.backButton=(ImageButton)findViewById(R.id.activity_timerlist_btnBack);
        this.titleView=(TextView)findViewById(R.id.activity_timerlist_tvTitle);
        this.deviceTimeView=(TextView)findViewById(R.id.activity_timerlist_tvDeviceTime);
        this.addTimerButton=(Button)findViewById(R.id.activity_timerlist_btnAddTimer);
        this.syncButton=(Button)findViewById(R.id.activity_timerlist_btnSynchTimers);
        this.listView=(ListView)findViewById(R.id.list);

        // Stays hidden until loadDeviceTime finds the device clock off by more than a minute.
        this.syncButton.setVisibility(View.GONE);   //first invisible

        //listView empty view
        View emptyView=findViewById(android.R.id.empty);
        // The list shows this view whenever the adapter holds no timers.
        this.listView.setEmptyView(emptyView);

        //back button
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                asActivity().finish();
            }
        });
        //add timer
        this.addTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddTimer();
            }
        });
        //listview item
        this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CDTimer timer=timerAdapter.getTimer(position);

                // Action value 1 means edit and 2 means delete; onItemSelected below matches these
                // values.
                ArrayList<NamedValue> items=new ArrayList<>();      //两种动作
                items.add(new NamedValue(1, getString(R.string.TIMER_Item_Edit)));
                items.add(new NamedValue(2,getString(R.string.TIMER_Item_Delete)));

                ActionSheet actionSheet=new ActionSheet(self) {
                    @Override
                    public void onItemSelected(int index, NamedValue item) {
                        if (item.value==1){     //Edit
                            self.openEditor(timer);
                        }else if (item.value==2){   //delete
                            confirmDelete(timer);
                        }
                    }
                };
                actionSheet.setItems(items);
                actionSheet.show(layoutRoot);
            }
        });
        //sync button
        this.syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncTimers();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 triggers a reload, whatever the request code.
        if (resultCode==1){
            loadTimers(deviceUniIds[0]);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timerlist_rfstar);

        // The intent must carry a non-empty "DeviceUniIDs" list; its size is read directly and
        // loadTimers uses index 0.
        this.deviceType= getIntent().getIntExtra("DeviceType", 0x14);
        ArrayList<String> deviceIds=getIntent().getStringArrayListExtra("DeviceUniIDs");
        this.deviceUniIds=new String[deviceIds.size()];
        this.deviceUniIds=deviceIds.toArray(this.deviceUniIds);

        // Without a BleManager instance, nothing here can talk to devices. The activity returns to
        // DeviceListActivity, clearing the activities above it, and exits before the views are set
        // up.
        if (BleManager.getInstance()==null){
            //没有初始化BLEManager。应从新打开DeviceListActivity
            Intent intent=new Intent(asActivity(),DeviceListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            asActivity().finish();
            return;
        }
        this.initViews();
        this.loadTimers(deviceUniIds[0]);
    }
}
