/*
 * Converts between app-side values and the fixed-layout byte frames exchanged with LED
 * controllers. Each build method returns a new array for one command or query, with fixed leading
 * and trailing marker bytes for its frame type. Each parse method checks a frame's marker bytes
 * and returns null when they do not match; otherwise it fills a state model, a Calendar or a timer
 * list. All methods are static and keep no state, except that the Adjusted parsers read the
 * current month from the default Calendar. Timer frames use six 14-byte slots, which the builders
 * write and the parsers read in the same field order.
 */
package com.Welrerio.LEDBluetoothV2.COMM;

import android.graphics.Color;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.DeviceStateInfoBase;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds only static methods; nothing is cached between calls.
 */
public class ProtocolCodec {
    // Sum of the first count bytes, truncated to a byte.
    private static byte checksum(byte[] data, int count) {
        byte sum = 0;
        if (data.length >= count - 1) {
            for (int i = 0; i < count; i++) {
                // Masking with 255 adds each byte as 0..255, and the cast keeps the low 8 bits, so
                // the sum wraps modulo 256; e.g. 49+5+10+100 = 164 returns (byte) -92.
                sum = (byte) (sum + (data[i] & 255));
            }
        }
        return sum;
    }

    public static DeviceStateInfoBase parseDeviceState(byte[] data) {
        DeviceStateInfoBase model = null;
        if (data.length >= 12) {
            // Two layouts are accepted: a 12-byte frame ending in -103 at index 11, or a 15-byte
            // frame ending in -103 at index 14.
            if (data[0] == 102 && data[11] == -103) {
                model = new DeviceStateInfoBase();
                model.setDeviceType(data[1] & 255);
                // 35 is the same byte buildPowerCommand sends to switch on; any other value reads
                // as off.
                if (data[2] == 35) {
                    model.setPowerOn(true);
                } else {
                    model.setPowerOn(false);
                }
                if (data[4] == 33) {
                    model.setRunning(true);
                } else {
                    model.setRunning(false);
                }
                model.setVersion(data[10] & 255);
            } else if (data.length >= 15 && data[0] == 102 && data[14] == -103) {
                model = new DeviceStateInfoBase();
                model.setDeviceType(data[1] & 255);
                if (data[2] == 35) {
                    model.setPowerOn(true);
                } else {
                    model.setPowerOn(false);
                }
                model.setVersion(data[10] & 255);
            }
        }
        return model;
    }

    public static byte[] buildStatusQuery() {
        // Fixed three-byte query; a new array is built on each call, so callers may change it.
        return new byte[]{-17, 1, 119};
    }

    public static byte[] buildWhiteCommand(int white) {
        // Uses the 86 ... -86 frame of the color and RGBW commands, with the RGB bytes zero, the
        // white level at index 4 and 15 at index 5.
        return new byte[]{86, 0, 0, 0, (byte) white, 15, -86};
    }

    public static byte[] buildBrightnessCommand(int warm, int cool) {
        // Only the two values sit between the 86 and -86 markers; each is narrowed to a byte, so
        // 0..255 passes unchanged while 256 would be sent as 0.
        return new byte[]{86, (byte) warm, (byte) cool, -86};
    }

    public static byte[] buildColorCommand(int r, int g, int b) {
        // Index 4 is zero here, while buildRgbwCommand carries white there and adds a mode byte
        // after it.
        return new byte[]{86, (byte) r, (byte) g, (byte) b, 0, -86};
    }

    public static byte[] buildEffectCommand(int effect, int speed, int brightness, int mode) {
        byte[] cmd = new byte[8];
        cmd[0] = 49;
        cmd[1] = (byte) effect;
        cmd[2] = (byte) speed;
        cmd[3] = (byte) brightness;
        cmd[4] = (byte) mode;
        cmd[5] = 0;
        cmd[6] = 0;
        // The checksum covers indexes 0..6 and is stored last, so it has to run after every other
        // field is written.
        cmd[7] = checksum(cmd, cmd.length - 1);
        return cmd;
    }

    public static byte[] buildRgbwCommand(int r, int g, int b, int white, byte mode) {
        // The mode byte is passed through as given; the other values are narrowed to their low 8
        // bits.
        return new byte[]{86, (byte) r, (byte) g, (byte) b, (byte) white, mode, -86};
    }

