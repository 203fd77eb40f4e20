package org.linphone;

import android.app.Activity;

/** The dialer; filled in by the older-screens work. */
public class LinphoneActivity extends Activity {
}
