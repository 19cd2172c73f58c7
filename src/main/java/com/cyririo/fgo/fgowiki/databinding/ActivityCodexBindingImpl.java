/*
 * Fills the text views of a codex activity screen from a single Codex object, and keeps typed
 * references to the screen's other views. Construction maps the root view into a 100-slot array.
 * It hands twenty-two slots to the superclass, keeps the other seventy-eight as private fields
 * (the root at slot 0 plus seventy-seven text views), then schedules a first pass. Afterwards,
 * setCodex or setVariable stores the object, marks a dirty bit and requests a rebind.
 * executeBindings then copies every string off the Codex into its views. The shared state is
 * mDirtyFlags, which every method that touches it changes while holding the instance lock.
 */
package com.cyririo.fgo.fgowiki.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

import com.cyririo.fgo.fgowiki.R;

/**
 * Each Codex string reaches exactly the views named in executeBindings. Seven of them (lv1hp,
 * lvmax4hp, lv1atk, lvmax4atk, cost, whereremark and illust) feed two views each. The remaining
 * strings feed one view each.
 */
public class ActivityCodexBindingImpl extends ActivityCodexBinding {

    /**
     * Left null, so mapBindings has no included layouts to resolve while it fills the slot array.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the R.id of each view that is found by id to its slot in the bindings array. Slots 0 to
     * 79 hold the views that the constructor locates through their tags, so these twenty ids take
     * slots 80 through 99.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The table is filled once, when the class loads, and is shared by every instance. Each
        // slot number must be unique and below the 100 that the constructor passes to mapBindings,
        // or the view would not fit in the array.
        sViewsWithIds = new SparseIntArray();
        // Slot 80 is passed to the superclass and cast to RelativeLayout. So whatever view carries
        // codex_top must be a RelativeLayout, or construction fails with ClassCastException. Every
        // other id here has the same tie between its slot and the cast in the constructor.
        sViewsWithIds.put(R.id.codex_top, 80);
        sViewsWithIds.put(R.id.codex_back, 81);
        sViewsWithIds.put(R.id.codex_nav, 82);
        sViewsWithIds.put(R.id.codex_fav, 83);
        sViewsWithIds.put(R.id.codex_share, 84);
        sViewsWithIds.put(R.id.codex_container, 85);
        sViewsWithIds.put(R.id.codex_avatar, 86);
        sViewsWithIds.put(R.id.codex_charactor, 87);
        sViewsWithIds.put(R.id.codex_cards, 88);
        sViewsWithIds.put(R.id.codex_equips, 89);
        sViewsWithIds.put(R.id.codex_tab, 90);
        sViewsWithIds.put(R.id.codex_equipment, 91);
        sViewsWithIds.put(R.id.codex_material, 92);
        sViewsWithIds.put(R.id.material_icon, 93);
        sViewsWithIds.put(R.id.codex_html, 94);
        sViewsWithIds.put(R.id.codex_comment_nav, 95);
        sViewsWithIds.put(R.id.codex_comment_jump, 96);
        sViewsWithIds.put(R.id.codex_comment_sort, 97);
        sViewsWithIds.put(R.id.listview_container, 98);
        sViewsWithIds.put(R.id.listview_comments, 99);
    }
    // views
    private final android.widget.RelativeLayout mboundView0;
    /**
     * Each mboundViewN field holds the TextView found at slot N of the bindings array. The fields
     * are final and are assigned once, in the private constructor. Only executeBindings writes
     * text into them.
     */
    @NonNull
    private final android.widget.TextView mboundView10;
    @NonNull
    private final android.widget.TextView mboundView11;
    @NonNull
    private final android.widget.TextView mboundView13;
    @NonNull
    private final android.widget.TextView mboundView14;
    @NonNull
    private final android.widget.TextView mboundView15;
    @NonNull
    private final android.widget.TextView mboundView16;
    @NonNull
    private final android.widget.TextView mboundView17;
    @NonNull
    private final android.widget.TextView mboundView18;
    @NonNull
    private final android.widget.TextView mboundView19;
    /**
     * mboundView2 and the fields that follow cover the remaining slots below 80. Slots 1 and 12
     * are the only ones in that range that go to the superclass instead, so 78 private fields plus
     * 22 superclass views account for all 100 slots.
     */
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView20;
    @NonNull
    private final android.widget.TextView mboundView21;
    @NonNull
    private final android.widget.TextView mboundView22;
    @NonNull
    private final android.widget.TextView mboundView23;
    @NonNull
    private final android.widget.TextView mboundView24;
    @NonNull
    private final android.widget.TextView mboundView25;
    @NonNull
    private final android.widget.TextView mboundView26;
    @NonNull
    private final android.widget.TextView mboundView27;
    @NonNull
    private final android.widget.TextView mboundView28;
    @NonNull
    private final android.widget.TextView mboundView29;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView30;
    @NonNull
    private final android.widget.TextView mboundView31;
    @NonNull
    private final android.widget.TextView mboundView32;
    @NonNull
    private final android.widget.TextView mboundView33;
    @NonNull
    private final android.widget.TextView mboundView34;
    @NonNull
    private final android.widget.TextView mboundView35;
    @NonNull
    private final android.widget.TextView mboundView36;
    @NonNull
    private final android.widget.TextView mboundView37;
    @NonNull
    private final android.widget.TextView mboundView38;
    @NonNull
    private final android.widget.TextView mboundView39;
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.TextView mboundView40;
    @NonNull
    private final android.widget.TextView mboundView41;
    @NonNull
    private final android.widget.TextView mboundView42;
    @NonNull
    private final android.widget.TextView mboundView43;
    @NonNull
    private final android.widget.TextView mboundView44;
    @NonNull
    private final android.widget.TextView mboundView45;
    @NonNull
    private final android.widget.TextView mboundView46;
    @NonNull
    private final android.widget.TextView mboundView47;
    @NonNull
    private final android.widget.TextView mboundView48;
    @NonNull
    private final android.widget.TextView mboundView49;
    @NonNull
    private final android.widget.TextView mboundView5;
    @NonNull
    private final android.widget.TextView mboundView50;
    @NonNull
    private final android.widget.TextView mboundView51;
    @NonNull
    private final android.widget.TextView mboundView52;
    @NonNull
    private final android.widget.TextView mboundView53;
    @NonNull
    private final android.widget.TextView mboundView54;
    @NonNull
    private final android.widget.TextView mboundView55;
    @NonNull
    private final android.widget.TextView mboundView56;
    @NonNull
    private final android.widget.TextView mboundView57;
    @NonNull
    private final android.widget.TextView mboundView58;
    @NonNull
    private final android.widget.TextView mboundView59;
    @NonNull
    private final android.widget.TextView mboundView6;
    @NonNull
    private final android.widget.TextView mboundView60;
    @NonNull
    private final android.widget.TextView mboundView61;
    @NonNull
    private final android.widget.TextView mboundView62;
    @NonNull
    private final android.widget.TextView mboundView63;
    @NonNull
    private final android.widget.TextView mboundView64;
    @NonNull
    private final android.widget.TextView mboundView65;
    @NonNull
    private final android.widget.TextView mboundView66;
    @NonNull
    private final android.widget.TextView mboundView67;
    @NonNull
    private final android.widget.TextView mboundView68;
    @NonNull
    private final android.widget.TextView mboundView69;
    @NonNull
    private final android.widget.TextView mboundView7;
    @NonNull
    private final android.widget.TextView mboundView70;
    @NonNull
    private final android.widget.TextView mboundView71;
    @NonNull
    private final android.widget.TextView mboundView72;
    @NonNull
    private final android.widget.TextView mboundView73;
    @NonNull
    private final android.widget.TextView mboundView74;
    @NonNull
    private final android.widget.TextView mboundView75;
    @NonNull
    private final android.widget.TextView mboundView76;
    @NonNull
    private final android.widget.TextView mboundView77;
    @NonNull
    private final android.widget.TextView mboundView78;
    @NonNull
    private final android.widget.TextView mboundView79;
    @NonNull
    private final android.widget.TextView mboundView8;
    @NonNull
    private final android.widget.TextView mboundView9;

