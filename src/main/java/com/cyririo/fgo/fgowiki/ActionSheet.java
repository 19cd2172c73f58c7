/*
 * Builds a bottom-anchored dialog holding a vertical column of text rows: a title row hidden until
 * setTitle gives it text, the caller's items, and a cancel row that stays last. builder must run
 * first, since it creates the layout and the Dialog that every other method uses. setTitle,
 * setCancelable and addSheetItem then configure it in any order before show. Tapping any row,
 * cancel included, dismisses the dialog.
 */
package com.cyririo.fgo.fgowiki;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sheet of choices that rises from the bottom of the screen, with a title and a cancel item.
 */
public class ActionSheet {
    private final Context context;
    private Dialog dialog;
    private LinearLayout sheet;
    private TextView title;
    /**
     * Last number handed out by addSheetItem; it is pre-incremented there, so the first item gets
     * 1.
     */
    private int count = 0;

    public enum SheetItemColor {
        /**
         * Each constant carries a hex colour string that addSheetItem turns into a colour int
         * through Color.parseColor.
         */
        Blue("#037BFF"), Red("#FD4A2E");

        private final String color;

        SheetItemColor(String color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public ActionSheet(Context context) {
        this.context = context;
    }

    public ActionSheet builder() {
        sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        title = item("", Color.GRAY);
        title.setVisibility(View.GONE);
        sheet.addView(title);
        TextView cancel = item(context.getResources().getString(R.string.text_cancel), Color.DKGRAY);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        sheet.addView(cancel);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(sheet);
        Window window = dialog.getWindow();
        // The transparent window background, bottom gravity and full-width, wrap-height layout
        // make the white sheet sit along the bottom edge instead of as a centred box.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheet setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheet setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Items are numbered from 1 in the order they are added, above the cancel item.
     */
    public ActionSheet addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
        // Captured as final so each click listener reports its own number, not the counter's later
        // value.
        final int which = ++count;
        TextView item = item(text, Color.parseColor(color.color));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes whether or not a listener was given.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(which);
                }
            }
        });
        // Inserting at childCount - 1 places the item just above cancel: after builder the
        // children are [title, cancel], the first item goes to index 1 giving [title, A, cancel],
        // and the second goes to index 2.
        sheet.addView(item, sheet.getChildCount() - 1);
        return this;
    }

    public void show() {
        dialog.show();
    }

    private TextView item(String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        // 14dp converted to pixels; at density 2.0 that is 28px on each side.
        int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }
}
