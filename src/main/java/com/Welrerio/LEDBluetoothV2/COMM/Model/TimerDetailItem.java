/*
 * Parcelable record for one LED timer: a target date and time, a repeat-day bitmask, an effect
 * with speed and RGB bytes, enable flags, a random UUID, a name and seven reserved bytes. The
 * factory methods stamp a time some minutes from now. setTime either fixes a one-shot date,
 * rolling over to tomorrow when the time has passed, or keeps only hour, minute and repeat days.
 * Years are stored as offsets from 2000 and months as 1 to 12, and isInFuture undoes both
 * conversions. writeToParcel and readFromParcel must keep the same field order.
 */
package com.Welrerio.LEDBluetoothV2.COMM.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.UUID;

public class TimerDetailItem implements Parcelable {
    public boolean active = true;
    public int year = 0;
    public int month = 0;
    public int day = 0;
    public int hour = 0;
    public int minute = 0;
    public int second = 0;
    /**
     * Bits 1 to 7 each mark one repeat day, and toRepeatMask never sets bit 0. A value of 0 means
     * a one-shot timer with a full date.
     */
    public byte repeatMask = 0;
    public byte effect = 0;
    public byte speed = 0;
    public byte red = 0;
    public byte green = 0;
    public byte blue = 0;
    public boolean enabled;
    public String uuid = "";
    public String name = "";
    public byte reserved1 = 0;
    public byte reserved2 = 0;
    public byte reserved3 = 0;
    public byte reserved4 = 0;
    public byte reserved5 = 0;
    public byte reserved6 = 0;
    public byte reserved7 = 0;

    /**
     * Android uses this to rebuild items from a Parcel. It delegates to readFromParcel, so the
     * read order is defined in one place.
     */
    public static final Parcelable.Creator<TimerDetailItem> CREATOR = new Parcelable.Creator() {
        public TimerDetailItem createFromParcel(Parcel in) {
            return TimerDetailItem.readFromParcel(in);
        }

        public TimerDetailItem[] newArray(int size) {
            return TimerDetailItem.newItemArray(size);
        }
    };

    /**
     * Each new item gets a fresh random UUID. readFromParcel later overwrites it with the
     * parcelled value.
     */
    public TimerDetailItem() {
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Builds a disabled one-shot timer at now plus the given minutes, down to the second. For
     * example, at 23:58:10 with minutes 5 it yields the next day's date at 00:03:10, because
     * Calendar.add carries into the day, month and year.
     */
    public static TimerDetailItem createInMinutes(int minutes) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, minutes);

