/*
 * Holds one comment as plain strings, with a JSON array of its images, a growing list of reply
 * comments and three display flags. The constructor turns literal backslash-n pairs in the content
 * into newlines; the image helpers read a named key from each image object and fall back to an
 * empty string or a partial list on bad data.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Comment {
    private String id, userId, nickname, addTime, avatar, level, role, content, atId, atName, floor,
            itemId, itemTitle, itemClass, upNums, seal, attachment;
    private JSONArray imgs;
    private boolean isLz = false, isChecked = false, isFold = false;
    private List<Comment> subs = new ArrayList<>();
    /**
     * Reply count set through setSubNums, kept apart from the size of subs.
     */
    public int subNums;

    public Comment(String id, String userId, String nickname, String addTime, String avatar, String content,
                   String atId, String atName, String floor, String itemId, String itemClass, String upNums,
                   String level, String role, String attachment, String seal, JSONArray imgs) {
        this.id = id;
        this.userId = userId;
        this.nickname = nickname;
        this.addTime = addTime;
        this.avatar = avatar;
        // Turns the two-character sequence backslash-n into a newline; content must not be null
        // because replace is called on it.
        this.content = content.replace("\\n", "\n");
        this.atId = atId;
        this.atName = atName;
        this.floor = floor;
        this.itemId = itemId;
        this.itemClass = itemClass;
        this.upNums = upNums;
        this.level = level;
        this.role = role;
        this.seal = seal;
        this.imgs = imgs;
        this.attachment = attachment;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAddTime() {
        return addTime;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public String getAtId() {
        return atId;
    }

    public String getAtName() {
        return atName;
    }

    public String getFloor() {
        return floor;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemClass() {
        return itemClass;
    }

    public String getLevel() {
        return level;
    }

    public String getRole() {
        return role;
    }

    public String getSeal() {
        return seal;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setTitle(String title) {
        this.itemTitle = title;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setSubNums(int subNums) {
        this.subNums = subNums;
    }

    public String getUpNums() {
        return upNums;
    }

    public void setLz() {
        isLz = true;
    }

    public boolean isLz() {
        return isLz;
    }

    /**
     * Each call flips the flag, so two calls restore it.
     */
    public void setChecked() {
        isChecked = !isChecked;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setFold() {
        isFold = true;
    }

    public boolean isFold() {
        return isFold;
    }

    public JSONArray getImgs() {
        return imgs;
    }

    /**
     * Appends one reply; repeated calls add duplicates rather than replacing.
     */
    public void setSubs(Comment c) {
        subs.add(c);
    }

    public Comment getSubs(int position) {
        return subs.get(position);
    }

    public int getSubsSize() {
        return subs.size();
    }

    /**
     * Null-safe count of images, 0 when no array was given.
     */
    public int getSize() {
        if (imgs != null) {
            return imgs.length();
        } else {
            return 0;
        }
    }

    /**
     * Expects imgs to be set; a position past the end, e.g. 2 with two images, gives "", as does
     * an entry lacking the key.
     */
    public String getImg(int position, String access) {
        if (imgs.length() <= position) {
            return "";
        }
        try {
            return imgs.getJSONObject(position).getString(access);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Stops at the first entry that fails and returns the URLs collected up to that point.
     */
    public List<String> getImgs(String access) {
        List<String> list = new ArrayList<>();
        try {
            for (int i = 0; i < imgs.length(); i++) {
                list.add(imgs.getJSONObject(i).getString(access));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
