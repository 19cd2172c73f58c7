/*
 * Uploads a file through the shared HttpClient, using string parameters added by setParam and the
 * file named by setFilename. doTask picks the upload call from the task's unique ID and stores the
 * JSON reply as the result.
 */
package com.cyririo.fgo.fgowiki;

import java.util.HashMap;

import org.json.JSONObject;

public class UploadTask extends ExecuteTask {
    private String filename;

    public UploadTask() {
        taskParam = new HashMap<>();
    }

    @Override
    public ExecuteTask doTask() {
        if (getTaskParam() == null) {
            setStatus(-1);
        } else {
            JSONObject result = null;
            int id = getUniqueID();

            switch (id)
            {
                // Any ID other than these two leaves the result null.
                case 22:
                    result = HttpClient.shared().sendFile(getTaskParam(), filename);
                    break;
                case 67:
                    result = HttpClient.shared().sendAudio(getTaskParam(), filename);
                    break;
            }

            setResult(result);
        }

        return this;
    }

    public void setParam(String key, String value) {
        taskParam.put(key, value);
    }

    public void setFilename(String filename) {
        this.filename = filename;
        // The filename must not be null, since its hashCode becomes the inherited token.
        this.token = filename.hashCode();
    }
}
