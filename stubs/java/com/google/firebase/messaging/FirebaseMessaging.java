// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: keeps this device's topic set (one per FirebaseApp); there is no server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

	private static FirebaseMessaging instance;
	private final FirebaseApp app;
	private final Set<String> topics = new LinkedHashSet<>();

	private FirebaseMessaging(FirebaseApp app) {
		this.app = app;
	}

	public static FirebaseMessaging getInstance() {
		if (instance == null || instance.app != FirebaseApp.getInstance()) {
			instance = new FirebaseMessaging(FirebaseApp.getInstance());
		}
		return instance;
	}

	/**
	 * Subscribe and unsubscribe complete at once with no server; Firebase's tasks end after the
	 * backend answers.
	 */
	public Task<Void> subscribeToTopic(String topic) {
		topics.add(topic);
		return Tasks.forResult(null);
	}

	public Task<Void> unsubscribeFromTopic(String topic) {
		topics.remove(topic);
		return Tasks.forResult(null);
	}

	public Set<String> getTopics() {
		return topics;
	}
}
