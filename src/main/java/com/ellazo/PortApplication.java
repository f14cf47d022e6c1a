/*
 * Application subclass that creates the shared PortSipEngine when constructed, then in onCreate
 * sets up crash reporting, a PendingIntent that opens PortIncallActivity, the static context,
 * presence registration and log pruning. It also tracks foreground state from activity lifecycle
 * callbacks. On resume it broadcasts APPSTATUS true once per return to the foreground and
 * re-registers when the login state is 2. On pause it broadcasts false when no foreground process
 * of this package remains. On stop it schedules backgroundCheck 2.5 s later, and any activity
 * created or started cancels it first.
 */
package com.ellazo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ellazo.manager.AccountManager;
import com.ellazo.manager.AccountManager2;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.PresenceManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.manager.ServiceManager;
import com.ellazo.ui.PortIncallActivity;

import app.contacts.AppContext;
import app.contacts.FileUtils;
import app.contacts.PortSipEngine;

import contacts.AppPreferences;
import contacts.NotificationHelper;

import crash.CrashReporter;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ng.stn.app.enterprise.R;

public class PortApplication extends Application implements Application.ActivityLifecycleCallbacks {
	/**
	 * Null until onCreate assigns it and again after onTerminate, so getAppContext must not be
	 * relied on before onCreate.
	 */
	private static Context appContext;
	/**
	 * Filled only by callers of addActivity and removeActivity; the lifecycle callbacks below
	 * never touch it.
	 */
	private List<Activity> activities = new LinkedList<Activity>();
	/**
	 * Static, so each construction of this class replaces it; onTerminate clears it.
	 */
	static PortSipEngine engine;
	PendingIntent callIntent;
	/**
	 * Gates the APPSTATUS broadcast in onActivityResumed, so resume only announces a change. Pause
	 * and backgroundCheck reset it to false.
	 */
	boolean inForeground = false;
	Handler handler = new Handler();
	/**
	 * Re-tests online, call-count and foreground conditions because any of them can change during
	 * the 2.5 s delay after onActivityStopped.
	 */
	Runnable backgroundCheck = new Runnable() {

		@Override
		public void run() {
			// With no calls and the app in the background, update the status, stop the service and clear notifications
			boolean online=AccountManager.getInstance().isOnline();
			if(online && CallManager.getInstance().getCallCount() <= 0 && !((PortApplication) getApplicationContext()).isAppInForeground()) {
				AccountManager.getInstance().setStatus(getApplicationContext(), ServiceManager.getInstance(), 2);
				stopService(new Intent(getAppContext(), PortSipService.class));
				inForeground = false;
				NotificationHelper.getInstance(getAppContext()).cancelAll(getAppContext());
			}
		}
	};

	public PortApplication() {
		engine = new PortSipEngine(this,false,3);
	}

	/**
	 * Maps the expiry preference index to days: 0 gives 7, 1 gives 30, 2 gives 365. Index 3 gives
	 * Integer.MAX_VALUE, meaning keep everything. Any other index leaves 0, which also skips
	 * deletion.
	 */
	private void cleanLogs() {
		String logsFolder = FileUtils.getLogDir(this);
		// Without a log directory there is nothing to prune.
		if (TextUtils.isEmpty(logsFolder)) return;
		File logsFile = new File(logsFolder);
		int expirePrefIdx = AppPreferences.getInstance().getInt(this,"39djffj", getResources().getInteger(R.integer.prefrence_expires_default));
		int numDays =0;
		switch (expirePrefIdx) {
			case 0:
				numDays = 7;
				break;
			case 1:
				numDays = 30;
				break;
			case 2:
				numDays = 365;
				break;
			// Falls through into default, which does nothing, so the value set here stands.
			case  3:
				numDays=Integer.MAX_VALUE;
			default:
				break;
		}
		// Only finite positive periods prune. For example, index 1 deletes log files older than 30
		// days.
		if(numDays>0 && numDays<Integer.MAX_VALUE)FileUtils.deleteOlderThan(logsFile,numDays);
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static PortSipEngine getEngine() {
		return engine;
	}

	public void addActivity(Activity act) {
		activities.add(act);
	}

	public void finishAllActivities() {
		for (Activity activity : activities) {
			activity.finish();
		}
	}

	/**
	 * Collects the package lists of every process at IMPORTANCE_FOREGROUND; the set collapses
	 * packages shared by several processes.
	 */
	String[] getForegroundProcessPackages(Context context) {
		Set<String> packages = new HashSet<>();
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses())
			if ((procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND))
				packages.addAll(Arrays.asList(procInfo.pkgList));
		return packages.toArray(new String[packages.size()]);
	}

