/*
 * Renders an array of ShareOption entries as list rows, each inflated from the share_row layout
 * and showing the option's name and image resource. Rows are recycled, and their child views are
 * cached in a ViewHolder stored as the row's tag.
 */
package com.dorralia.craigslist.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorralia.craigslist.R;
import com.dorralia.craigslist.helper.ShareOption;

public class SharedOptionsAdapter extends ArrayAdapter<ShareOption> {

    public LayoutInflater inflater;

    /**
     * Same array that is passed to the superclass; getView indexes it directly by position, so it
     * must line up with the adapter's item positions.
     */
    public ShareOption[] shareOption;

    public SharedOptionsAdapter(Context context, int textViewResourceId, ShareOption[] objects) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        shareOption = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // child views are looked up once and cached in the tag; recycled rows reuse the cached
        // holder and skip findViewById.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.share_row, null);
            holder = new ViewHolder();
            holder.share_title = (TextView) convertView.findViewById(R.id.share_title);
            holder.share_img = (ImageView) convertView.findViewById(R.id.share_img);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        ShareOption opt = shareOption[position];

        if (opt == null) {
            Log.e("Craigslist", "Invalid option for position: " + position);
        }

        holder.share_title.setText(opt.getName());
        holder.share_img.setImageResource(opt.getImg());

        return convertView;

    }

    public class ViewHolder {
        public TextView share_title;
        public ImageView share_img;
    }
}
