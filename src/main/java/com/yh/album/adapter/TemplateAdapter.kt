/*
 * Shows Template items in a RecyclerView, each with a rounded image, a title and a stroke overlay
 * marking the selected one. Selection lives in each item's isSelected flag, and current tracks
 * which row the adapter last selected. A click first reports the item to the listener, then moves
 * the selection: it flags the new row and rebinds the old one through notifyItemChanged. The
 * adapter holds the caller's list itself, not a copy, so outside changes need the matching notify
 * calls.
 */
package com.yh.album.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tangdou.datasdk.model.Template
import com.yh.album.R
import com.yh.album.basic.utils.ImageLoader
import com.yh.album.basic.utils.UrlUtils
import net.soulwolf.widget.ratiolayout.widget.RatioImageView

class TemplateAdapter(private val context: Context, private val mDatas: ArrayList<Template>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until set; clicks still change the selection without it.
     */
    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.home_fragment_item, parent, false)
        return TemplateViewHolder(layout)
    }

    // Position of the currently selected template
    private var current = 0


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = mDatas[position]
        if (viewHolder is TemplateViewHolder) {
            if (!TextUtils.isEmpty(data.pic)) {
                ImageLoader.loadRoundedImage(UrlUtils.addImageBaseUrl(data.pic), viewHolder.imageView, 4)
            }
            // Holders are recycled, so the stroke is reset before applying this item's flag, or a
            // previous row's stroke could carry over.
            viewHolder.strokeImageView.visibility = View.GONE
            if (data.isSelected) {
                viewHolder.strokeImageView.visibility = View.VISIBLE
            }
            if (!TextUtils.isEmpty(data.title)) {
                viewHolder.titleView.text = data.title
            }
            // The listener captures the bind-time position, so it goes stale if items are inserted
            // or removed without a rebind; the row previously at current is rebound without its
            // stroke.
            viewHolder.itemView.setOnClickListener {
                onItemClickListener?.onItemClick(position, data)
                // Tapping the current row only notifies the listener. For example, with current at
                // 2, a tap on row 5 strokes row 5, clears row 2's flag, rebinds it and sets
                // current to 5. A tap on a non-current row that already showed its stroke clears
                // it and leaves current unchanged.
                if (current != position) {
                    if (viewHolder.strokeImageView.visibility == View.VISIBLE) {
                        viewHolder.strokeImageView.visibility = View.GONE
                        mDatas[position].isSelected = false
                    } else {
                        viewHolder.strokeImageView.visibility = View.VISIBLE
                        mDatas[position].isSelected = true
                        // current may lie past the end once a reload has shortened the list; then no
                        // old row is left to clear.
                        if (current in mDatas.indices) {
                            mDatas[current].isSelected = false
                            notifyItemChanged(current)
                        }
                        current = position
                    }
                }
            }
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, template: Template)
    }

    /**
     * Looks up the three views once per holder, so binding doesn't search the layout each time.
     */
    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: RatioImageView = itemView.findViewById<View>(R.id.img) as RatioImageView
        val strokeImageView: RatioImageView = itemView.findViewById<View>(R.id.img_stroke) as RatioImageView
        val titleView: TextView = itemView.findViewById<View>(R.id.tv_title) as TextView
    }
}
