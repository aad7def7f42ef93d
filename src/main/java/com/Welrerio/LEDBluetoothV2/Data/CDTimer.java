/*
 * Holds one scheduled time for a device, either a one-shot date and time or a daily time whose
 * date fields are zero, and can be passed between Android components as a Parcelable. setTime and
 * createAfterMinutes fill the fields from the current clock, and isInFuture rebuilds a Calendar
 * from them to check whether a one-shot time is still ahead. Month is stored 1-based, so Calendar
 * month values are shifted by one on the way in and on the way out. writeToParcel and CREATOR must
 * keep the same field order.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CDTimer implements Parcelable {
    String uniID;
    String deviceUniID;
    /**
     * Year, month and day are zero for daily timers; otherwise month runs from 1 to 12.
     */
    int year;
    int month;
    int day;
    int hour;
    int minute;
    boolean isTurnNo;
    boolean isEveryDay;
    public int getYear() {
        return year;
    }
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * A daily timer keeps only hour and minute. A one-shot timer picks the next occurrence: at
     * 14:30, choosing 9:15 gives tomorrow's date and choosing 16:00 gives today's.
     */
    public void setTime(int selectedHour, int selectedMinute) {
        if(this.isEveryDay)
        {
            year = 0;
            month = 0;
            day = 0;
            hour = selectedHour;
            minute = selectedMinute;
        }
        else {
            Calendar now = Calendar.getInstance();
            Calendar cHour = Calendar.getInstance();
            cHour.set(Calendar.HOUR_OF_DAY, selectedHour);
            cHour.set(Calendar.MINUTE, selectedMinute);
            cHour.set(Calendar.SECOND, 0);
            long h = cHour.getTimeInMillis();
            long n = now.getTimeInMillis();
            // a time already passed today means tomorrow
            if (h <= n) {
                // Calendar.add rolls the month and year over, so December 31 plus one day becomes
                // January 1 of the next year.
                cHour.add(Calendar.DATE, 1);
            }

            year = cHour.get(Calendar.YEAR);
            // Calendar months start at 0, so January is stored as 1.
            month = cHour.get(Calendar.MONTH) + 1;
            day = cHour.get(Calendar.DATE);
            hour = cHour.get(Calendar.HOUR_OF_DAY);
            minute = cHour.get(Calendar.MINUTE);
        }
    }
    public CDTimer()
    {

    }

    /**
     * Builds a one-shot timer the given number of minutes from now. At 23:50 with 20 minutes it
     * lands on the next day at 00:10. uniID and deviceUniID stay null.
     */
    public static CDTimer createAfterMinutes(int selectedMinutes)
    {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE,selectedMinutes);

        int year =now.get(Calendar.YEAR);
        int month=now.get(Calendar.MONTH) + 1;
        int day=now.get(Calendar.DATE);
        int hour=now.get(Calendar.HOUR_OF_DAY);
        int minutes=now.get(Calendar.MINUTE);

        CDTimer res = new CDTimer();
        res.year = year;
        res.month = month;
        res.day = day;
        res.hour = hour;
        res.minute = minutes;
        res.isTurnNo = false;
        res.isEveryDay = false;
        return res;
    }
    public void setUniID(String id)
    {
        uniID = id;
    }
    public void setTurnNo(boolean turnNo) {
        isTurnNo = turnNo;
    }
    public int getMonth() {
        return month;
    }
    public void setDeviceUniID(String deviceUniID) {
        this.deviceUniID = deviceUniID;
    }
    public void setEveryDay(boolean everyDay) {
        isEveryDay = everyDay;
    }

    public void setMonth(int month) {
        this.month = month;
    }
    public int getDay() {
        return day;
    }

    /**
     * Unlike setEveryDay, this recomputes the fields from the current hour and minute. The flag
     * must be set first because setTime branches on it. Turning daily on zeroes the date, and
     * turning it off picks the next future date.
     */
    public void setEveryDayAndUpdate(boolean everyDay) {
        isEveryDay = everyDay;


        this.setTime(hour,minute);
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getUniID() {
        return uniID;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public String getDeviceUniID() {
        return deviceUniID;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean isTurnNo() {
        return isTurnNo;
    }

    public boolean isEveryDay() {
        return isEveryDay;
    }

    /**
     * Daily timers always count as future. A time equal to now counts as past.
     */
    public boolean isInFuture()
    {
        if(isEveryDay)
        {
            return true;
        }
        else
        {
            Calendar now = Calendar.getInstance();
            Calendar Time = Calendar.getInstance();
            Time.set(Calendar.YEAR,this.year);
            // Converts the stored 1-based month back to Calendar's 0-based month.
            Time.set(Calendar.MONTH,this.month - 1);
            Time.set(Calendar.DATE,this.day);
            Time.set(Calendar.HOUR_OF_DAY,this.hour);
            Time.set(Calendar.MINUTE,this.minute);
            Time.set(Calendar.SECOND,0);
            long h = Time.getTimeInMillis();
            long n = now.getTimeInMillis();
            if (h <= n) {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Each boolean travels as one
     * byte, and any non-zero byte means true.
     */
    public static final Creator<CDTimer> CREATOR = new Creator<CDTimer>() {
        @Override
        public CDTimer createFromParcel(Parcel in) {
            CDTimer timer = new CDTimer();
            timer.uniID = in.readString();
            timer.deviceUniID = in.readString();
            timer.year = in.readInt();
            timer.month = in.readInt();
            timer.day = in.readInt();
            timer.hour = in.readInt();
            timer.minute = in.readInt();
            timer.isEveryDay = in.readByte() != 0;
            timer.isTurnNo = in.readByte() != 0;
            return timer;
        }

        @Override
        public CDTimer[] newArray(int size) {
            return new CDTimer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniID);
        dest.writeString(deviceUniID);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(minute);
        // isEveryDay is written before isTurnNo, which is the reverse of their declaration order,
        // and createFromParcel mirrors this.
        dest.writeByte((byte) (isEveryDay ? 1 : 0));
        dest.writeByte((byte) (isTurnNo ? 1 : 0));
    }
}
