/*
 * Builds the scene grid cells from a SceneBean list and sends each cell's click and long click to
 * the listener, with its position and whether it is the add cell. A scene cell shows its name and
 * the bitmap AppPreferences loads for the scene's id from the app's external pictures directory.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Data.SceneBean;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

public class SceneAdapter extends BaseAdapter {
    Context context;
    SceneActionListener listener;
    ArrayList<SceneBean> scenes;
    LayoutInflater inflater;

    /**
     * Both callbacks carry isAdd, so one handler can tell the add cell apart from opening or
     * managing a scene.
     */
    public interface SceneActionListener {
        void onSceneClick(int position, boolean isAdd);

        void onSceneLongClick(int position, boolean isAdd);
    }

    public SceneAdapter(Context context, SceneActionListener listener, ArrayList<SceneBean> scenes) {
        this.context = context;
        this.listener = listener;
        this.scenes = scenes;
        // The inflater is looked up once and kept for every cell.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.scenes.size();
    }

    @Override
    public Object getItem(int position) {
        return this.scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // the last cell is the "+" that adds a scene
        final boolean isAdd = position == this.scenes.size() - 1;
        // A fresh cell is inflated on each call, so no image or text from an earlier cell carries
        // over.
        convertView = this.inflater.inflate(R.layout.uc_cell_scene, null);
        ImageView imgScene = (ImageView) convertView.findViewById(R.id.uc_cell_scene_imgScene);
        TextView tvName = (TextView) convertView.findViewById(R.id.uc_cell_scene_tvName);
        // The add cell shows only "+", with its image left as the layout has it, so the last list
        // entry's own data is never displayed.
        if (isAdd) {
            tvName.setText("+");
        } else {
            SceneBean scene = this.scenes.get(position);
            imgScene.setImageBitmap(AppPreferences.getInstance().loadBitmap(scene.getUniId(),
                    this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)));
            tvName.setText(scene.getName());
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position and isAdd are captured when the cell is built, so every click reports
                // the cell's own values.
                listener.onSceneClick(position, isAdd);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onSceneLongClick(position, isAdd);
                // Returning true consumes the long press, so a plain click does not also fire.
                return true;
            }
        });
        return convertView;
    }
}
