/*
 * Hosts one ArticleFragment for the category passed in the launch intent, with swipe-to-close from
 * Slidr and a back arrow in the toolbar. The theme, orientation lock and font scale are applied
 * before super.onCreate so that the layout inflates with them.
 */
package ru.synovia.vesti

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.r0adkll.slidr.Slidr

import io.paperdb.Paper

import ru.synovia.vesti.core.BaseActivity
import ru.synovia.vesti.core.Utils
import ru.synovia.vesti.fragment.ArticleFragment
import ru.synovia.vesti.model.NewsModel

import trikita.log.Log

class SlidrActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val isNight = MyApp.isNight()
        if (isNight)
            setTheme(R.style.SlidrDark)
        else
            setTheme(R.style.SlidrLight)
        // When Utils.getSmallWidth reports less than 595, the screen is locked to portrait.
        if (Utils.getSmallWidth(this) < 595) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        //UPDATE CONFIGURATION
        val config = resources.configuration
        // Each stored "SIZE" step adds a tenth to the scale: a stored 2 gives 1.2, and with
        // nothing stored the default 1.0 gives 1.1.
        val fontScale = 1.0f + Paper.book().read("SIZE", 1.0f) / 10.0f
        adjustFontScale(config, fontScale)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_slidr)

        Slidr.attach(this)
        var activityFragment: Fragment = Fragment()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = ""

        // The extras and the "ARTICLE" category are required, so a launch without extras or
        // without a category throws here.
        val category = intent.extras!!.getSerializable("ARTICLE") as NewsModel.ItemCategory
        val type = intent.extras!!.getString("TYPE", "vesti")
        activityFragment = if (intent.extras!!.getBoolean("NEWS")) {
            ArticleFragment.newInstance(
                type,
                category,
                intent.extras!!.getBoolean("NEWS")
            )
        } else {
            ArticleFragment.newInstance(
                type,
                category
            )
        }
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, activityFragment)
                .commit()
        }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        isShowBackIf0 = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d(item.itemId)
        when (item.itemId) {
            // The toolbar back arrow hides the keyboard first and then behaves like the back
            // button.
            android.R.id.home -> {
                Utils.hideKeyboard(this)
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
