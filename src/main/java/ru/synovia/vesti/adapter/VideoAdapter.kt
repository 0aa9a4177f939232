/*
 * Shows a list of video news items in a RecyclerView, using a header layout for position 0 and a
 * news layout for every other position. Each bind fills in the text and thumbnail, formats the
 * duration where the layout has a time view, and wires up the share, play, bookmark and row click
 * handlers. Bookmarks are loaded from Paper storage when the adapter is built and kept in memory.
 * Each toggle rewrites the stored list, and updateBookmarks reloads it and redraws every row.
 */
package ru.synovia.vesti.adapter

import android.content.Intent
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
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.NewsModel
import ru.synovia.vesti.player.VideoPlayerActivity

import trikita.log.Log

class VideoAdapter(
    private val dataList: NewsModel, private val glide: RequestManager,
    private val clickItemListener: View.OnClickListener
) : RecyclerView.Adapter<VideoAdapter.ItemViewHolder>() {

    val ITEM_VIEW_TYPE_HEADER = 1
    val ITEM_VIEW_TYPE_FULL_ITEM = 3
    /**
     * Holds the bookmarked items that bind compares against by id; it is an empty list when
     * nothing is stored under "bookmarks".
     */
    var bookmarks: ArrayList<NewsModel.ItemCategory> = Paper.book().read("bookmarks", ArrayList())

    var categories: ArrayList<CategoryModel.ItemCategory> =
        Paper.book().read("video", ArrayList<CategoryModel.ItemCategory>())

    /**
     * Re-reads the stored list so that writes made outside this adapter show up, then rebinds
     * every row so each bookmark icon matches the new list.
     */
    fun updateBookmarks() {

        bookmarks = Paper.book().read("bookmarks", ArrayList())
        notifyDataSetChanged()

    }

    /**
     * Serves both layouts. The time and desc views are nullable because the layout may not have
     * those ids, while the other views are non-null types, so both layouts must contain them.
     */
    class ItemViewHolder(val rootView: View) :
        RecyclerView.ViewHolder(rootView) {

        val title: TextView = rootView.findViewById(R.id.title_video)
        val category: TextView = rootView.findViewById(R.id.category)
        val date: TextView = rootView.findViewById(R.id.data)
        val time: TextView? = rootView.findViewById(R.id.time)
        val imageView: ImageView = rootView.findViewById(R.id.imageView)
        val desc: TextView? = rootView.findViewById(R.id.desc)
        val btn_share: ImageButton = rootView.findViewById(R.id.btn_share)
        val btn_bookmark: ImageButton = rootView.findViewById(R.id.btn_bookmark)

        fun bind(position: Int, clickItemListener: View.OnClickListener) {

            // The row position is stored as the view's tag so that the caller's listener can tell
            // which row was clicked.
            rootView.setTag(position)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Block repeated taps for a short moment
                    itemView.isEnabled = false
                    // A 200 ms timer with a single 200 ms interval re-enables the row when it
                    // finishes; onTick does nothing.
                    object :
                        CountDownTimer(200, 200) {
                        override fun onTick(millisUntilFinished: Long) {

                        }

                        override fun onFinish() {
                            itemView.isEnabled = true
                        }
                    }.start()
                    // The click is still forwarded at once; only taps within the next 200 ms are
                    // dropped.
                    clickItemListener.onClick(view)
                }
            })
        }
    }

    /**
     * Position 0 is always the header; every later position uses the full item layout.
     */
    override fun getItemViewType(position: Int): Int {

        if (position == 0)
            return ITEM_VIEW_TYPE_HEADER
        return ITEM_VIEW_TYPE_FULL_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val itemViewHolder: ItemViewHolder
        Log.d("onCreateViewHolder")

        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            val layoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_header, parent, false)
            itemViewHolder = ItemViewHolder(layoutView)
        } else {
            val layoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_news, parent, false)
            itemViewHolder = ItemViewHolder(layoutView)
        }

        return itemViewHolder
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        // The data index equals the adapter position, so the header row shows the first element of
        // the data list.
        val item = dataList.data[position];

        holder.title.text = item.title
        holder.date.text = item.date

        if (holder.time != null) {
            val duration = Integer.valueOf(item.duration)
            val minutes: Int = duration / 60
            val seconds: Int = duration - minutes * 60
            // Converts whole seconds to mm:ss, zero-padding each part.
            // For example, duration "125" gives 2 and 5, shown as
            // "02:05". A non-numeric duration throws NumberFormatException here.
            val minutesText: String = if (minutes < 10)"0$minutes" else minutes.toString()
            val secondsText: String = if (seconds < 10)"0$seconds" else seconds.toString()
            holder.time.text = "$minutesText:$secondsText"
        }

        // Only non-header rows get a category title; the header keeps whatever its category view
        // already holds.
        if (position > 0)
            holder.category.text = item.category_title

        if (holder.desc != null) {
            holder.desc.text = item.description
        }

        glide.load(item.picture).transition(DrawableTransitionOptions.withCrossFade()).into(holder.imageView);
        holder.btn_share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val intent: Intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_TEXT, item.title + " " + item.link)
                    intent.type = "text/plain"
                    // Any exception while starting the chooser is caught and ignored, so the tap
                    // then has no effect.
                    v.context.startActivity(Intent.createChooser(intent, "Поделиться ссылкой"));
                } catch (e: Exception) {
                }
            }
        })

        // Tapping the thumbnail opens the player with the video address, share link and title as
        // extras.
        holder.imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val context = v!!.context
                val intent = Intent(context, VideoPlayerActivity::class.java)
                intent.putExtra("url_video", item.vid)
                intent.putExtra("url_share", item.link)
                intent.putExtra("title", item.title)
                v.context.startActivity(intent)
            }
        })

        holder.bind(position, clickItemListener)

        // Holders are recycled, so the icon and tag are reset to "not bookmarked" first; otherwise
        // a row could keep the state of the item it showed before.
        holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini)
        holder.btn_bookmark.setTag(false)
        // Scans the whole bookmark list by id on every bind. A match sets the tag to true, which
        // the click handler below reads to decide between adding and removing.
        bookmarks.forEach {
            if (it.id == item.id) {
                holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini_on)
                holder.btn_bookmark.setTag(true)
            }
        }

        holder.btn_bookmark.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val tag = v.tag as Boolean;
                if (tag) {//delete bookmark

                    holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini)
                    holder.btn_bookmark.setTag(false)
                    // Builds a new list without every entry sharing this id, so duplicate
                    // bookmarks of one item all go away together, then persists it.
                    var list = ArrayList<NewsModel.ItemCategory>()
                    bookmarks.forEach {
                        if (it.id != item.id) {
                            list.add(it)
                        }
                    }
                    bookmarks = list
                    Paper.book().write("bookmarks", bookmarks)

                } else {//add bookmark
                    holder.btn_bookmark.setTag(true)
                    holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini_on)
                    // Appends the item itself and writes the whole list back to storage; the tag
                    // flip keeps a second tap from adding it again.
                    bookmarks.add(item)
                    Paper.book().write("bookmarks", bookmarks)
                }

            }
        })

    }

    override fun getItemCount(): Int {
        return dataList.data.size
    }
}
