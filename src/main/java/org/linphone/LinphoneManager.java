/*
 * Holds one manager, created by LinphoneService. createAndStart builds the core, registers the
 * account read from shared preferences, and starts a timer that posts iterate() to the main looper
 * every 20 ms, so the core's callbacks arrive on the main thread. Those callbacks are fanned out
 * to the static listener list, and each listener receives only the events whose sub-interface it
 * implements. destroy cancels the timer and drops the core; after that, getInstance and getLc
 * throw, while getLcIfManagerNotDestroyedOrNull returns null.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.rennemex.one.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Owns the SIP core while LinphoneService runs: registers the account that login wrote into the
 * preferences, iterates the core on the main thread and hands its events to the registered
 * screens.
 */
public class LinphoneManager implements LinphoneCoreListener {

	/** A field holding the address to dial. */
	public interface AddressType {
		void setText(CharSequence s);

		CharSequence getText();
	}

	private static LinphoneManager instance;
	/**
	 * Copy-on-write lets a listener add or remove itself during a dispatch without breaking the
	 * loop; each loop iterates over the list as it was when the loop began.
	 */
	private static final List<LinphoneSimpleListener> simpleListeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();
	private static boolean gsmIdle = true;

	private final Context mServiceContext;
	private final SharedPreferences mPref;
	/**
	 * Bound to the main looper, so the iterate requests sent from the Timer's thread run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LinphoneCore mLc;
	private Timer mTimer;
	/**
	 * Counts received messages; the pre-increment makes the first id 1.
	 */
	private int messageId;

	private LinphoneManager(Context c) {
		mServiceContext = c;
		mPref = PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static synchronized LinphoneManager createAndStart(Context c) {
		// A second call without an intervening destroy throws, so the service must destroy the
		// manager before creating it again.
		if (instance != null) {
			throw new RuntimeException("Linphone Manager is already initialized");
		}
		instance = new LinphoneManager(c);
		// The core and the account are set up inside this static synchronized method, so getLc
		// from another thread blocks until both are done.
		instance.startLibLinphone();
		return instance;
	}

	private void startLibLinphone() {
		mLc = LinphoneCoreFactory.instance().createLinphoneCore(this);
		initAccount();
		mTimer = new Timer("Linphone scheduler");
		// Fixed rate with no initial delay: the first iterate is posted at once, then one every 20
		// ms. If the main thread is busy, the posts queue up behind it.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						// Needed because an iterate posted before destroy may run after mLc has
						// been cleared.
						if (mLc != null) {
							mLc.iterate();
						}
					}
				});
			}
		}, 0, 20);
	}

	private String getPrefString(int key) {
		// A missing key reads as an empty string, which initAccount treats as unset.
		return mPref.getString(mServiceContext.getString(key), "");
	}

	private void initAccount() {
		String username = getPrefString(R.string.pref_username_key);
		String domain = getPrefString(R.string.pref_domain_key);
		// Without a user name and a domain, no account is registered, but the core is still
		// created and iterated.
		if (username.length() == 0 || domain.length() == 0) {
			return;
		}
		String proxy = getPrefString(R.string.pref_proxy_key);
		if (proxy.length() == 0) {
			// With no proxy set, the domain serves as the proxy: user u with domain d gives the
			// identity sip:u@d and the proxy d.
			proxy = domain;
		}
		LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
		mLc.addAuthInfo(factory.createAuthInfo(username, getPrefString(R.string.pref_passwd_key)));
		LinphoneProxyConfig cfg = factory.createProxyConfig("sip:" + username + "@" + domain, proxy, true);
		String expire = getPrefString(R.string.pref_expire_key);
		if (expire.length() > 0) {
			// parseInt throws NumberFormatException on non-numeric text, and that exception
			// propagates out of createAndStart.
			cfg.setExpires(Integer.parseInt(expire));
		}
		mLc.addProxyConfig(cfg);
		mLc.setDefaultProxyConfig(cfg);
	}

	public static synchronized void destroy() {
		if (instance == null) {
			return;
		}
		// Cancelling the timer stops new posts; any iterate already queued finds mLc null and
		// skips.
		instance.mTimer.cancel();
		instance.mLc.destroy();
		instance.mLc = null;
		// Clearing instance lets createAndStart succeed again later.
		instance = null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance != null) {
			return instance;
		}
		throw new RuntimeException("Linphone Manager should be created before accessed");
	}

	public static synchronized LinphoneCore getLc() {
		return getInstance().mLc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		// For code that may run after the service has stopped; it returns null instead of
		// throwing.
		return instance == null ? null : instance.mLc;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static void addListener(LinphoneSimpleListener listener) {
		// A duplicate registration is ignored, so each listener receives an event at most once.
		if (!simpleListeners.contains(listener)) {
			simpleListeners.add(listener);
		}
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		simpleListeners.remove(listener);
	}

	/** False while the phone's own (GSM) call line is busy. */
	public static void setGsmIdle(boolean idle) {
		gsmIdle = idle;
	}

	/** Dials the address the field holds. */
	public void newOutgoingCall(AddressType address) {
		// An empty or whitespace-only field dials nothing.
		String to = address.getText().toString().trim();
		if (to.length() > 0) {
			mLc.invite(to);
		}
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state,
			String message) {
		// Listeners that do not implement the registration sub-interface are skipped; callState
		// and messageReceived filter the same way on their own sub-interfaces.
		for (LinphoneSimpleListener listener : simpleListeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) listener)
						.onRegistrationStateChanged(state);
			}
		}
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		for (LinphoneSimpleListener listener : simpleListeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call,
						state, message);
			}
		}
	}

	@Override
	public void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {
		// The id is taken once per message, so every listener sees the same id for the same
		// message.
		int id = ++messageId;
		for (LinphoneSimpleListener listener : simpleListeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnMessageReceivedListener) {
				((LinphoneSimpleListener.LinphoneOnMessageReceivedListener) listener)
						.onMessageReceived(room.getPeerAddress(), message, id);
			}
		}
	}
}