    public static byte[] buildClockCommand(int year, int month, int day, int hour, int minute, int second, int weekday) {
        // Each argument is narrowed to one byte, so only its low 8 bits are sent; e.g. 300 would
        // go out as 44.
        return new byte[]{16, 20, (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, (byte) weekday, 0, 1};
    }

    public static byte[] buildPowerCommand(boolean on) {
        // 35 switches on and 36 switches off, between the fixed -52 and 51 markers.
        byte[] data = new byte[3];
        data[0] = -52;
        if (on) {
            data[1] = 35;
        } else {
            data[1] = 36;
        }
        data[2] = 51;
        return data;
    }

    public static byte[] buildTimerCommand(ArrayList<TimerDetailItem> timerItems) {
        // At most six items may be passed: a header byte, six 14-byte slots and two trailing bytes
        // fill 1 + 84 + 2 = 87 bytes exactly, so a seventh item would index past the end.
        byte[] cmd = new byte[87];
        cmd[0] = 35;
        int offset = 1;
        for (TimerDetailItem item : timerItems) {
            // (byte) 240 is -16, the value the timer parsers compare against when reading active
            // and enabled back.
            cmd[offset++] = (byte) (item.active ? 240 : 15);
            cmd[offset++] = (byte) item.year;
            cmd[offset++] = (byte) item.month;
            cmd[offset++] = (byte) item.day;
            cmd[offset++] = (byte) item.hour;
            cmd[offset++] = (byte) item.minute;
            cmd[offset++] = (byte) item.second;
            cmd[offset++] = item.repeatMask;
            cmd[offset++] = item.effect;
            cmd[offset++] = item.speed;
            cmd[offset++] = item.red;
            cmd[offset++] = item.green;
            cmd[offset++] = item.blue;
            cmd[offset++] = (byte) (item.enabled ? 240 : 15);
        }
        // Unused slots are padded so the trailer always lands at indexes 85 and 86; with two
        // items, four padding slots follow.
        int remaining = 6 - timerItems.size();
        for (int i = 1; i <= remaining; i++) {
            cmd[offset++] = 15;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
        }
        cmd[offset] = 0;
        cmd[offset + 1] = 50;
        return cmd;
    }

    public static byte[] buildPixelCommand(int[] pixels, int speed, int mode) {
        // Inverts the speed scale: speed 1 sends 30 and speed 31 sends 0.
        int actualSpeed = 31 - speed;
        byte[] cmd = new byte[53];
        cmd[0] = -103;
        int offset = 1;
        // pixels must hold at least 16 entries; they fill indexes 1..48, three bytes each.
        for (int i = 0; i < 16; i++) {
            int pixel = pixels[i];
            // A fully transparent pixel is written as the fixed triple 1, 2, 3 in place of its
            // color channels.
            if (Color.alpha(pixel) == 0) {
                cmd[offset++] = 1;
                cmd[offset++] = 2;
                cmd[offset++] = 3;
            } else {
                cmd[offset++] = (byte) Color.red(pixel);
                cmd[offset++] = (byte) Color.green(pixel);
                cmd[offset++] = (byte) Color.blue(pixel);
            }
        }
        cmd[49] = (byte) actualSpeed;
        // Any mode other than music or zone, including unset, selects 58.
        if (mode == LightDataUtils.TYPE_UNSET) {
            cmd[50] = 58;
        } else if (mode == LightDataUtils.TYPE_MUSIC) {
            cmd[50] = 59;
        } else if (mode == LightDataUtils.TYPE_ZONE) {
            cmd[50] = 60;
        } else {
            cmd[50] = 58;
        }
        cmd[51] = -1;
        cmd[52] = 102;
        return cmd;
    }

    public static GVXmasDeviceStateInfo parseXmasState(byte[] data) {
        GVXmasDeviceStateInfo info = null;
        // Needs at least 12 bytes, and the same 102 ... -103 markers that parseDeviceState checks.
        if (data.length >= 12 && data[0] == 102 && data[11] == -103) {
            info = new GVXmasDeviceStateInfo();
            info.setDeviceType(data[1] & 255);
            if (data[2] == 35) {
                info.setPowerOn(true);
            } else {
                info.setPowerOn(false);
            }
            // The mode is kept as the raw signed byte, while the speed is masked to 0..255.
            info.setMode(data[3]);
            if (data[4] == 33) {
                info.setRunning(true);
            } else {
                info.setRunning(false);
            }
            info.setSpeedLevel(data[5] & 255);
            info.setVersion(data[10] & 255);
        }
        return info;
    }

    public static byte[] buildClockQuery() {
        // Fixed four-byte query; its reply is read by parseDateTime or parseDateTimeAdjusted.
        return new byte[]{18, 26, 27, 33};
    }

    public static byte[] buildSimpleCommand(int brightness) {
        // Sends a single value between the 86 and -86 markers, narrowed to a byte.
        return new byte[]{86, (byte) brightness, -86};
    }

    public static byte[] buildModeCommand(int mode, int speed) {
        // Same inversion as buildPixelCommand, so speed 31 sends 0; buildXmasModeCommand sends the
        // speed without it.
        int actualSpeed = 31 - speed;
        return new byte[]{-69, (byte) mode, (byte) actualSpeed, 68};
    }

    public static byte[] buildSequenceCommand(int r, int g, int b) {
        // Same layout as buildColorCommand, but framed by 120 and -18 in place of 86 and -86.
        return new byte[]{120, (byte) r, (byte) g, (byte) b, 0, -18};
    }

    public static byte[] buildSequenceValueCommand(int r, int g, int b, int white, byte mode) {
        // Sequence-frame counterpart of buildRgbwCommand, with the same byte order.
        return new byte[]{120, (byte) r, (byte) g, (byte) b, (byte) white, mode, -18};
    }

    public static byte[] buildTimerCommandAlt(ArrayList<TimerDetailItem> timerItems) {
        // Builds the same 87-byte layout as buildTimerCommand; only the month byte is handled
        // differently.
        byte[] cmd = new byte[87];
        cmd[0] = 35;
        int offset = 1;
        for (TimerDetailItem item : timerItems) {
            cmd[offset++] = (byte) (item.active ? 240 : 15);
            cmd[offset++] = (byte) item.year;
            // Month 12 is sent as 1
            if (item.month == 12) {
                cmd[offset++] = 1;
            } else {
                cmd[offset++] = (byte) item.month;
            }
            cmd[offset++] = (byte) item.day;
            cmd[offset++] = (byte) item.hour;
            cmd[offset++] = (byte) item.minute;
            cmd[offset++] = (byte) item.second;
            cmd[offset++] = item.repeatMask;
            cmd[offset++] = item.effect;
            cmd[offset++] = item.speed;
            cmd[offset++] = item.red;
            cmd[offset++] = item.green;
            cmd[offset++] = item.blue;
            cmd[offset++] = (byte) (item.enabled ? 240 : 15);
        }
        int remaining = 6 - timerItems.size();
        for (int i = 1; i <= remaining; i++) {
            cmd[offset++] = 15;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
            cmd[offset++] = 0;
        }
        cmd[offset] = 0;
        cmd[offset + 1] = 50;
        return cmd;
    }

    public static byte[] buildPixelCommandAlt(int[] pixels, int speed, int mode) {
        byte[] cmd = new byte[53];
        cmd[0] = -103;
        int offset = 1;
        for (int i = 0; i < 16; i++) {
            int pixel = pixels[i];
            if (Color.alpha(pixel) == 0) {
                cmd[offset++] = 1;
                cmd[offset++] = 2;
                cmd[offset++] = 3;
            } else {
                cmd[offset++] = (byte) Color.red(pixel);
                cmd[offset++] = (byte) Color.green(pixel);
                cmd[offset++] = (byte) Color.blue(pixel);
            }
        }
        // The speed is sent as given, with no 31 - speed inversion.
        cmd[49] = (byte) speed;
        if (mode == LightDataUtils.TYPE_UNSET) {
            cmd[50] = 58;
        } else if (mode == LightDataUtils.TYPE_MUSIC) {
            cmd[50] = 59;
        } else if (mode == LightDataUtils.TYPE_ZONE) {
            cmd[50] = 60;
        } else {
            cmd[50] = 58;
        }
        cmd[51] = -1;
        cmd[52] = 102;
        return cmd;
    }

    public static int previousIndex(int index) {
        int prev = index - 1;
        // Steps backwards through 1..7 with wraparound: 3 gives 2 and 1 gives 7. Inputs outside
        // that range are just decremented, so 0 gives -1.
        if (index == 1) {
            return 7;
        }
        return prev;
    }

    public static RGBWDeviceStateInfo parseRgbwState(byte[] data) {
        RGBWDeviceStateInfo info = null;
        if (data.length >= 12 && data[0] == 102 && data[11] == -103) {
            info = new RGBWDeviceStateInfo();
            if (data[2] == 35) {
                info.setPowerOn(true);
            } else {
                info.setPowerOn(false);
            }
            // The mode byte is offset by 37, so 38 gives index 1, and bytes below 37 give negative
            // indexes.
            info.setModeIndex((data[3] & 255) - 37);
            if (data[4] == 33) {
                info.setRunning(true);
            } else {
                info.setRunning(false);
            }
            // The speed is inverted: byte 1 gives 31 and byte 31 gives 1.
            info.setSpeed(32 - (data[5] & 255));
            // Each channel is masked before Color.rgb, so a byte of -1 becomes 255.
            info.setColor(Color.rgb(data[6] & 255, data[7] & 255, data[8] & 255));
            info.setWarmWhite(data[9] & 255);
            // The device type is fixed at 20 and not read from index 1.
            info.setDeviceType(20);
            info.setVersion(data[10] & 255);
        }
        return info;
    }

    public static byte[] buildTimerQuery() {
        // Fixed four-byte query; its reply is read by the parseTimerList methods.
        return new byte[]{36, 42, 43, 66};
    }

    public static byte[] buildXmasModeCommand(int mode, int speed) {
        // Same frame as buildModeCommand, but the speed is not inverted.
        return new byte[]{-69, (byte) mode, (byte) speed, 68};
    }

    public static byte[] buildTripleCommand(int r, int g, int b) {
        // Like buildColorCommand, plus a fixed -16 at index 5; this gives the seven-byte length of
        // buildRgbwCommand with white at zero.
        return new byte[]{86, (byte) r, (byte) g, (byte) b, 0, -16, -86};
    }

    public static ColorTempDeviceStateInfo parseColorTempState(byte[] data) {
        ColorTempDeviceStateInfo info = null;
        // No length check here: data needs at least 12 bytes, or reading index 11 throws
        // ArrayIndexOutOfBoundsException.
        if (data[0] == 102 && data[11] == -103) {
            info = new ColorTempDeviceStateInfo();
            if (data[2] == 35) {
                info.setPowerOn(true);
            } else {
                info.setPowerOn(false);
            }
            // Only four mode bytes are recognised; any other value is reported as -1.
            if (data[3] == 58) {
                info.setColorTempMode(0);
            } else if (data[3] == 74) {
                info.setColorTempMode(1);
            } else if (data[3] == 60) {
                info.setColorTempMode(2);
            } else if (data[3] == 76) {
                info.setColorTempMode(3);
            } else {
                info.setColorTempMode(-1);
            }
            if (data[4] == 33) {
                info.setRunning(true);
            } else {
                info.setRunning(false);
            }
            // Uses the same 32 - byte inversion as parseRgbwState.
            info.setSpeed(32 - (data[5] & 255));
            info.setWarmWhite(data[6] & 255);
            info.setColdWhite(data[7] & 255);
            // The version comes from index 9 in this layout, not from index 10 as in the other
            // state parsers.
            info.setVersion(data[9] & 255);
            info.setDeviceType(data[1] & 255);
        }
        return info;
    }

    public static byte[] buildAlternateCommand(int r, int g, int b) {
        // Sequence-frame counterpart of buildTripleCommand.
        return new byte[]{120, (byte) r, (byte) g, (byte) b, 0, -16, -18};
    }

    public static Calendar parseDateTime(byte[] data) {
        // Needs at least 11 bytes: the frame starts with 19 and has 49 at index 10, and index 1 is
        // never read.
        if (data[0] != 19 || data[10] != 49) {
            return null;
        }
        int year = (data[2] & 255) + 2000;
        // Subtracts 1 because Calendar.MONTH is zero-based, so a month byte of 1 becomes
        // Calendar.JANUARY.
        int month = (data[3] & 255) - 1;
        int day = data[4] & 255;
        int hour = data[5] & 255;
        int minute = data[6] & 255;
        int second = data[7] & 255;
        // Starts from the current time and overwrites only the six fields below, so the
        // milliseconds keep their current value.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        return cal;
    }

    public static Calendar parseDateTimeAdjusted(byte[] data) {
        // Local month as 1..12, used only to decide the December case below.
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        if (data[0] != 19 || data[10] != 49) {
            return null;
        }
        int year = (data[2] & 255) + 2000;
        int month = data[3] & 255;
        int day = data[4] & 255;
        int hour = data[5] & 255;
        int minute = data[6] & 255;
        int second = data[7] & 255;
        // Month 1 received while it is December locally is read as December
        if (month == 1 && currentMonth == 12) {
            month = 12;
        }
        // Converts to Calendar's zero-based month after the December adjustment, so 12 becomes
        // Calendar.DECEMBER.
        int month2 = month - 1;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month2);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        return cal;
    }

