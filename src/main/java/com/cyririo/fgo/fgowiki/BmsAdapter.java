/*
 * Turns a list of Bms entries into list-view rows, each showing an avatar, a name, an intro and
 * two badges. The constructor that takes a list and a context must be used before the view is
 * shown, because getView relies on the inflater it creates.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class BmsAdapter extends BaseAdapter {
    private List<Bms> bmsList;
    private LayoutInflater inflater;

    public BmsAdapter() {

    }

    public BmsAdapter(List<Bms> bmsList, Context context) {
        this.bmsList = bmsList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // With no list the view shows zero rows instead of failing.
        if (bmsList == null) {
            return 0;
        }
        return bmsList.size();
    }

    @Override
    public Bms getItem(int i) {
        return bmsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Bms bms = getItem(i);

        if (view == null) {
            view = inflater.inflate(R.layout.listview_bms, null);
        }

        UrlImageView avator = view.findViewById(R.id.friend_avatar);
        // Resetting to the default avatar first keeps a recycled row from showing the previous
        // entry's picture, and an empty avatar URL leaves that default in place.
        avator.setImageDrawable(inflater.getContext().getResources().getDrawable(R.drawable.im_blackman));
        if (!bms.avatar.isEmpty()) {
            avator.setTag(bms.avatar);
            avator.setImageURL(bms.avatar, "avatar");
        }

        TextView nickname = view.findViewById(R.id.friend_nickname);
        nickname.setText(bms.name);

        TextView intro = view.findViewById(R.id.friend_intro);
        // Turns literal backslash-n pairs in the stored text into real line breaks.
        intro.setText(bms.intro.replace("\\n", "\n"));

        TextView isBMS = view.findViewById(R.id.freind_isbms);
        TextView isLZ = view.findViewById(R.id.freind_islz);

        // Both branches are needed because a recycled row keeps whatever visibility the last entry
        // bound to it gave each badge.
        if (bms.isBms) {
            isBMS.setVisibility(View.VISIBLE);
        } else {
            isBMS.setVisibility(View.GONE);
        }
        if (bms.isLz) {
            isLZ.setVisibility(View.VISIBLE);
        } else {
            isLZ.setVisibility(View.GONE);
        }

        return view;
    }
}