	public int getActivityCount() {
		return activities.size();
	}

	public PendingIntent getCallIntent() {
		return callIntent;
	}

	public AccountManager2 getManager() {
		return AccountManager2.getInstance(this);
	}

	/**
	 * Matches by substring rather than equality, so any foreground package name containing this
	 * package name counts as foreground.
	 */
	public boolean isAppInForeground() {
		String[] packages = getForegroundProcessPackages(this);
		if (packages.length > 0) {
			String pkgname = getPackageName();
			for (String item : packages) {
				if (item.contains(pkgname)) return true;
			}
			return false;
		}
		return false;
	}

	public void removeActivity(Activity act) {
		activities.remove(act);
	}

	/**
	 * Keeps only the first intent stored; because onCreate already sets one, later calls change
	 * nothing.
	 */
	public void setCallIntent(PendingIntent pendingIntent) {
		if (this.callIntent == null) this.callIntent = pendingIntent;
	}

	/**
	 * Fills CALLID into the stored mutable PendingIntent, so PortIncallActivity launches with the
	 * session id. A cancelled intent only prints its stack trace.
	 */
	public void notifyCallId(int sessionId) {
		Intent intent = new Intent();
		intent.putExtra("CALLID", sessionId);
		try {
			getCallIntent().send(getApplicationContext(), 0, intent);
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// A newly created activity means the app is in use, so any pending background shutdown is
		// dropped.
		handler.removeCallbacks(backgroundCheck);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Log.d("ActivityLifeCycle", "onActivityDestroyed " + activity.getLocalClassName());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.d("ActivityLifeCycle", "onActivityPaused " + activity.getLocalClassName());
		// Asks the system for process importance instead of counting activities, so moving between
		// this app's own activities does not report background.
		if (!((PortApplication) getApplicationContext()).isAppInForeground()) {
			Log.d("ActivityLifeCycle", "onActivityPaused 2" + activity.getLocalClassName());
			inForeground = false;
			Intent intent = new Intent("ng.stn.app.enterprise.action.APPSTATUS");
			intent.putExtra("FOREGROUND", inForeground);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.d("ActivityLifeCycle", "onActivityResumed " + activity.getLocalClassName());
		if (!inForeground) {
			Log.d("ActivityLifeCycle", "onActivityResumed 2" + activity.getLocalClassName());
			inForeground = true;
			Intent intent = new Intent("ng.stn.app.enterprise.action.APPSTATUS");
			intent.putExtra("FOREGROUND", inForeground);
			sendBroadcast(intent);
			// Back after the background stop (state 2): register again, as a call push does.
			if (AccountManager.getInstance().getLoginState() == 2) {
				PortSipService.startServiceCompat(this, new Intent(this, PortSipService.class).setAction("ng.stn.app.enterprise.action.REGIEST"));
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.d("ActivityLifeCycle", "onActivityStarted " + activity.getLocalClassName());
		handler.removeCallbacks(backgroundCheck);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Log.d("ActivityLifeCycle", "onActivityStopped " + activity.getLocalClassName());
		// The delay lets the next activity's onActivityStarted cancel the check during a quick
		// switch between screens, before the service is stopped.
		if (AccountManager.getInstance().isOnline() && CallManager.getInstance().getCallCount() <= 0 && !((PortApplication) getApplicationContext()).isAppInForeground())
			handler.postDelayed(backgroundCheck, 2500);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.getInstance().setContext(this);
		Intent backIntent = new Intent();
		backIntent.setClass(this, PortIncallActivity.class);
		// Request code 0 with FLAG_MUTABLE lets notifyCallId add extras when sending.
		PendingIntent callIntent = PendingIntent.getActivity(this, 0,
				backIntent, PendingIntent.FLAG_MUTABLE);
		CrashReporter.getInstance().init(this.getApplicationContext());
		registerActivityLifecycleCallbacks(this);
		// Passes the local intent, which shadows the field; setCallIntent stores it only because
		// the field is still null here.
		setCallIntent(callIntent);
		appContext = getApplicationContext();
		PresenceManager.getInstance().register(this);
		cleanLogs();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterActivityLifecycleCallbacks(this);
		appContext = null;
		engine=null;
		handler.removeCallbacks(backgroundCheck);
		PresenceManager.getInstance().destroy();
		// Removed from the handler just before, so the cleared runnable can no longer run.
		backgroundCheck=null;
	}
}
