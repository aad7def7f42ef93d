/*
 * A frame layout that, at run time, inflates the first_guide layout into itself when built and
 * keeps the text view it contains.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.easyinno.meshblelight.R;

public class GuideView extends FrameLayout{
    private TextView textView;

    public GuideView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            setContentView(R.layout.first_guide);
        }
    }

    public GuideView(Context context)
    {
        super(context);
        if (!isInEditMode()) {
            setContentView(R.layout.first_guide);
        }
    }

    public void setContentView(int layoutId)
    {
        // Attaching to this frame makes the inflated views its children, so the lookup below can
        // find the text view.
        LayoutInflater.from(getContext()).inflate(layoutId, this,true);
        textView=(TextView)findViewById(R.id.first_guide_textView1);
    }
}
