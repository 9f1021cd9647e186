/*
 * Runs a subclass's run() on an AsyncTask background thread, one task at a time, through the
 * static currentTask shared by every instance. Callers go through startNewTask, which attaches a
 * request id and a listener before executing. onPreExecute starts a 40-second watchdog timer; if
 * it expires, it marks the task as barked and disables the default Bluetooth adapter. Whether the
 * task completes or is cancelled, the watchdog is stopped and the listener gets the request id and
 * any exception.
 */
package ru.drarelor.lib.print;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import java.util.concurrent.CancellationException;

import ru.drarelor.merchant.common.logger.Logger;

public abstract class RotationAwareEcrTask extends AsyncTask<Void, Void, Void> {
	
	private OnTaskFinishedListener onFinishListener = null;
	private int requestID = 0;
	
	/**
	 * Holds the exception thrown by run(), or null after a clean run; it is passed to the
	 * listener.
	 */
	private Exception shitHappens;
	
	public abstract void run() throws Exception;
	
	 CountDownTimer scheduler;
	 /**
	  * Set by the watchdog when it expires and read in onPostExecute.
	  */
	 private boolean barked = false;
	 
	 /**
	  * Static, so all instances share it; it marks the single task that may be running.
	  */
	 private static RotationAwareEcrTask currentTask = null;
	 
	 /**
	  * Returns the started task, or null when task is null or an earlier task has not reached
	  * FINISHED. requestID and the listener are set before execute() so the callbacks see them.
	  */
	 public static RotationAwareEcrTask startNewTask(RotationAwareEcrTask task, OnTaskFinishedListener listener, int requestID){
		if(task == null){
			task = null;
		}else if(currentTask != null && currentTask.getStatus() != Status.FINISHED){
			Logger.log("RotationAwareEcrTask.startNewTask - can not start new task becaouse previos has not finished yet!");
			task = null;
		}else {
			currentTask = task;
			currentTask.requestID = requestID;
			task.setOnFinishedListener(listener);
			currentTask.execute();
		}
		return task;
	 }
	 
	 public static boolean isRunning(){
		 return (currentTask != null) && (currentTask.getStatus() != Status.FINISHED); 
	 }
	 
	 /**
	  * Clears currentTask even when nothing is running. cancel(true) may interrupt the background
	  * thread, and the listener is then told through onCancelled.
	  */
	 public static void cancel(){
		 Logger.log("cancel!");
		 Logger.log(new Exception("cancel"));
		 if(currentTask != null && currentTask.getStatus() != Status.FINISHED){
			 currentTask.cancel(true);
		 }
		 currentTask = null;
	 }

	 
	private void setOnFinishedListener(OnTaskFinishedListener listener){
		this.onFinishListener = listener;
	}
     
    public interface OnTaskFinishedListener{
    	void onTaskFinished(int requestID, Exception shitHappens);
    }
    
	/**
	 * Passed to the listener when the watchdog expired but run() itself threw nothing.
	 */
	public class WatchdogExcetion extends Exception{
		
	}
    
    @Override
    protected Void doInBackground(Void... nullObj) {
        try {
        	shitHappens = null;
            run();       	
        } catch (Exception e) {
        	shitHappens = e;
        	e.printStackTrace();
        }
        return null;
    }
    
    @Override
     protected void onPreExecute(){
    	 super.onPreExecute();
    	 watchdogStart();
     }
    
    @Override
    protected void onPostExecute(final Void unused) {
    	// Stopping the timer first means barked cannot change after it is checked below.
    	watchdogStop();
    	if(barked && shitHappens == null){
    		shitHappens = new WatchdogExcetion();
    	}
    	// currentTask is cleared before the listener runs, so the listener can call startNewTask
    	// from its callback.
    	currentTask = null;
    	// A failure inside the listener is logged and not rethrown.
    	try{
    		if(onFinishListener != null){
    			onFinishListener.onTaskFinished(requestID, shitHappens);
    		}
    	}catch(Exception e){
    		Logger.log(e);
    	}
    }

    @Override
    protected void onCancelled() {
    	// A cancelled task ends here instead of in onPostExecute: the watchdog is stopped and the
    	// listener hears that the task did not finish.
    	watchdogStop();
    	try{
    		if(onFinishListener != null){
    			// Without an exception from run(), a CancellationException tells the listener the
    			// task was cancelled.
    			onFinishListener.onTaskFinished(requestID, shitHappens != null ? shitHappens : new CancellationException());
    		}
    	}catch(Exception e){
    		Logger.log(e);
    	}
    }
    
    /**
     * Cancels any earlier timer so only one watchdog runs per task.
     */
    private synchronized void watchdogStart(){
    	Logger.log("RotationAwareEcrTask - watchdog - start");
    	if(scheduler != null){
			scheduler.cancel();
		}
    	// onFinish runs about 40 seconds after start, and onTick only logs.
    	scheduler = new CountDownTimer(40000, 30000){
			@Override
			public void onTick(final long millisUntilFinished) {
				Logger.log("RotationAwareEcrTask - watchdog - onTick");
			}
			@Override
			public void onFinish() {
				Logger.log("RotationAwareEcrTask - watchdog - onFinish");
				try{
					Logger.log("RotationAwareEcrTask - BARK!!");
					barked = true;
					// getDefaultAdapter returns null on a device without Bluetooth; the resulting
					// exception is caught below and only logged.
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();	    	
					adapter.disable();	  	
				}catch (final Exception e){
					Logger.log("shit...");
				}
			}
    	};
    	scheduler.start();
    }
    
	/**
	 * Nulls scheduler, so repeated calls do nothing.
	 */
	private synchronized void watchdogStop() {
		if(scheduler != null){
			Logger.log("RotationAwareEcrTask - watchdog - cancel");
			scheduler.cancel();
			scheduler = null;
		}
	}

}
