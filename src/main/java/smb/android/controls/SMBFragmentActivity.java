/*
 * Base activity with ready-made modal dialogs: a plain alert, a text prompt, a yes/no
 * confirmation, a single-button acknowledgement and a spinner progress dialog. Results come back
 * through callbacks fired from the dialog buttons: BooleanListener for confirmation and
 * acknowledgement, and a string listener for the prompt. The progress dialog is held in a field so
 * dismissProgress can close it later, and only the most recently shown one is held.
 */
package smb.android.controls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.easyinno.meshblelight.R;

public class SMBFragmentActivity extends FragmentActivity {
    private ProgressDialog progressDialog;

    /**
     * The dialog cannot be cancelled and its OK button has no listener, so pressing OK only closes
     * it.
     */
    public void showAlert(String title, String text){
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showInputDialog(String title, String prompt, String initial, final SMBActivityBase.StringInputListener listener){
        final EditText editText = new EditText(this);

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        editText.setText(initial);

        dlg.setTitle(title)
                .setMessage(prompt)
                .setView(editText)
                .setPositiveButton(R.string.str_confirm , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The entered text is trimmed before it goes to the listener; Cancel
                        // closes the dialog without calling the listener at all.
                        String input = editText.getText().toString().trim();
                        listener.onInput(input);

                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * setCancelable(false) blocks back-button and outside-touch dismissal, so the dialog closes
     * only through a button, reporting true for Yes and false for No.
     */
    public void showConfirmDialog(String title, String message, final BooleanListener listener){
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onResult(true);
                    }
                })
                .setNegativeButton(getString(R.string.str_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onResult(false);
                    }
                })
                .show();
    }

    /**
     * The single OK button is registered as the negative button, yet it reports true.
     */
    public void showAcknowledgeDialog(String title, String message, final BooleanListener listener) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onResult(true);
                    }
                })
                .show();
    }

    public void showProgress(String text){
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage (text);
        progressDialog.setCancelable (false);
        progressDialog.show ();
    }

    public SMBFragmentActivity asActivity(){
        return this;
    }

    public interface BooleanListener{
        void onResult(boolean result);
    }

    /**
     * Synchronized and null-checked: the first call dismisses and clears the field, so later calls
     * do nothing until showProgress runs again.
     */
    public synchronized void dismissProgress(){
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
