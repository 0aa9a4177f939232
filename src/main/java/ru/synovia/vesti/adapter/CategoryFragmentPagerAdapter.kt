/*
 * Supplies a ViewPager with one CategoryFragment page per category item, built from the item's
 * title, its id and the adapter-wide type string. The page count is taken from the list once, at
 * construction. Every page is reported as POSITION_NONE, so each notifyDataSetChanged makes the
 * pager drop and recreate all pages.
 */
package ru.synovia.vesti.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import ru.synovia.vesti.fragment.CategoryFragment
import ru.synovia.vesti.model.CategoryModel
import trikita.log.Log

class CategoryFragmentPagerAdapter(fm: FragmentManager, private val type: String, private val list: List<CategoryModel.ItemCategory>)
    : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Fixed at construction, so later changes to the list's size do not change the page count.
     */
    internal val PAGE_COUNT = list.size

    override fun getCount(): Int = PAGE_COUNT

    override fun getItem(position: Int): Fragment {
        Log.d("firstInitView getItem", position)
        return CategoryFragment.newInstance(list[position].title, list[position].id, type)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): CategoryFragment {
        Log.d("firstInitView instantiateItem", position)
        // Cast holds because getItem only ever creates CategoryFragment instances.
        return super.instantiateItem(container, position) as CategoryFragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        Log.d("firstInitView getIgetPageTitletem", list[position].title)
        return list[position].title
    }

    /**
     * Tells the pager no existing page can be kept, forcing fresh fragments on each data change.
     */
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE
}
