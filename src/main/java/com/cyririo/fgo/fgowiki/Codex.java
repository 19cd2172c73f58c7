/*
 * Holds one codex entry. The constructor sets an id, display name, category id and icon URL, which
 * are then read through getters. The many public string fields are not set anywhere in this class
 * and are left for callers to assign.
 */
package com.cyririo.fgo.fgowiki;

public class Codex {


    public String nameen, namejp, cv, gender, pic1, pic2, pic3, pic4, pic5,
            pic6, pic7, pic8;
    public String camp, origin, region, treasure, job, attributes, star, cost, death;
    public String bcards, acards, qcards;
    public String weight, height, agile, magic, lucky, durable, initiativenp, crit,
            critpr, exhit, arthit, quihit, thit, bushit, passive, equips, aliases, gluten, property, description, whereremark, illust, tdpointa, tdpointb, tdpointq, tdpointex, tname, tvideo;
    public String jblv1, jblv2, jblv3, jblv4, jblv5, jblv6, jblv7, jblv8,
            jblv9, jblv10, jbpri6, jbpri7, jbpri8, jbpri9, jbpri10, jblv11, jbpri11, jblv12, jbpri12, jblv13, jbpri13, jblv14, jbpri14, jblv15, jbpri15;
    public String lv1hp, lv1atk, lv90hp, lv90atk, lv100hp, lv100atk, lv80hp, lv80atk, lvmax4hp, lvmax4atk;
    public String img1, img2, img3, img4, img5, img6, img7;
    public String charid;

    /**
     * These are fixed after construction; catId is stored but has no getter here.
     */
    private String id, catId, name, iconUrl;

    public Codex(String id, String name, String catId, String icon) {
        this.id = id;
        this.name = name;
        this.catId = catId;
        // Every "png" in the path becomes "jpg", and the result is lower-cased, so "Icon/001.png"
        // becomes "icon/001.jpg".
        if (!"".equals(icon)) {
            icon = icon.replace("png", "jpg");
        }
        this.iconUrl = icon.toLowerCase();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

}
