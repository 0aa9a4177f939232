/*
 * Shows favorite-category choices as checkbox rows split by section headers. Entries with an empty
 * type become checkbox rows and all others become headers. The checked state of all rows lives in
 * one preferences string: each chosen category is held as the token "d<category>a", and the tokens
 * are joined together. Ticking a box appends its token, unticking removes it, and the whole string
 * is saved at once.
 */
package ru.synovia.vesti.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.synovia.vesti.R
import ru.synovia.vesti.core.Utils
import ru.synovia.vesti.model.EditFavoriteModel
import trikita.log.Log

class EditFavoriteAdapter(private val dataList: ArrayList<EditFavoriteModel>, private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val ITEM_VIEW = 1
    val TYPE_VIEW = 2

    /**
     * Read only once, when the adapter is built, and then shared by every row's listener.
     */
    var favorite: String = Utils.getSharedPreferences(mContext).getString(Utils.FAVORITE, "")!!

    init {
        Log.d(favorite)
    }

    override fun getItemViewType(position: Int): Int {
        // An empty type marks a selectable category row; any other value is a section title.
        return if (dataList[position].type == "") ITEM_VIEW else TYPE_VIEW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == ITEM_VIEW)
            ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_edit_favorite, parent, false))
        else
            TypeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu_type, parent, false))

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataList[position]
        if (holder is ItemViewHolder) {
            Log.d("load", favorite)
            // A reused holder still has its former row's listener, which setting the box would fire.
            holder.checkBox.setOnCheckedChangeListener(null)
            // The d and a delimiters keep categories apart: "d5a" matches "d5a" in "d15ad5a" but
            // finds nothing in "d15a" alone.
            if (favorite.contains("d${item.category}a")) {
                holder.checkBox.isChecked = true
            } else {
                holder.checkBox.isChecked = false
            }
            holder.text.text = item.text
            holder.rootView.tag = item
            holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                Log.d("isChecked d${item.category}a")
                if (isChecked) {
                    // The listener fires only on an actual state change, so a category already
                    // stored is not appended again by a repeated tick.
                    favorite += "d${item.category}a"
                } else {
                    // replace removes every copy of the token, not just the first.
                    favorite = favorite.replace("d${item.category}a", "")
                }
                // apply persists the new string asynchronously; the in-memory field is already
                // updated for later binds.
                Utils.getSharedPreferencesEditor(mContext).putString(Utils.FAVORITE, favorite).apply()
                Log.d("save", favorite)
            }
            // Reset first, because a recycled holder may have had its divider hidden for another
            // row.
            holder.line.visibility = View.VISIBLE
            // Only rows before the last two are checked. With 10 entries, positions 0 to 7 can
            // hide their divider, and they do so when the next entry is a header.
            if (position < dataList.size - 2) {
                if (dataList[position + 1].type != "") {
                    holder.line.visibility = View.GONE
                }
            }
        }
        if (holder is TypeViewHolder) {
            holder.text.text = item.type
        }
    }

    class TypeViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val text: TextView = rootView.findViewById(R.id.text)
    }

    class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val checkBox: CheckBox = rootView.findViewById(R.id.checkBox)
        val text: TextView = rootView.findViewById(R.id.text)
        val line: View = rootView.findViewById(R.id.line)
    }

}
