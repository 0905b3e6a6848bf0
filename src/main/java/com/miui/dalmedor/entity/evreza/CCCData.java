/*
 * Gson model holding the task list of a CCC push; tasks is null when the JSON has no tasks field.
 */
package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CCCData {
    @SerializedName("tasks")
    private List<CCCTask> mTasks;

    public List<CCCTask> getTasks() {
        return this.mTasks;
    }
}
