/*
 * Base application class that sets up process-wide logging, analytics and crash handling at
 * startup and keeps app-wide state for activities. PostMessageTask objects are grouped by the
 * canonical class name of the activity that started them, so attach and detach can point those
 * tasks at a new instance of the same screen or drop their reference to it. An inactivity timer
 * closes the current screen once the user has been idle too long; it reads the static touchTime
 * that activities refresh. A map of registered activities lets kill finish every registered screen
 * except the one passed in.
 */
package ru.drarelor.merchant;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.domain.Def;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.utils.bg.bgpayment.BgEmergencyPaymentTools;
import ru.drarelor.merchant.utils.ga.Analytics;
import ru.drarelor.merchant.utils.ga.GAActions;
import ru.drarelor.merchant.utils.updateapp.BuildVersion;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.async.PostMessageTask;
import ru.drarelor.merchant.view.components.notify.Notify;
import ru.drarelor.merchant.view.pages.bill.ReceiptActivity;
import ru.drarelor.merchant.view.pages.bill.SignatureActivity;

public abstract class AppBase extends Application implements IApp{
	/**
	 * Keyed by the activity's canonical class name, not by instance, so a new instance of the same
	 * screen class finds the tasks started by the old one.
	 */
	private Map<String, List<PostMessageTask>> mActivityTaskMap;
    private Thread.UncaughtExceptionHandler mUEHandler;
    /**
     * Registered activities, keyed by the string form of their hashCode; filled by addToStack and
     * used by kill.
     */
    private Map<String, Activity> activityMap;
    
    /**
     * Reads the stored mode string on every call, so a mode saved to Settings takes effect on the
     * next call.
     */
    public AppMode getCurrentMode() {
    	return AppMode.fromString(new Settings(getApplicationContext()).getAppMode());
	}
    
