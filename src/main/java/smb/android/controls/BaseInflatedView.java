/*
 * Keeps a Context and, once inflateLayout runs, a root View inflated from a layout resource with
 * no parent; getView returns null until then.
 */
package smb.android.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseInflatedView {
    private View view;
    private Context context;
    private LayoutInflater inflater;

    public BaseInflatedView(Context context){
        this.context = context;
    }

    public void inflateLayout(int layoutID){
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(layoutID, null);
    }

    public Context getContext() {
        return context;
    }

    public View getView() {
        return view;
    }
}
