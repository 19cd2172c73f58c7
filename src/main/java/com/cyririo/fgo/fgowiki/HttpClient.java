/*
 * Talks to the wiki's HTTP API: signed JSON POSTs, plain GETs, image downloads into Storage and
 * multipart uploads of audio and image files. One shared instance keeps a params JSON envelope
 * that every sendPost reuses. It holds fixed platform and version fields plus a session id and IP
 * set through setU and setIP. sendPost rewrites the payload and signature in it on each call and
 * copies a changed session id from the response back in. Later posts and uploads then carry that
 * id. Each request method reports a non-200 status or an exception by returning null or false.
 */
package com.cyririo.fgo.fgowiki;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpClient {
    private static final String SERVER_URL = "http://api.wiki.example";
    private static final String SERVER_KEY = "YOUR_SERVER_KEY";
    /**
     * Created lazily by shared(); every caller shares its envelope and sessionId.
     */
    private static HttpClient instance;
    private String requestBody;
    private String requestUrl;
    /**
     * Request envelope kept across calls: the fixed fields plus u, ip, d and t.
     */
    private JSONObject params = new JSONObject();
    /**
     * Last known session id, set by setU and refreshed from sendPost responses; uploads send it as
     * the sid field.
     */
    private String sessionId;
    private HttpClient(){
        try {
            params.put("p", "android");
            params.put("v", "1.0.0");
            params.put("g", "11");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stores the id both in sessionId and in the envelope's u field, so later signatures and the
     * response comparison use it.
     */
    public void setU(String u){
        this.sessionId = u;
        try {
            params.put("u", u);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void setIP(String ip){
        try{
            params.put("ip",ip);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static HttpClient shared(){
        if (instance == null){
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Synchronized because it rewrites the shared envelope; concurrent calls would otherwise sign
     * and send each other's payload. setU must have run first: a null sessionId makes the
     * comparison below throw, and the catch returns null.
     */
    synchronized public JSONObject sendPost(Map p, String uri) {
        try {
            // A null or empty map sends d as an empty JSON array; otherwise d is an object of the
            // map's values as strings, e.g. {page=2} becomes {"page":"2"}.
            if (p == null) {
                params.put("d",new JSONArray());
            }else {
                JSONObject param = new JSONObject();
                Set keys = p.keySet();
                for (Object key : keys) {
                    param.put(key.toString(), p.get(key).toString());
                }
                if (param.length()<=0){
                    params.put("d",new JSONArray());
                }else {
                    params.put("d", param);
                }
            }
            // The previous signature is removed first, so t is the MD5 of the envelope's JSON text
            // without t, followed by SERVER_KEY.
            params.remove("t");
            String t = MD5(params.toString() + SERVER_KEY );
            params.put("t", t);
            // Sent as a form field named json; URL-encoding keeps the body ASCII, so the byte
            // count below matches the text.
            this.requestBody = "json="+URLEncoder.encode(params.toString(), "UTF-8");
            this.requestUrl = SERVER_URL + uri ;
            URL url = new URL(requestUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");
            byte[] data = requestBody.getBytes();
            httpURLConnection.setRequestProperty("Content-length", "" + data.length);
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(data);
            outputStream.close();
            int response = httpURLConnection.getResponseCode();
            if (200 == response) {
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                // A newline is restored after each line; the JSON parser ignores it.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }
                reader.close();
                JSONObject object = new JSONObject(buffer.toString());
                String s = object.getString("s");
                // Any status other than "1" hands back the whole response unchanged, so the caller
                // sees s and the outer fields instead of d.
                if (!s.equals("1")){
                    return object;
                }
                // On success the caller gets d with c, m and t copied in. u stays "" unless the
                // server returned a different session id, which is then stored through setU and
                // reported in u.
                JSONObject result = object.getJSONObject("d");
                result.put("c",object.getString("c"));
                result.put("m",object.getString("m"));
                result.put("t",object.getString("t"));
                result.put("u","");
                String u = object.getString("u");
                if (!sessionId.equals(u)){
                    sessionId = u;
                    setU(u);
                    result.put("u",u);
                }
                return result;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return  null;
        }
        // Reached on any non-200 status.
        return null;
    }

    /**
     * Returns the body with a newline after each line, or null on a non-200 status or any
     * exception; 3 s to connect, 5 s to read.
     */
    public String sendGet(String api){
        try {
            URL url = new URL(api);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.connect();
            int response = httpURLConnection.getResponseCode();
            if (200 == response) {
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }
                reader.close();
                return buffer.toString();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Streams the image into Storage.savePic under destDir and returns its result; the content
     * length passed on is -1 when the server sends none. An OutOfMemoryError triggers a GC and
     * false. The finally block closes both streams and disconnects before either result is
     * returned.
     */
    public boolean fetchBitmap(String destDir,String rawUrl){
        try {
            URL url = new URL(rawUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            int response = conn.getResponseCode();
            if (response == 200){
                InputStream inputStream = null;
                BufferedInputStream is = null;
                try {
                    inputStream = conn.getInputStream();
                    is = new BufferedInputStream(inputStream,32*1024);
                    return Storage.shared().savePic(is,destDir,rawUrl,conn.getContentLength());
                }catch (OutOfMemoryError ex){
                    System.gc();
                }finally {
                    if (is != null) {
                        is.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    conn.disconnect();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the file at path as multipart form data: first the file part, always named audio.mp3
     * with type audio/mp3, then one field per map entry, then the closing boundary. A read error
     * closes the output and is rethrown, ending in null.
     */
    public JSONObject sendAudio(Map p,String path){
        try{
            String Boundary = "FGOwikiFormBoundary";
            URL url = new URL("http://upload.wiki.example/upload/index");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // 设置请求头参数
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+Boundary);
            DataOutputStream outputSteam = new DataOutputStream(conn.getOutputStream());
            File file = new File(path);
            // The body opens with a CRLF before the first boundary line.
            String header = "\r\n" +
                    "--" + Boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"file\"; filename=\"audio.mp3\""+"\r\n" +
                    "Content-Type: audio/mp3\r\n\r\n";
            outputSteam.write(header.getBytes());
            FileInputStream fileInputStream = new FileInputStream(file);
            DataInputStream stream = new DataInputStream(fileInputStream);
            int size = 0;
            byte[] buffer = new byte[1024];
            try {
                while ((size = stream.read(buffer)) != -1) {
                    outputSteam.write(buffer, 0, size);
                }
            } catch (Exception e) {
                outputSteam.close();
                throw e;
            } finally {
                stream.close();
            }
            if (p != null) {
                StringBuffer buf = new StringBuffer();
                // sid goes into the caller's own map, so p must be mutable and keeps the entry
                // afterwards; a null map sends no fields, not even sid.
                p.put("sid", sessionId);
                Set keys = p.keySet();
                for (Object key : keys) {
                    buf.append("\r\n--" + Boundary +"\r\n");
                    buf.append("Content-Disposition: form-data; name=\"" + key.toString() + "\"" + "\r\n\r\n");
                    buf.append(p.get(key).toString()+"\r\n");
                }
                outputSteam.write(buf.toString().getBytes());
            }
            // The trailing -- marks the final boundary.
            String end = "\r\n--" + Boundary + "--\r\n";
            outputSteam.write(end.getBytes());
            outputSteam.flush();
            outputSteam.close();
            // Any 200 response is parsed as JSON and returned as is, without checking a status
            // field.
            int response = conn.getResponseCode();
            if (response == 200) {
                StringBuffer res = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    res.append(line);
                    res.append("\n");
                }
                reader.close();
                JSONObject object = new JSONObject(res.toString());
                return object;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Same multipart layout and field handling as sendAudio, but the file part is labelled as a
     * GIF or JPEG image.
     */
    public JSONObject sendFile(Map p,String path){
        try{
            String Boundary = "FGOwikiFormBoundary";
            URL url = new URL("http://upload.wiki.example/upload/index");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // 设置请求头参数
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+Boundary);
            DataOutputStream outputSteam = new DataOutputStream(conn.getOutputStream());
            File file = new File(path);
            StringBuffer buffer = new StringBuffer();
            buffer.append( "\r\n" +
                    "--" + Boundary + "\r\n");
            // The GIF label is used when "gif" appears anywhere after the first character of the
            // path, such as /sdcard/a.gif or a folder named gif; a path starting with "gif" gets
            // the JPEG label.
            if (path.indexOf("gif")>0) {
                buffer.append("Content-Disposition: form-data; name=\"file\"; filename=\"image.gif\"" + "\r\n" +
                        "Content-Type: image/gif\r\n\r\n");
            }else{
                buffer.append("Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"" + "\r\n" +
                        "Content-Type: image/jpeg\r\n\r\n");
            }
            outputSteam.write(buffer.toString().getBytes());
            FileInputStream fileInputStream = new FileInputStream(file);
            DataInputStream stream = new DataInputStream(fileInputStream);
            int size = 0;
            byte[] buff = new byte[1024];
            while ((size = stream.read(buff)) != -1) {
                outputSteam.write(buff, 0, size);
            }
            stream.close();
            if (p != null) {
                StringBuffer buf = new StringBuffer();
                p.put("sid", sessionId);
                Set keys = p.keySet();
                for (Object key : keys) {
                    buf.append("\r\n--" + Boundary +"\r\n");
                    buf.append("Content-Disposition: form-data; name=\"" + key.toString() + "\"" + "\r\n\r\n");
                    buf.append(p.get(key).toString()+"\r\n");
                }
                outputSteam.write(buf.toString().getBytes());
            }
            String end = "\r\n--" + Boundary + "--\r\n";
            outputSteam.write(end.getBytes());
            outputSteam.flush();
            outputSteam.close();
            int response = conn.getResponseCode();
            if (response == 200) {
                StringBuffer res = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    res.append(line);
                    res.append("\n");
                }
                reader.close();
                JSONObject object = new JSONObject(res.toString());
                return object;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes of key as 32 lowercase hex digits; a byte below 0x10 gets
     * a leading zero, e.g. 0x0a becomes "0a". Any failure returns an empty string.
     */
    public String MD5(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes("UTF-8"));
            byte[] digest = mDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                    hexString.append("0").append(Integer.toHexString(0xFF & digest[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & digest[i]));
                }
            }
            cacheKey = hexString.toString();
        } catch (Exception e) {
            cacheKey = "";
        }
        return cacheKey;
    }

}
