/*
 * Turns a LinearLayout's inflated children into a toggle menu: the first child opens or closes it,
 * and the remaining children are shown or hidden together. showItems changes the open flag, the
 * first child's selected state and the other children's visibility together. The layout must
 * contain at least one child by the end of inflation.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A floating button (the first child) that opens and closes a menu of the other children. A tap
 * on a menu item reports its position, from 1, and closes the menu.
 */
public class FloatingMenu extends LinearLayout {
    private OnItemMenuClickListener listener;
    private boolean open;

    public interface OnItemMenuClickListener {
        void onItemMenuClick(View view, int position);
    }

    public FloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open) closeMenu();
                else showItems(true);
            }
        });
        for (int i = 1; i < getChildCount(); i++) {
            // The child index is the reported position, so the first item after the button is 1.
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeMenu();
                    if (listener != null) {
                        listener.onItemMenuClick(v, position);
                    }
                }
            });
        }
        // The menu starts closed, which hides the items that inflation left visible.
        closeMenu();
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    public void closeMenu() {
        showItems(false);
    }

    private void showItems(boolean show) {
        open = show;
        // Marks the button selected while the menu is open, so a selector background can reflect
        // the state.
        getChildAt(0).setSelected(show);
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(show ? VISIBLE : GONE);
        }
    }
}
