package com.cyririo.fgo.fgowiki;

import java.util.HashMap;

/**
 * A unit of background work run by ExecuteTaskManager. Subclasses do the work in doTask and leave
 * what they got in result; status below zero marks a failure.
 */
public abstract class ExecuteTask {
    protected HashMap<String, String> taskParam;
    protected int token;
    private Object result;
    private int status = 0;
    private int uniqueID;
    private int randomID;

    public abstract ExecuteTask doTask();

    public HashMap<String, String> getTaskParam() {
        return taskParam;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getRandomID() {
        return randomID;
    }

    public void setRandomID(int randomID) {
        this.randomID = randomID;
    }

    public int getToken() {
        return token;
    }

    /**
     * Every task calls back on the UI thread.
     */
    public boolean isMainThread() {
        return true;
    }
}
