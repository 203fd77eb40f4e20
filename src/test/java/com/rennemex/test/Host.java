package com.rennemex.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.rennemex.async.CloudHttpClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the system for the app under Robolectric: launches the activities the app starts, stacks
 * them, destroys finished ones (handing results back), and creates and destroys the services the
 * app starts and stops. Intents for other apps (browser, dialer, video player) are kept in
 * {@link #external}.
 */
public class Host {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** False leaves started services alone, as if the system had not got to them yet. */
	public boolean startServices = true;
	private final Map<Activity, Integer> requestCodes = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	public final List<Intent> external = new ArrayList<>();
	/** Hosts still open: a test that failed before closing its host leaves one. */
	private static final List<Host> open = new ArrayList<>();

	public static Host launch(Class<? extends Activity> cls) {
		// the phone has a storage card with room, where the app keeps its pictures, and decodes only
		// real picture files
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		for (Host left : new ArrayList<>(open)) {
			try {
				left.close();
			} catch (RuntimeException e) {
				open.remove(left);
			}
		}
		newProcessHttpClient();
		Host host = new Host();
		open.add(host);
		host.open(new Intent(RuntimeEnvironment.getApplication(), cls), -1);
		host.pump();
		return host;
	}

	/**
	 * The app's one HTTP client is static, and so outlives a test in this JVM. A picture request
	 * answered with an error keeps its connection, and once the ten the client has are kept, every
	 * request waits: so each launch gets a fresh client, as a new process would, and the old one's
	 * threads end once its requests are done.
	 */
	private static void newProcessHttpClient() {
		try {
			Field client = CloudHttpClient.class.getDeclaredField("client");
			client.setAccessible(true);
			Field threads = AsyncHttpClient.class.getDeclaredField("threadPool");
			threads.setAccessible(true);
			((ExecutorService) threads.get(client.get(null))).shutdown();
			client.set(null, new AsyncHttpClient());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private ShadowApplication app() {
		Application application = RuntimeEnvironment.getApplication();
		return shadowOf(application);
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		ComponentName cn = intent.getComponent();
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		int existing = singleTask(cn) ? indexOf(cls) : -1;
		if (existing >= 0) {
			// the manifest's singleTask: the one instance comes to the front, those above it finish
			for (int i = existing + 1; i < stack.size(); i++) {
				stack.get(i).get().finish();
			}
			stack.get(existing).newIntent(intent);
			return;
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			if (!top.get().isFinishing()) {
				top.pause().stop();
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		requestCodes.put(controller.get(), requestCode);
		stack.add(controller);
	}

	private static boolean singleTask(ComponentName cn) {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(cn, 0).launchMode
					== ActivityInfo.LAUNCH_SINGLE_TASK;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private int indexOf(Class<? extends Activity> cls) {
		for (int i = 0; i < stack.size(); i++) {
			if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
				return i;
			}
		}
		return -1;
	}

	/** One round of what the system does between two frames. */
	public void pump() {
		for (boolean busy = true; busy;) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = startServices ? app().getNextStartedService() : null;
			if (started != null) {
				busy = true;
				String name = started.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, startService(started));
				}
			}
			Intent stopped = app().getNextStoppedService();
			if (stopped != null) {
				busy = true;
				ServiceController<? extends Service> sc = services.remove(stopped.getComponent().getClassName());
				if (sc != null) {
					sc.destroy();
				}
			}
			ShadowActivity.IntentForResult next = app().getNextStartedActivityForResult();
			if (next != null) {
				app().getNextStartedActivity();
				busy = true;
				Intent intent = next.intent;
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(
						RuntimeEnvironment.getApplication().getPackageName())) {
					open(intent, next.requestCode);
				} else {
					external.add(intent);
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get() instanceof ActivityGroup && !c.get().isFinishing()) {
					// an embedded screen that finishes takes its group with it
					Activity child = ((ActivityGroup) c.get()).getLocalActivityManager().getCurrentActivity();
					if (child != null && child.isFinishing()) {
						c.get().finish();
					}
				}
				if (c.get().isFinishing()) {
					busy = true;
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i);
					Activity finished = c.get();
					if (wasTop) {
						c.pause().stop();
					}
					c.destroy();
					Integer requestCode = requestCodes.remove(finished);
					if (wasTop && !stack.isEmpty()) {
						ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
						if (requestCode != null && requestCode >= 0) {
							ShadowActivity sa = shadowOf(finished);
							shadowOf(resultTarget(below.get())).receiveResult(finished.getIntent(), sa.getResultCode(),
									sa.getResultIntent());
						}
						if (!below.get().isFinishing()) {
							below.restart().resume();
						}
					}
				}
			}
		}
	}

	/**
	 * Who gets a result: below an ActivityGroup it is the screen the group shows, which started the
	 * activity (the system routes the result to that embedded child).
	 */
	private static Activity resultTarget(Activity below) {
		if (below instanceof ActivityGroup) {
			Activity child = ((ActivityGroup) below).getLocalActivityManager().getCurrentActivity();
			if (child != null) {
				return child;
			}
		}
		return below;
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets time pass, on the app's main-thread clock and in real time for its network threads. */
	public void run(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			pump();
			sleep(20);
		}
	}

	/** Runs the app until the condition holds; fails after timeoutMillis of app time. */
	public void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
		waitFor(what, condition, timeoutMillis, 0);
	}

	/** For what crosses the network: 30 s of app time, and at least as long in real time on a slow machine. */
	public void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 30000, 30000);
	}

	private void waitFor(String what, BooleanSupplier condition, long timeoutMillis, long realMillis) {
		NullPointerException notYet = null;
		long end = System.currentTimeMillis() + realMillis;
		for (long t = 0; t <= timeoutMillis || System.currentTimeMillis() < end; t += 50) {
			pump();
			try {
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (NullPointerException e) { // what it looks at is not there yet, e.g. a row stored a moment later
				notYet = e;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(15);
		}
		throw new AssertionError("timed out waiting for " + what + "; top is " + top(), notYet);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (!cls.isInstance(a)) {
			throw new AssertionError("expected " + cls.getSimpleName() + " on top, found " + a);
		}
		return (T) a;
	}

	public <T extends Activity> T waitForTop(Class<T> cls) {
		waitFor(cls.getSimpleName() + " on top", () -> cls.isInstance(top()));
		return top(cls);
	}

	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack) {
			list.add(c.get());
		}
		return list;
	}

	public boolean serviceRunning(Class<? extends Service> cls) {
		return services.containsKey(cls.getName());
	}

	/** Ends every activity and service, as when the process goes. */
	public void close() {
		open.remove(this);
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			try {
				if (i == stack.size() - 1) {
					c.pause().stop();
				}
				c.destroy();
			} catch (RuntimeException e) {
				// an activity that already tore itself down
			}
		}
		stack.clear();
		for (ServiceController<? extends Service> sc : services.values()) {
			sc.destroy();
		}
		services.clear();
		pump();
	}

	/** The texts a user sees on the screen, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				texts.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}
}
