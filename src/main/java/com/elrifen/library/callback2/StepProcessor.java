package com.elrifen.library.callback2;

import android.os.SystemClock;

/**
 * Runs numbered steps on the main thread. Step 0 means stopped, and 1 and above means running.
 */
public abstract class StepProcessor extends TaskBase {
    public VarargsTask<Object> startStep = new VarargsTask<Object>() {
        @Override
        public final void execute(Object... objs) {
            if (step == 0) {
                params = null;
                return;
            }
            nextStep(objs);
            // Params are cleared after use so the next post starts without the old arguments.
            params = null;
        }
    };
    public VarargsTask<Object> processStep = new VarargsTask<Object>() {
        @Override
        public final void execute(Object... objs) {
            if (step == 0) {
                params = null;
                return;
            }
            debug("### Step%d processing ... [TS: %dms]", step, elapsed());
            onStep(step);
            params = null;
        }
    };
    public VarargsTask<Object> successStep = new VarargsTask<Object>() {
        @Override
        public final void execute(Object... objs) {
            debug("### Step%d on success. [TS: %dms]", step, elapsed());
            onStepSucceeded();
            params = null;
        }
    };
    public VarargsTask<Object> errorStep = new VarargsTask<Object>() {
        @Override
        public final void execute(Object... objs) {
            warn("### Step%d on error! [TS: %dms]", step, elapsed());
            onStepFailed(step, objs);
            params = null;
        }
    };
    public int step;
    public long startTime;

    public abstract void onStep(int step);

    /**
     * 任务失败
     */
    public abstract void onStepFailed(int step, Object... objs);

    /**
     * move to the next step, and process it now
     *
     * @param objs optional params
     */
    public final void nextStep(Object... objs) {
        // Each advance posts onStep instead of calling it, so onStep runs on a later main-loop
        // turn.
        int next = step + 1;
        debug("### Task processor move from step%d to step%d ... [TS: %dms]", step, next, elapsed());
        step = next;
        processStep.params = objs;
        postTask(processStep);
    }

    /**
     * move to the next step after 5 seconds
     *
     * @param objs optional params
     */
    public final void scheduleTimeout(Object... objs) {
        // After 5000 ms startStep calls nextStep and advances one step; no pending task is removed
        // here.
        startStep.params = objs;
        postTask(5000, startStep);
    }

    /**
     * post an error finish message to main thread, pass (optional) optional params
     *
     * @param objs optional params
     */
    public final void postError(Object... objs) {
        // Posting before start or after stop throws, because only the step counter is checked.
        if (step == 0) {
            throw new RuntimeException("### Task processor is not running!");
        }
        errorStep.params = objs;
        postTask(errorStep);
    }

    /**
     * post a success finish message to main thread, pass (optional) optional params
     *
     * @param objs optional params
     */
    public final void postSuccess(Object... objs) {
        if (step == 0) {
            throw new RuntimeException("### Task processor is not running!");
        }
        successStep.params = objs;
        postTask(successStep);
    }

    public abstract void onStepSucceeded();

    /**
     * start processing from step1
     */
    public final void start(Object... objs) {
        // A second start while running throws. Otherwise the clock is reset before step 1 is
        // posted.
        if (step > 0) {
            throw new RuntimeException("Task processor is running already!");
        }

        step = 0;
        startTime = SystemClock.elapsedRealtime();
        warn("### Task processor is running ...");
        nextStep(objs);
    }

    /**
     * stop processing immediately
     */
    public final void stop() {
        if (step == 0) {
            warn("### Task processor is not running now!");
            return;
        }
        warn("### Task processor shutdown [TS: %dms]", elapsed());
        // Only the fields are reset; posted step and timeout tasks still run but see step 0 and do nothing.
        step = 0;
        startTime = 0L;
    }

    public final long elapsed() {
        // Uses elapsedRealtime, so the measure counts deep sleep and ignores wall-clock changes.
        return SystemClock.elapsedRealtime() - startTime;
    }
}
