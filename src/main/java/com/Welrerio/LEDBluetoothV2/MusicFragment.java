/*
 * Plays audio files the user picks and turns the loudness of the playing audio into color commands
 * for a set of Bluetooth LED devices. onCreateView reads the target devices from the arguments,
 * binds the views and asks for the record permission; the answer leads to startCommunication,
 * which builds the player, the Visualizer, the color timer, the button handlers and the packet
 * sender. Each waveform capture becomes a level, the selected genre shapes it into a brightness,
 * and the brightness is applied to the current palette color, which sendColor encodes per device
 * type and queues. The timer thread and the Visualizer callback share currentColor and
 * playPosition with the UI handlers.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.COMM.QueuedSender;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.Data.MusicItem;
import com.Welrerio.LEDBluetoothV2.View.CircleView;
import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import smb.android.graphics.ColorUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class MusicFragment extends Fragment {

    /**
     * Created in startCommunication and cleared in onDestroyView; while it is null, sendColor
     * queues nothing.
     */
    private QueuedSender sender;
    /**
     * Target device IDs from the "DeviceUniIDs" argument; every queued packet goes to all of them.
     */
    String[] deviceIds;
    int deviceType;
    /**
     * Keeps 0xff when there are no arguments, so the ">= 2" branches in sendColor are then taken.
     */
    int minDeviceVersion = 0xff;
    ImageButton playButton;
    ImageButton stopButton;
    ImageButton nextButton;
    ImageButton prevButton;
    Button selectMusicButton;
    TextView musicNameView;

    SegmentedRadioGroup genreGroup;

    ArrayList<MusicItem> musicList = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    /**
     * Index into musicList of the track being played; next and previous wrap it at both ends.
     */
    private int currentIndex = 0;

    private Visualizer visualizer;
    /**
     * Last level that was acted on; a capture closer than 10 to it is ignored.
     */
    int lastLevel = 0;
    Timer colorTimer;
    /**
     * Palette color chosen by the timer thread and read by each capture; brightness is applied to
     * it before sending.
     */
    int currentColor;

    /**
     * Playback offset in milliseconds; the play button resumes from it when it is above zero and
     * starts the track over when it is zero.
     */
    int playPosition = 0;

    /**
     * Twelve colors that the timer picks from with equal chance.
     */
    int[] colorPalette = new int[] {
            Color.rgb(0xFF, 0x00, 0x00),
            Color.rgb(0x00, 0xFF, 0x00),
            Color.rgb(0x00, 0x00, 0xFF),

            Color.rgb(0xFF, 0xFF, 0x00),
            Color.rgb(0x00, 0xFF, 0xFF),
            Color.rgb(0xFF, 0x00, 0xFF),

            Color.rgb(0xFF, 0x80, 0x00),
            Color.rgb(0x80, 0x00, 0xFF),
            Color.rgb(0x00, 0xFF, 0x80),

            Color.rgb(0xFF, 0x00, 0x80),
            Color.rgb(0x00, 0x80, 0xFF),
            Color.rgb(0x80, 0xFF, 0x00)
    };

    CircleView circleView;

    /**
     * Lets the anonymous listeners below reach the fragment and its activity.
     */
    MusicFragment fragment = this;
    /**
     * Starts true, so if the permission is already held the Visualizer is created without a
     * request.
     */
    boolean recordAudioGranted=true;

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the layout's own root parameters are not applied here.
        View mainView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_music, null);

        if (getArguments() != null) {
            ArrayList<String> deviceIdList = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[deviceIdList.size()];
            deviceIds = deviceIdList.toArray(deviceIds);
            deviceType = getArguments().getInt("DeviceType");
            minDeviceVersion = getArguments().getInt("MinDeviceVersion");
        }

        //Bind the views
        bindViews(mainView);

        //Here we will check the permission
        //init the music player
        checkRecordPermission();

        return mainView;
    }

    /**
     * When the permission is missing, the callback stores the answer and still starts
     * communication, so playback and the sender work even on refusal; only the Visualizer, and
     * with it every color packet, is left out.
     */
    private void checkRecordPermission(){
        LEDControlTabFragmentActivityBase baseActivity = (LEDControlTabFragmentActivityBase) fragment.getActivity();
        if(!baseActivity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            baseActivity.requestPermission(
                    Manifest.permission.RECORD_AUDIO,
                    fragment.getActivity().getString(R.string.permission_record),
                    112,
                    new LEDControlTabFragmentActivityBase.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean granted) {
                    recordAudioGranted = granted;
                    startCommunication();
                }
            });
        } else {
            startCommunication();
        }
    }

    private void startCommunication(){
        //init the music player
        initPlayer();

        //kick off color change
        startColorTimer(10);

        // bind button events
        bindButtonListeners();

        // Stops any earlier sender first, so only one queue is sending to the devices.
        if (sender != null) {
            sender.stopSending();
            sender = null;
        }
        sender = new QueuedSender() {
            @Override
            public void sendPacket(byte[] packet) {
                // Packets are dropped quietly when no BleManager instance exists.
                BleManager bleManager = BleManager.getInstance();
                if(bleManager != null) {
                    bleManager.sendCommand(deviceIds, packet);
                }
            }
        };
        sender.startSending(100, 1);
    }

    /**
     * The picker opens only when storage access is held or granted; a refusal does nothing.
     */
    private void checkStoragePermission(){
        LEDControlTabFragmentActivityBase baseActivity = (LEDControlTabFragmentActivityBase) fragment.getActivity();
        if(!baseActivity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            baseActivity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    fragment.getActivity().getString(R.string.permission_store2),
                    113,
                    new LEDControlTabFragmentActivityBase.PermissionCallback() {
                        @Override
                        public void onPermissionResult(boolean granted) {
                            if(granted) showMusicPicker();
                        }
                    });
        }else {
            showMusicPicker();
        }
    }

    private void showMusicPicker(){
        //Here we will show the dialog for select music file to play
        DeviceSelectDialog selectDialog = new DeviceSelectDialog(fragment.getActivity(), new DeviceSelectDialog.SelectionListener() {
            @Override
            public void onSelected(ArrayList<MusicItem> tracks) {
                // The picked list replaces the old one even when empty; then updateControls keeps
                // the old title and play shows the select-music toast.
                musicList = tracks;
                if (musicList.size() > 0) {
                    currentIndex=0;
                    playPosition = 0;
                    playTrack(musicList.get(currentIndex));
                    updateControls();
                }
                LogUtil.logDebug("musicList size:" + tracks.size());
            }
        });
        selectDialog.show();
    }

    /**
     * Must run before initVisualizer, which attaches to this player's audio session ID.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        // Create the Visualizer object and attach it to our media player.
        initVisualizer();
        updateControls();
    }
    private void initVisualizer() {
        // Without record permission no Visualizer exists, so no level reaches the circle view or
        // the devices.
        if(recordAudioGranted) {
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            // Uses the largest capture size the platform allows.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        @Override
                        public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                            // access waveform data
                            int level = computeLevel(waveform) & 0xFF;
                            // Example: with lastLevel 120, a level of 125 is dropped with no
                            // redraw or packet, while 135 goes through and becomes the new
                            // lastLevel.
                            if ( Math.abs(lastLevel - level) < 10) {
                                //skip
                                LogUtil.logDebug("Skip!!!!!");
                                return;
                            }
                            lastLevel = level;
                            // The circle shows the raw level, before the genre shaping below.
                            circleView.setLevel(((float) lastLevel) / 255.0f, currentColor);
                            float brightness=level/255.0f;
                            //Calculate Brightness
                            if(genreGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnRock) {
                                // Rock is a gate: below 100 gives 0, 100..149 gives 30, and 150 or
                                // more is kept, so 120 becomes 30 and brightness about 0.118.
                                if (level < 100) {
                                    level = 0;
                                } else if (level < 150) {
                                    level = 30;
                                }
                                brightness = level/255.0f;
                            }
                            else if(genreGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnJazz) {
                                // Jazz maps 0..1 onto about 0.1..0.9, so silence stays dim rather
                                // than dark; a level of 255 gives 0.9.
                                brightness = (float)0.1+brightness*(float)0.79999995;
                            }
                            else if(genreGroup.getCheckedRadioButtonId() == R.id.fragment_music_rdbtnClassical) {
                                // Classical maps 0..1 onto 0.2..0.8; for example a level of 51
                                // gives 0.2 + 0.2 * 0.6 = 0.32.
                                brightness = (float)0.2+brightness*(float)0.6;
                            }
                            LogUtil.logDebug("----_currentColor :"+String.valueOf(currentColor));
                            //以当前颜色应用亮度得到新的颜色
                            int driveColor = ColorUtils.withBrightness(currentColor,brightness);
                            // Brightness is passed again as 0..255 for device types whose command
                            // takes it as a separate value.
                            sendColor(driveColor,(int)(brightness * 255));
                        }

                        @Override
                        public void onFftDataCapture(Visualizer v, byte[] bytes,
                                                     int samplingRate) {
                        }
                    }, Visualizer.getMaxCaptureRate() / 2, true, false);
        }
    }
    /**
     * Releases the player, Visualizer and timer; it does not touch the sender, which onDestroyView
     * stops on its own.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (visualizer != null) {
            visualizer.release();
        }
        if (colorTimer != null) {
            colorTimer.cancel();
            colorTimer = null;
        }
    }

    /**
     * Only the first two samples are used, since wfm has one element: level = w0 squared plus w1
     * squared, capped at 255. Example: samples 10 and 5 give 100 + 25 = 125; samples 12 and 9 give
     * 225; samples 20 and 0 give 400, capped to 255.
     */
    private byte computeLevel(byte[] waveform) {
        byte level = 0;
        int[] wfm = new int[1];
        for (int i = 0; i < wfm.length; i++) {
            wfm[i] = waveform[i * 2] * waveform[i * 2] + waveform[i * 2 + 1]
                    * waveform[i * 2 + 1];
        }
        // Values of 128..255 wrap to negative bytes here; the caller's & 0xFF undoes that.
        level = (byte) Math.min(wfm[0], 255);
        return level;
    }

    void bindButtonListeners(){
        //Button event processing
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty list, play, next and previous only show a toast asking the user to
                // select music.
                if (musicList.size()<1){
                    Toast.makeText(fragment.getActivity(),
                            fragment.getActivity().getString(R.string.music_select),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                else {
                    if (playPosition > 0) {
                        resumeFrom(playPosition);
                    } else {
                        playTrack(musicList.get(currentIndex));
                    }
                    updateControls();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (musicList.size() < 1) {
                    Toast.makeText(fragment.getActivity(),
                            fragment.getActivity().getString(R.string.music_select),
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    nextTrack();
                    updateControls();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop button pauses rather than stops, and keeps the position so play can
                // resume from it.
                mediaPlayer.pause();
                playPosition = mediaPlayer.getCurrentPosition();
                if (visualizer != null) {
                    // Disabling capture stops level updates and color packets while paused.
                    visualizer.setEnabled(false);
                }
                updateControls();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (musicList.size()<1){
                    Toast.makeText(fragment.getActivity(),
                            fragment.getActivity().getString(R.string.music_select),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                else {
                    previousTrack();
                    updateControls();
                }
            }
        });
    }

    void playTrack(MusicItem track) {
        try {
            if (visualizer != null) {
                visualizer.setEnabled(true);
            }
            // Reset lets the same player load a new file; prepare is synchronous, so start follows
            // only when loading succeeded.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(track.getPath());
            mediaPlayer.prepare();
            mediaPlayer.start();

            // When a track ends, playback moves on to the next one and wraps to the first after
            // the last.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    nextTrack();
                    updateControls();
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Continues the current file from the given offset in milliseconds, with capture turned back
     * on.
     */
    void resumeFrom(int position) {
        try {
            mediaPlayer.seekTo(position);
            if (visualizer != null) {
                visualizer.setEnabled(true);
            }
            mediaPlayer.start();
        } catch (Exception e) {
        }
    }

    void nextTrack() {
        currentIndex++;
        // Example: with three tracks and index 2, next wraps to 0.
        if (currentIndex >= musicList.size()) {
            currentIndex = 0;
        }
        // Cleared so a later play press starts the new track over instead of seeking.
        playPosition = 0;
        playTrack(musicList.get(currentIndex));
    }

    void previousTrack() {
        // Example: with three tracks and index 0, previous wraps to 2.
        if (currentIndex < 1) {
            currentIndex = musicList.size() - 1;
        } else {
            currentIndex--;
        }
        playPosition = 0;
        playTrack(musicList.get(currentIndex));

    }

    private void sendColor(int color, int brightness){
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        if (r == 0xdd || g == 0xdd || b == 0xdd || r == 0xcc || g == 0xcc || b == 0xcc || r == 0xBB || g == 0xBB || b == 0xBB || r ==0x99 || g == 0x99 || b == 0x99 || r == 0x88 || g == 0x88 || b == 0x88 || r == 0x56 || g == 0x56 || b == 0x56 ) return; // Skip no use data
        // Null after onDestroyView, so late captures send nothing.
        if (sender == null) return;

        if(deviceType == 3)
        {
            byte[] cmdData = null;
            // Versions 2 and up take the sequence command, older ones the plain color command.
            if(minDeviceVersion >= 2)
                cmdData = ProtocolCodec.buildSequenceCommand(r,g,b);
            else
                cmdData = ProtocolCodec.buildColorCommand(r,g,b);

            sender.enqueuePacket(cmdData);
        }
        else if(deviceType == 20)
        {
            byte[] cmdData = null;
            if(minDeviceVersion >= 2)
                cmdData = ProtocolCodec.buildAlternateCommand(r,g,b);
            else
                cmdData = ProtocolCodec.buildTripleCommand(r,g,b);

            sender.enqueuePacket(cmdData);
        }
        else if(deviceType == 19)
        {
            byte[] cmdData = ProtocolCodec.buildSequenceCommand(r, g, b);
            sender.enqueuePacket(cmdData);
        }
        else if(deviceType == 68)
        {
            // This type gets the color and the separate 0..255 brightness.
            byte[] cmdData = ProtocolCodec.buildSequenceValueCommand(r, g, b, brightness, (byte) 0xf0);

            sender.enqueuePacket(cmdData);
        }
        else if (deviceType == 226) {
            // The three color channels are replaced: red and green carry the two spot brightnesses
            // and blue keeps the color's blue value.
            int spot1Brightness = brightness, spot2Brightness = brightness;
            // A result of 0 turns spot1 off, 1 turns spot2 off, and any other result leaves both
            // at full brightness.
            int randomDiceNumber = Math.abs(random.nextInt()) % 3;
            if (randomDiceNumber == 0) {
                spot1Brightness = 0;
                spot2Brightness = brightness;
            }
            if (randomDiceNumber == 1) {
                spot1Brightness = brightness;
                spot2Brightness = 0;
            }
            byte[] cmdData = ProtocolCodec.buildSequenceValueCommand(spot2Brightness, spot1Brightness, b, brightness, (byte) 0xf0);
            sender.enqueuePacket(cmdData);
        }
        else if(deviceType == 225){
            // Only brightness is sent, in every channel, so the palette color has no effect for
            // this type.
            byte[] cmdData = ProtocolCodec.buildSequenceValueCommand(brightness, brightness, brightness, brightness, (byte) 0xf0);
            sender.enqueuePacket(cmdData);
        }
        else
        {
            // Any device type not listed above gets the alternate command without the version
            // check.
            byte[] cmdData = ProtocolCodec.buildAlternateCommand(r, g, b);
            sender.enqueuePacket(cmdData);
        }
    }

    Random random = new Random();

    /**
     * Runs on the Timer's own thread: it fires at once and then every given number of seconds,
     * picking a new color and saving the player position, so play resumes near where it was.
     */
    private void startColorTimer(int seconds){
        colorTimer = new Timer();
        colorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int randomNumber = (new Random()).nextInt(colorPalette.length);
                currentColor = colorPalette[randomNumber];
                playPosition = mediaPlayer.getCurrentPosition();
            }
        }, 0, seconds * 1000);
    }
    void updateControls() {
        // Shows either play or stop, never both, depending on whether the player is currently
        // playing.
        if (mediaPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }
        // Guards the title: with an empty list, size - 1 is -1 and the title is left unchanged.
        if (currentIndex <= musicList.size() - 1) {
            MusicItem track = musicList.get(currentIndex);
            LogUtil.logInfo("aaa", "currentListItem," + track.getName());
            musicNameView.setText(track.getName());
        }
    }

    private void bindViews(View view){
        selectMusicButton = view.findViewById(R.id.fragment_music_btnSelectMusic);
        playButton = view.findViewById(R.id.fragment_music_btnPlay);
        nextButton = view.findViewById(R.id.fragment_music_btnNext);
        prevButton = view.findViewById(R.id.fragment_music_btnPrev);
        stopButton = view.findViewById(R.id.fragment_music_btnStop);
        musicNameView = view.findViewById(R.id.fragment_music_tvmusicName);
        genreGroup = view.findViewById(R.id.fragment_music_segment_Group);
        circleView = view.findViewById(R.id.fragment_music_circleView1);
        // Rock is the default genre, so level gating is in effect until the user picks another.
        genreGroup.check(R.id.fragment_music_rdbtnRock);
        musicNameView.setText("");

        selectMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Here we will show the dialog for select music file to play
                checkStoragePermission();
            }
        });
    }

    @Override
    public void onDestroyView(){
        // Playback is stopped before the sender, so captures stop before packets do; clearing the
        // sender also makes any late sendColor return early.
        stopPlayback();
        if (sender != null) {
            sender.stopSending();
            sender = null;
        }
        super.onDestroyView();
    }
}
