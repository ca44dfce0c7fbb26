package android.support.v4.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Runs a JobIntentService's work as soon as the app enqueues it: under Robolectric no job
 * scheduler delivers it to the service.
 */
public class ImmediateWorkEnqueuer extends JobIntentService.WorkEnqueuer {

	private final Class<? extends JobIntentService> service;

	private ImmediateWorkEnqueuer(Context context, Class<? extends JobIntentService> service) {
		super(context, new ComponentName(context, service));
		this.service = service;
	}

	public static void install(Context context, Class<? extends JobIntentService> service) {
		synchronized (JobIntentService.sLock) {
			JobIntentService.sClassWorkEnqueuer.put(new ComponentName(context, service),
					new ImmediateWorkEnqueuer(context, service));
		}
	}

	@Override
	void enqueueWork(Intent work) {
		Robolectric.buildService(service, work).create().get().onHandleWork(work);
	}
}
