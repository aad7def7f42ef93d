/*
 * Dialog listing MusicItem entries loaded in the background from DeviceRepository, with select-all
 * and invert checkboxes for bulk changes; Confirm hands the adapter's selected items to a
 * SelectionListener. Loading and bulk changes each run in an AsyncTask whose work fills or edits
 * the tracks list and whose completion refreshes the adapter on the UI thread. Construction order
 * matters: initView creates the adapter before loadTracks starts, because completion of the load
 * calls adapter.notifyDataSetChanged.
 */
package com.Welrerio.LEDBluetoothV2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.Welrerio.LEDBluetoothV2.Data.DeviceRepository;
import com.Welrerio.LEDBluetoothV2.Data.MusicItem;
import com.Welrerio.LEDBluetoothV2.adapter.DeviceListAdapter2;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

public class DeviceSelectDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * The list given to DeviceListAdapter2; it is refilled and edited in place rather than
     * reassigned.
     */
    ArrayList<MusicItem> tracks = new ArrayList<>();

    ListView listView;

    DeviceListAdapter2 adapter;

    private CheckBox checkBoxSelectAll;

    private CheckBox checkBoxInvertAll;

    SelectionListener listener;

    public DeviceSelectDialog(Context context, SelectionListener listener) {
        super(context);
        this.listener = listener;
        initView(context);
        loadTracks();
    }

    private void loadTracks() {
        AsyncTask<Context, Integer, ArrayList<MusicItem>> task = new AsyncTask<Context, Integer, ArrayList<MusicItem>>() {

            protected ArrayList<MusicItem> queryTracks(Context... contexts) {

                // Runs on the AsyncTask background thread via doInBackground, using the dialog's
                // context passed to execute.
                return DeviceRepository.loadMusicItems(contexts[0]);
            }

            protected void onTracksLoaded(ArrayList<MusicItem> musicItems) {
                // Runs on the UI thread after loading. Clearing first replaces any earlier
                // contents instead of appending duplicates.
                tracks.clear();
                tracks.addAll(musicItems);
                adapter.notifyDataSetChanged();
                super.onPostExecute(musicItems);
            }

            @Override
            protected ArrayList<MusicItem> doInBackground(Context[] contexts) {

                return queryTracks(contexts);
            }

            @Override
            protected void onPostExecute(ArrayList<MusicItem> musicItems) {
                onTracksLoaded(musicItems);
            }
        };
        task.execute(getContext());
    }

    private void applyCheckMode(int mode) {
        AsyncTask<Integer, Integer, ArrayList<MusicItem>> applyCheckToAll = new AsyncTask<Integer, Integer, ArrayList<MusicItem>>() {
            protected ArrayList<MusicItem> applyCheckToAll(Integer... param) {
                // param: 0 invert 1 select all 2 select none
                ArrayList<MusicItem> musicItems = tracks;
                for (int i = 0; i < musicItems.size(); i++) {
                    MusicItem item = musicItems.get(i);
                    // Example: for items [selected, unselected], mode 0 gives [unselected,
                    // selected], mode 1 selects both and mode 2 clears both. Any other mode leaves
                    // them unchanged.
                    if (param[0] == 0) {
                        if (item.isSelected()) {
                            item.setSelected(false);
                        } else {
                            item.setSelected(true);
                        }
                    } else {
                        if (param[0] == 1) {
                            item.setSelected(true);
                        } else if (param[0] == 2) {
                            item.setSelected(false);
                        }
                    }
                    // The item is already the element at i, so this stores the same object back.
                    musicItems.set(i, item);
                }
                return musicItems;
            }

            protected void onCheckChanged(ArrayList<MusicItem> musicItems) {
                // The flags were already changed in the background step, so completion only
                // redraws.
                adapter.notifyDataSetChanged();
            }

            @Override
            protected ArrayList<MusicItem> doInBackground(Integer[] integers) {
                return applyCheckToAll(integers);
            }

            @Override
            protected void onPostExecute(ArrayList<MusicItem> musicItems) {
                onCheckChanged(musicItems);
            }
        };
        applyCheckToAll.execute(mode);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.activity_music_list, null);
        setView(layout);
        listView = (ListView) layout.findViewById(R.id.activity_music_list_lstView);
        checkBoxSelectAll = (CheckBox) layout.findViewById(R.id.activity_music_checkBox1);
        checkBoxInvertAll = (CheckBox) layout.findViewById(R.id.activity_music_checkBox2);
        adapter = new DeviceListAdapter2(getContext(), tracks);
        listView.setAdapter(adapter);
        checkBoxInvertAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invert box is forced to stay checked and unchecks select-all; every click
                // flips all items again.
                checkBoxInvertAll.setChecked(true);
                if (tracks != null) {
                    checkBoxSelectAll.setChecked(false);
                    applyCheckMode(0);
                }
            }
        });
        checkBoxSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all follows its new checked state: checked selects everything (mode 1)
                // and unchecked clears everything (mode 2). Invert is unchecked either way.
                checkBoxInvertAll.setChecked(false);
                if (tracks != null) {
                    if (checkBoxSelectAll.isChecked()) {
                        applyCheckMode(1);
                    } else {
                        applyCheckMode(2);
                    }
                }
            }
        });
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.str_confirm), this);
        // Cancel has no listener, so closing the dialog that way does not notify the
        // SelectionListener.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.str_cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only the positive button is wired to this handler; it reports whatever the adapter
        // counts as selected.
        listener.onSelected(adapter.getSelectedTracks());
    }

    public interface SelectionListener {
        void onSelected(ArrayList<MusicItem> tracks);
    }
}
