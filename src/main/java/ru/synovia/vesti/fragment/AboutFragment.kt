/*
 * Shows the app version on an about screen. While the screen is visible it hides the bottom
 * navigation and swaps the toolbar back arrow for a close icon chosen by night mode, and onPause
 * reverses both changes.
 */
package ru.synovia.vesti.fragment

import android.view.View
import android.widget.TextView

import ru.synovia.vesti.BuildConfig
import ru.synovia.vesti.MyApp
import ru.synovia.vesti.R
import ru.synovia.vesti.core.BaseFragment

class AboutFragment : BaseFragment() {

    override fun firstInitView() {
        rootView.findViewById<TextView>(R.id.version).text = "v ${BuildConfig.VERSION_NAME}"
    }

    override fun onResume() {
        super.onResume()
        setTitle("О программе")
        // Requires the fragment to be attached; `!!` throws if activity is null.
        val bottomNavigation: View = activity!!.findViewById(R.id.bottom_navigation)
        bottomNavigation.visibility = View.GONE
        if (MyApp.isNight()) {
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_close_dark)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close)
        }
    }

    override fun onPause() {
        super.onPause()
        // Restores the back-arrow icon that onResume replaced, again picking the dark variant in
        // night mode.
        if (MyApp.isNight()) {
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back)
        }
        val bottomNavigation: View = activity!!.findViewById(R.id.bottom_navigation)
        bottomNavigation.visibility = View.VISIBLE
    }

    override fun setLAYOUT_ID(): Int {
        return R.layout.fragment_about
    }

}
