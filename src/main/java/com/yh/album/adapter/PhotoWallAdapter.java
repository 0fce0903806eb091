/*
 * Supplies image cells for a list of photo paths, with each cell's picture loaded through an
 * ImageLoader2 sized to the screen. Inflated cells are reused through a ViewHolder kept in the
 * view's tag, so only new cells inflate the layout.
 */
package com.yh.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.yh.album.R;
import com.yh.album.basic.utils.AndroidUtils;
import com.yh.album.basic.utils.ImageLoader2;

import java.util.ArrayList;

public class PhotoWallAdapter extends BaseAdapter
{

    private Context context;
    private ArrayList<String> items = null;
    private ImageLoader2 imageLoader;

    public PhotoWallAdapter(Context context, ArrayList<String>  items)
    {
        this.context = context;
        this.items = items;
        imageLoader = new ImageLoader2(AndroidUtils.getScreenWidth(context), AndroidUtils.getScreenHeight(context));
    }

    @Override
    public int getCount()
    {
        // A null list is reported as empty instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        String item = (String) getItem(position);
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.photo_wall_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();

        }
        // Each bind, including on a reused cell, tags the image view with its current path before
        // asking the loader to display it.
        holder.photoView.setTag(item);
        imageLoader.display(4,item, holder.photoView);
        return convertView;
    }


    private class ViewHolder
    {
        ImageView photoView;

        public ViewHolder(View view)
        {
            photoView = view.findViewById(R.id.photo_wall_item_photo);
        }
    }

}
