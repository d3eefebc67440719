/*
 * Gives the main screen typed access to its views: inflate builds the layout once and looks up
 * every view by id, so callers read fields instead of calling findViewById themselves.
 */
package com.elnomex.pos.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.webkit.WebView
import com.elnomex.pos.R

/**
 * Views of layout activity_main, written by hand: view binding is a Gradle feature and this
 * project builds with Maven.
 */
class ActivityMainBinding private constructor(
    val root: View,
    val webView: WebView,
    val progressBar: ProgressBar,
    val errorView: View,
    val btnRetry: Button,
    val btnSettings: Button,
    val menuOverlay: View,
    val menuRefresh: Button,
    val menuHome: Button,
    val menuSettings: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflated with no parent and attachToRoot false, so nothing is attached here and the
            // caller must pass root to setContentView.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            // Each !! fails at inflate time with a NullPointerException if the layout lacks that
            // id, not later at first use.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.webView)!!,
                root.findViewById(R.id.progressBar)!!,
                root.findViewById(R.id.errorView)!!,
                root.findViewById(R.id.btnRetry)!!,
                root.findViewById(R.id.btnSettings)!!,
                root.findViewById(R.id.menuOverlay)!!,
                root.findViewById(R.id.menuRefresh)!!,
                root.findViewById(R.id.menuHome)!!,
                root.findViewById(R.id.menuSettings)!!,
            )
        }
    }
}
