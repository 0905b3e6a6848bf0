/*
 * Wraps an error panel inside a given view: showError makes it visible with a message, and the
 * retry button hides it before calling the supplied callback.
 */
package com.miui.dalmedor.util

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import com.miui.dalmedor.R

class ErrorViewHolder(
    private val view: View,
    @ColorRes
    bgColor: Int?,
    private val onRetryClick: () -> Unit
) {

    /**
     * Looked up on first use; requireViewById throws if the id is absent from the view.
     */
    private val errorLayout by lazy {
        view.requireViewById<ViewGroup>(R.id.error_layout)
    }

    private val errorDescription by lazy {
        view.requireViewById<TextView>(R.id.error_description)
    }

    fun hideError() {
        errorLayout.visibility = View.GONE
    }

    fun showError(msg: String) {
        errorLayout.visibility = View.VISIBLE
        errorDescription.text = msg
    }

    init {
        view.requireViewById<View>(R.id.button_retry).setOnClickListener {
            hideError()
            onRetryClick.invoke()
        }
    }
}
