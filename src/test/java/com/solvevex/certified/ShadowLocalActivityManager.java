package com.solvevex.certified;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric can't launch an ActivityGroup's children (ActivityThread.startActivityNow needs a
 * system context it lacks), so the tests host them like this: each child is built by Robolectric
 * and its window handed to the TabHost, and the one shown is resumed while the others pause.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
	private ActivityController<? extends Activity> current;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> next = children.get(id);
		if (current != null && current != next) {
			current.pause();
		}
		if (next == null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			next = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
			children.put(id, next);
		} else if (next != current) {
			next.resume();
		}
		current = next;
		return next.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = children.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> c : children.values()) {
			c.pause().stop().destroy();
		}
		children.clear();
		current = null;
	}
}
