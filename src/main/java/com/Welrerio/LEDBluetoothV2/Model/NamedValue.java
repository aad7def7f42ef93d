/*
 * Pairs an integer value with a label, plus an optional payload and a boolean flag that callers
 * can toggle.
 */
package com.Welrerio.LEDBluetoothV2.Model;

public class NamedValue
{
    public int value;
    public String label;
    public Object payload;

    public NamedValue(byte v, String l)
    {
        value = v;
        // Masks off sign extension, so byte -1 is stored as 255 rather than -1.
        value = value & 0xff;
        label = l;
    }

    public NamedValue(int v, String l)
    {
        value = v;
        label = l;
    }

    public NamedValue(int v, String l, Object pl)
    {
        value = v;
        label = l;
        payload = pl;
    }

    boolean flag = false;

    public void setFlag(boolean f)
    {
        flag = f;
    }

    public boolean getFlag()
    {
        return flag;
    }
}
