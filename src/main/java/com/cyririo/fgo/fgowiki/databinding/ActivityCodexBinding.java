/*
 * Gives typed access to the views of the activity_codex layout and to one bindable Codex value, so
 * an activity can use its views without looking each one up. The static inflate methods build a
 * binding from R.layout.activity_codex through ViewDataBinding.inflateInternal, and the bind
 * methods wrap a view that was already inflated. The overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent() and delegate to the overloads that take one. The Codex
 * value is read through getCodex, while setting it is left to a concrete subclass.
 */
package com.cyririo.fgo.fgowiki.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyririo.fgo.fgowiki.Codex;
import com.cyririo.fgo.fgowiki.CustomListView;
import com.cyririo.fgo.fgowiki.NoScrollWebView;
import com.cyririo.fgo.fgowiki.R;
import com.cyririo.fgo.fgowiki.UrlImageView;

/**
 * Abstract because setCodex has no body here, and the constructor is protected, so callers obtain
 * instances only through the static inflate and bind factories.
 */
public abstract class ActivityCodexBinding extends ViewDataBinding {
    @NonNull
    public final ViewPager codexAvatar;
    @NonNull
    public final TextView codexBack;
    @NonNull
    public final LinearLayout codexCards;
    @NonNull
    public final LinearLayout codexCharactor;
    @NonNull
    public final TextView codexCommentJump;
    @NonNull
    public final TabLayout codexCommentNav;
    @NonNull
    public final TextView codexCommentSort;
    @NonNull
    public final ScrollView codexContainer;
    @NonNull
    public final LinearLayout codexEquipment;
    @NonNull
    public final LinearLayout codexEquips;
    @NonNull
    public final ImageView codexFav;
    @NonNull
    public final NoScrollWebView codexHtml;
    @NonNull
    public final LinearLayout codexMaterial;
    @NonNull
    public final TextView codexNav;
    @NonNull
    public final ImageView codexShare;
    @NonNull
    public final TabLayout codexTab;
    @NonNull
    public final LinearLayout codexTabContainer;
    @NonNull
    public final RelativeLayout codexTop;
    @NonNull
    public final TextView codexVideo;
    @NonNull
    public final CustomListView listviewComments;
    @NonNull
    public final LinearLayout listviewContainer;
    @NonNull
    public final UrlImageView materialIcon;
    @Bindable
    protected Codex mCodex;

    /**
     * Receives the views already located in the inflated layout and stores each one in its final
     * field; _localFieldCount is handed to the base class, which uses it to size its tracking of
     * observed fields.
     */
    protected ActivityCodexBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ViewPager codexAvatar, TextView codexBack, LinearLayout codexCards,
        LinearLayout codexCharactor, TextView codexCommentJump, TabLayout codexCommentNav,
        TextView codexCommentSort, ScrollView codexContainer, LinearLayout codexEquipment,
        LinearLayout codexEquips, ImageView codexFav, NoScrollWebView codexHtml,
        LinearLayout codexMaterial, TextView codexNav, ImageView codexShare, TabLayout codexTab,
        LinearLayout codexTabContainer, RelativeLayout codexTop, TextView codexVideo,
        CustomListView listviewComments, LinearLayout listviewContainer, UrlImageView materialIcon) {
        // The base class keeps the root view and the binding component, and Java requires this
        // call before any field is assigned.
        super(_bindingComponent, _root, _localFieldCount);
        this.codexAvatar = codexAvatar;
        this.codexBack = codexBack;
        this.codexCards = codexCards;
        this.codexCharactor = codexCharactor;
        this.codexCommentJump = codexCommentJump;
        this.codexCommentNav = codexCommentNav;
        this.codexCommentSort = codexCommentSort;
        this.codexContainer = codexContainer;
        this.codexEquipment = codexEquipment;
        this.codexEquips = codexEquips;
        this.codexFav = codexFav;
        this.codexHtml = codexHtml;
        this.codexMaterial = codexMaterial;
        this.codexNav = codexNav;
        this.codexShare = codexShare;
        this.codexTab = codexTab;
        this.codexTabContainer = codexTabContainer;
        this.codexTop = codexTop;
        this.codexVideo = codexVideo;
        this.listviewComments = listviewComments;
        this.listviewContainer = listviewContainer;
        this.materialIcon = materialIcon;
    }

    public abstract void setCodex(@Nullable Codex codex);

    @Nullable
    public Codex getCodex() {
        // Returns null until a Codex has been stored, since this class never sets mCodex itself.
        return mCodex;
    }

    @Deprecated
    @NonNull
    public static ActivityCodexBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates activity_codex, attaching it to root only when attachToRoot is true, and
        // returns the binding produced for that layout, typed as this class.
        return ViewDataBinding.<ActivityCodexBinding>inflateInternal(inflater, R.layout.activity_codex, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityCodexBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates through the component overload, which inflates with no parent and without
        // attaching.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityCodexBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityCodexBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // A null root with false means no parent layout parameters are applied and the view is not
        // added to any container.
        return ViewDataBinding.<ActivityCodexBinding>inflateInternal(inflater, R.layout.activity_codex, null, false, component);
    }

    @NonNull
    public static ActivityCodexBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityCodexBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up the binding for a view that was already inflated from activity_codex and casts
        // the base-class result to this type.
        return (ActivityCodexBinding)bind(component, view, R.layout.activity_codex);
    }
}
