/*
 * Holds one navigation tab's title, classes and category id, fixed at construction. The position
 * index is the only field set later, and it reads 0 until setPosition is called.
 */
package com.cyririo.fgo.fgowiki;

public class TabNav {
    private String title;
    private String catId;
    private String classes;
    private int position;

    public TabNav(String title, String classes, String catId){
        this.catId=catId;
        this.classes = classes;
        this.title=title;
    }

    public String getTitle() {
        return title;
    }

    public String getCatId() {
        return catId;
    }

    public String getClasses() {
        return classes;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
