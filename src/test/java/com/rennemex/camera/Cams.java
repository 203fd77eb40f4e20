package com.rennemex.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennemex.dbhelp.AlarmService;
import com.rennemex.dbhelp.CameraInfoService;
import com.rennemex.main.CustomTabActivity;
import com.rennemex.main.LoginActivity_Blue;
import com.rennemex.main.StartActivity;
import com.rennemex.model.AlarmInfo;
import com.rennemex.model.CameraInfo;
import com.rennemex.one.R;
import com.rennemex.test.Host;
import com.rennemex.test.Steps;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import standin.Data;
import standin.StandIn;

/** Steps the camera tests share: the phone's card, the cameras tab, its rows and their menu. */
class Cams {

	/** Logs in from the app's start again, leaving the stand-in as it is. */
	static Host loginAgain(String user, String password) {
		Host host = Host.launch(StartActivity.class);
		LoginActivity_Blue login = host.waitForTop(LoginActivity_Blue.class);
		Steps.type(login, R.id.ed_userName, user);
		Steps.type(login, R.id.ed_passWord, password);
		Steps.click(login, R.id.btn_login);
		host.waitForTop(CustomTabActivity.class);
		return host;
	}

	/** The current tab of the main screen (or of MainActivity). */
	static Activity tab(Host host) {
		return ((ActivityGroup) host.top()).getLocalActivityManager().getCurrentActivity();
	}

	static List<String> names(Activity a) {
		List<String> names = new ArrayList<>();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_cameraName);
			if (tv != null) {
				names.add(tv.getText().toString());
			}
		}
		return names;
	}

	/** The list's row showing that name, once it shows. */
	static View row(Host host, Activity a, String name) {
		host.waitFor("row " + name + " in " + names(a), () -> names(a).contains(name));
		ListView list = (ListView) a.findViewById(android.R.id.list);
		return list.getChildAt(names(a).indexOf(name) + list.getChildCount() - names(a).size());
	}

	/** Opens the row's menu (its setting icon) and picks an entry. */
	static void menu(Host host, Activity a, String name, int entry) {
		row(host, a, name).findViewById(R.id.rl_camera_setting).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(entry).performClick();
		host.pump();
	}

	static Data.Camera camera(String sn) {
		Data d = StandIn.start().data;
		synchronized (d) {
			return d.cameras.get(sn);
		}
	}

	/** The camera as tab_cameraInfo holds it for the user; null when it holds none. */
	static CameraInfo stored(String sn, String user) {
		CameraInfoService db = new CameraInfoService(RuntimeEnvironment.getApplication());
		CameraInfo info = db.queryBydevSn(sn, user);
		db.closeDB();
		return info;
	}

	/** alice's stored alarms of the camera. */
	static int alarms(String camSn) {
		AlarmService db = new AlarmService(RuntimeEnvironment.getApplication());
		db.open();
		int n = 0;
		for (AlarmInfo a : db.queryAll("alice")) {
			n += camSn.equals(a.getIpcamSn()) ? 1 : 0;
		}
		db.closeDB();
		return n;
	}
}
