/*
 * Shows a NewsModel's items in a RecyclerView, picking one of three row layouts by position and
 * filling each row's text, picture and buttons. Bookmarks are read from the Paper store when the
 * adapter is built and kept in a field. Each row's bookmark button toggles its item in that list
 * and writes the whole list back under "bookmarks". updateBookmarks reloads the list and rebinds
 * every row, so icons follow changes made elsewhere. Row taps go through ItemViewHolder.bind,
 * which tags the row with its position and forwards the tap to the constructor's listener.
 */
package ru.synovia.vesti.adapter

import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import io.paperdb.Paper

import ru.synovia.vesti.R
import ru.synovia.vesti.core.Utils
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.NewsModel

class NewsAdapter(
        private val dataList: NewsModel, private val glide: RequestManager,
        private val clickItemListener: View.OnClickListener
) : RecyclerView.Adapter<NewsAdapter.ItemViewHolder>() {

    val ITEM_VIEW_TYPE_HEADER = 1
    val ITEM_VIEW_TYPE_HALF_ITEM = 2
    val ITEM_VIEW_TYPE_FULL_ITEM = 3
    /**
     * Read once at construction, or an empty list when nothing is stored yet; later edits replace
     * or extend this field.
     */
    var bookmarks: ArrayList<NewsModel.ItemCategory> = Paper.book().read("bookmarks", ArrayList())
    /**
     * Read once at construction, defaulting to an empty list when the "news" key holds nothing.
     */
    var categories: ArrayList<CategoryModel.ItemCategory> = Paper.book().read("news", ArrayList())
    fun updateBookmarks() {
        bookmarks = Paper.book().read("bookmarks", ArrayList())
        notifyDataSetChanged()
    }


    /**
     * Any view type other than header or half falls through to the full item_news layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false);
            return ItemViewHolder(view)
        }
        if (viewType == ITEM_VIEW_TYPE_HALF_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_half_news, parent, false);
            return ItemViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false);
        return ItemViewHolder(view)
    }

    // First item is the header, the next four are half-width items, the rest are full items
    override fun getItemViewType(position: Int): Int {
        if (position == 0)
            return ITEM_VIEW_TYPE_HEADER
        if (position > 0 && position < 5)
            return ITEM_VIEW_TYPE_HALF_ITEM
        else return ITEM_VIEW_TYPE_FULL_ITEM
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Reset to 3 on every bind because holders are recycled, so a 2 set for an earlier full
        // row would otherwise stay.
        holder.title.maxLines = 3
        // Full rows get two title lines only when the stored "SIZE" value equals 4; with no stored
        // value the default 0 keeps three.
        if (getItemViewType(position) == ITEM_VIEW_TYPE_FULL_ITEM && Paper.book().read("SIZE", 0f) == 4F) {
            holder.title.maxLines = 2
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.date.letterSpacing = 0.04f
            holder.title.letterSpacing = 0.02f
            // Only positions 5 and up are full rows, which are the only rows whose category text
            // is set below.
            if (position > 4)
                holder.category.letterSpacing = 0.04f
            if (holder.desc != null)
                holder.desc.letterSpacing = 0.02f
        }


        val item = dataList.data[position]

        holder.title.text = item.title

        holder.date.text = item.date
        // The optional views are null when the inflated layout has no view with that id, so each
        // is checked first.
        if (holder.time != null)
            holder.time.visibility = View.GONE
        if (holder.ic_play != null)
            holder.ic_play.visibility = View.GONE
        // Hides the header's divider when Utils.getSmallWidth reports below 595.
        if (holder.line != null && Utils.getSmallWidth(holder.line.context) < 595 && position == 0)
            holder.line.visibility = View.GONE

        if (position > 4)
            holder.category.text = item.category_title

        if (holder.desc != null)
            holder.desc.text = item.description
        // Pictures load for the header and full rows only; half rows at positions 1 to 4 get no
        // Glide request here.
        if (position == 0 || position > 4)
            glide.load(item.picture)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView);

        holder.bind(position, clickItemListener)
        holder.btn_share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val sharingIntent = Intent()
                    sharingIntent.action = Intent.ACTION_SEND
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + " " + item.link)
                    sharingIntent.type = "text/plain"
                    // Any exception from starting the chooser is caught and ignored, so the tap
                    // then does nothing.
                    v.context.startActivity(Intent.createChooser(sharingIntent, "Поделиться ссылкой"))
                } catch (e: Exception) {
                }
            }
        })
        holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini)
        // The tag carries the bookmark state that the click listener reads; it is reset first
        // because the holder may be recycled.
        holder.btn_bookmark.tag = false
        // Matching is by id, so a stored copy with the same id as this item marks it bookmarked.
        for (category in bookmarks)
            if (category.id == item.id) {
                holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini_on)
                holder.btn_bookmark.tag = true
            }
        holder.btn_bookmark.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Removal rebuilds the list without every entry sharing this item's id, then
                // persists it.
                if (view.tag as Boolean) {
                    holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini)
                    holder.btn_bookmark.tag = false
                    val temp = ArrayList<NewsModel.ItemCategory>()
                    for (category in bookmarks)
                        if (category.id != item.id)
                            temp.add(category)
                    bookmarks = temp
                    Paper.book().write("bookmarks", bookmarks)
                } else {
                    holder.btn_bookmark.tag = true
                    holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini_on)
                    // Adding appends this item and rewrites the whole stored list.
                    bookmarks.add(item)
                    Paper.book().write("bookmarks", bookmarks)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return dataList.data.size
    }

    /**
     * Each view is looked up once when the holder is created.
     */
    class ItemViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val rootView = rootView
        val title = rootView.findViewById<TextView>(R.id.title_video)
        val category = rootView.findViewById<TextView>(R.id.category)
        val date = rootView.findViewById<TextView>(R.id.data)
        val time = rootView.findViewById<TextView>(R.id.time)
        val ic_play = rootView.findViewById<ImageView>(R.id.ic_play)
        val imageView = rootView.findViewById<ImageView>(R.id.imageView)
        val desc = rootView.findViewById<TextView>(R.id.desc)
        val btn_share = rootView.findViewById<ImageButton>(R.id.btn_share)
        val btn_bookmark = rootView.findViewById<ImageButton>(R.id.btn_bookmark)
        val line = rootView.findViewById<View>(R.id.line)

        fun bind(position: Int, clickItemListener: View.OnClickListener) {
            // rootView is the same view as itemView, so the listener receives a view whose tag is
            // this row's position.
            rootView.tag = position
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Ignore repeated taps for 200 ms
                    itemView.isEnabled = false
                    // Both the duration and the tick interval are 200 ms, so only onFinish
                    // matters: it re-enables the row once the time is up.
                    object : CountDownTimer(200, 200) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            itemView.isEnabled = true
                        }
                    }.start()
                    // The forwarded tap happens after the row is disabled, so a second tap within
                    // 200 ms is dropped.
                    clickItemListener.onClick(view)
                }
            })
        }

    }
}
