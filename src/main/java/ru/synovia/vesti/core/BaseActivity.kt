/*
 * Base activity that swaps fragments in R.id.container, keeps the toolbar's up arrow in step with
 * the back stack, and shows a shared no-internet dialog. newFragment skips a tag that is already
 * visible and posts changeFragment through a Handler, so the transaction runs on a later pass of
 * the calling thread's looper. All back-stack entries share the name "123", so clearBackStack can
 * pop them together. The companion flag isAlertDialogInternetOff is shared by every instance,
 * which stops checkInternet from stacking dialogs, and onResume and onPause reset it.
 */
package ru.synovia.vesti.core

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.MenuItem
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import ru.synovia.vesti.R
import ru.synovia.vesti.fragment.ArticleFragment

import trikita.log.Log

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

open class BaseActivity : AppCompatActivity() {

    /**
     * When true, the up arrow stays visible even with an empty back stack.
     */
    var isShowBackIf0 = false
    /**
     * Returns the first visible fragment in the manager's list, or null if none is visible.
     */
    val visibleFragment: Fragment?
        get() {
            val fragments = supportFragmentManager.fragments
            for (f in fragments) {
                if (f != null && f.isVisible)
                    return f
            }
            return null
        }
    val countFragment: Int get() = supportFragmentManager.backStackEntryCount

    /**
     * Reads the system dimen "status_bar_height"; getIdentifier returns 0 when the resource is
     * missing, so the height is then 0.
     */
    val statusBarHeight: Int
        get() {
            var result = 0
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
            return result
        }

    /**
     * Wrapping the base context lets Calligraphy apply its fonts to views inflated in this
     * activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                val countFragment = supportFragmentManager.backStackEntryCount

                Log.d("backStackEntryCount", countFragment)

                // isShowBackIf0 is checked first, so it wins even when the stack count is 0.
                when {
                    isShowBackIf0 -> supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    countFragment == 0 -> supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                    else -> supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                }
            }
        })
    }

    /**
     * The category id becomes the fragment tag, e.g. 12 becomes "12", and the same form is used by
     * isVisibleFragment and getFragment.
     */
    fun newFragment(fragment: Fragment, idCategory: Int, canGoBack: Boolean) {
        // do not create a new fragment if it is already the visible one
        if (isVisibleFragment(idCategory))
            return

        newFragment(fragment, idCategory.toString(), canGoBack)
    }

    fun newFragment(fragment: Fragment, tag: String, canGoBack: Boolean) {
        // do not create a new fragment if it is already the visible one
        if (isVisibleFragment(tag))
            return

        // Handler() binds to the looper of the calling thread, so this must be called from a
        // thread that has one, normally the main thread.
        object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == 1) {
                    changeFragment(fragment, tag, canGoBack)
                }
            }
        }.sendEmptyMessage(1)
    }

    private fun changeFragment(fragment: Fragment, tag: String, canGoBack: Boolean) {
        Utils.hideKeyboard(this)

        try {
            // An ArticleFragment is layered on top with no tag and no back-stack entry, and it
            // uses commit(), which throws after state is saved; the catch below swallows that.
            if (fragment is ArticleFragment) {
                supportFragmentManager.beginTransaction()
                        .add(R.id.container, fragment)
                        .commit()
            } else {
                if (canGoBack) {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, tag)
                            .addToBackStack("123")
                            .commitAllowingStateLoss()
                } else {
                    // The stack is emptied before a root fragment replaces the content, so back
                    // cannot return to older screens.
                    clearBackStack()
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, tag)
                            .commitAllowingStateLoss()
                }
            }

            Log.d("backStackEntryCount canGoBack", canGoBack)

            // The arrow is also set here, since a replace without addToBackStack does not trigger
            // the back-stack listener.
            supportActionBar!!.setDisplayHomeAsUpEnabled(canGoBack)
        } catch (e: IllegalStateException) {
            Log.d(e)
        }

    }

    fun clearBackStack() {
        // The pop is inclusive, and every entry shares the name "123", so this
        // empties the whole stack.
        supportFragmentManager.popBackStack("123", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        Utils.hideKeyboard(this)
    }

    fun backFragmet(): Boolean {
        Utils.hideKeyboard(this)

        // The pop is posted, so the count returned below is read before the pop happens.
        object : Handler() {
            override fun handleMessage(msg: Message) {
                try {
                    if (msg.what == 1) {
                        supportFragmentManager.popBackStack()
                    }
                } catch (e: IllegalStateException) {
                }

            }
        }.sendEmptyMessage(1)

        // Returns true only if the stack was already empty at call time, e.g. with one entry it
        // returns false and the stack reaches 0 afterwards.
        return supportFragmentManager.backStackEntryCount <= 0
    }

    fun refreshMenu() {
        invalidateOptionsMenu()
    }

    fun isVisibleFragment(idCategory: Int): Boolean {
        val f = supportFragmentManager.findFragmentByTag("" + idCategory.toString())
        return f != null && f.isVisible
    }

    fun isVisibleFragment(tag: String): Boolean {
        val f = supportFragmentManager.findFragmentByTag("" + tag)
        return f != null && f.isVisible
    }

    /**
     * Returns null both when no fragment has the tag and when that fragment is hidden.
     */
    fun getFragment(idCategory: Int): Fragment? {
        val f = supportFragmentManager.findFragmentByTag("" + idCategory.toString())
        return if (f != null && f.isVisible) f else null
    }

    override fun onResume() {
        super.onResume()

        // Resetting the flag here and in onPause lets a new dialog appear after the activity comes
        // back.
        isAlertDialogInternetOff = false
    }

    override fun onPause() {
        super.onPause()

        isAlertDialogInternetOff = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d(item.getItemId())

        when (item.getItemId()) {
            android.R.id.home -> {
                Utils.hideKeyboard(this)
                this.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    protected fun checkInternet(mContext: Context): Boolean {
        Log.d("checkInternet", isAlertDialogInternetOff)

        // When offline with a dialog already showing, the method returns false without opening a
        // second one.
        if (!Utils.isInternetOn(mContext)) {

            if (isAlertDialogInternetOff) {
                return false
            }

            showAlertInternetOff()

            return false
        }

        return true
    }

    protected fun showAlertInternetOff() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setMessage("Выключите режим \\\"в самолете\\\" или проверьте подключение к Интернету")
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialog, which ->
            isAlertDialogInternetOff = false

            dialog.dismiss()
        }
        // The negative button opens the system settings screen, started with
        // FLAG_ACTIVITY_NEW_TASK.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Настройки") { dialog, which ->
            isAlertDialogInternetOff = false

            dialog.dismiss()

            val intent = Intent(Settings.ACTION_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        // Every way of closing the dialog clears the flag, so the next failed check can show it
        // again.
        alertDialog.setOnDismissListener { isAlertDialogInternetOff = false }
        alertDialog.setOnCancelListener { isAlertDialogInternetOff = false }

        // The flag is set before show(), so a checkInternet call arriving while the dialog is up
        // sees it set.
        isAlertDialogInternetOff = true

        alertDialog.show()
    }

    /**
     * scaledDensity becomes fontScale times density, e.g. 1.2 × 2.0 gives 2.4, and the result is
     * written into the base context's resources.
     */
    fun adjustFontScale(configuration: Configuration, scale: Float) {
        configuration.fontScale = scale
        val metrics = resources.displayMetrics
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.resources.updateConfiguration(configuration, metrics)
    }

    companion object {
        /**
         * Held in the companion, so it is shared by all activities extending this class.
         */
        var isAlertDialogInternetOff = false
    }
}
