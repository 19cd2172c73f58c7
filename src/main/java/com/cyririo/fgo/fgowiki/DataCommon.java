/*
 * Handles replies for requests that use it as callback, with the same checks as the other data
 * loaders: a transport failure, a server code other than "1000" and a parse error each go to
 * onFailed. Its switch has no cases, so a success reply only notifies the listener.
 */
package com.cyririo.fgo.fgowiki;

import org.json.JSONObject;

public class DataCommon implements ExecuteTaskManager.GetExcuteTaskCallback {
    private boolean loaded = false;
    private int status;
    private int tasks = 0;
    private final int TOTAL_TASKS = 0;
    private OnFinishListener onFinishListener;
    public DataCommon(){
    }
    public void setOnFinishListener(OnFinishListener onFinishListener){
        this.onFinishListener = onFinishListener;
    }

    @Override
    public void onDataLoaded(ExecuteTask task) {
        if (task.getStatus() < 0 || task.getResult() == null) {
            if (onFinishListener != null) {
                onFinishListener.onFailed( 0, "", "");
            }
            return;
        }
        JSONObject ret = (JSONObject)task.getResult();
        try {
            if(!ret.getString("c").equals("1000")){
                if (onFinishListener != null) {
                    onFinishListener.onFailed( task.getUniqueID(), ret.getString("c"), ret.getString("m"));
                }
                return;
            }
            switch (task.getUniqueID()){
            }
            // tasks is never raised and TOTAL_TASKS is 0, so the counts always match. Every
            // success reply therefore calls onSuccess, then sets loaded and calls onFinished.
            if (onFinishListener != null) {
                onFinishListener.onSuccess( task.getUniqueID(), status);
                if (tasks == TOTAL_TASKS) {
                    loaded = true;
                    onFinishListener.onFinished();
                }
            }
        }catch(Exception e){
            if (onFinishListener != null) {
                onFinishListener.onFailed( task.getUniqueID(), "", e.getMessage());
            }
        }
    }

    public interface OnFinishListener{
        void onSuccess(int tagId, int status);
        void onFinished();
        void onFailed(int tagId, String code, String msg);
    }
}
