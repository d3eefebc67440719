/*
 * Gives the setup screen typed access to its URL field, save button and error text; inflate builds
 * the layout once and resolves each view by id.
 */
package com.elnomex.pos.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.elnomex.pos.R

/**
 * Views of layout activity_setup, written by hand: view binding is a Gradle feature and this
 * project builds with Maven.
 */
class ActivitySetupBinding private constructor(
    val root: View,
    val editServerUrl: EditText,
    val btnSave: Button,
    val textError: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySetupBinding {
            val root = inflater.inflate(R.layout.activity_setup, null, false)
            // A missing id fails here through !! rather than when the view is first used.
            return ActivitySetupBinding(
                root,
                root.findViewById(R.id.editServerUrl)!!,
                root.findViewById(R.id.btnSave)!!,
                root.findViewById(R.id.textError)!!,
            )
        }
    }
}
