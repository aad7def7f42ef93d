// Stand-in for appcompat-v7's AppCompatActivity, which no registry serves: a support-v4
// FragmentActivity with the members that the project's activities call.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
