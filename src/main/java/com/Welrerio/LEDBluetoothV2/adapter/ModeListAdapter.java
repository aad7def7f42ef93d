/*
 * Shows saved custom modes, one row each with a name and run, share, edit and delete buttons that
 * hand the row's CustomMode to a ModeActionListener. setModes swaps in a new list and refreshes
 * the view; until then the list is empty and no rows show.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

/**
 * The saved custom modes, each row with run, share, edit and delete.
 */
public class ModeListAdapter extends BaseAdapter {

    public interface ModeActionListener {
        void onEdit(CustomMode item);

        void onDelete(CustomMode item);

        void onSendCommand(CustomMode item);

        void onShare(CustomMode item);
    }

    private final Context context;
    private ArrayList<CustomMode> modes = new ArrayList<>();
    private ModeActionListener listener;

    public ModeListAdapter(Context context) {
        this.context = context;
    }

    public void setListener(ModeActionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits to it show only after another
     * notify.
     */
    public void setModes(ArrayList<CustomMode> modes) {
        this.modes = modes;
        notifyDataSetChanged();
    }

    /**
     * A position outside 0 to getCount minus 1 throws, as ArrayList.get does.
     */
    public CustomMode getMode(int position) {
        return modes.get(position);
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public Object getItem(int position) {
        return getMode(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; inflating against the parent without attaching
        // gives the row the parent's layout params.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.uc_cell_custom_mode, parent, false);
        // Listeners are reattached on every call, so a recycled row reports the mode now at its
        // position, not the one it showed before.
        final CustomMode mode = getMode(position);
        ((TextView) row.findViewById(R.id.uc_cell_custom_mode_tvName)).setText(mode.getItemName());
        row.findViewById(R.id.uc_cell_custom_mode_btnRun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No null check here: setListener must run before any button is pressed.
                listener.onSendCommand(mode);
            }
        });
        row.findViewById(R.id.uc_cell_custom_mode_btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShare(mode);
            }
        });
        row.findViewById(R.id.uc_cell_custom_mode_btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEdit(mode);
            }
        });
        row.findViewById(R.id.uc_cell_custom_mode_btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(mode);
            }
        });
        return row;
    }
}
