package com.cyririo.fgo.fgowiki;

import java.util.HashMap;

/**
 * Downloads a file into the Storage folder named by the "dir" param, unless it is there already.
 * The result is the decoded Bitmap, sized by the "width" and "height" params, or for dir "video"
 * the local file's path.
 */
public class BitmapTask extends ExecuteTask {
    private String uri;

    public BitmapTask() {
        taskParam = new HashMap<>();
    }

    @Override
    public ExecuteTask doTask() {
        String dir = taskParam.get("dir");
        if (!Storage.shared().exists(dir, uri) && !HttpClient.shared().fetchBitmap(dir, uri)) {
            setStatus(-1);
            return this;
        }
        if (dir.equals("video")) {
            setResult(Storage.shared().getFile(dir, uri).getPath());
        } else {
            String width = taskParam.containsKey("width") ? taskParam.get("width") : "0";
            String height = taskParam.containsKey("height") ? taskParam.get("height") : "0";
            setResult(Storage.shared().readPic(Storage.shared().getFileName(uri), dir, width, height));
        }
        if (getResult() == null) {
            setStatus(-1);
        }
        return this;
    }

    public void setUri(String uri) {
        this.uri = uri;
        // Requests for the same file share one download.
        this.token = uri.hashCode();
    }

    public void setParam(String key, String value) {
        taskParam.put(key, value);
    }
}
