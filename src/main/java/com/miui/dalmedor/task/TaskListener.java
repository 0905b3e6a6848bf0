/*
 * No-op Task.Listener adapter: subclasses override only the callbacks they need and inherit empty
 * bodies for the rest.
 */
package com.miui.dalmedor.task;

import miui.util.async.Task;
import miui.util.async.TaskManager;

public class TaskListener implements Task.Listener {

    @Override
    public void onPrepare(TaskManager manager, Task<?> task) {
    }

    @Override
    public void onProgress(TaskManager manager, Task<?> task, int current, int total) {
    }

    /**
     * The default result hook returns null; a subclass that must hand a value back has to override
     * it.
     */
    @Override
    public Object onResult(TaskManager manager, Task<?> task, Object result) {
        return null;
    }

    @Override
    public void onCanceled(TaskManager manager, Task<?> task) {
    }

    @Override
    public void onException(TaskManager manager, Task<?> task, Exception ex) {
    }

    @Override
    public void onFinalize(TaskManager manager, Task<?> task) {
    }
}