    public AppBase() {
    	mActivityTaskMap = new HashMap<String, List<PostMessageTask>>();
    	activityMap = new HashMap<String, Activity>();
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("App starting... " + getPackageName() + " " + SystemTools.getVersionName(getApplicationContext()));
        boolean optOutPreference = GoogleAnalytics.getInstance(this).getAppOptOut();
        Logger.log("optOutPreference " + optOutPreference);
        // The default handler writes the stack trace to the debug log under the "2CAN" tag, then
        // chains to the previous handler, which shows the usual crash and ends the process.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        mUEHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {
        
        	final Writer result = new StringWriter();
        	final PrintWriter printWriter = new PrintWriter(result);
        	e.printStackTrace(printWriter);
        	Log.d("2CAN", result.toString());
        	if (previousHandler != null) previousHandler.uncaughtException(t, e);
        }
		};
        Thread.setDefaultUncaughtExceptionHandler(mUEHandler);
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
	    ga.getLogger().setLogLevel(com.google.analytics.tracking.android.Logger.LogLevel.VERBOSE);
        Analytics.getInstance(getApplicationContext()).send(GAActions.APP_STARTING);
        
        // Background emergency payment handling starts only in builds whose resource flag enables
        // it.
        if (getResources().getBoolean(R.bool.emergency_payment_available)) {
        	BgEmergencyPaymentTools.start(getApplicationContext());    	
        }
        
		// Logs one line describing the signing certificates of the installed package. Any failure
		// here, such as a certificate that cannot be parsed, is only logged and does not stop
		// startup.
		try {
			PackageManager	manager = this.getPackageManager();
			PackageInfo     info = manager.getPackageInfo(
					         this.getPackageName(), PackageManager.GET_SIGNATURES);
	        
			if (info == null) {
				Log.d("2CAN","null!");
			} else {
			
				// The line has the form package:currentMillis:serial:...:versionCode:versionName,
				// with one serial field per signature; for example, two signatures give two serial
				// fields.
				StringBuilder strSigns = new StringBuilder();
				strSigns.append(info.packageName);
				strSigns.append(":");
				strSigns.append(System.currentTimeMillis());			
				strSigns.append(":");
				
				Signature[]     arrSignatures = info.signatures;
				for (Signature sig : arrSignatures)
				{
				    final byte[]    rawCert       = sig.toByteArray();
				    InputStream     certStream    = new ByteArrayInputStream(rawCert);
				
				    CertificateFactory certFactory  = CertificateFactory.getInstance("X509");
				    X509Certificate    x509Cert     =
				            (X509Certificate) certFactory.generateCertificate(certStream);
				
					strSigns.append(x509Cert.getSerialNumber() + ":");
				}
				strSigns.append(info.versionCode + ":");
				strSigns.append(info.versionName);
				Log.d("2CAN",strSigns.toString());
			 }
        } catch (Exception e) {
        	Logger.log(e);
        }
    }
    
    /**
     * Searches every activity's list for this exact instance, comparing references, and removes
     * its first occurrence in each list. When a list becomes empty, its key is dropped and the
     * method returns at once, because continuing to iterate the entry set after removing from the
     * map would throw ConcurrentModificationException.
     */
    public void removeTask(final PostMessageTask task){
    	Logger.log("AppBase - removeTask");
    	for (Map.Entry<String, List<PostMessageTask>> entry : mActivityTaskMap.entrySet())
        {
    		final List<PostMessageTask> tasks = entry.getValue();
            for ( int i = 0; i < tasks.size(); i++) {
                if ( tasks.get(i) == task ) {
                    tasks.remove(i);
                    break;
                }
            }
            if(tasks.size() == 0){
                mActivityTaskMap.remove(entry.getKey());
                return;
            }
        }
    }

    /**
     * Creates the list for the activity class on first use. Adding the same task twice stores two
     * copies, and one removeTask call removes only one of them.
     */
    public void addTask(final Context activity, final PostMessageTask task){
        Logger.log("AppBase - addTask");
        final String key = activity.getClass().getCanonicalName();
        List<PostMessageTask> tasks = mActivityTaskMap.get(key);
        if (tasks == null) {
            tasks = new ArrayList<PostMessageTask>();
            mActivityTaskMap.put(key, tasks);
        }

        tasks.add(task);
    }

    /**
     * Clears each task's activity reference so the tasks no longer hold the departing instance.
     * The list stays in the map so that attach can reconnect it later.
     */
    public void detach(final Context activity) {
        final List<PostMessageTask> tasks = mActivityTaskMap.get(activity.getClass().getCanonicalName());
        if (tasks == null) return;
        for (PostMessageTask task : tasks) {
        	task.setActivity(null);
        }
    }

    /**
     * Hands every task registered under this activity class to the given instance, such as one
     * created after the earlier instance of that screen was destroyed.
     */
    public void attach(final Activity activity) {
        final List<PostMessageTask> tasks = mActivityTaskMap.get(activity.getClass().getCanonicalName());
        if (tasks == null) return;
        for (PostMessageTask task : tasks) {
        	task.setActivity(activity);
        }
    }
    
    /**
     * Only the most recently started timer is referenced here, and stopScheduleKiller cancels that
     * one.
     */
    protected CountDownTimer downTimer;

	/**
	 * Static and shared by every activity: the time in milliseconds of the latest user
	 * interaction, which each timer tick compares against.
	 */
	public static long touchTime = getCurrentTime();
	public void updateTouchTime(){
		touchTime = getCurrentTime();
	}
	
	private static long getCurrentTime(){
		return (new Date()).getTime(); 
	}
	
	/**
	 * Default tick interval and idle period of one minute.
	 */
	private static final long LIVE_TIME = 60 * 1000;
	
	public void startScheduleKiller(final AActivity activity) {
		startScheduleKiller(activity, LIVE_TIME);
	}
	  
	/**
	 * Ticks every liveTime ms for a total of 15 intervals. With the default 60000 ms, that is one
	 * check a minute for 900000 ms. SignatureActivity gets five times as long: 300000 ms per tick
	 * and 4500000 ms in all. touchTime is refreshed first so that starting the timer does not
	 * itself count as idle time.
	 */
	public void startScheduleKiller(final AActivity activity, final long baseLiveTime) {
		updateTouchTime();
		long liveTime = baseLiveTime;
		if(activity instanceof SignatureActivity){
			liveTime*=5;
		}
		final long live_time = liveTime;
		
		downTimer = new CountDownTimer(15*liveTime, liveTime) {
		     public void onTick(long millisUntilFinished) {
		    	 // The screen counts as idle when the last touch is older than 90% of the
		    	 // interval. For example, with 60000 ms, any touch within the last 54000 ms keeps
		    	 // the screen open.
		    	 final long curTime = getCurrentTime() - (long)(live_time*0.9);
		    	 if(touchTime > curTime){
		    		 Logger.log("TouchTime: " + touchTime + (touchTime > curTime ? ">" : "<") + " currentTime+liveTime: " + curTime);
		    		 Logger.log("TouchTimeDiff: " + (curTime - touchTime));
		    	 }else{
		    		 // A screen that is busy with work is not closed; refreshing touchTime
		    		 // postpones the next idle verdict by a full idle period.
		    		 if(activity.isInProgress()){
		    			 Logger.log("TouchTime: " + touchTime + (touchTime > curTime ? ">" : "<") + " currentTime+liveTime: " + curTime + " activity.isInProgress " + activity.isInProgress());
		    			 updateTouchTime();
		    		 } else {
		    			 Logger.log("CountDownTimer onTick " + activity.getClass().getName());
			    		 if(activity instanceof SignatureActivity){
				    		Notify.showLong(activity, getString(R.string.payment_canceled));
				    	 }
			    		
			    		 // Screens opened by another app (a packageName extra) or through an API3
			    		 // entry point return a result code to their caller. ReceiptActivity
			    		 // returns success together with its intent; any other screen returns
			    		 // waiting_timeout. Screens opened any other way send the user home
			    		 // instead.
			    		 if(activity.getIntent().hasExtra("packageName") || (activity.getIntent().hasExtra("def") && ((Def)activity.getIntent().getParcelableExtra("def")).entryPoint == EntryPoint.API3)){
							if(activity instanceof ReceiptActivity){
								activity.setResult(APIResult.success.code, activity.getIntent());
							}else{
								activity.setResult(APIResult.waiting_timeout.code);
							}
							activity.finish();
						}else{
				    		ViewLocator.goHome(activity);
						}
			    		activity.finish();
			    		Logger.log("CountDownTimer onTick done");
		    		 }
		    	 }
		     }

		     // Runs after 15 intervals have passed; from then on no idle check happens until a new
		     // timer is started.
		     public void onFinish() {
		    	Logger.log("CountDownTimer onFinish");
		     }
		};
		downTimer.start();
	}
	
	/**
	 * Does nothing when no timer is running; clearing the field makes a repeated call a no-op.
	 */
	public void stopScheduleKiller(final AActivity activity) {
		if (downTimer != null) {
			downTimer.cancel();
			downTimer = null;
			Logger.log("CountDownTimer stopped from " + activity.getClass().getName());
		}
	}
	
	@Override
	public void addToStack(Activity activity){
		// Registering the same instance again replaces its entry, since the key is derived from
		// its hashCode.
		activityMap.put(activity.hashCode() + "", activity);
	}
	
	@Override
    public void kill(Activity activity) {
		if(activity != null){
			// the stack is keyed by hash code, see addToStack
			Activity removeActivity = activityMap.get(activity.hashCode() + "");
			if(removeActivity != null) {
				activityMap.remove(activity.hashCode() + "");
			}
		}
		for(Activity aForFinish  : activityMap.values()) {
			if(aForFinish != null) {
				aForFinish.finish();
			}
		}
	}
	
	/**
	 * Returns version.isHigher(installed version, completeCheck), where the installed version is
	 * built from the package's versionName. Any failure, such as a failed package lookup, yields
	 * false.
	 */
	public boolean isHigherVersion(final BuildVersion version, final boolean completeCheck) {
	    boolean result = false;
		try {
			BuildVersion myVersion = new BuildVersion(getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
			result = version.isHigher(myVersion, completeCheck);
	    } catch (Exception e) {
	    	Logger.log(e);
	    }
	    return result;
	}

	/**
	 * Returns the installed versionName, or the empty initial value when the package lookup
	 * throws.
	 */
	public String getVersion(){
		String version ="";
		try {
			version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
	    } catch (Exception e) {
	    	
	    }
	    return version;
	}
	

}
