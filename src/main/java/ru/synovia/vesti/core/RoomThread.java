package ru.synovia.vesti.core;

import android.app.Activity;

import ru.synovia.vesti.MyApp;

/**
 * Runs a database job on its own thread as soon as it is made, then hands the result to the UI
 * thread of the given activity.
 */
public class RoomThread<T> {

	public interface InBackground<T> {
		T doInBackground(MyDatabase db);
	}

	public interface InForeground<T> {
		void runOnUIThread(T result);
	}

	public RoomThread(InBackground<T> inBackground) {
		this(null, inBackground, null);
	}

	public RoomThread(final Activity activity, final InBackground<T> inBackground, final InForeground<T> inForeground) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final T result = inBackground.doInBackground(MyApp.getDB());
				if (inForeground == null) return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						inForeground.runOnUIThread(result);
					}
				});
			}
		}).start();
	}
}
