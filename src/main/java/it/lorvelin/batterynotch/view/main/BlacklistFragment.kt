package it.lorvelin.batterynotch.view.main

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.florent37.expectanim.ExpectAnim
import com.github.florent37.expectanim.core.Expectations
import com.github.florent37.expectanim.listener.AnimationEndListener
import com.github.florent37.expectanim.listener.AnimationStartListener
import com.robertlevonyan.components.kex.create

import es.dmoral.prefs.Prefs

import it.lorvelin.batterynotch.R
import kotlinx.android.synthetic.main.fragment_blacklist.view.*
import kotlinx.android.synthetic.main.item_blacklist.view.*

class BlacklistFragment : Fragment() {
    companion object {
        fun newInstance() = BlacklistFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_blacklist, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reloadApps()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun reloadApps() {
        startLoading()
        // Querying and labelling every launcher activity is slow, so it runs off the main thread
        // and only the list binding goes back to the UI thread.
        Thread {
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val packageManager = this@BlacklistFragment.context?.packageManager
            // Stops if the fragment has lost its context before the thread runs.
            val activities = this.context?.packageManager?.queryIntentActivities(mainIntent, 0)?.toMutableList() ?: return@Thread

            val apps = mutableListOf<AppInfo>()
            for (currentApp in activities) {
                apps.add(
                    AppInfo(
                        packageManager?.getApplicationLabel(packageManager.getApplicationInfo(currentApp.activityInfo.packageName, PackageManager.GET_META_DATA)).toString(),
                        currentApp.activityInfo.packageName,
                        currentApp.loadIcon(packageManager)
                    )
                )
            }
            // Sorting is skipped when there are zero or one apps, since there is nothing to
            // reorder.
            if (apps.size > 1) {
                apps.sortBy { it.name }
            }
            // Nothing is shown if the fragment is detached or its view is gone by the time loading
            // ends.
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                stopLoading()
                val appsRecyclerView = view!!.recyclerView
                appsRecyclerView.create(R.layout.item_blacklist, apps, LinearLayoutManager(this@BlacklistFragment.context!!, RecyclerView.VERTICAL, false), { app, position ->
                    appTitleTextView.text = app.name
                    appDescriptionTextView.text = app.packageName
                    appIconImageView.setImageDrawable(app.drawable)
                    // The hide list is one string of package names, each followed by a comma, so
                    // matching ",name," on the list with a leading comma avoids hitting a package
                    // whose name only starts or ends with another's; an app is shown as HIDE when
                    // its name is in that list.
                    stateTextView.text = if (",${Prefs.with(context!!).read("forcehideapps")}".contains(",${app.packageName},")) "HIDE" else "SHOW"
                    stateTextView.setTextColor(if (",${Prefs.with(context!!).read("forcehideapps")}".contains(",${app.packageName},")) 0xFFFF0000.toInt() else 0xFF00FF00.toInt())
                }, { app, position ->
                    // toggle the package in the comma-separated hide list
                    if (!",${Prefs.with(this.context!!).read("forcehideapps")}".contains(",${app.packageName},")) {
                        // Appends "name," to the end of the stored list, which keeps the
                        // trailing-comma format the contains check relies on.
                        Prefs.with(this.context!!).write("forcehideapps", "${Prefs.with(this.context!!).read("forcehideapps")}${app.packageName},")
                    } else {
                        // Removes every "name," entry (at the start or after a comma), so a
                        // duplicated entry is cleared in one tap.
                        Prefs.with(this.context!!).write("forcehideapps", Prefs.with(this.context!!).read("forcehideapps").replace(Regex("(?<![^,])${Regex.escape(app.packageName)},"), ""))
                    }
                    // Rebinds every row so the HIDE/SHOW label and color reflect the updated list.
                    view!!.recyclerView.adapter?.notifyDataSetChanged()
                })
            }
        }.start()
    }

    fun startLoading() {
        ExpectAnim()
            .expect(view!!.loadingView)
            .toBe(Expectations.visible(), Expectations.alpha(1f))
            .toAnimation().addStartListener(object : AnimationStartListener {
                override fun onAnimationStart(expectAnim: ExpectAnim?) {
                    // Forces the view visible when the fade-in starts, because the animation only
                    // drives alpha from whatever state it had.
                    view!!.loadingView.visibility = View.VISIBLE
                }
            })
            .start()
    }

    fun stopLoading() {
        ExpectAnim()
            .expect(view!!.loadingView)
            .toBe(Expectations.invisible(), Expectations.alpha(0f))
            .toAnimation().addEndListener(object : AnimationEndListener {
                override fun onAnimationEnd(expectAnim: ExpectAnim?) {
                    // Uses GONE after the fade so the hidden view stops taking layout space.
                    view?.loadingView?.visibility = View.GONE
                }
            })
            .start()
    }

    // One launcher entry: label, package name and icon shown in a row.
    class AppInfo(val name: String, val packageName: String, val drawable: Drawable)
}
