/*
 * Sends a POST request with the task's parameters and can cache the JSON reply in storage under an
 * MD5 key. Callers set the uri and parameters and may add a "cache" or "refresh" key as a flag.
 * doTask strips those flags, returns a cached reply when only caching is asked and one is found,
 * and otherwise posts the request and stores the reply when either flag was set.
 */
package com.cyririo.fgo.fgowiki;

import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONObject;

public class JsonTask extends ExecuteTask {
    private String uri;
    public JsonTask() {
        super();

        taskParam = new HashMap<String, String>();
    }

    @Override
    public ExecuteTask doTask() {
        Boolean cache,refresh;
        cache = getTaskParam().get("cache")!=null;
        refresh = getTaskParam().get("refresh")!=null;
        // The flags are removed before hashing, so they change neither the cache key nor the
        // parameters sent to the server.
        if(cache){
            removeTaskParam("cache");
        }
        if(refresh)
            removeTaskParam("refresh");
        //MD5
        String key = MD5(getTaskParam().toString()+uri);
        if(cache&&!refresh) {
            //读取缓存
            try {
                String data = Storage.shared().readFile(key);
                if (data != null) {
                    JSONObject jsonObject = new JSONObject(data);
                    // A cached reply is used only if its "c" field is "1000"; otherwise, or on a
                    // read or parse error, the request goes to the network.
                    if(jsonObject.getString("c").equals("1000")){
                        setResult(jsonObject);
                        return this;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        JSONObject result = HttpClient.shared().sendPost(getTaskParam(),uri);
        // With refresh the cache read is skipped, but the new reply still overwrites the stored
        // one under the same key.
        if (cache||refresh) {
            if (result != null) {
                String data = result.toString();
                Storage.shared().saveFile(data, key);
            }
        }
        setResult(result);
        return this;
    }

    public void setParam(String key, String value) {
        taskParam.put(key, value);
    }

    public void removeTaskParam(String key) {
        taskParam.remove(key);
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String MD5(String str) {
        try {
            MessageDigest md = MessageDigest
                    .getInstance("MD5");
            md.update(str.getBytes("UTF-8"));
            byte[] encryption = md.digest();

            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // Pads one-digit bytes, so 0x0a becomes "0a" and each 16-byte digest yields 32 hex
                // characters.
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(
                            Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            return strBuf.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
