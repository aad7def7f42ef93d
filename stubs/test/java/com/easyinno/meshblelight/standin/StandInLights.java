// Stands in for the LED lights (Bluetooth LE devices: LEDBLE/LEDBlue/timer-client controllers and the LEDSpeaker bulb) inside Robolectric.
package com.easyinno.meshblelight.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays one or more lights on Robolectric's Bluetooth shadows: each light advertises while the app scans, shows the
 * GATT services FFE0/FFE4 and FFE5/FFE9 (a timer-client light also FFF0 and FE00) when the app connects, keeps its
 * state and answers the app's frames from that state.
 * Everything the light sends back (connection changes, reads, FFE4 notifications) comes from one worker thread.
 */
public class StandInLights {

    /** name:type:version:fresh|running, comma separated; type and version hex (0x..) or decimal. */
    public static final String DEFAULT = "LEDBLE-RGBW:0x44:10:fresh,LEDBlue-CCT:0x12:3:fresh,Triones-T:0x44:3:fresh,"
            + "LEDSpeaker-FM:0xF5:3:fresh,LEDBLE-Kept:0x44:5:running";

    private final List<Light> lights = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService worker;

    public StandInLights() {
    }

    public static StandInLights fromSetting(String spec) {
        StandInLights result = new StandInLights();
        for (String item : (spec == null || spec.trim().isEmpty() ? DEFAULT : spec).split(",")) {
            String[] p = item.trim().split(":");
            result.add(p[0], Integer.decode(p[1]), Integer.decode(p[2]), p.length < 4 || !p[3].equalsIgnoreCase("running"));
        }
        return result;
    }

