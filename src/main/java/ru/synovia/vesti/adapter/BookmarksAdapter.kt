/*
 * Lists saved bookmarks in a RecyclerView, newest first. The list is read from Paper storage under
 * the "bookmarks" key and reversed for display, and every change is written back reversed again so
 * storage keeps its own order. setParams must run before any binding, because onBindViewHolder and
 * the click handlers use lateinit fields. Each row shows title, date, category, an optional
 * description, a Glide-loaded picture and, for video items, a duration badge; a tap opens
 * VideoPlayerActivity or SlidrActivity depending on the item type. The bookmark button toggles
 * membership, rewrites storage and refreshes every row, and reload rereads storage.
 */
package ru.synovia.vesti.adapter

import android.content.Intent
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
import ru.synovia.vesti.SlidrActivity
import ru.synovia.vesti.core.BaseActivity
import ru.synovia.vesti.model.CategoryModel
import ru.synovia.vesti.model.NewsModel
import ru.synovia.vesti.player.VideoPlayerActivity

import trikita.log.Log

class BookmarksAdapter() : RecyclerView.Adapter<BookmarksAdapter.ItemViewHolder>() {

    /**
     * Set to true by setParams; callers can check it before relying on the lateinit fields.
     */
    var init: Boolean = false

    open lateinit var mActivity: BaseActivity
    open lateinit var mCategoryModel: CategoryModel
    open lateinit var mGlide: RequestManager
    /**
     * Held in display order, the stored list reversed, so index 0 is the last stored entry.
     */
    var bookmarks: ArrayList<NewsModel.ItemCategory>

    init {
        // Paper returns the given empty list when the key is absent, so the adapter then shows no
        // rows.
        bookmarks = Paper.book().read("bookmarks", ArrayList<NewsModel.ItemCategory>())
        bookmarks.reverse()
    }

    // Конструктор класса ViewHolder, используем RecyclerView.ViewHolder(view) суперкласс для сохранения View элементов на будущее
    class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val title: TextView = rootView.findViewById(R.id.title_video)
        val category: TextView = rootView.findViewById(R.id.category)
        val date: TextView = rootView.findViewById(R.id.data)
        val time: TextView = rootView.findViewById(R.id.time)
        val ic_play: ImageView = rootView.findViewById(R.id.ic_play)
        val imageView: ImageView = rootView.findViewById(R.id.imageView)
        /**
         * Typed nullable so that the bind sets the description only when the layout has this view.
         */
        val desc: TextView? = rootView.findViewById(R.id.desc)
        val btn_share: ImageButton = rootView.findViewById(R.id.btn_share)
        val btn_bookmark: ImageButton = rootView.findViewById(R.id.btn_bookmark)
    }

    /**
     * Must be called before the first bind or click; otherwise reading mGlide or mActivity throws
     * UninitializedPropertyAccessException.
     */
    fun setParams(activity: BaseActivity, categoryModel: CategoryModel, glide: RequestManager) {
        init = true
        mActivity = activity
        mCategoryModel = categoryModel
        mGlide = glide
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        Log.d("onCreateViewHolder")
        // Создаем новый элемент пользовательского интерфейса с помощью шаблона item_news.xml
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_news, parent, false)
        // Возвращаем ViewHolder
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = bookmarks[position]
        Log.d("onBindViewHolder", item.title)

        holder.title.text = item.title
        holder.date.text = item.date
        holder.category.text = item.category_title

        if (item.type == "video") {
            // The duration is split into m:ss; e.g. 125 gives minutes 2 and second 5, shown as
            // "2:05". The !! makes a video item without a duration throw here.
            val duration = item.duration?.toInt()!!
            val minutes = duration / 60
            val second = duration - minutes * 60
            holder.time.text = String.format("%d:%02d", minutes, second)
            holder.time.visibility = View.VISIBLE
            holder.ic_play.visibility = View.VISIBLE
        } else {
            holder.time.visibility = View.GONE
            holder.ic_play.visibility = View.GONE
        }

        holder.desc?.text = item.description

        // Glide loads the picture into the row with a cross-fade, using the RequestManager passed
        // to setParams.
        mGlide.load(item.picture)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.imageView)

        // Shares the title and link as plain text through a chooser; any exception raised while
        // starting it is caught and ignored.
        holder.btn_share?.setOnClickListener(View.OnClickListener {
            try {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + " " + item.link)
                sendIntent.type = "text/plain"
                it.context.startActivity(
                    Intent.createChooser(
                        sendIntent,
                        "Поделиться ссылкой"
                    )
                )
            } catch (e: Exception) {

            }
        })

        // Uses the item captured at bind time: video items pass vid, link and title to the player,
        // and other items pass the whole item as the ARTICLE extra.
        holder.rootView.setOnClickListener {
            if (item.type == "video") {
                var intent = Intent(mActivity, VideoPlayerActivity::class.java)
                intent.putExtra("url_video", item.vid)
                intent.putExtra("url_share", item.link)
                intent.putExtra("title", item.title)
                mActivity.startActivity(intent)
            } else {
                var intent = Intent(mActivity, SlidrActivity::class.java)
                intent.putExtra("ARTICLE", item)
                mActivity.startActivity(intent)
            }


        }

        // The tag records whether the row's item is bookmarked. It is reset first because recycled
        // holders keep the previous row's state, then set to true if any bookmark has the same id.
        holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini)
        holder.btn_bookmark.tag = false

        bookmarks.forEach {
            if (it.id == item.id) {
                holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini_on)
                holder.btn_bookmark.tag = true
            }
        }

        holder.btn_bookmark.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Removal builds a new list without every entry that has this id, so duplicates go
                // as well, then saves it and redraws all rows, which drops this row from the list.
                if (view.tag as Boolean) {
                    holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini)
                    holder.btn_bookmark.tag = false

                    var list = ArrayList<NewsModel.ItemCategory>()
                    for (b in bookmarks) {
                        if (b.id != item.id) {
                            list.add(b)
                        }
                    }
                    bookmarks = list
                    // The shown list is reversed; it is stored in its own order.
                    Paper.book().write("bookmarks", ArrayList(bookmarks.asReversed()))

                    notifyDataSetChanged()

                } else {
                    holder.btn_bookmark.tag = true
                    holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini_on)
                    // Adding appends to the display list and saves a reversed copy, so storage
                    // order stays the opposite of display order.
                    bookmarks.add(item)
                    Paper.book().write("bookmarks", ArrayList(bookmarks.asReversed()))
                    notifyDataSetChanged()
                }
            }
        })
    }

    // Возвращает размер данных списка для адаптера
    override fun getItemCount(): Int {
        return bookmarks.size
    }

    /**
     * Rereads storage, reverses it the same way init does, and redraws every row.
     */
    fun reload() {
        Paper.book().read("bookmarks", ArrayList<NewsModel.ItemCategory>()).also {
            bookmarks = it
        }
        bookmarks.reverse()
        notifyDataSetChanged()
    }
}
