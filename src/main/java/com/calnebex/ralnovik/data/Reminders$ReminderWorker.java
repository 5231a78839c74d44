/*
 * Background job that shows a reminder notification for the stage passed in its input data and
 * then reports success.
 */
package com.calnebex.ralnovik.data;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.ReminderNotifier;

public final class Reminders$ReminderWorker extends Worker {
    public Reminders$ReminderWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result doWork() {
        Context applicationContext = getApplicationContext();
        Data inputData = getInputData();
        // If the stage is missing or not an Integer, stage 0 is used. The result is success no
        // matter what show does, as long as it does not throw.
        Object stage = inputData.getKeyValueMap().get("stage");
        ReminderNotifier.show(applicationContext, stage instanceof Integer ? (Integer) stage : 0);
        return Result.success();
    }
}
