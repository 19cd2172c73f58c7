/*
 * Holds one message entry with its sender, content and time; the constructor turns the unix time
 * string into an int, and setIsMe marks entries whose userId matches the given id.
 */
package com.cyririo.fgo.fgowiki;

public class Message {
    public String userId;
    public String imoUrl;
    public String imaUrl;
    public String avatar;
    public String nickname;
    public String content;
    public String itemData;
    public String addTime;
    public String attachment;
    public String classes;
    public int unixTime;
    public boolean isMe = false;

    public Message(String userId, String nickname, String avatar, String content, String itemData, String addTime, String unix, String classes, String attachment) {
        this.userId = userId;
        this.nickname = nickname;
        this.avatar = avatar;
        this.content = content;
        this.itemData = itemData;
        this.addTime = addTime;
        this.classes = classes;
        this.attachment = attachment;
        // The unix argument must be a decimal integer string; anything else, including null, makes
        // parseInt throw NumberFormatException.
        this.unixTime = Integer.parseInt(unix);
    }

    /**
     * isMe becomes true only when me equals this entry's userId.
     */
    public void setIsMe(String me) {
        isMe = userId.equals(me);
    }
}
