package com.obmeren.twicebdz;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the Android host for started services under Robolectric, which only records the intents
 * of startService and startForegroundService. {@link #start()} hands each recorded intent to its
 * service: one live instance per class, created on first use, so a service gets several commands
 * as on a device. A service that calls stopSelf(), or stopSelf(id) for its latest command, is
 * destroyed. {@link #run()} also waits for IntentService workers and AsyncTasks (each run on a
 * thread of its own) and idles the main looper, which delivers LocalBroadcastManager broadcasts,
 * until nothing more is started or pending. Make one per test (a field will do): it routes AsyncTask
 * work to its threads for that test. Services a test builds itself are not its to run.
 */
public final class ServiceHost {
	private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/** Robolectric records bind intents as started ones; a device doesn't start a service it binds. */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/** Threads to wait for: AsyncTasks and workers of destroyed IntentServices. */
	private final List<Thread> threads = new ArrayList<>();

	public ServiceHost() {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread thread = new Thread(task);
			threads.add(thread);
			thread.start();
		});
	}

	/**
	 * Lets the app bind cls with intents of these actions (null for an intent without one): they
	 * connect to the same instance that gets cls's started commands, created now if need be. The
	 * app mustn't also start cls with these intents.
	 */
	public <T extends Service> T bind(Class<T> cls, String... actions) {
		ServiceController<? extends Service> controller = live.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			live.put(cls, controller);
		}
		for (String action : actions) {
			Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), cls);
			bindIntents.add(new Intent.FilterComparison(intent));
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
					intent.getComponent(), controller.get().onBind(intent));
		}
		return cls.cast(controller.get());
	}

	/** Hands every recorded intent to its service, leaving background work running. */
	@SuppressWarnings("unchecked")
	public void start() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (bindIntents.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = live.get(cls);
			if (controller == null) {
				controller = Robolectric.buildService(cls, intent).create();
				live.put(cls, controller);
			}
			int startId = lastStartIds.merge(cls, 1, Integer::sum);
			controller.withIntent(intent).startCommand(0, startId);
			destroyIfStopped(cls);
		}
	}

	/** Starts what was started and waits for all it leads to, until the app is idle. */
	public void run() throws Exception {
		do {
			start();
			for (Class<?> cls : new ArrayList<>(live.keySet())) {
				Service service = live.get(cls).get();
				if (service instanceof IntentService) {
					shadowOf(workerLooper(service)).idle();
				}
				destroyIfStopped(cls);
			}
			for (Thread thread : threads) {
				thread.join();
			}
			threads.clear();
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null || !threads.isEmpty());
	}

	private static Looper workerLooper(Service service) {
		return ReflectionHelpers.getField(service, "mServiceLooper");
	}

	private void destroyIfStopped(Class<?> cls) {
		ServiceController<? extends Service> controller = live.get(cls);
		ShadowService shadow = shadowOf(controller.get());
		int id = shadow.getStopSelfId();
		if (shadow.isStoppedBySelf() && (id == 0 || id == lastStartIds.get(cls))) {
			if (controller.get() instanceof IntentService) {
				threads.add(workerLooper(controller.get()).getThread());
			}
			controller.destroy();
			live.remove(cls);
			lastStartIds.remove(cls);
		}
	}
}
