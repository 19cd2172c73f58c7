/*
 * Holds one forum post as display-ready values. A post is built either from a full set of string
 * fields or as an advertisement placeholder that carries only an id. Flags arrive as strings and
 * become booleans, both at construction and in setVote. Images are kept as a JSONArray of objects;
 * getImg and getImgs read one named key from each object and fall back to an empty string or a
 * shorter list when data is missing. The checked flag is toggled rather than set, so callers must
 * track how many times they flip it.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Post {
    private String id, userId, title, nickname, addTime, avatar;
    private String comments, clicks, desc;
    private String upNums, downNums, level, role, seal;
    private JSONArray imgs;
    /**
     * Each flag starts false. The advertisement constructor sets only isAdv, so all the others
     * stay false there.
     */
    private boolean isClassic = false, isUp = false, isChecked = false, isAdv = false, isVote = false;
    private String content;
    private Comment comment;
    private int advId;

    public Post(String id, String userId, String title, String nickname, String addTime,
                String avatar, String comments, String clicks, String desc,
                String classic, String up, String upNums, String downNums, String level,
                String role, String seal, JSONArray imgs)
    {
        this.id = id;
        this.userId = userId;
        this.title = title;
        this.nickname = nickname;
        this.addTime = addTime;
        this.avatar = avatar;
        this.comments = comments;
        this.clicks = clicks;
        this.desc = desc;
        this.imgs = imgs;
        this.upNums = upNums;
        this.downNums = downNums;
        this.level = level;
        this.role = role;
        this.seal = seal;
        // Only the exact string "1" counts as true. A null classic or up throws a
        // NullPointerException here.
        this.isClassic = classic.equals("1");
        this.isUp = up.equals("1");
    }

    /**
     * Builds an advertisement placeholder in which every string field, imgs and comment stay null.
     * On such a post getSize and getImg throw, while getImgs(String) catches the failure and
     * returns an empty list.
     */
    public Post(boolean isAdv, int advId) {
        this.isAdv = isAdv;
        this.advId = advId;
    }

    public String getId() {
        return this.id;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getLevel(){
        return this.level;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getAddTime() {
        return this.addTime;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public String getComments() {
        return this.comments;
    }

    public String getClicks() {
        return this.clicks;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getUpNums() {
        return this.upNums;
    }

    public String getDownNums() {
        return this.downNums;
    }

    public String getRole() {
        return this.role;
    }

    public String getSeal() {
        return this.seal;
    }

    public JSONArray getImgs() {
        return this.imgs;
    }

    public void setContent(String content) {
        // Converts plain text for HTML display. Each space becomes &nbsp; so runs of spaces are
        // kept, and newlines become <br>. For example, "a  b\nc" becomes "a&nbsp;&nbsp;b<br>c". A
        // null content throws here.
        this.content = content.replace("\n", "<br>").replace(" ", "&nbsp;");
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Only "1" marks the post as voted. A null vote throws.
     */
    public void setVote(String vote) {
        this.isVote = vote.equals("1");
    }

    public Comment getComment() {
        return this.comment;
    }

    public String getContent() {
        return content;
    }

    public boolean isClassic(){
        return isClassic;
    }

    public boolean isUp(){
        return isUp;
    }

    public boolean isVote() { return isVote; }

    /**
     * Flips the flag each call, so two calls return it to its previous value.
     */
    public void setChecked() {
        isChecked = !isChecked;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public int advId() {
        return this.advId;
    }

    public boolean isAdv() {
        return isAdv;
    }

    /**
     * Counts the image entries. This throws when imgs is null, as on an advertisement post.
     */
    public int getSize() {
        return imgs.length();
    }

    /**
     * The state argument names a key inside each image object. With two images, position 2 returns
     * "" without reading the array. A negative position or a missing key fails inside the try
     * block and also yields "".
     */
    public String getImg(int position, String state) {
        if(imgs.length()<=position) return "";
        try{
            return imgs.getJSONObject(position).getString(state);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Collects the value under key state from each image, in order. If the object at index i
     * fails, the loop stops and the list keeps only the values before i. For example, if the third
     * object lacks the key, two entries are returned.
     */
    public List<String> getImgs(String state){
        List<String> imgStates = new ArrayList<>();
        try{
            for(int i=0;i<imgs.length();++i){
                imgStates.add(imgs.getJSONObject(i).getString(state));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return imgStates;
    }
}
