/*
 * Turns microphone levels into LED color commands for one or more Bluetooth devices. onCreateView
 * reads the device ids, type and minimum version from the arguments, builds the views, creates a
 * level listener and a queued sender, then checks the record-audio permission before binding to
 * RecordService. Once the service connects, its binder gets the listener, the device configuration
 * and the current sensitivity. Each level callback redraws the circle view and passes the color
 * and level to sendColor, which picks a packet builder by device type and queues the packet for
 * BleManager. onDestroyView drops the binder, unbinds the service and stops the sender.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.COMM.QueuedSender;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Record.RecordService;
import com.Welrerio.LEDBluetoothV2.View.CircleView;
import com.lanlevio.util.NumberUtils;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Random;

public class RecordFragment extends Fragment {
    String[] deviceUniIds;
    int deviceType;
    int minDeviceVersion;
    RecordService.LocalBinder recordBinder;
    RecordService.LevelListener recordListener;
    Random rand;
    RecordFragment self;
    private Display display;
    private TextView tvNote;
    private CircleView circleView;
    private SeekBar sensitivitySeekBar;
    private QueuedSender sender;
    private ServiceConnection serviceConnection;

    public RecordFragment() {
        // Always the same object as this; code and inner classes reach the fragment through it.
        this.self = this;
        // Stays 255 when no arguments are given, so each version check of ">= 2" in sendColor
        // takes its first branch.
        this.minDeviceVersion = 0xFF;
        this.rand = new Random();
    }

    private void checkRecordPermission() {
        // The host activity must be a LEDControlTabFragmentActivityBase, or this cast throws
        // ClassCastException.
        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) this.self.getActivity();
        if (!activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            this.tvNote.setText(this.self.getActivity().getString(R.string.permission_record));
            // The note is shown before asking. The callback binds the service when permission is
            // granted and otherwise leaves the permission text in place.
            activity.requestPermission(Manifest.permission.RECORD_AUDIO, this.self.getActivity().getString(R.string.permission_record), 112, new LEDControlTabFragmentActivityBase.PermissionCallback() {
                public void onPermissionResult(boolean isGranted) {
                    if(isGranted) {
                        RecordFragment.this.bindRecordService();
                        return;
                    }

                    RecordFragment.this.tvNote.setText(RecordFragment.this.self.getActivity().getString(R.string.permission_record));
                }
            });
            return;
        }

        this.tvNote.setText(this.self.getActivity().getString(R.string.MicRecord_Note));
        this.bindRecordService();
    }

    private void bindRecordService() {
        Intent intent = new Intent(this.self.getActivity(), RecordService.class);
        // One connection object is reused, so onDestroyView has a single connection to unbind.
        if(this.serviceConnection == null) {
            this.serviceConnection = new RecordServiceConnection();
        }

        this.getActivity().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initCommSender() {
        // Any earlier sender is stopped before it is replaced, so only one queue sends to the
        // devices.
        if(this.sender != null) {
            this.sender.stopSending();
            this.sender = null;
        }

        this.sender = new QueuedSender() {
            public void sendPacket(byte[] packet) {
                BleManager manager = BleManager.getInstance();
                // When BleManager has no instance the packet is dropped without error.
                if(manager != null) {
                    manager.sendCommand(RecordFragment.this.deviceUniIds, packet);
                }
            }
        };

        // Sending starts before the service binds, so the queue is ready when the first level
        // arrives.
        this.sender.startSending(100, 1);
    }

    private void sendColor(int color, int level) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Colors with any of these channel values are not sent
        if(red == 221 || green == 221 || blue == 221 || red == 204 || green == 204 || blue == 204
                || red == 187 || green == 187 || blue == 187 || red == 153 || green == 153 || blue == 153
                || red == 136 || green == 136 || blue == 136 || red == 86 || green == 86 || blue == 86 ||
                this.sender == null) {
            // This also returns when there is no sender, as after onDestroyView has cleared it.
            return;
        }

        // Types 19, 68, 3, 20, 226 and 225 have their own branches and every other type falls
        // through to buildAlternateCommand. For example, type 20 with minimum version 1 gets
        // buildTripleCommand.
        if(this.deviceType == 19) {
            this.sender.enqueuePacket(ProtocolCodec.buildSequenceCommand(red, green, blue));
            return;
        }

        if(this.deviceType == 68) {
            // level is 0 to 255 here, since onLevel scales it; a level of 0.5 arrives as 127.
            this.sender.enqueuePacket(ProtocolCodec.buildSequenceValueCommand(red, green, blue, level, (byte) -16));
            return;
        }

        if(this.deviceType == 3) {
            if(this.minDeviceVersion >= 2) {
                this.sender.enqueuePacket(ProtocolCodec.buildSequenceCommand(red, green, blue));
                return;
            }

            this.sender.enqueuePacket(ProtocolCodec.buildColorCommand(red, green, blue));
            return;
        }

        if(this.deviceType == 20) {
            if(this.minDeviceVersion >= 2) {
                this.sender.enqueuePacket(ProtocolCodec.buildAlternateCommand(red, green, blue));
            } else {
                this.sender.enqueuePacket(ProtocolCodec.buildTripleCommand(red, green, blue));
            }

            return;
        }

        if(this.deviceType == 226) {
            // Randomly drive red, green or both with the level
            int choice = Math.abs(this.rand.nextInt()) % 3;
            int levelRed;
            int levelGreen;
            if(choice == 0) {
                levelGreen = 0;
                levelRed = level;
            } else if(choice == 1) {
                levelRed = 0;
                levelGreen = level;
            } else {
                levelGreen = level;
                levelRed = level;
            }

            // Only red and green are replaced by the level; blue keeps the color's own blue
            // channel.
            this.sender.enqueuePacket(ProtocolCodec.buildSequenceValueCommand(levelRed, levelGreen, blue, level, (byte) -16));
            return;
        }

        if(this.deviceType == 225) {
            // The color is ignored: a level of 0.4 arrives as 102 and is used for all four values.
            this.sender.enqueuePacket(ProtocolCodec.buildSequenceValueCommand(level, level, level, level, (byte) -16));
            return;
        }

        this.sender.enqueuePacket(ProtocolCodec.buildAlternateCommand(red, green, blue));
    }

    private void bindViews(View rootView) {
        this.tvNote = (TextView) rootView.findViewById(R.id.fragment_record_tvNote);
        this.circleView = (CircleView) rootView.findViewById(R.id.fragment_record_CircleView);
        ImageView imgMic = (ImageView) rootView.findViewById(R.id.fragment_record_imgMac);
        this.sensitivitySeekBar = (SeekBar) rootView.findViewById(R.id.fragment_record_seekBarCorrection);
        // The microphone image is made square at a third of the screen width, so 1080 pixels gives
        // 360 by 360.
        int displayWidth = this.display.getWidth();
        int size = displayWidth / 3;
        ViewGroup.LayoutParams layoutParams = imgMic.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        imgMic.setLayoutParams(layoutParams);
        int correction = AppPreferences.getInstance().getMicrophoneCorrection();
        // A stored value of -1 (0xFFFFFFFF) leaves the seek bar at its layout default.
        if(correction != 0xFFFFFFFF) {
            this.sensitivitySeekBar.setProgress(correction);
        }

        this.sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The binder is null until the service connects. Changes made before that reach
                // the service through onServiceConnected, which reads the current progress.
                if(RecordFragment.this.recordBinder != null) {
                    RecordFragment.this.recordBinder.setSensitivity(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is stored only when a drag ends, not on each step.
                AppPreferences.getInstance().setMicrophoneCorrection(seekBar.getProgress());
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(this.self.getActivity()).inflate(R.layout.fragment_record, null);
        // Without arguments the ids stay null, the type stays 0 and the version stays 255.
        if(this.getArguments() != null) {
            ArrayList<String> deviceIdList = this.getArguments().getStringArrayList("DeviceUniIDs");
            this.deviceUniIds = new String[deviceIdList.size()];
            this.deviceUniIds = deviceIdList.toArray(this.deviceUniIds);
            this.deviceType = this.getArguments().getInt("DeviceType");
            this.minDeviceVersion = this.getArguments().getInt("MinDeviceVersion");
        }

        // The display must be set before bindViews, which reads its width.
        this.display = this.getActivity().getWindowManager().getDefaultDisplay();
        this.bindViews(rootView);
        this.recordListener = new RecordService.LevelListener() {
            public void onLevel(int color, float level) {
                // The circle is shown only when the mapped value is above 0.36; otherwise it is
                // updated and then hidden.
                float mapped = NumberUtils.mapRange(0.0F, 1.0F, 0.36F, 0.9F, level);
                if(mapped > 0.36F) {
                    RecordFragment.this.circleView.setVisibility(View.VISIBLE);
                    RecordFragment.this.circleView.setLevel(mapped, color);
                } else if(!(mapped > 0.36F)) {
                    RecordFragment.this.circleView.setLevel(mapped, color);
                    RecordFragment.this.circleView.setVisibility(View.INVISIBLE);
                }

                // sendColor gets the raw level rather than the mapped one, so a level of 0.6
                // becomes 153.
                RecordFragment.this.sendColor(color, (int) (255.0F * level));
            }
        };

        // The sender is ready before the permission check, because a granted permission binds the
        // service and levels may follow at once.
        this.initCommSender();
        this.checkRecordPermission();
        return rootView;
    }

    public void onDestroyView() {
        if(this.recordBinder != null) {
            this.recordBinder = null;
        }

        if(this.serviceConnection != null) {
            // serviceConnection is set only after bindRecordService has run, so a fragment that
            // never got the permission skips unbinding.
            this.self.getActivity().unbindService(this.serviceConnection);
            this.serviceConnection = null;
        }

        if(this.sender != null) {
            this.sender.stopSending();
            this.sender = null;
        }

        // The superclass call comes last, after the service and sender have been released.
        super.onDestroyView();
    }

    class RecordServiceConnection implements ServiceConnection {
        RecordServiceConnection() {
            super();
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            if(service != null) {
                RecordFragment.this.recordBinder = ((RecordService.LocalBinder)service);
                // The listener is created in onCreateView before the permission check, so it is
                // normally set by the time the service connects.
                if(RecordFragment.this.recordListener != null) {
                    RecordFragment.this.recordBinder.setLevelListener(RecordFragment.this.recordListener);
                }

                // The service gets the same device type, version and ids that sendColor uses.
                RecordFragment.this.recordBinder.configure(RecordFragment.this.deviceType, RecordFragment.this.minDeviceVersion, RecordFragment.this.deviceUniIds);
                RecordFragment.this.recordBinder.setSensitivity(RecordFragment.this.sensitivitySeekBar.getProgress());
            }
        }

        /**
         * recordBinder keeps its reference after an unexpected disconnect; only onDestroyView
         * clears it.
         */
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
