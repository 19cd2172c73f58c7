package com.cyririo.fgo.fgowiki;

/**
 * A person who can be @-mentioned in a thread: a moderator, the thread's author or a friend.
 */
public class Bms {
    public String id, name, avatar, intro;
    public boolean isBms, isLz;

    public Bms(String id, String name, String avatar, String intro, boolean isBms, boolean isLz) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.intro = intro;
        this.isBms = isBms;
        this.isLz = isLz;
    }
}