    public static ArrayList<TimerDetailItem> parseTimerList(byte[] data) {
        ArrayList<TimerDetailItem> items = new ArrayList<>();
        // data must hold at least 87 bytes, since index 86 is read before any slot; the reply
        // markers are 37 and 82, not the 35 header and 50 trailer that the builders write.
        if (data[0] != 37 || data[86] != 82) {
            return null;
        }
        int offset = 1;
        for (int i = 0; i < 6; i++) {
            TimerDetailItem item = new TimerDetailItem();
            // Only -16, which is (byte) 240, reads as true; any other byte, including the 15 used
            // in padding slots, reads as false.
            item.active = data[offset++] == -16;
            item.year = data[offset++] & 255;
            item.month = data[offset++] & 255;
            item.day = data[offset++] & 255;
            item.hour = data[offset++] & 255;
            item.minute = data[offset++] & 255;
            item.second = data[offset++] & 255;
            item.repeatMask = data[offset++];
            item.effect = data[offset++];
            item.speed = data[offset++];
            item.red = data[offset++];
            item.green = data[offset++];
            item.blue = data[offset++];
            item.enabled = data[offset++] == -16;
            // A slot with year 255 or any out-of-range time field has its date, time and
            // repeatMask zeroed, while effect, speed, colors and both flags are kept.
            if (item.year == 255 || item.month > 12 || item.day > 31 || item.hour > 23 || item.minute > 59 || item.second > 59) {
                item.year = 0;
                item.repeatMask = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            }
            // Every slot is added, empty ones included, so a non-null result always has six items.
            items.add(item);
        }
        return items;
    }