    /**
     * Builds the slot array for root by calling mapBindings with 100 slots, the null include table
     * and the id table, then hands that array to the private constructor. root must be the
     * inflated codex layout, because every slot is later cast to a fixed view type.
     */
    public ActivityCodexBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 100, sIncludes, sViewsWithIds));
    }
    /**
     * Receives the finished array. This lets the superclass constructor call, which Java requires
     * to be the first statement, take its view arguments straight from the array's entries.
     */
    private ActivityCodexBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Apart from the leading 0, every argument is a view cast from its slot, in the order the
        // superclass constructor expects. Reordering them or changing a cast changes which field
        // holds which view, and a slot holding another view type throws ClassCastException here.
        super(bindingComponent, root, 0
            , (android.support.v4.view.ViewPager) bindings[86]
            , (android.widget.TextView) bindings[81]
            , (android.widget.LinearLayout) bindings[88]
            , (android.widget.LinearLayout) bindings[87]
            , (android.widget.TextView) bindings[96]
            , (android.support.design.widget.TabLayout) bindings[95]
            , (android.widget.TextView) bindings[97]
            , (android.widget.ScrollView) bindings[85]
            , (android.widget.LinearLayout) bindings[91]
            , (android.widget.LinearLayout) bindings[89]
            , (android.widget.ImageView) bindings[83]
            , (com.cyririo.fgo.fgowiki.NoScrollWebView) bindings[94]
            , (android.widget.LinearLayout) bindings[92]
            , (android.widget.TextView) bindings[82]
            , (android.widget.ImageView) bindings[84]
            , (android.support.design.widget.TabLayout) bindings[90]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.RelativeLayout) bindings[80]
            , (android.widget.TextView) bindings[12]
            , (com.cyririo.fgo.fgowiki.CustomListView) bindings[99]
            , (android.widget.LinearLayout) bindings[98]
            , (com.cyririo.fgo.fgowiki.UrlImageView) bindings[93]
            );
        // Clears the lookup tag on these two superclass views, as is done below for every private
        // view. The views in slots 80 to 99 were found by id and their tags are left as they are.
        this.codexTabContainer.setTag(null);
        this.codexVideo.setTag(null);
        // Slot 0 is the layout's root RelativeLayout. It gets no text in executeBindings, only a
        // cleared tag here.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (android.widget.TextView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (android.widget.TextView) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView13 = (android.widget.TextView) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView14 = (android.widget.TextView) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView15 = (android.widget.TextView) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView16 = (android.widget.TextView) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView17 = (android.widget.TextView) bindings[17];
        this.mboundView17.setTag(null);
        this.mboundView18 = (android.widget.TextView) bindings[18];
        this.mboundView18.setTag(null);
        this.mboundView19 = (android.widget.TextView) bindings[19];
        this.mboundView19.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView20 = (android.widget.TextView) bindings[20];
        this.mboundView20.setTag(null);
        this.mboundView21 = (android.widget.TextView) bindings[21];
        this.mboundView21.setTag(null);
        this.mboundView22 = (android.widget.TextView) bindings[22];
        this.mboundView22.setTag(null);
        this.mboundView23 = (android.widget.TextView) bindings[23];
        this.mboundView23.setTag(null);
        this.mboundView24 = (android.widget.TextView) bindings[24];
        this.mboundView24.setTag(null);
        this.mboundView25 = (android.widget.TextView) bindings[25];
        this.mboundView25.setTag(null);
        this.mboundView26 = (android.widget.TextView) bindings[26];
        this.mboundView26.setTag(null);
        this.mboundView27 = (android.widget.TextView) bindings[27];
        this.mboundView27.setTag(null);
        this.mboundView28 = (android.widget.TextView) bindings[28];
        this.mboundView28.setTag(null);
        this.mboundView29 = (android.widget.TextView) bindings[29];
        this.mboundView29.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView30 = (android.widget.TextView) bindings[30];
        this.mboundView30.setTag(null);
        this.mboundView31 = (android.widget.TextView) bindings[31];
        this.mboundView31.setTag(null);
        this.mboundView32 = (android.widget.TextView) bindings[32];
        this.mboundView32.setTag(null);
        this.mboundView33 = (android.widget.TextView) bindings[33];
        this.mboundView33.setTag(null);
        this.mboundView34 = (android.widget.TextView) bindings[34];
        this.mboundView34.setTag(null);
        this.mboundView35 = (android.widget.TextView) bindings[35];
        this.mboundView35.setTag(null);
        this.mboundView36 = (android.widget.TextView) bindings[36];
        this.mboundView36.setTag(null);
        this.mboundView37 = (android.widget.TextView) bindings[37];
        this.mboundView37.setTag(null);
        this.mboundView38 = (android.widget.TextView) bindings[38];
        this.mboundView38.setTag(null);
        this.mboundView39 = (android.widget.TextView) bindings[39];
        this.mboundView39.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView40 = (android.widget.TextView) bindings[40];
        this.mboundView40.setTag(null);
        this.mboundView41 = (android.widget.TextView) bindings[41];
        this.mboundView41.setTag(null);
        this.mboundView42 = (android.widget.TextView) bindings[42];
        this.mboundView42.setTag(null);
        this.mboundView43 = (android.widget.TextView) bindings[43];
        this.mboundView43.setTag(null);
        this.mboundView44 = (android.widget.TextView) bindings[44];
        this.mboundView44.setTag(null);
        this.mboundView45 = (android.widget.TextView) bindings[45];
        this.mboundView45.setTag(null);
        this.mboundView46 = (android.widget.TextView) bindings[46];
        this.mboundView46.setTag(null);
        this.mboundView47 = (android.widget.TextView) bindings[47];
        this.mboundView47.setTag(null);
        this.mboundView48 = (android.widget.TextView) bindings[48];
        this.mboundView48.setTag(null);
        this.mboundView49 = (android.widget.TextView) bindings[49];
        this.mboundView49.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView50 = (android.widget.TextView) bindings[50];
        this.mboundView50.setTag(null);
        this.mboundView51 = (android.widget.TextView) bindings[51];
        this.mboundView51.setTag(null);
        this.mboundView52 = (android.widget.TextView) bindings[52];
        this.mboundView52.setTag(null);
        this.mboundView53 = (android.widget.TextView) bindings[53];
        this.mboundView53.setTag(null);
        this.mboundView54 = (android.widget.TextView) bindings[54];
        this.mboundView54.setTag(null);
        this.mboundView55 = (android.widget.TextView) bindings[55];
        this.mboundView55.setTag(null);
        this.mboundView56 = (android.widget.TextView) bindings[56];
        this.mboundView56.setTag(null);
        this.mboundView57 = (android.widget.TextView) bindings[57];
        this.mboundView57.setTag(null);
        this.mboundView58 = (android.widget.TextView) bindings[58];
        this.mboundView58.setTag(null);
        this.mboundView59 = (android.widget.TextView) bindings[59];
        this.mboundView59.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView60 = (android.widget.TextView) bindings[60];
        this.mboundView60.setTag(null);
        this.mboundView61 = (android.widget.TextView) bindings[61];
        this.mboundView61.setTag(null);
        this.mboundView62 = (android.widget.TextView) bindings[62];
        this.mboundView62.setTag(null);
        this.mboundView63 = (android.widget.TextView) bindings[63];
        this.mboundView63.setTag(null);
        this.mboundView64 = (android.widget.TextView) bindings[64];
        this.mboundView64.setTag(null);
        this.mboundView65 = (android.widget.TextView) bindings[65];
        this.mboundView65.setTag(null);
        this.mboundView66 = (android.widget.TextView) bindings[66];
        this.mboundView66.setTag(null);
        this.mboundView67 = (android.widget.TextView) bindings[67];
        this.mboundView67.setTag(null);
        this.mboundView68 = (android.widget.TextView) bindings[68];
        this.mboundView68.setTag(null);
        this.mboundView69 = (android.widget.TextView) bindings[69];
        this.mboundView69.setTag(null);
        this.mboundView7 = (android.widget.TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView70 = (android.widget.TextView) bindings[70];
        this.mboundView70.setTag(null);
        this.mboundView71 = (android.widget.TextView) bindings[71];
        this.mboundView71.setTag(null);
        this.mboundView72 = (android.widget.TextView) bindings[72];
        this.mboundView72.setTag(null);
        this.mboundView73 = (android.widget.TextView) bindings[73];
        this.mboundView73.setTag(null);
        this.mboundView74 = (android.widget.TextView) bindings[74];
        this.mboundView74.setTag(null);
        this.mboundView75 = (android.widget.TextView) bindings[75];
        this.mboundView75.setTag(null);
        this.mboundView76 = (android.widget.TextView) bindings[76];
        this.mboundView76.setTag(null);
        this.mboundView77 = (android.widget.TextView) bindings[77];
        this.mboundView77.setTag(null);
        this.mboundView78 = (android.widget.TextView) bindings[78];
        this.mboundView78.setTag(null);
        this.mboundView79 = (android.widget.TextView) bindings[79];
        this.mboundView79.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.TextView) bindings[9];
        this.mboundView9.setTag(null);
        // Links the root view to this binding. This runs only after every view field has been
        // assigned, so whatever reaches the binding through root sees a fully built object.
        setRootTag(root);
        // Overwrites the all-ones initial mDirtyFlags with 0x2 and requests the first pass. The
        // views are therefore filled even if setCodex is never called, in which case every bound
        // text view receives null.
        invalidateAll();
    }

    /**
     * Sets flag 1 (0x2) by plain assignment, not OR, so a pending codex bit 0x1 is dropped.
     * Because executeBindings tests both bits with one mask, the outcome is the same full rewrite
     * either way: flags of 0x3 and of 0x2 both lead to every view being set.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        // The rebind is requested only after the lock is released, so the lock is never held while
        // the request is made.
        requestRebind();
    }

    /**
     * Returns true while any dirty bit is set, which is the span between a setCodex or
     * invalidateAll call and the next executeBindings. That method resets the flags to 0, after
     * which this returns false.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes variable id 1 to setCodex. A non-Codex object makes the cast throw
     * ClassCastException. A null passes the cast, is stored as the codex and later blanks the
     * bound views.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setCodex((com.cyririo.fgo.fgowiki.Codex) variable);
        }
        else {
            // Any id other than 1 is reported as unhandled by returning false, and no state
            // changes.
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the new object, sets flag 0 (0x1), notifies listeners of property 1 and requests a
     * rebind. Nothing compares the old object with the new one, so passing the same object again
     * still marks it dirty and rewrites every view.
     */
    @Override
    public void setCodex(@Nullable com.cyririo.fgo.fgowiki.Codex Codex) {
        // The reference is written before the lock is taken. executeBindings reads mCodex after
        // leaving its own lock, so a pass uses whichever object was stored last when that read
        // happens.
        this.mCodex = Codex;
        synchronized(this) {
            // OR keeps any bit that is already pending. For example, after invalidateAll left 0x2,
            // this gives 0x2 | 0x1 = 0x3, and the next pass sees both bits.
            mDirtyFlags |= 0x1L;
        }
        // Property id 1 is the same id that setVariable accepts, so listeners hear about the
        // change under the variable's own id.
        notifyPropertyChanged(1);
        // Only schedules the rebind. The views change when executeBindings later runs, not inside
        // this call.
        super.requestRebind();
    }

    /**
     * Always returns false because this binding registers no observable fields. Changing a string
     * inside the current Codex object updates no view until setCodex or invalidateAll is called
     * again.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Writes the current codex's strings into all bound text views in one pass, or does nothing
     * when no dirty bit is set. Reads and writes are split into two blocks guarded by the same
     * mask, so either every view is rewritten or none is.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and resets the flags in one locked step. A setCodex arriving during the pass then
        // sets a fresh bit and causes another pass, instead of being wiped out by a reset that
        // comes later.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Every local starts as null. With a null codex, or a null field on the object, null is
        // exactly what reaches the matching view.
        java.lang.String codexArthit = null;
        java.lang.String codexLv100hp = null;
        java.lang.String codexBushit = null;
        java.lang.String codexJbpri12 = null;
        java.lang.String codexJbpri14 = null;
        java.lang.String codexInitiativenp = null;
        java.lang.String codexGluten = null;
        java.lang.String codexName = null;
        java.lang.String codexAgile = null;
        java.lang.String codexLv80atk = null;
        java.lang.String codexOrigin = null;
        java.lang.String codexTdpointq = null;
        java.lang.String codexJbpri15 = null;
        java.lang.String codexQuihit = null;
        java.lang.String codexJblv10 = null;
        java.lang.String codexJbpri13 = null;
        java.lang.String codexCrit = null;
        java.lang.String codexDescription = null;
        java.lang.String codexJblv7 = null;
        java.lang.String codexJbpri10 = null;
        java.lang.String codexJblv4 = null;
        java.lang.String codexJblv8 = null;
        java.lang.String codexJbpri11 = null;
        java.lang.String codexJbpri6 = null;
        java.lang.String codexLv80hp = null;
        java.lang.String codexJblv11 = null;
        java.lang.String codexJblv12 = null;
        java.lang.String codexDeath = null;
        java.lang.String codexTname = null;
        java.lang.String codexLv100atk = null;
        java.lang.String codexLv1atk = null;
        java.lang.String codexAttributes = null;
        java.lang.String codexCv = null;
        java.lang.String codexPassive = null;
        java.lang.String codexLv1hp = null;
        java.lang.String codexGender = null;
        java.lang.String codexLucky = null;
        java.lang.String codexJblv2 = null;
        java.lang.String codexJblv1 = null;
        java.lang.String codexProperty = null;
        java.lang.String codexJblv13 = null;
        java.lang.String codexJblv14 = null;
        java.lang.String codexLvmax4hp = null;
        java.lang.String codexHeight = null;
        java.lang.String codexTreasure = null;
        java.lang.String codexExhit = null;
        java.lang.String codexJbpri9 = null;
        java.lang.String codexDurable = null;
        java.lang.String codexCost = null;
        java.lang.String codexWeight = null;
        java.lang.String codexLvmax4atk = null;
        java.lang.String codexLv90hp = null;
        java.lang.String codexJbpri8 = null;
        java.lang.String codexWhereremark = null;
        java.lang.String codexMagic = null;
        java.lang.String codexJblv15 = null;
        java.lang.String codexIllust = null;
        java.lang.String codexJbpri7 = null;
        java.lang.String codexTdpointb = null;
        java.lang.String codexJblv6 = null;
        java.lang.String codexNameen = null;
        java.lang.String codexLv90atk = null;
        java.lang.String codexCamp = null;
        java.lang.String codexAliases = null;
        java.lang.String codexJblv3 = null;
        java.lang.String codexCritpr = null;
        java.lang.String codexTdpointex = null;
        java.lang.String codexJblv9 = null;
        java.lang.String codexJblv5 = null;
        java.lang.String codexRegion = null;
        java.lang.String codexTdpointa = null;
        // Reads mCodex once into a local, so the whole pass works on a single object even if
        // setCodex replaces the field midway.
        com.cyririo.fgo.fgowiki.Codex Codex = mCodex;

        // The mask 0x3 covers both flag bits. After setCodex alone the flags are 0x1, and after
        // invalidateAll they are 0x2. Both 0x1 & 0x3 and 0x2 & 0x3 are non-zero, so either path
        // reads the fields. With flags of 0, nothing is read here and nothing is written below.
        if ((dirtyFlags & 0x3L) != 0) {



                // When the codex is null this block is skipped but the writes below still run.
                // Every bound TextView then receives null, which a TextView shows as empty text.
                if (Codex != null) {
                    // read codex.lv1hp
                    codexLv1hp = Codex.lv1hp;
                    // read codex.tname
                    codexTname = Codex.tname;
                    // read codex.exhit
                    codexExhit = Codex.exhit;
                    // read codex.cost
                    codexCost = Codex.cost;
                    // read codex.region
                    codexRegion = Codex.region;
                    // read codex.cv
                    codexCv = Codex.cv;
                    // read codex.illust
                    codexIllust = Codex.illust;
                    // read codex.crit
                    codexCrit = Codex.crit;
                    // read codex.death
                    codexDeath = Codex.death;
                    // read codex.gender
                    codexGender = Codex.gender;
                    // read codex.critpr
                    codexCritpr = Codex.critpr;
                    // read codex.lvmax4hp
                    codexLvmax4hp = Codex.lvmax4hp;
                    // read codex.lv1atk
                    codexLv1atk = Codex.lv1atk;
                    // read codex.lvmax4atk
                    codexLvmax4atk = Codex.lvmax4atk;
                    // read codex.lv80atk
                    codexLv80atk = Codex.lv80atk;
                    // read codex.lv90atk
                    codexLv90atk = Codex.lv90atk;
                    // read codex.lv80hp
                    codexLv80hp = Codex.lv80hp;
                    // read codex.lv90hp
                    codexLv90hp = Codex.lv90hp;
                    // read codex.lv100hp
                    codexLv100hp = Codex.lv100hp;
                    // read codex.lv100atk
                    codexLv100atk = Codex.lv100atk;
                    // read codex.jblv1
                    codexJblv1 = Codex.jblv1;
                    // read codex.height
                    codexHeight = Codex.height;
                    // read codex.jblv2
                    codexJblv2 = Codex.jblv2;
                    // read codex.jblv3
                    codexJblv3 = Codex.jblv3;
                    // read codex.jblv4
                    codexJblv4 = Codex.jblv4;
                    // read codex.jblv5
                    codexJblv5 = Codex.jblv5;
                    // read codex.jblv6
                    codexJblv6 = Codex.jblv6;
                    // read codex.jblv7
                    codexJblv7 = Codex.jblv7;
                    // read codex.jblv8
                    codexJblv8 = Codex.jblv8;
                    // read codex.jblv9
                    codexJblv9 = Codex.jblv9;
                    // read codex.jblv10
                    codexJblv10 = Codex.jblv10;
                    // read codex.jblv11
                    codexJblv11 = Codex.jblv11;
                    // read codex.weight
                    codexWeight = Codex.weight;
                    // read codex.jblv12
                    codexJblv12 = Codex.jblv12;
                    // read codex.jblv13
                    codexJblv13 = Codex.jblv13;
                    // read codex.jblv14
                    codexJblv14 = Codex.jblv14;
                    // read codex.jblv15
                    codexJblv15 = Codex.jblv15;
                    // read codex.jbpri6
                    codexJbpri6 = Codex.jbpri6;
                    // read codex.jbpri7
                    codexJbpri7 = Codex.jbpri7;
                    // read codex.jbpri8
                    codexJbpri8 = Codex.jbpri8;
                    // read codex.jbpri9
                    codexJbpri9 = Codex.jbpri9;
                    // read codex.jbpri10
                    codexJbpri10 = Codex.jbpri10;
                    // read codex.jbpri11
                    codexJbpri11 = Codex.jbpri11;
                    // read codex.camp
                    codexCamp = Codex.camp;
                    // read codex.jbpri12
                    codexJbpri12 = Codex.jbpri12;
                    // read codex.jbpri13
                    codexJbpri13 = Codex.jbpri13;
                    // read codex.jbpri14
                    codexJbpri14 = Codex.jbpri14;
                    // read codex.jbpri15
                    codexJbpri15 = Codex.jbpri15;
                    // read codex.tdpointa
                    codexTdpointa = Codex.tdpointa;
                    // read codex.tdpointb
                    codexTdpointb = Codex.tdpointb;
                    // read codex.tdpointq
                    codexTdpointq = Codex.tdpointq;
                    // read codex.tdpointex
                    codexTdpointex = Codex.tdpointex;
                    // read codex.initiativenp
                    codexInitiativenp = Codex.initiativenp;
                    // read codex.passive
                    codexPassive = Codex.passive;
                    // read codex.attributes
                    codexAttributes = Codex.attributes;
                    // read codex.gluten
                    codexGluten = Codex.gluten;
                    // read codex.durable
                    codexDurable = Codex.durable;
                    // read codex.agile
                    codexAgile = Codex.agile;
                    // read codex.magic
                    codexMagic = Codex.magic;
                    // read codex.lucky
                    codexLucky = Codex.lucky;
                    // read codex.treasure
                    codexTreasure = Codex.treasure;
                    // read codex.origin
                    codexOrigin = Codex.origin;
                    // read codex.aliases
                    codexAliases = Codex.aliases;
                    // read codex.property
                    codexProperty = Codex.property;
                    // read codex.whereremark
                    codexWhereremark = Codex.whereremark;
                    // read codex.arthit
                    codexArthit = Codex.arthit;
                    // read codex.name
                    codexName = Codex.getName();
                    // read codex.nameen
                    codexNameen = Codex.nameen;
                    // read codex.description
                    codexDescription = Codex.description;
                    // read codex.bushit
                    codexBushit = Codex.bushit;
                    // read codex.quihit
                    codexQuihit = Codex.quihit;
                }
        }
        // Same mask as the read block, so the writes run exactly when the reads did. When the
        // codex is null, all of them write null.
        if ((dirtyFlags & 0x3L) != 0) {

            // codexVideo is a superclass view and receives the tname value. Every other target in
            // this block is a private mboundView field.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.codexVideo, codexTname);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView10, codexExhit);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView11, codexCost);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView13, codexRegion);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView14, codexCv);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView15, codexIllust);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView16, codexCrit);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView17, codexDeath);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView18, codexCritpr);
            // lv1hp is written again to mboundView70 further down. The pairs 20/71 (lvmax4hp),
            // 24/72 (lv1atk), 25/73 (lvmax4atk), 11/74 (cost), 69/75 (whereremark) and 15/76
            // (illust) repeat a string in the same way. A new value in one of those fields
            // therefore changes both of its views in the same pass.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView19, codexLv1hp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, codexGender);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView20, codexLvmax4hp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView21, codexLv80hp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView22, codexLv90hp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView23, codexLv100hp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView24, codexLv1atk);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView25, codexLvmax4atk);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView26, codexLv80atk);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView27, codexLv90atk);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView28, codexLv100atk);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView29, codexJblv1);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, codexHeight);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView30, codexJblv2);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView31, codexJblv3);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView32, codexJblv4);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView33, codexJblv5);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView34, codexJblv6);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView35, codexJblv7);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView36, codexJblv8);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView37, codexJblv9);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView38, codexJblv10);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView39, codexJblv11);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, codexWeight);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView40, codexJblv12);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView41, codexJblv13);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView42, codexJblv14);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView43, codexJblv15);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView44, codexJbpri6);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView45, codexJbpri7);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView46, codexJbpri8);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView47, codexJbpri9);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView48, codexJbpri10);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView49, codexJbpri11);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, codexCamp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView50, codexJbpri12);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView51, codexJbpri13);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView52, codexJbpri14);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView53, codexJbpri15);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView54, codexTdpointa);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView55, codexTdpointb);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView56, codexTdpointq);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView57, codexTdpointex);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView58, codexInitiativenp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView59, codexPassive);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView6, codexAttributes);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView60, codexGluten);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView61, codexDurable);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView62, codexAgile);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView63, codexMagic);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView64, codexLucky);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView65, codexTreasure);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView66, codexOrigin);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView67, codexAliases);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView68, codexProperty);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView69, codexWhereremark);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView7, codexArthit);
            // Uses the same local as mboundView19, so after a pass the two views always show
            // identical text.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView70, codexLv1hp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView71, codexLvmax4hp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView72, codexLv1atk);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView73, codexLvmax4atk);
            // Second target for cost, shared with mboundView11. Both views receive the same local
            // in the same pass.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView74, codexCost);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView75, codexWhereremark);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView76, codexIllust);
            // name comes from getName() rather than from a direct field read like every other
            // value, so any logic in that getter applies to the text shown here.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView77, codexName);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView78, codexNameen);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView79, codexDescription);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView8, codexBushit);
            // Last of the writes. No view in slots 80 to 99 is written anywhere in this pass, so
            // those views keep whatever other code sets on them.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView9, codexQuihit);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): codex
        flag 1 (0x2L): null
    flag mapping end*/
}
