package com.calnebex.ralnovik.data;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.ReminderNotifier;
import unnamed.ks0;
import unnamed.wb2;

/**
 * WorkManager runs doWork off the main thread, so ReminderNotifier.show must not depend on the UI
 * thread.
 */
public final class Reminders$ReminderWorker extends Worker {
    public Reminders$ReminderWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public wb2 doWork() {
        Context applicationContext = getApplicationContext();
        ks0 inputData = getInputData();
        // A missing stage, or one not stored as an Integer, falls back to stage 0 rather than
        // failing the work.
        Object stage = inputData.a.get("stage");
        ReminderNotifier.show(applicationContext, stage instanceof Integer ? (Integer) stage : 0);
        return wb2.a();
    }
}