    public Light add(String name, int type, int version, boolean justPoweredOn) {
        int n = lights.size() + 1;
        Light light = new Light(String.format("AA:BB:CC:00:%02X:%02X", n >> 8, n & 0xFF), name, type, version);
        // The signal strength is fixed when the light is added and comes only from its order n.
        // For n = 1 it is -55, for n = 7 it is -85, and for n = 8 it wraps back to -50. Every 200
        // ms advertising round then reports the same RSSI, unlike a real radio, whose reported
        // RSSI varies from one advertisement to the next.
        light.rssi = -50 - 5 * (n % 8);
        if (justPoweredOn) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
            light.clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
        }
        lights.add(light);
        return light;
    }

    public Light get(String nameOrMac) {
        for (Light l : lights)
            if (l.mac.equalsIgnoreCase(nameOrMac) || l.name.equals(nameOrMac))
                return l;
        return null;
    }

    public List<Light> all() {
        return Collections.unmodifiableList(lights);
    }

    /** Brings the lights into range of the app's adapter: advertising every 200 ms, GATT on connect. */
    public void inRange() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final ShadowBluetoothAdapter shadowAdapter = Shadows.shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        for (final Light l : lights) {
            l.device = adapter.getRemoteDevice(l.mac);
            ShadowBluetoothDevice shadowDevice = Shadow.extract(l.device);
            shadowDevice.setName(l.name);
            shadowDevice.setGattConnectionInterceptor(gatt -> new Link(l, gatt));
        }
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in lights");
            t.setDaemon(true);
            return t;
        });
        worker.scheduleWithFixedDelay(() -> {
            try {
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowAdapter.getLeScanCallbacks()))
                    for (Light l : lights)
                        cb.onLeScan(l.device, l.rssi, l.advertisement());
            } catch (Throwable ignored) { // the app started or stopped a scan meanwhile: next round
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    public void close() {
        if (worker != null) {
            worker.shutdownNow();
            try { // nothing of this test reaches the app after it
                worker.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        for (Light l : lights)
            if (l.device != null)
                ((ShadowBluetoothDevice) Shadow.extract(l.device)).setGattConnectionInterceptor(null);
    }

    private void later(Runnable task, long delayMs) {
        try {
            worker.schedule(() -> {
                try {
                    task.run();
                } catch (Throwable ignored) { // the app's own callback failed; a real stack would carry on too
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException closed) { // closed: the light is gone
        }
    }

    static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    static int shortId(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            out[i] = (byte) values[i];
        return out;
    }

    private static BluetoothGattService service(int id, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics)
            s.addCharacteristic(c);
        return s;
    }

    private static BluetoothGattCharacteristic characteristic(int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
            c.setValue(new byte[1]); // the shadow answers a read only when there is a value
        return c;
    }

    /** One GATT connection to a light: its services, the app's callback, and the frame being reassembled. */
    private class Link extends BluetoothGattCallback {
        final Light light;
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic ffe4 = characteristic(0xFFE4, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        private byte[] pending = new byte[0];
        private long pendingAt;

        Link(Light light, BluetoothGatt gatt) {
            this.light = light;
            this.gatt = gatt;
            shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            ffe4.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE, read = BluetoothGattCharacteristic.PROPERTY_READ;
            shadow.addDiscoverableService(service(0xFFE0, ffe4));
            shadow.addDiscoverableService(service(0xFFE5, characteristic(0xFFE9,
                    write | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
            if (light.timerClient()) {
                shadow.addDiscoverableService(service(0xFFF0, characteristic(0xFFF1, write),
                        characteristic(0xFFF2, write), characteristic(0xFFF3, read)));
                shadow.addDiscoverableService(service(0xFE00, characteristic(0xFE01, read | write),
                        characteristic(0xFE03, write), characteristic(0xFE05, write), characteristic(0xFE06, write)));
            }
        }

        /** Runs on the worker unless the app has closed this gatt (a real stack says nothing after close()). */
        private void forward(Runnable task, long delayMs) {
            later(() -> {
                if (!shadow.isClosed())
                    task.run();
            }, delayMs);
        }

        private void notifyApp(byte[] reply) {
            for (int i = 0; i < reply.length; i += 20) {
                final byte[] part = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
                forward(() -> {
                    ffe4.setValue(part);
                    app.onCharacteristicChanged(gatt, ffe4, part);
                }, 0);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            forward(() -> app.onConnectionStateChange(g, status, newState), 0);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            forward(() -> app.onServicesDiscovered(g, status), 0);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            forward(() -> {
                byte[] value = light.read(shortId(c.getUuid()));
                if (value != null)
                    c.setValue(value);
                app.onCharacteristicRead(g, c, c.getValue(), status);
            }, 0);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone(); // the app reuses c
            int id = shortId(c.getUuid());
            if (id != 0xFFE9) {
                light.write(id, value);
                return;
            }
            byte[] frame = assemble(value);
            if (frame == null)
                return;
            for (byte[] reply : light.answer(frame))
                notifyApp(reply);
            if (light.scanning && frame.length == 3 && frame[0] == (byte) 0x83)
                scanStep(light.scanRound, 0);
        }

        /** Frames over 20 bytes come whole or in 20-byte pieces; the opcode tells the whole length. */
        private synchronized byte[] assemble(byte[] value) {
            long now = System.currentTimeMillis();
            if (pending.length > 0 && now - pendingAt < 1000) {
                byte[] joined = Arrays.copyOf(pending, pending.length + value.length);
                System.arraycopy(value, 0, joined, pending.length, value.length);
                value = joined;
            }
            pending = new byte[0];
            if (value.length > 0 && value.length % 20 == 0 && value.length < light.frameLength(value[0])) {
                pending = value;
                pendingAt = now;
                return null;
            }
            return value;
        }

        /** FM scan: per station found a signal `83 ss 38` and the station `86 f3 f2 f1 f0 68`, at the end `82 n 28`. */
        private void scanStep(int round, int index) {
            forward(() -> {
                List<byte[]> out = light.scanStep(round, index);
                for (byte[] reply : out)
                    notifyApp(reply);
                if (out.size() > 1)
                    scanStep(round, index + 1);
            }, 150);
        }
    }

    /** One light: its state, changed by the app's frames and answered from. */
    public static class Light {
        public final String mac, name;
        public final int type, version;
        public BluetoothDevice device;
        public int rssi;
        public boolean on = true, running = true;
        public int r, g, b, white = 255, warm = 255, cool, brightness = 255, mode = 0x41, speed = 0x10;
        public long clockOffsetMs;                 // light's clock = now + clockOffsetMs
        public byte[][] timers = new byte[6][];    // 14-byte slots, 19-byte for the speaker bulb
        public byte[] customFrame;                 // last 99 .. 66 custom-mode frame
        public final List<byte[]> frames = new CopyOnWriteArrayList<>(); // every FFE9 frame, reassembled
        // timer-client lights (FFF0 / FE00)
        public boolean io2Open;
        public byte[][] events = new byte[8][];    // FE03 timer events by index
        public int eventMask, ports;               // FE05 enable mask, FE06 port enable
        // speaker bulb (type 0xF5)
        public int volume = 20, eqMode, fmChannel = 87500, ring;
        public boolean muted, fmOn, scanning;
        int scanRound;
        public final List<Integer> stations = new CopyOnWriteArrayList<>();   // found by the last FM scan
        public final List<Integer> onAir = new CopyOnWriteArrayList<>(Arrays.asList(88100, 91500, 97300, 101700, 105900));
        public byte[] settings = new byte[14];     // payload of 73 .. 37 / 74 .. 47; [0] the sound-reaction switch

        Light(String mac, String name, int type, int version) {
            this.mac = mac;
            this.name = name;
            this.type = type;
            this.version = version;
            for (int i = 0; i < 6; i++) {
                timers[i] = new byte[slotLength()];
                if (!speaker())
                    timers[i][0] = 0x0F; // inactive, as the app writes an empty slot
            }
            settings[0] = 1;
        }

        boolean speaker() {
            return type == 0xF5;
        }

        boolean cct() {
            return type == 0x02 || type == 0x12 || type == 0x22 || type == 0x32;
        }

        public boolean timerClient() {
            return !name.startsWith("LEDBlue") && !name.startsWith("LEDBLE") && !name.startsWith("LEDSpeaker")
                    && !name.startsWith("LEDShoe");
        }

        int slotLength() {
            return speaker() ? 19 : 14;
        }

        int frameLength(byte opcode) {
            return opcode == (byte) 0x99 ? 53 : opcode == 0x23 ? 3 + 6 * slotLength() : 0;
        }

        public Calendar clock() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
            return c;
        }

        synchronized void setClock(int year, int month, int day, int hour, int minute, int second) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
        }

        /** Advertising record: flags, complete local name. */
        byte[] advertisement() {
            byte[] n = name.getBytes();
            byte[] record = new byte[62];
            System.arraycopy(bytes(2, 0x01, 0x06, n.length + 1, 0x09), 0, record, 0, 5);
            System.arraycopy(n, 0, record, 5, Math.min(n.length, 57));
            return record;
        }

        synchronized byte[] status() {
            int power = on ? 0x23 : 0x24, run = running ? 0x21 : 0x20;
            if (speaker())
                return bytes(0x66, type, power, mode, run, speed, r, g, b, white, version, volume, muted ? 1 : 0, eqMode, 0x99);
            if (cct()) // ProtocolCodec.parseColorTempState reads warm, cool at 6, 7 and the version at 9
                return bytes(0x66, type, power, mode, run, speed, warm, cool, 0, version, version, 0x99);
            return bytes(0x66, type, power, mode, run, speed, r, g, b, white, version, 0x99);
        }

        byte[] clockReply() {
            Calendar c = clock();
            return bytes(0x13, 0x14, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                    (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, 0, 0x31);
        }

        synchronized byte[] timerReply() {
            byte[] out = new byte[3 + 6 * slotLength()];
            out[0] = 0x25;
            for (int i = 0; i < 6; i++)
                System.arraycopy(timers[i], 0, out, 1 + i * slotLength(), slotLength());
            out[out.length - 1] = 0x52;
            return out;
        }

        static int be32(byte[] f, int at) {
            return (f[at] & 0xFF) << 24 | (f[at + 1] & 0xFF) << 16 | (f[at + 2] & 0xFF) << 8 | (f[at + 3] & 0xFF);
        }

        /** Takes one whole FFE9 frame, changes the state, returns the replies (each goes out as FFE4 notifications). */
        synchronized List<byte[]> answer(byte[] f) {
            frames.add(f);
            List<byte[]> out = new ArrayList<>();
            int n = f.length;
            if (n < 3)
                return out;
            int op = f[0] & 0xFF, a = f[1] & 0xFF, last = f[n - 1] & 0xFF;
            if (op == 0xEF && a == 0x01 && last == 0x77 && n == 3)
                out.add(status());
            else if (op == 0x12 && n == 4 && a == 0x1A && last == 0x21)
                out.add(clockReply());
            else if (op == 0x24 && n == 4 && a == 0x2A && last == 0x42)
                out.add(timerReply());
            else if (op == 0x10 && n == 11 && a == 0x14) // 10 14 yy MM DD hh mm ss wd 00 01
                setClock(2000 + (f[2] & 0xFF), f[3] & 0xFF, f[4] & 0xFF, f[5] & 0xFF, f[6] & 0xFF, f[7] & 0xFF);
            else if (op == 0x23 && n == 3 + 6 * slotLength() && last == 0x32)
                for (int i = 0; i < 6; i++)
                    timers[i] = Arrays.copyOfRange(f, 1 + i * slotLength(), 1 + (i + 1) * slotLength());
            else if (op == 0xCC && n == 3 && last == 0x33 && (a == 0x23 || a == 0x24))
                on = a == 0x23;
            else if (op == 0x56 && last == 0xAA && n == 3) // brightness only
                brightness = a;
            else if (op == 0x56 && last == 0xAA && n == 4) { // CCT: warm, cool
                warm = a;
                cool = f[2] & 0xFF;
            } else if ((op == 0x56 && last == 0xAA || op == 0x78 && last == 0xEE) && (n == 6 || n == 7)) {
                int flag = n == 7 ? f[5] & 0xFF : 0; // F0: colour only, 0F: white only, 6 bytes: both
                if (flag != 0x0F) {
                    r = a;
                    g = f[2] & 0xFF;
                    b = f[3] & 0xFF;
                }
                if (flag != 0xF0)
                    white = f[4] & 0xFF;
                if (op == 0x56)
                    mode = 0x41; // static colour
            } else if (op == 0xBB && n == 4 && last == 0x44) { // effect: mode, speed
                mode = a;
                speed = f[2] & 0xFF;
                running = true;
            } else if (op == 0x31 && n == 8) { // 31 effect speed x value 00 00 sum; the app sends brightness as value
                if (a != 0) {
                    mode = a;
                    speed = f[2] & 0xFF;
                }
                brightness = f[4] & 0xFF;
            } else if (op == 0x99 && n == 53 && last == 0x66) { // custom mode: 16 colours, speed, 3A/3B/3C
                customFrame = f;
                speed = f[49] & 0xFF;
                mode = f[50] & 0xFF;
            } else if (speaker())
                answerSpeaker(f, op, a, last, out);
            return out;
        }

        private void answerSpeaker(byte[] f, int op, int a, int last, List<byte[]> out) {
            int n = f.length;
            if (op == 0x57 && n == 8 && last == 0x75) { // 57 r g b warm cool id 75: id F0 colour, 0F white
                if (f[6] != 0x0F) {
                    r = a;
                    g = f[2] & 0xFF;
                    b = f[3] & 0xFF;
                }
                if (f[6] != (byte) 0xF0) {
                    white = warm = f[4] & 0xFF;
                    cool = f[5] & 0xFF;
                }
            } else if (op == 0x25 && n == 6 && last == 0x52) // ring id (SpeakerProtocol.buildIdCommand)
                ring = be32(f, 1);
            else if (op == 0x85 && n == 6 && last == 0x58) {
                fmChannel = be32(f, 1);
                out.add(bytes(0x85, 0x01, 0x58));
            } else if (op == 0x89 && n == 3 && last == 0x98) {
                fmOn = a == 1;
                eqMode = fmOn ? 2 : 0;
            } else if (op == 0x75 && n == 3 && last == 0x57) { // play mode: 03 ring (TabSoundBulbActivity)
                eqMode = a;
                fmOn = a == 2;
            } else if (op == 0x72 && n == 3 && last == 0x27) // the sound-reaction switch, kept with the settings
                settings[0] = (byte) a;
            else if (op == 0x77 && n == 3 && last == 0x77)
                out.add(bytes(0x77, brightness, 0x77));
            else if (op == 0x73 && n == 16 && last == 0x37)
                settings = Arrays.copyOfRange(f, 1, 15);
            else if (op == 0x74 && n == 3 && last == 0x47) {
                byte[] reply = new byte[16];
                reply[0] = 0x74;
                System.arraycopy(settings, 0, reply, 1, 14);
                reply[15] = 0x47;
                out.add(reply);
            } else if (op == 0x81 && n == 3 && last == 0x18)
                out.add(bytes(0x81, stations.size(), 0x18));
            else if (op == 0x82 && n == 3 && last == 0x28) {
                byte[] reply = new byte[2 + 4 * stations.size()];
                reply[0] = (byte) 0x82;
                for (int i = 0; i < stations.size(); i++)
                    System.arraycopy(frequency(stations.get(i)), 0, reply, 1 + 4 * i, 4);
                reply[reply.length - 1] = 0x28;
                out.add(reply);
            } else if (op == 0x86 && n == 3 && last == 0x68) {
                byte[] reply = Arrays.copyOf(bytes(0x86), 6);
                System.arraycopy(frequency(fmChannel), 0, reply, 1, 4);
                reply[5] = 0x68;
                out.add(reply);
            } else if (op == 0x83 && n == 3 && last == 0x38) {
                scanning = a == 1;
                if (scanning) {
                    stations.clear();
                    scanRound++;
                }
            }
        }

        static byte[] frequency(int kHz) {
            return bytes(kHz >>> 24, kHz >>> 16, kHz >>> 8, kHz);
        }

        /** One step of an FM scan: the next station on air (signal, station) or, after the last, the end. */
        synchronized List<byte[]> scanStep(int round, int index) {
            List<byte[]> out = new ArrayList<>();
            if (!scanning || round != scanRound)
                return out;
            if (index < onAir.size()) {
                int kHz = onAir.get(index);
                stations.add(kHz);
                out.add(bytes(0x83, 40 + kHz / 100 % 60, 0x38));
                byte[] station = Arrays.copyOf(bytes(0x86), 6);
                System.arraycopy(frequency(kHz), 0, station, 1, 4);
                station[5] = 0x68;
                out.add(station);
            } else {
                scanning = false;
                out.add(bytes(0x82, stations.size(), 0x28));
            }
            return out;
        }

        /** Reads of the timer-client characteristics: FFF3 power, FE01 clock (ss mm hh DD MM yearLo yearHi). */
        synchronized byte[] read(int id) {
            if (id == 0xFFF3)
                return bytes(on ? 0x3F : 0x00);
            if (id == 0xFE01) {
                Calendar c = clock();
                int year = c.get(Calendar.YEAR);
                return bytes(c.get(Calendar.SECOND), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, year, year >> 8);
            }
            return null;
        }

        /** Writes to the timer-client characteristics FFF1, FFF2, FE01, FE03, FE05, FE06. */
        synchronized void write(int id, byte[] v) {
            if (v.length == 0)
                return;
            if (id == 0xFFF1)
                io2Open = v[0] == 0x04;
            else if (id == 0xFFF2 && io2Open)
                on = v[0] != 0;
            else if (id == 0xFE01 && v.length >= 7)
                setClock((v[5] & 0xFF) | (v[6] & 0xFF) << 8, v[4] & 0xFF, v[3] & 0xFF, v[2] & 0xFF, v[1] & 0xFF, v[0] & 0xFF);
            else if (id == 0xFE03 && (v[0] & 0xFF) < events.length)
                events[v[0] & 0xFF] = v;
            else if (id == 0xFE05 && v.length > 1)
                eventMask = v[1] & 0xFF;
            else if (id == 0xFE06)
                ports = v[0] & 0xFF;
        }
    }
}
