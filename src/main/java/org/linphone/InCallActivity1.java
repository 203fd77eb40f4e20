package org.linphone;

import android.app.Activity;

/** The in-call screen; filled in by the video-call work. */
public class InCallActivity1 extends Activity {
}
