package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Holds one list entry, which is either an advertisement placeholder carrying only an index into
 * Advertisement's list or a post with string fields and an optional JSON array of image objects.
 * The two constructors fill separate sets of fields. On an ad entry the string getters return
 * null; on a post, isAdv() is false and advId() is 0.
 */
public class Article {
    private String id, title, coverUrl, dateTime, commentNums, classes, description, upNums, downNums, clickCount, nickname;
    private boolean isAdv;
    private int advId;
    private JSONArray imgs;

    public Article(boolean isAdv, int id) {
        this.isAdv = isAdv;
        this.advId = id;
    }

    public Article(String id, String title, String desc, String cover, String dateTime, String comment, String type,
                   String upNums, String downNums, String clickCount, String nickname) {
        this.id = id;
        this.title = title;
        this.coverUrl = cover;
        this.dateTime = dateTime;
        this.commentNums = comment;
        this.classes = type;
        this.description = desc;
        this.upNums = upNums;
        this.downNums = downNums;
        this.clickCount = clickCount;
        this.nickname = nickname;
    }

    public String getId() { return this.id; }
    public String getTitle() { return this.title; }
    public String getDesc() { return this.description; }
    public String getCoverUrl() { return this.coverUrl; }
    public String getDateTime() { return this.dateTime; }
    public String getCommentNums() { return this.commentNums; }
    public String getClasss() { return this.classes; }
    public String getUpNums() { return this.upNums; }
    public String getDownNums() { return this.downNums; }
    public String getClickCount() { return this.clickCount; }
    public String getNickname() { return this.nickname; }

    public void setImgs(JSONArray imgs) {
        this.imgs = imgs;
    }

    /**
     * Gathers the value under key type from each image object in order. The first failure stops
     * the loop, whether from a missing key, a non-object element or imgs never being set. Whatever
     * was collected up to that point is returned, so the list may be empty.
     */
    public List<String> getImgs(String type) {
        List<String> imgList = new ArrayList<>();
        try {
            for (int i=0; i<this.imgs.length(); i++) {
                imgList.add(this.imgs.getJSONObject(i).getString(type));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imgList;
    }
    /**
     * Unlike getImgs, this has no guard, so setImgs must be called first.
     */
    public int getSize() { return this.imgs.length(); }

    public boolean isAdv() { return this.isAdv; }
    public int advId() { return this.advId; }
}
