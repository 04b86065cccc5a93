/*
 * Tracks outstanding requests as Task objects keyed by a random sequence in a static SparseArray,
 * and polls their results on a single-threaded scheduled executor. submitTask assigns the sequence
 * and calls send; the sender then reports through taskSent, which starts the poller if needed and
 * marks the task SENT, or through taskSendFailed. checkerTask runs 500 ms after start and then
 * with 2000 ms between runs, calling checkResult on each SENT task or dropping it with a timeout
 * error, and the subclass reports outcomes via taskSucceeded or taskFailed. Every method touching
 * the map synchronizes on it.
 */
package com.elrifen.library.wifidev.task;

import android.os.SystemClock;
import android.util.SparseArray;

import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.util.CommonUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ResultChecker extends TaskBase {
	/**
	 * Static, so every ResultChecker instance shares one set of pending tasks and one poller.
	 */
	public static final SparseArray<Task> tasks = new SparseArray<Task>();
	/**
	 * Recreated in taskSent whenever it is null or shut down, since a shut-down executor cannot be
	 * restarted.
	 */
	public static ScheduledExecutorService checkerExecutor = null;
	
	public final void taskSucceeded(final int sequence) {
    	synchronized (tasks) {
    		/** Is sequence is valid? */
    		final Task task = tasks.get(sequence);
    		if (task == null) {
    			ResultChecker.this.error(
    					"### Invallid sequence %d!",
    					sequence);
    			return;
    		}
    		
    		/** Remove this task */
			ResultChecker.this.debug(
					"### Task%d checked successfully!",
					sequence);
			TaskBase.postTask(task.successNotifier);
			// Removing right after notifying means a repeated report for the same sequence hits
			// the invalid-sequence branch and is ignored.
			tasks.remove(sequence);
			
			/** Should stop result checker */
			if (tasks.size() == 0) ResultChecker.this.stopChecker();
		}
	}
	
	public final void taskFailed(final int sequence, final CloudError cloudError) {
		synchronized (tasks) {
			/** Is sequence is valid? */
    		final Task task = tasks.get(sequence);
    		if (task == null) {
    			ResultChecker.this.error(
    					"### Invallid sequence %d!",
    					sequence);
    			return;
    		}
    		
    		/** Remove this task */
			ResultChecker.this.error(
					"### Task%d checked failed!(%d, %s)",
					sequence, cloudError.getCode(), cloudError.getMsg());
			task.notifyError(cloudError);
			tasks.remove(sequence);
			
			/** Should stop result checker */
			if (tasks.size() == 0) ResultChecker.this.stopChecker();
		}
	}
	
	public final void submitTask(final Task task) {
		synchronized (tasks) {
			/** Generate a unique sequence */
			Task collision = task;
			// Starting collision at the task itself forces at least one draw; the loop redraws
			// until the number is not an existing key, so a live sequence is never reused.
			while (collision != null) {
				task.sequence = CommonUtils.nextPositiveRandomInt();
				collision = tasks.get(task.sequence);
			}
			
			ResultChecker.this.debug(
					"### Insert task%d {master: \"%s\", slave: \"%s\"}",
					task.sequence, task.master, task.slave);
			tasks.put(task.sequence, task);
			
			ResultChecker.this.debug(
					"### Sending task%d request ...",
					task.sequence);
			// checkerTask ignores tasks that are not SENT, so neither timeout nor result checking
			// starts before taskSent runs.
			task.state = Task.STATE_SENDING;
			// send runs while the tasks lock is held; Java monitors are reentrant, so a report
			// from send through taskSent or taskSendFailed on the same thread still gets the lock.
			task.send();
		}
	}
	
	public final void taskSent(final int sequence) {
		synchronized (tasks) {
		final Task task = tasks.get(sequence);
		if (task == null) {
			ResultChecker.this.error(
					"### Invallid sequence %d!",
					sequence);
			return;
		}
		ResultChecker.this.debug(
				"### Task%d sent success",
				sequence);
		
		/** Start result checker if need */
		ResultChecker.this.trace("### startResultChecker ###");
		
		try {
			if (checkerExecutor == null || checkerExecutor.isShutdown()) {
				checkerExecutor = Executors.newSingleThreadScheduledExecutor();
				checkerExecutor.scheduleWithFixedDelay(checkerTask,
						500, 2000, TimeUnit.MILLISECONDS);
			} else {
				ResultChecker.this.warn("### resultChecker is running! ###");
			}
		} catch (Exception e) {}
		
		// Timeout counting starts at the first poll after this, not here, because isTimedOut
		// records startTime on its first call.
		task.state = Task.STATE_SENT;
		}
	}
	
	public final void taskSendFailed(final int sequence, final CloudError error) {
		synchronized (tasks) {
		final Task task = tasks.get(sequence);
		if (task == null) {
			ResultChecker.this.error(
					"### Invallid sequence %d!",
					sequence);
			return;
		}
		ResultChecker.this.error(
				"### Task%d sent failed!(%d, %s)",
				sequence, error.getCode(), error.getMsg());
		
		/** Notify error and remove task from waiting list */
		task.notifyError(error);
		tasks.remove(sequence);
		}
	}
	
	public final void stopChecker() {
		/** Stop result checker if it is running */
		ResultChecker.this.trace("### stopResultChecker ###");
		
		try {
			if (checkerExecutor != null && !checkerExecutor.isShutdown()) checkerExecutor.shutdownNow();
			else ResultChecker.this.warn("### resultChecker is not running! ###");
		} catch (Exception e) {}
	}
	
	public final Runnable checkerTask = new Runnable() {
		@Override
		public final void run() {
			synchronized (tasks) {
				if (tasks.size() == 0) {
	    			ResultChecker.this.stopChecker();
	    			return;
	    		}
				
				/** 在t循环中如果有task是timeout的，则将其直接移除 */
				final ArrayList<Integer> removeList = new ArrayList<Integer>();
				
				for (int i = 0; i < tasks.size(); i++) {
					final Task task = tasks.valueAt(i);
					
					/** 只有task的状态为SENT的时候，才开始检查超时时间 */
					if (task.state == Task.STATE_SENT) {
						/** 如果SENT状态发生超时 */
						if (task.isTimedOut()) {
							/** 通知超时错误，并记下待移除的task */
							task.notifyError(new CloudError(-1, AlfredError.REQUEST_TIMEOUT.toDescription()));
							// Keys are collected and removed after the loop so that removing does
							// not shift the valueAt indices mid-iteration.
							removeList.add(task.sequence);
						}
						
						/** 只有在未处于DELAY状态下的Task，才检查其执行结果 */
						else if (task.state != Task.STATE_DELAY) {
							/** Inspect task result, subclass must override me */
							ResultChecker.this.debug(
									"### Checking task%d result ...",
									task.sequence);
							task.checkResult();
						}
					}
				}
				
				/** 将所有超时的task全部删除 */
				for (final int delKey : removeList) {
					tasks.remove(delKey);
				}
				
	    		if (tasks.size() == 0) ResultChecker.this.stopChecker();
			}
		}
	};
	
	public abstract class Task {
		public static final int STATE_INIT = 0;
		public static final int STATE_SENDING = 1;
		public static final int STATE_SENT = 2;
		public static final int STATE_DELAY = 3;
		
		public String master = null;
		public String slave = null;
		public TaskCallback callback = null;
		public int state = STATE_INIT;
		public int sequence = 0;
		
		/**
		 * timeout is in milliseconds against SystemClock.elapsedRealtime, with 0 meaning no limit;
		 * startTime 0 means no poll has seen the task yet.
		 */
		public long timeout; public long startTime;
		
		public Task(String master, String slave, long timeout, TaskCallback callback) {
			this.master = master;
			this.slave = slave;
			this.timeout = timeout;
			this.startTime = 0;	// 这里可没用currentTimeMillis噢
			this.callback = callback;
		}
		
		/** Sends the request of this task */
		public abstract void send();
		/** Inspects the result of a sent task */
		public abstract void checkResult();
		
		/** 检查task是否超时；第一次调用时只记录开始时间 */
		public final boolean isTimedOut() {
			/** Never timeout? */
			if (this.timeout == 0) {
				ResultChecker.this.trace(
						"### Task%d runs never timeout, skip!",
						this.sequence);
				return false;
			}
			
			/** We do not know start time, so we timeout next time */
			else if (this.startTime == 0) {
				// Example: with timeout 10000, startTime is set on the first poll, which returns
				// false and still lets checkResult run, and the task times out on the first poll
				// at least 10000 ms later.
				this.startTime = SystemClock.elapsedRealtime();
				return false;
			}
			
			/** We runs timeout */
			final long now = SystemClock.elapsedRealtime();
			final long runs = now - this.startTime;
			if (runs >= this.timeout) {
				ResultChecker.this.trace(
						"### Task%d runs timeout!(runs %d ms, timeout %d ms)",
						this.sequence, runs, timeout);
				return true;
			}
			
			/** We do not timeout */
			ResultChecker.this.trace(
        			"### Task%d runs %d ms (timeout %d ms) already",
        			this.sequence, runs, this.timeout);
			return false;
		}
		
		public final void notifyError(CloudError error) {
			TaskBase.postTask(errorNotifier, error);
		}
		
		/**Handler for posting runnables */
		
		public final Runnable successNotifier = new Runnable() {
			@Override
	    	public final void run() {
				// A null callback makes both notifiers do nothing.
				if (callback != null) callback.onSuccess();
	    	}
		};
		
		public final VarargsTask<CloudError> errorNotifier = new VarargsTask<CloudError>() {
			@Override
			public final void execute(CloudError... errors) {
				if (callback != null) callback.onError(errors[0]);
			}
		};
	}
}
