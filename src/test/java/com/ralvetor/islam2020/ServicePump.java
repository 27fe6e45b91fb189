/*
 * Stands in for the service runtime in tests. start passes an intent to a cached service instance
 * with a fresh start id. run loops over pending starts, worker loopers and the main looper until
 * they settle, then destroys IntentServices that stopped themselves. The running and lastStartIds
 * maps share per-class state, so a service is reused across starts and is destroyed only after its
 * latest start.
 */
package com.ralvetor.islam2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the services the app starts or binds as Android would: under Robolectric a started or bound
 * service does not run by itself. Each started intent goes to the real service class, a bind to
 * AudioCacheService gets its real binder, and an IntentService that stopped itself is destroyed.
 */
final class ServicePump {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one controller per service class, kept until the service is destroyed.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * This counter is shared across all classes, so start ids never repeat within one pump.
	 */
	private int startId;

	ServicePump() {
		resetBroadcasts();
		// The cache service is created here, so its binder exists before any screen binds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				service(AudioCacheService.class).onBind(null));
	}

	/** LocalBroadcastManager is a process-wide singleton: a new test is a new process. */
	static void resetBroadcasts() {
		try {
			final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// Clearing the static field makes the next getInstance build a fresh manager with no
			// receivers.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Collects the local broadcasts of the prefix and names, in the order they arrive. */
	static List<Intent> collectBroadcasts(final String prefix, final String... names) {
		final List<Intent> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (final String name : names) filter.addAction(prefix + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The list fills only when the main looper runs, because LocalBroadcastManager delivers
		// through it.
		return received;
	}

	/** The running instance of the service class, created when there is none. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> serviceClass) {
		ServiceController<? extends Service> controller = running.get(serviceClass);
		if (controller == null) {
			// create runs only onCreate; starts arrive later through onStartCommand.
			controller = Robolectric.buildService(serviceClass).create();
			running.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/** Hands the intent to its service's start command, as startService would. */
	void start(final Intent intent) {
		try {
			// The class comes from the intent's explicit component; an intent without one fails
			// with a NullPointerException.
			final Class<? extends Service> serviceClass =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Ids start at 1; for example, two starts to A and then one to B leave A at 2 and B at
			// 3.
			lastStartIds.put(serviceClass, ++startId);
			service(serviceClass).onStartCommand(intent, 0, startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs started services, worker threads and the main looper until nothing is left to do. */
	void run() {
		for (int round = 0; round < 500; round++) {
			final Intent started = shadowOf(app).getNextStartedService();
			// Robolectric records a bind as a start too: the bind is served by the binder above.
			if (started != null && (started.getAction() != null || !isCacheService(started))) start(started);
			runWorkers();
			// Idleness is read before idling, so a round that ran main-looper work always takes
			// another round to catch what that work queued.
			final boolean mainIdle = shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			stopSelfStopped();
			// Stops only when a round found no started intent and the main looper was already
			// idle.
			if (started == null && mainIdle) return;
		}
		// 500 rounds caps a loop in which services keep starting or posting work.
		throw new AssertionError("the services did not settle");
	}

	/** Runs what the worker threads have queued; what they post to the main looper waits. */
	void runWorkers() {
		for (final Looper looper : ShadowLooper.getAllLoopers()) {
			// Skips loopers whose threads have ended.
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
		}
	}

	private static boolean isCacheService(final Intent intent) {
		return AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
	}

	private void stopSelfStopped() {
		// Copying the entries lets the loop remove from running without a
		// ConcurrentModificationException.
		for (final Map.Entry<Class<?>, ServiceController<? extends Service>> entry : running.entrySet().toArray(new Map.Entry[0])) {
			final Service service = entry.getValue().get();
			if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
					&& shadowOf(service).getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), -1)) {
				entry.getValue().destroy();
				running.remove(entry.getKey());
			}
		}
	}
}
