/*
 * Gives fragments a shortcut that casts their host activity to LEDControlTabFragmentActivityBase.
 */
package com.Welrerio.LEDBluetoothV2;

import android.support.v4.app.Fragment;

public abstract class BaseActivityFragment extends Fragment {
    public LEDControlTabFragmentActivityBase getBaseActivity() {
        return ((LEDControlTabFragmentActivityBase) this.getActivity());
    }
}
