/*
 * Builds a menu list of item rows and section headers, choosing by whether a MenuModel's type is
 * empty. Item rows show an optional icon and a text, and carry their model in the root view's tag.
 * All item rows share the one click listener passed in, which can read the tag to find the chosen
 * entry. Each bind also writes the row's current adapter position into its model.
 */
package ru.synovia.vesti.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.synovia.vesti.R
import ru.synovia.vesti.model.MenuModel

class MenuAdapter(private val dataList: ArrayList<MenuModel>, private val clickItemListener: View.OnClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val ITEM_VIEW = 1
    val TYPE_VIEW = 2

    override fun getItemViewType(position: Int): Int {
        // An empty type marks a clickable menu entry; any other value is a header title.
        return if (dataList[position].type == "") ITEM_VIEW else TYPE_VIEW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == ITEM_VIEW)
            ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu_item, parent, false))
        else
            TypeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_menu_type, parent, false))

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Stores the position on the shared model, so whatever reads the model from the tag sees
        // the index from the last bind.
        dataList[position].position = position
        val item = dataList[position]
        if (holder is ItemViewHolder) {
            // Icon ids of zero or less mean no icon. INVISIBLE keeps the icon's space, so texts
            // stay aligned across rows.
            if (item.iconResId > 0) {
                holder.icon.visibility = View.VISIBLE
                holder.icon.setImageResource(item.iconResId)
            } else {
                holder.icon.visibility = View.INVISIBLE
            }
            holder.text.text = item.text
            // Only rows before the last two are checked; such a row hides its divider when the
            // next entry is a header.
            if (position < dataList.size - 2) {
                if (dataList[position + 1].type != "") {
                    holder.line.visibility = View.GONE
                }
            }
            holder.rootView.tag = item
            // The same listener instance serves every row; the tag set just above is what tells
            // rows apart.
            holder.rootView.setOnClickListener(clickItemListener)
        }
        if (holder is TypeViewHolder) {
            // Headers only show their type text and take no click listener.
            holder.text.text = item.type
        }
    }

    class TypeViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val text: TextView = rootView.findViewById(R.id.text)
    }

    class ItemViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val icon: ImageView = rootView.findViewById(R.id.icon)
        val text: TextView = rootView.findViewById(R.id.text)
        val line: View = rootView.findViewById(R.id.line)
    }
}
