/*
 * Feeds a list of Codex entries to an AdapterView, one row per entry showing its icon and name.
 * Rows are recycled through a ViewHolder kept as the row's tag. The icon view keeps its current
 * URL as its own tag, so a recycled row starts a new image load only when the entry's URL differs.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CodexAdapter extends BaseAdapter {
    private List<Codex> codexList;
    private LayoutInflater inflater;

    /**
     * Leaves the list and inflater null; getCount then reports zero, so no rows are requested.
     */
    public CodexAdapter() {
    }

    public CodexAdapter(List<Codex> list, Context context) {
        this.codexList = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return codexList == null ? 0 : codexList.size();
    }

    @Override
    public Codex getItem(int position) {
        return codexList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are simply the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Codex codex = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.codex_item, null);
            holder = new ViewHolder();
            holder.imageView = (UrlImageView) convertView.findViewById(R.id.codex_icon);
            holder.codexName = (TextView) convertView.findViewById(R.id.codex_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UrlImageView iconView = holder.imageView;
        TextView nameText = holder.codexName;

        // A row already showing this URL keeps its image instead of reloading. On a change, the
        // placeholder goes up first so the old picture never sits beside the new name, and an
        // empty URL keeps only the placeholder.
        if (iconView.getTag() == null || !iconView.getTag().toString().equals(codex.getIconUrl())) {
            iconView.setTag(codex.getIconUrl());
            iconView.setImageResource(R.drawable.im_empty);
            if (!codex.getIconUrl().isEmpty()) {
                iconView.setImageURL(codex.getIconUrl(), "codex");
            }
        }
        nameText.setText(codex.getName());

        return convertView;
    }

    static class ViewHolder {
        UrlImageView imageView;
        TextView codexName;
    }

}
