/*
 * Lets the user toggle night mode and pick a text size, storing both with Paper under the keys
 * HIGHT and SIZE and recreating the activity so they take effect. Dragging the seek bar only
 * previews the size on two sample text views; the value is written when the drag ends. When the
 * host is a SlidrActivity, a recreate flag is also written before recreation. While shown, the
 * fragment swaps the toolbar navigation icon to a close icon and hides the bottom navigation, and
 * onPause puts back the back arrow and the bottom bar.
 */
package ru.synovia.vesti.fragment

import android.util.TypedValue
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.lapism.searchview.SearchView
import io.paperdb.Paper
import ru.synovia.vesti.MyApp
import ru.synovia.vesti.R
import ru.synovia.vesti.SlidrActivity
import ru.synovia.vesti.core.BaseFragment
import trikita.log.Log

class SettingsFragment : BaseFragment() {

    override fun setLAYOUT_ID(): Int {
        return R.layout.fragment_settings
    }


    override fun firstInitView() {
        Log.d("firstInitView")
        val nightSwitch = rootView.findViewById<Switch>(R.id.switch1)
        nightSwitch.isChecked = Paper.book().read<Boolean>("HIGHT", false)
        nightSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                Paper.book().write("HIGHT", true)
            } else {
                Paper.book().write("HIGHT", false)
            }
            if(activity is SlidrActivity){
                Paper.book().write("recreate", true)
            }
            activity!!.recreate()
        }
        val title = rootView.findViewById<TextView>(R.id.title)
        val stat = rootView.findViewById<TextView>(R.id.stat)

        val bar = rootView.findViewById<SeekBar>(R.id.seekBar2)
        // Set before the listener is attached, so restoring the saved value triggers no preview;
        // the size is stored as a float and truncated to the bar's integer progress.
        bar.progress = Paper.book().read<Float>("SIZE", 0.0f).toInt()
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                Log.d("onStopTrackingTouch", (1 + (seekBar.progress / 10.0f)) * 20)
                // Size is (1 + progress/10) times 20 dp for the title and 18 dp for the stat text:
                // progress 5 gives 30 dp and 27 dp, progress 0 gives 20 and 18.
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(1 + (seekBar.progress / 10.0f)) * 20)
                stat.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(1 + (seekBar.progress / 10.0f)) * 18)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Log.d("onStopTrackingTouch", 1+(seekBar.progress/10.0f))
                // Skips the write and the recreation when the drag ends on the saved value.
                if(Paper.book().read("SIZE", 0.0f).toInt()==seekBar.progress) return
                Paper.book().write("SIZE", seekBar.progress.toFloat())
                if(activity is SlidrActivity){
                    Paper.book().write("recreate", true)
                }
                activity!!.recreate()
            }

        })

        baseActivity!!.findViewById<SearchView>(R.id.searchView)?.visibility = View.GONE

    }

    override fun onResume() {
        super.onResume()
        setTitle("Настройки")
        if (MyApp.isNight()) {
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_close_dark)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close)
        }
        if (activity!!.findViewById<View>(R.id.bottom_navigation) != null) {
            activity!!.findViewById<View>(R.id.bottom_navigation).visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        if (MyApp.isNight()) {
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back)
        }
        if (activity!!.findViewById<View>(R.id.bottom_navigation) != null) {
            activity!!.findViewById<View>(R.id.bottom_navigation).visibility = View.VISIBLE
        }
    }


}
