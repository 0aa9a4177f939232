/*
 * Shows one or more news articles in a swipeable ViewPager and lets the user bookmark or share
 * whichever article is on screen. onCreate builds the article list from the fragment arguments,
 * and firstInitView opens the pager at the requested article. The page listener keeps
 * currentArticle in step with the visible page. Menu code reads and rewrites the list stored in
 * Paper under "bookmarks", comparing articles by id, and each page change rebuilds the menu so the
 * bookmark icon fits the new article.
 */
package ru.synovia.vesti.fragment

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.viewpager.widget.ViewPager

import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrInterface
import com.r0adkll.slidr.model.SlidrPosition

import io.paperdb.Paper

import ru.synovia.vesti.R
import ru.synovia.vesti.adapter.ArticlePagerAdapter
import ru.synovia.vesti.core.BaseFragment
import ru.synovia.vesti.model.NewsModel

import trikita.log.Log

private const val ARTICLE = "ARTICLE"
private const val NEWS = "NEWS"
private const val TYPE = "TYPE"

/**
 * создаем список и отображаем контент пользователю
 */
class ArticleFragment : BaseFragment() {

    private lateinit var viewPager: ViewPager
    private lateinit var news: NewsModel
    private lateinit var type: String
    private lateinit var article: NewsModel.ItemCategory
    /**
     * Article whose page is shown; the bookmark and share actions act on it. It starts equal to
     * article and is replaced on each page selection.
     */
    private lateinit var currentArticle: NewsModel.ItemCategory
    /**
     * Set on first resume so the slide gesture is attached only once per fragment instance.
     */
    private var slidrInterface: SlidrInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments come from newInstance; without them the lateinit fields stay unset and
        // firstInitView throws on first access.
        if (arguments != null) {
            article = arguments!!.getSerializable(ARTICLE) as NewsModel.ItemCategory
            currentArticle = article
            // The two-argument newInstance never puts NEWS, so getBoolean returns false and the
            // pager holds only the given article.
            if (arguments!!.getBoolean(NEWS)) {
                // Loads the full list saved under the NEWS key, falling back to an empty NewsModel
                // when nothing is stored.
                news = Paper.book().read(NEWS, NewsModel())!!
            } else {
                news = NewsModel()
                news.data.add(article)
            }
            type = arguments!!.getString(TYPE)!!

        }
    }

    companion object {
        /**
         *
         * @param type это тип новостей для общего списка
         *@param article запускаем список статей с этой
         * @param news true открываем все новости для типа, false одну статью
         * @return A new instance of fragment ArticleFragment.
         */
        @JvmStatic
        fun newInstance(type: String, article: NewsModel.ItemCategory, news: Boolean) =
                ArticleFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(ARTICLE, article)
                        putBoolean(NEWS, news)
                        putString(TYPE, type)
                    }
                }

        /**
         * @param type это тип новостей для общего списка
         * создаем отображение одной новости
         */
        @JvmStatic
        fun newInstance(type: String, article: NewsModel.ItemCategory) =
                ArticleFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(ARTICLE, article)
                        putString(TYPE, type)
                    }
                }
    }

    override fun firstInitView() {
        viewPager = rootView.findViewById(R.id.viewpager)
        val adapter = ArticlePagerAdapter(activity!!, news, type)
        viewPager.adapter = adapter
        val size = news.data.size
        if (size >= 0) {
            for (i in 0 until size) {
                // Matches by id; if no id matches, the pager stays at its first page. Example: ids
                // [4, 9, 12] with article id 9 opens page 1 without animation.
                if (news.data[i].id == article.id) {
                    viewPager.setCurrentItem(i, false)
                    break
                }
            }
        }
        // Added after setCurrentItem, so the initial jump does not fire onPageSelected;
        // currentArticle already holds article from onCreate.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                Log.d("page", position)
                currentArticle = news.data[position]
                // Forces onCreateOptionsMenu to run again so the bookmark icon matches the newly
                // selected article.
                activity!!.invalidateOptionsMenu()

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

    }

    override fun onResume() {
        super.onResume()
        if (slidrInterface == null) {
            val config: SlidrConfig = SlidrConfig.Builder()
                    .position(SlidrPosition.LEFT)
                    .build();
            // Attaches the left-edge slide configuration to the content container; `!!` throws if
            // the fragment has no view yet.
            slidrInterface = Slidr.replace(view!!.findViewById(R.id.content_container), config);
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.article, menu)
        val item = menu.findItem(R.id.action_bookmark)
        //todo мы снова загружаем лист!
        val listItem = Paper.book().read<ArrayList<NewsModel.ItemCategory>>("bookmarks", ArrayList())

        // Turns the icon on when any stored bookmark has the current article's id; otherwise the
        // icon from the menu resource stays.
        for (bookmark in listItem) {
            if (bookmark.id == currentArticle.id) {
                item.setIcon(R.drawable.ic_bookmark_on)
            }

        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_bookmark -> {
                //todo мы снова загружаем лист!
                val listItem = Paper.book().read<ArrayList<NewsModel.ItemCategory>>("bookmarks", ArrayList())
                var isBookmarked = false
                for (bookmark in listItem) {
                    if (bookmark.id == currentArticle.id) {
                        isBookmarked = true
                    }

                }
                // Toggles the bookmark. Removal keeps every entry with a different id, so every
                // copy of the current id goes. Example: stored ids [3, 7, 7] with current id 7
                // writes [3], while current id 5 instead appends and writes [3, 7, 7, 5].
                if (isBookmarked) {

                    item.setIcon(R.drawable.ic_bookmark)
                    val list: ArrayList<NewsModel.ItemCategory> = ArrayList()
                    for (bookmark in listItem) {
                        if (bookmark.id != currentArticle.id) {
                            list.add(bookmark)

                        }

                    }
                    Paper.book().write("bookmarks", list)
                } else {
                    item.setIcon(R.drawable.ic_bookmark_on)
                    listItem.add(currentArticle)
                    Paper.book().write("bookmarks", listItem)

                }

                return true
            }
            R.id.action_settings -> {
                // Opens settings through the base activity when one is present; this branch does
                // not return true, so the method reports the item as unhandled.
                baseActivity?.newFragment(SettingsFragment(), R.layout.fragment_settings, true)
            }
            R.id.action_share -> {
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_TEXT, currentArticle.title + " " + currentArticle.link)
                    intent.type = "text/plain"
                    // Shares the title and link separated by a space; any exception from starting
                    // the chooser is ignored and the item still counts as handled.
                    startActivity(Intent.createChooser(intent, "Поделиться ссылкой"))
                } catch (e: Exception) {
                }

                return true
            }
            else -> {
            }
        }
        return false

    }

    override fun setLAYOUT_ID(): Int {
        return R.layout.fragment_article_webview
    }
}