    public static ArrayList<TimerDetailItem> parseTimerListStrict(byte[] data) {
        ArrayList<TimerDetailItem> items = new ArrayList<>();
        if (data[0] != 37 || data[86] != 82) {
            return null;
        }
        int offset = 1;
        for (int i = 0; i < 6; i++) {
            TimerDetailItem item = new TimerDetailItem();
            item.active = data[offset++] == -16;
            item.year = data[offset++] & 255;
            item.month = data[offset++] & 255;
            item.day = data[offset++] & 255;
            item.hour = data[offset++] & 255;
            item.minute = data[offset++] & 255;
            item.second = data[offset++] & 255;
            item.repeatMask = data[offset++];
            item.effect = data[offset++];
            item.speed = data[offset++];
            item.red = data[offset++];
            item.green = data[offset++];
            item.blue = data[offset++];
            item.enabled = data[offset++] == -16;
            // Decodes slots exactly as parseTimerList does; the extra branch below is tested only
            // when every time field is in range.
            if (item.year == 255 || item.month > 12 || item.day > 31 || item.hour > 23 || item.minute > 59 || item.second > 59) {
                item.year = 0;
                item.repeatMask = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            } else if (!item.active && item.hour == 13 && item.minute == 1 && item.effect == 65 && item.year == 0 && item.month == 0 && item.day == 0 && item.second == 30 && item.speed == -1 && item.red == 0 && item.green == -128 && item.blue == 0 && item.repeatMask == 126) {
                // An inactive entry with this fixed content is cleared as well
                item.year = 0;
                item.repeatMask = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            }
            items.add(item);
        }
        return items;
    }