        // The year is kept as the Calendar year minus 2000, and Calendar's 0-based month is
        // shifted to 1 to 12. isInFuture reverses both.
        int year = now.get(Calendar.YEAR) - 2000;
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        TimerDetailItem timerItem = new TimerDetailItem();
        timerItem.year = year;
        timerItem.month = month;
        timerItem.day = day;
        timerItem.hour = hour;
        timerItem.minute = minute;
        timerItem.second = second;
        timerItem.repeatMask = 0;
        timerItem.effect = 0;
        timerItem.enabled = false;
        return timerItem;
    }

    /**
     * Works like createInMinutes, but seconds are zeroed and the final values are effect 65 and
     * blue -1. As a byte, -1 is 0xFF unsigned.
     */
    public static TimerDetailItem createCustom(int minutes) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, minutes);
        int year = now.get(Calendar.YEAR) - 2000;
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        TimerDetailItem timerItem = new TimerDetailItem();
        timerItem.year = year;
        timerItem.month = month;
        timerItem.day = day;
        timerItem.hour = hour;
        timerItem.minute = minute;
        timerItem.second = 0;
        timerItem.repeatMask = 0;
        timerItem.effect = 0;
        timerItem.enabled = false;
        timerItem.effect = 65;
        timerItem.blue = -1;
        return timerItem;
    }

    /**
     * Sets bit i+1 for each true entry i, so seven days map to bits 1 to 7 and bit 0 stays clear.
     * For example, {true,false,true,false,false,false,false} gives 2 | 8 = 10. All seven true
     * gives 0xFE, which is -2 as a signed byte. Entries past the seventh shift beyond bit 7 and
     * are masked away by & 0xFF.
     */
    private byte toRepeatMask(boolean[] repeatDays) {
        byte mask = 0;
        int shift = 1;
        for (int i = 0; i < repeatDays.length; i++) {
            if (repeatDays[i]) {
                mask = (byte) (mask | (1 << shift & 0xFF));
            }
            shift++;
        }
        return mask;
    }

    public void setEffectValues(byte effect, byte speed, byte red, byte green, byte blue) {
        this.effect = effect;
        this.speed = speed;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public void setEffectValuesWithExtra(byte effect, byte speed, byte red, byte green, byte blue, byte reserved1) {
        this.effect = effect;
        this.speed = speed;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.reserved1 = reserved1;
    }

    /**
     * Applies a new hour and minute using the current repeat days. A one-shot timer gets its date
     * recomputed, and a repeating timer keeps its mask.
     */
    public void setTimeWithRepeat(int hour, int minute) {
        boolean[] repeatDays = getRepeatDays();
        setTime(hour, minute, repeatDays);
    }

    /**
     * With no days selected the timer is one-shot and takes the next occurrence of hour:minute.
     * For example, at 18:30, hour 9 and minute 0 give tomorrow at 09:00:00. With any day selected,
     * the date fields are zeroed and only hour, minute and the mask are stored.
     */
    public void setTime(int hour, int minute, boolean[] repeatDays) {
        if (isNoneSelected(repeatDays)) {
            Calendar now = Calendar.getInstance();

            Calendar timerTime = Calendar.getInstance();
            timerTime.set(Calendar.HOUR_OF_DAY, hour);
            timerTime.set(Calendar.MINUTE, minute);
            timerTime.set(Calendar.SECOND, 0);
            // Because the test is <=, a time equal to now counts as passed and rolls to the next
            // day. Calendar.add carries across month and year ends.
            if (timerTime.getTimeInMillis() <= now.getTimeInMillis()) {
                timerTime.add(Calendar.DAY_OF_MONTH, 1);
            }

            this.year = (timerTime.get(Calendar.YEAR) - 2000);
            this.month = (timerTime.get(Calendar.MONTH) + 1);
            this.day = timerTime.get(Calendar.DAY_OF_MONTH);
            this.hour = timerTime.get(Calendar.HOUR_OF_DAY);
            this.minute = timerTime.get(Calendar.MINUTE);
            this.second = timerTime.get(Calendar.SECOND);

            // The mask is 0 here, because this branch runs only when no day is selected.
            this.repeatMask = toRepeatMask(repeatDays);
        } else if (isAllSelected(repeatDays)) {
            this.year = 0;
            this.month = 0;
            this.day = 0;
            this.hour = hour;
            this.minute = minute;
            this.second = 0;
            this.repeatMask = toRepeatMask(repeatDays);
        } else {
            this.year = 0;
            this.month = 0;
            this.day = 0;
            this.hour = hour;
            this.minute = minute;
            this.second = 0;
            this.repeatMask = toRepeatMask(repeatDays);
        }
    }

    /**
     * Disabling also clears effect, speed and colour to 0. Enabling leaves those values untouched.
     */
    public void setEnabled(boolean enable) {
        this.enabled = enable;
        if (!this.enabled) {
            this.enabled = false;
            this.effect = 0;
            this.speed = 0;
            this.red = 0;
            this.green = 0;
            this.blue = 0;
        }
    }

    /**
     * Inverse of toRepeatMask. The byte casts keep bit 7 comparable: 128 becomes -128 on both
     * sides of the check, so a mask of 0xFE (-2) still reports all seven days as true.
     */
    public boolean[] getRepeatDays() {
        // one flag for each of bits 1 to 7 of repeatMask
        return new boolean[]{((byte) (this.repeatMask & (byte) (int) Math.pow(2, 1))) == (byte) (int) Math.pow(2, 1),
                ((byte) (this.repeatMask & (byte) (int) Math.pow(2, 2))) == (byte) (int) Math.pow(2, 2),
                ((byte) (this.repeatMask & (byte) (int) Math.pow(2, 3))) == (byte) (int) Math.pow(2, 3),
                ((byte) (this.repeatMask & (byte) (int) Math.pow(2, 4))) == (byte) (int) Math.pow(2, 4),
                ((byte) (this.repeatMask & (byte) (int) Math.pow(2, 5))) == (byte) (int) Math.pow(2, 5),
                ((byte) (this.repeatMask & (byte) (int) Math.pow(2, 6))) == (byte) (int) Math.pow(2, 6),
                ((byte) (this.repeatMask & (byte) (int) Math.pow(2, 7))) == (byte) (int) Math.pow(2, 7)};
    }

    /**
     * Works like setEnabled, but disabling resets the effect to 65 and blue to -1, the same values
     * createCustom uses.
     */
    public void setEnabledWithDefaults(boolean enable) {
        this.enabled = enable;
        if (!this.enabled) {
            this.enabled = false;
            this.effect = 65;
            this.speed = 0;
            this.red = 0;
            this.green = 0;
            this.blue = -1;
        }
    }

    /**
     * Also returns true for an empty array.
     */
    public static boolean isNoneSelected(boolean[] items) {
        for (boolean value : items) {
            if (value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also returns true for an empty array. Because setTime tests isNoneSelected first, an empty
     * array is treated as one-shot.
     */
    public static boolean isAllSelected(boolean[] items) {
        for (boolean value : items) {
            if (!value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only a one-shot timer can be in the past. Its stored date is rebuilt by adding 2000 to the
     * year and subtracting 1 from the month, and a result at or before now gives false. A timer
     * with any repeat day always returns true.
     */
    public boolean isInFuture() {
        if (isNoneSelected(getRepeatDays())) {
            Calendar now = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            target.set(Calendar.YEAR, this.year + 2000);
            target.set(Calendar.MONTH, this.month - 1);
            target.set(Calendar.DAY_OF_MONTH, this.day);
            target.set(Calendar.HOUR_OF_DAY, this.hour);
            target.set(Calendar.MINUTE, this.minute);
            target.set(Calendar.SECOND, this.second);
            if (target.getTimeInMillis() <= now.getTimeInMillis()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.active ? 1 : 0));
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.day);
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
        dest.writeInt(this.second);
        dest.writeByte(this.repeatMask);
        dest.writeByte(this.effect);
        dest.writeByte(this.speed);
        dest.writeByte(this.red);
        dest.writeByte(this.green);
        dest.writeByte(this.blue);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeByte(this.reserved1);
        dest.writeByte(this.reserved2);
        dest.writeByte(this.reserved3);
        dest.writeByte(this.reserved4);
        dest.writeByte(this.reserved5);
        dest.writeByte(this.reserved6);
        dest.writeByte(this.reserved7);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The UUID set by the constructor
     * is replaced by the parcelled one.
     */
    private static TimerDetailItem readFromParcel(Parcel source) {
        TimerDetailItem detailItem = new TimerDetailItem();
        detailItem.active = (source.readByte() != 0);
        detailItem.year = source.readInt();
        detailItem.month = source.readInt();
        detailItem.day = source.readInt();
        detailItem.hour = source.readInt();
        detailItem.minute = source.readInt();
        detailItem.second = source.readInt();
        detailItem.repeatMask = source.readByte();
        detailItem.effect = source.readByte();
        detailItem.speed = source.readByte();
        detailItem.red = source.readByte();
        detailItem.green = source.readByte();
        detailItem.blue = source.readByte();
        detailItem.enabled = (source.readByte() != 0);
        detailItem.uuid = source.readString();
        detailItem.name = source.readString();
        detailItem.reserved1 = source.readByte();
        detailItem.reserved2 = source.readByte();
        detailItem.reserved3 = source.readByte();
        detailItem.reserved4 = source.readByte();
        detailItem.reserved5 = source.readByte();
        detailItem.reserved6 = source.readByte();
        detailItem.reserved7 = source.readByte();
        return detailItem;
    }

    private static TimerDetailItem[] newItemArray(int size) {
        return new TimerDetailItem[size];
    }
}
