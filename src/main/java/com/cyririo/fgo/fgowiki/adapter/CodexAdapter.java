/*
 * Shows a list of Codex entries as rows of an icon and a name. Each row's child views are cached
 * in a ViewHolder kept as the view's tag, so recycled rows skip the lookups. An icon is loaded
 * from its URL only when the row's image view does not already hold that URL.
 */
package com.cyririo.fgo.fgowiki.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyririo.fgo.fgowiki.R;
import com.cyririo.fgo.fgowiki.bean.Codex;
import com.cyririo.fgo.fgowiki.widget.UrlImageView;

import java.util.List;

public class CodexAdapter extends BaseAdapter {
    private List<Codex> codexList;
    private LayoutInflater inflater;

    public CodexAdapter() {

    }

    public CodexAdapter(List<Codex> codexList, Context context) {
        this.codexList = codexList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // With no list the view shows zero rows.
        if (codexList == null) {
            return 0;
        }
        return codexList.size();
    }

    @Override
    public Codex getItem(int i) {
        return codexList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Codex co = getItem(i);
        ViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.codex_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = view.findViewById(R.id.codex_icon);
            viewHolder.codexName = view.findViewById(R.id.codex_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        UrlImageView imageView = viewHolder.imageView;
        TextView codexName = viewHolder.codexName;

        // The tag stores the last icon URL bound to this image view: a recycled row asked for the
        // same URL keeps its image, while a different URL resets it.
        if (imageView.getTag() == null || !imageView.getTag().toString().equals(co.getIconUrl())) {
            imageView.setTag(co.getIconUrl());
            // The placeholder replaces the old icon at once, and for an empty URL it stays, since
            // nothing is loaded.
            imageView.setImageResource(R.drawable.im_empty);
            if (!co.getIconUrl().isEmpty()) {
                imageView.setImageURL(co.getIconUrl(), "codex");
            }
        }
        codexName.setText(co.getName());
        return view;
    }

    static class ViewHolder {
        UrlImageView imageView;
        TextView codexName;
    }
}
