/*
 * Lists the saved custom modes and lets the user add, edit, delete, send or share them. Modes are
 * reloaded from LightDataUtils on every onStart, so changes made in CustomEditModeActivity appear
 * on return. New and edit both open that activity with the fragment's own argument bundle,
 * removing or setting "modeUniID". Send and share both build a 16-slot color array from the mode:
 * send encodes a pixel command for the devices in the arguments, while share hex-encodes a
 * different command, registers it with ColorIdService in the background and opens a share intent
 * with a link built from the returned id.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Data.ColorItem;
import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.adapter.ModeListAdapter;
import com.Welrerio.LEDBluetoothV2.adapter.ModeListAdapter.ModeActionListener;
import com.Welrerio.LEDBluetoothV2.net.ColorIdService;
import com.Welrerio.LEDBluetoothV2.net.Result;
import com.easyinno.meshblelight.R;
import smb.bytes.ByteUtils;

import java.util.ArrayList;

public class CustomModeListFragment extends BaseActivityFragment {
    String[] deviceIds;
    int deviceType;
    ModeListAdapter modeAdapter;
    ListView modeList;
    Button addButton;
    TextView emptyView;
    /**
     * Self-reference used by the anonymous AsyncTask to reach the activity's text resources.
     */
    CustomModeListFragment fragment = this;
    /**
     * Replaced on each loadModes; deleteMode removes entries from it before notifying the adapter.
     */
    ArrayList<CustomMode> modes;

    //加载自定义模式列表
    private void loadModes() {
        // Rebuilds both the list and the adapter from storage on each call, so any edit saved
        // elsewhere is picked up.
        modes = LightDataUtils.loadAllGroups(getActivity());
        modeAdapter = new ModeListAdapter(getActivity());
        modeAdapter.setListener(new ModeActionListener() {

            @Override
            public void onEdit(CustomMode item) {
                openEditMode(item);
            }

            @Override
            public void onDelete(CustomMode item) {
                deleteMode(item);
            }

            @Override
            public void onSendCommand(CustomMode item) {
                sendModeCommand(item);
            }

            @Override
            public void onShare(CustomMode item) {
                shareMode(item);
            }
        });
        modeAdapter.setModes(modes);
        modeList.setAdapter(modeAdapter);
    }

    //启用新建
    private void openNewMode() {
        Intent intent = new Intent(getActivity(), CustomEditModeActivity.class);
        // This is the fragment's own arguments bundle, changed in place; removing the id keeps one
        // left by an earlier edit from being passed to the editor.
        Bundle bundle = this.getArguments();
        bundle.remove("modeUniID");
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    //启用编辑
    private void openEditMode(CustomMode item) {
        Intent intent = new Intent(getActivity(), CustomEditModeActivity.class);
        Bundle bundle = this.getArguments();
        // The id stays in the shared arguments bundle until openNewMode removes it.
        bundle.putString("modeUniID", item.getUniID());
        intent.putExtras(bundle);
        this.startActivity(intent);
    }


    private Intent createShareIntent(String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share from app");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        return intent;
    }

    //绑定模式列表视图
    private void bindViews(View v) {
        modeList = (ListView) v.findViewById(R.id.fragment_custom_modelist_lstView);
        addButton = (Button) v.findViewById(R.id.fragment_custom_modelist_btnAdd);
        emptyView = (TextView) v.findViewById(R.id.fragment_custom_modelist_tvempty);

        // The list shows emptyView whenever the adapter has no rows.
        modeList.setEmptyView(emptyView);
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping a row does the same as the adapter's edit action.
                CustomMode item = modeAdapter.getMode(position);
                openEditMode(item);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewMode();
            }
        });
    }

    private void deleteMode(CustomMode modeGroup) {
        // Deletes from storage first, then from the in-memory list, then refreshes the list view.
        LightDataUtils.deleteGroup(getActivity(), modeGroup.getUniID());
        modes.remove(modeGroup);
        modeAdapter.notifyDataSetChanged();
    }

    //发送集合
    private void sendModeCommand(CustomMode modeGroup) {
        // Slot i holds the item with id i + 1; missing ids leave 0. Example: a mode with items 1
        // and 3 fills colors[0] and colors[2] only.
        int[] colors = new int[16];
        for (int i = 0; i < colors.length; i++) {
            ColorItem colorItem = modeGroup.getItemById(i + 1);
            if (colorItem != null) {
                colors[i] = (colorItem.getColor());
            }
        }

        int speed = modeGroup.getSpeed();
        int modeType = modeGroup.getRunModeType();

        // Speed is divided by 100 and scaled to 30 steps, e.g. 75 gives 22.5, which rounds to 23.
        byte[] command = ProtocolCodec.buildPixelCommand(colors,
                Math.round(speed * 1.0f / 100.0f * 30),
                modeType);

        BleManager.getInstance().sendCommand(deviceIds, command);
    }

    private void shareMode(CustomMode modeGroup) {
        int[] colors = new int[16];
        for (int i = 0; i < colors.length; i++) {
            ColorItem colorItem = modeGroup.getItemById(i + 1);
            if (colorItem != null) {
                colors[i] = (colorItem.getColor());
            }
        }

        int speed = modeGroup.getSpeed();
        int modeType = modeGroup.getRunModeType();

        // The share path passes the speed without scaling and uses the alternate pixel encoder,
        // then hex-encodes the bytes for the server.
        byte[] command = ProtocolCodec.buildPixelCommandAlt(colors,
                speed, modeType);

        String hex = ByteUtils.bytesToHex(command);

        shareCustomMode(hex, modeGroup.getItemName());
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_custom_modelist, null);
        if (this.getArguments() != null) {
            ArrayList<String> temp = this.getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[temp.size()];
            deviceIds = temp.toArray(deviceIds);
            deviceType = this.getArguments().getInt("DeviceType");
        }

        bindViews(v);
        return v;
    }

    public void shareCustomMode(final String dataHex, final String customName) {
        // The progress dialog opens here and is dismissed in onPostExecute on both success and
        // failure.
        this.getBaseActivity().showProgress((String) fragment.getActivity().getText(R.string.txt_Loading));
        new AsyncTask<Void, Void, Result<String>>() {

            @Override
            protected Result<String> doInBackground(Void... params) {
                Result<String> result;
                try {
                    // Runs off the main thread; any exception becomes a Result built from its
                    // message, so onPostExecute always receives a result.
                    result = ColorIdService.generateCustomColorId(dataHex, customName);
                } catch (Exception ex) {
                    result = new Result<>(ex.getLocalizedMessage());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Result<String> result) {
                getBaseActivity().dismissProgress();
                // Error code 0 means success; the returned id is appended to the share link base
                // and sent through a plain-text share intent.
                if (result.getErrorCode() == 0) {
                    String uniId = result.getValue();
                    String url = "Http://ledshare.example/webble/a/" + uniId;
                    startActivity(createShareIntent(url + " Click here to import this custom mode to your app."));
                } else {
                    // Any other code shows the network alert instead of sharing.
                    getBaseActivity().showAlert((String) fragment.getActivity().getText(R.string.str_share_notNetWork_note), (String) fragment.getActivity().getText(R.string.str_share_notNetWork));
                    LogUtil.logDebug("SetSelectedRemote error");
                }
            }
        }.execute();
    }

    @Override
    public void onStart() {
        // Reloading here, not in onCreateView, refreshes the list each time the user returns from
        // the editor.
        loadModes();

        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