    public static ArrayList<TimerDetailItem> parseTimerListAdjusted(byte[] data) {
        // Local month as 1..12; a month byte of 1 becomes 12 only while it is December locally,
        // and this happens before the range check runs.
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        ArrayList<TimerDetailItem> items = new ArrayList<>();
        if (data[0] != 37 || data[86] != 82) {
            return null;
        }
        int offset = 1;
        for (int i = 0; i < 6; i++) {
            TimerDetailItem item = new TimerDetailItem();
            item.active = data[offset++] == -16;
            item.year = data[offset++] & 255;
            item.month = data[offset++] & 255;
            if (item.month == 1 && currentMonth == 12) {
                item.month = 12;
            }
            item.day = data[offset++] & 255;
            item.hour = data[offset++] & 255;
            item.minute = data[offset++] & 255;
            item.second = data[offset++] & 255;
            item.repeatMask = data[offset++];
            item.effect = data[offset++];
            item.speed = data[offset++];
            item.red = data[offset++];
            item.green = data[offset++];
            item.blue = data[offset++];
            item.enabled = data[offset++] == -16;
            if (item.year == 255 || item.month > 12 || item.day > 31 || item.hour > 23 || item.minute > 59 || item.second > 59) {
                item.year = 0;
                item.repeatMask = 0;
                item.month = 0;
                item.day = 0;
                item.hour = 0;
                item.minute = 0;
                item.second = 0;
            }
            items.add(item);
        }
        return items;
    }
}
