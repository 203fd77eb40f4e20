/*
 * Runs embedded child activities under Robolectric by keeping each in its own ActivityController,
 * keyed by id in start order. startActivity reuses, rebuilds or creates a child and makes it
 * current. The dispatch methods then pass the host's resume, pause, stop and destroy on to the
 * children. The resumed flag decides whether a child that becomes current is resumed at once.
 */
package com.rennemex.test;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's side of embedding activities (ActivityGroup, TabHost content), which Robolectric
 * leaves out: each child runs its own life cycle and the group shows its window's decor view.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private String currentId;
	private boolean resumed;

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@SuppressWarnings("unchecked")
	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> c = children.get(id);
		// An existing child is rebuilt when the intent carries FLAG_ACTIVITY_CLEAR_TOP or fails
		// filterEquals against the child's intent, which ignores extras; otherwise the same
		// instance is reused.
		if (c != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				|| !c.get().getIntent().filterEquals(intent))) {
			if (id.equals(currentId) && resumed) {
				c.pause();
			}
			c.stop().destroy();
			children.remove(id);
			c = null;
		}
		// Switching to another id pauses the child that was showing, but only while the group is
		// resumed; that child stays built for a later switch back.
		if (currentId != null && !currentId.equals(id) && resumed && children.containsKey(currentId)) {
			children.get(currentId).pause();
		}
		if (c == null) {
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				// A new child runs create, start and postCreate here; resume comes below or from
				// dispatchResume.
				c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			children.put(id, c);
		}
		currentId = id;
		if (resumed) {
			c.resume();
		}
		return c.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		// The current id always has an entry, because each path that removes one either puts the
		// id back or sets currentId to null.
		return currentId == null ? null : children.get(currentId).get();
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = children.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (currentId != null) {
			children.get(currentId).resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (resumed && currentId != null) {
			children.get(currentId).pause();
		}
		resumed = false;
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> c : children.values()) {
			c.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> c : children.values()) {
			c.destroy();
		}
		children.clear();
		currentId = null;
	}

	/**
	 * Returns null, so no child state is saved for the host to restore.
	 */
	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}
}
