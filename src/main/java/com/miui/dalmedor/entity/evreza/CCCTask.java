/*
 * One CCC task as parsed by Gson: an id, a type and its detail.
 */
package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

public class CCCTask {
    @SerializedName("taskId")
    private String mTaskId;
    @SerializedName("taskType")
    private String mTaskType;
    @SerializedName("taskDetail")
    private CCCTaskDetail mTaskDetail;

    public String getTaskId() {
        return this.mTaskId;
    }

    public String getTaskType() {
        return this.mTaskType;
    }

    public CCCTaskDetail getTaskDetail() {
        return this.mTaskDetail;
    }

    /**
     * taskType stays a raw string, and nothing here converts it to these constants, so any match
     * against them must use the exact names.
     */
    public enum TaskType {
        CCC_TERMINATE_KEY,
        CCC_SUSPEND_KEY,
        CCC_RESUME_KEY;

    }
}
