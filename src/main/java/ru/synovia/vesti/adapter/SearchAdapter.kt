/*
 * A RecyclerView adapter that shows news search results as cards, one per entry of dataList.data
 * at the same position. Binding fills the text fields, loads the picture through Glide with a
 * cross-fade, and shows a mm:ss length and play icon only for video items. Each bind also sets up
 * three tap handlers: share a link, open the item, and toggle a bookmark. Bookmarks are kept in
 * the Paper book under the key "bookmarks", read into memory when the adapter is built and written
 * back in full on every toggle.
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

class SearchAdapter(
        private val activity: BaseActivity,
        private val dataList: NewsModel,
        private val categoryModel: CategoryModel,
        private val glide: RequestManager
) : RecyclerView.Adapter<SearchAdapter.ItemViewHolder>() {

    /**
     * Read once at construction, with an empty list if nothing is stored, so bookmark changes
     * written elsewhere later are not seen by this adapter.
     */
    var bookmarks: ArrayList<NewsModel.ItemCategory> = Paper.book().read("bookmarks", ArrayList<NewsModel.ItemCategory>())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        Log.d("onCreateViewHolder")
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
        return ItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = dataList.data[position]
        Log.d("onBindViewHolder", item.title)
        holder.title.text = item.title
        holder.date.text = item.date
        holder.category.text = item.category_title

        if (item.type == "video") {
            // The duration is parsed from its string form as whole seconds. For example, "125"
            // gives mins 2 and secs 5, shown as "02:05".
            val duraton = Integer.valueOf(item.duration)
            val mins: Int = duraton / 60
            val secs: Int = duraton - mins * 60
            // Padding only ensures at least two digits, so 6000 seconds shows as "100:00".
            val minStr = if (mins < 10) "0$mins" else "$mins"
            val secStr = if (secs < 10) "0$secs" else "$secs"

            holder.time.text = "$minStr:$secStr"
            holder.time.visibility = View.VISIBLE
            holder.icPlay.visibility = View.VISIBLE
        } else {
            // Holders are recycled, so a row that last showed a video must have its time and play
            // icon hidden again here.
            holder.time.visibility = View.GONE
            holder.icPlay.visibility = View.GONE
        }

        glide.load(item.picture)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imageView)


        holder.btn_share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Any exception from building or starting the chooser is caught and dropped, so a
                // failed share simply does nothing.
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_TEXT, item.title + " " + item.link)
                    intent.type = "text/plain"
                    v.context.startActivity(Intent.createChooser(intent, "Поделиться ссылкой"))
                } catch (ignored: Exception) {
                }

            }
        })

        holder.rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Video items send the player their vid, link and title as separate extras. Any
                // other type passes the whole item to SlidrActivity under "ARTICLE".
                if (item.type == "video") {
                    val intent = Intent(activity, VideoPlayerActivity::class.java)
                    intent.putExtra("url_video", item.vid)
                    intent.putExtra("url_share", item.link)
                    intent.putExtra("title", item.title)
                    activity.startActivity(intent)
                } else {
                    val intent = Intent(activity, SlidrActivity::class.java)
                    intent.putExtra("ARTICLE", item)
                    activity.startActivity(intent)
                }
            }
        })

        /* BOOKMARKS*/
        holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini)
        // The icon and tag are reset before the scan because a recycled holder may still carry
        // another item's bookmark state. The tag is what the click handler reads later.
        holder.btn_bookmark.tag = false

        // Matching is by id only. The loop doesn't stop at the first hit, but extra matches set
        // the same state.
        for (category in bookmarks) {
            if (category.id == item.id) {
                holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini_on)
                holder.btn_bookmark.tag = true
            }
        }

        holder.btn_bookmark.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The tag holds the state from the last bind or the last tap, so the list doesn't
                // need to be scanned again here.
                if (view.tag as Boolean) {
                    holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini)
                    holder.btn_bookmark.tag = false

                    // A new list is built that drops every entry with this id, duplicates
                    // included. It then replaces the field and is stored in full.
                    val newBookmarks = ArrayList<NewsModel.ItemCategory>()
                    for (category in bookmarks) {
                        if (category.id != item.id) {
                            newBookmarks.add(category)
                        }
                    }

                    bookmarks = newBookmarks
                    Paper.book().write("bookmarks", bookmarks)
                } else {
                    holder.btn_bookmark.tag = true
                    holder.btn_bookmark.setImageResource(R.drawable.ic_bookmark_mini_on)
                    // The item is appended without a duplicate check, then the whole list is
                    // written back.
                    bookmarks.add(item)
                    Paper.book().write("bookmarks", bookmarks)
                }
            }
        })

    }

    private fun findCategory(category: List<Int>): String {
        for (item in categoryModel.categories.video) {
            if (item.id == category[0]) {
                return item.title
            }
        }
        for (item in categoryModel.categories.news) {
            if (item.id == category[0]) {
                return item.title
            }
        }
        return ""
    }

    override fun getItemCount(): Int {
        return dataList.data.size
    }

    /**
     * Views are looked up once per inflated row and reused across binds.
     */
    class ItemViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val rootView: View

        val title: TextView = rootView.findViewById(R.id.title_video)
        val category: TextView = rootView.findViewById(R.id.category)
        val date: TextView = rootView.findViewById(R.id.data)
        val icPlay: ImageView = rootView.findViewById(R.id.ic_play)
        val time: TextView = rootView.findViewById(R.id.time)
        val imageView: ImageView = rootView.findViewById(R.id.imageView)
        val desc: TextView = rootView.findViewById(R.id.desc)
        val btn_share: ImageButton = rootView.findViewById(R.id.btn_share)
        val btn_bookmark: ImageButton = rootView.findViewById(R.id.btn_bookmark)

        init {
            this.rootView = rootView
        }
    }
}
