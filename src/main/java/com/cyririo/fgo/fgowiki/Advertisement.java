/*
 * Keeps one shared list of advertisement entries that list rows look up by index. Callers get the
 * instance through shared() and call init() to fill the list with two entries. They then use
 * random() or randomId() to pick an index and get() to read that entry back. Picking before init()
 * leaves the list empty, and nextInt(0) throws.
 */
package com.cyririo.fgo.fgowiki;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Advertisement implements ExecuteTaskManager.GetExcuteTaskCallback {
    private static Advertisement instance = null;
    private List<Adv> advs;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Advertisement shared() {
        if(null == instance)
            instance = new Advertisement();
        return instance;
    }
    private Advertisement() {
        this.advs = new ArrayList<>();
    }

    public void init() {
        String adImg = "https://misc.wikisite.example/uploads/banners/20180411/201804111253181062.png";
        String adIcon = "https://misc.wikisite.example/themes/fgo/default/images/fgowiki_m.png";
        String adUrl = "https://game.wikisite.example/";
        this.advs.add(new Adv("怪物弹珠APP", "http://static.partner.example/uploads/icons/201707172125441291.jpg", "四人联斗，其乐无穷，现在加入领取新手大礼包！", "http://static.partner.example/uploads/banners/20171203/201712031422104442.png", "http://ms.partner.example/"));
        this.advs.add(new Adv("命运-冠位指定APP", adIcon, "迦勒底御主召集令已发布，请火速前往支援！", adImg, adUrl));
    }

    public Adv random() {
        int s = this.advs.size();
        // nextInt(s) already lies in 0..s-1, so the modulo by s+1 and the added zeros leave it
        // unchanged; with two entries r is 0 or 1.
        int r = new Random().nextInt(s) % (s + 0 + 1) + 0;
        Adv a = this.advs.get(r);
        // Writes the index onto the stored entry itself, so each later pick of the same entry
        // writes it again.
        a.id = r;
        return a;
    }

    public int randomId() {
        int s = advs.size();
        return new Random().nextInt(s) % (s + 0 + 1) + 0;
    }

    public Adv get(int id) {
        return this.advs.get(id);
    }

    @Override
    public void onDataLoaded(ExecuteTask executeTask) {

    }

    /**
     * A non-static inner class, so each entry keeps a reference to the Advertisement that built
     * it.
     */
    public class Adv {
        public int id;
        public String name;
        public String icon;
        public String intro;
        public String image;
        public String url;
        public Adv(String name, String icon, String intro, String image, String url) {
            this.name = name;
            this.icon = icon;
            this.intro = intro;
            this.image = image;
            this.url = url;
        }
    }
}
