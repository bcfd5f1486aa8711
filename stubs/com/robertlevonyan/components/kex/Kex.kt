// Stand-in for com.robertlevonyan.components:Kex: the view, fragment and context extensions the app calls.
package com.robertlevonyan.components.kex

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

/**
 * Sets [layoutManager] and an adapter that inflates [itemLayout] for each of [items], binds it with
 * [bind] and calls [listener] with the item and its position when the row is tapped.
 */
fun <T> RecyclerView.create(
    itemLayout: Int,
    items: List<T>,
    layoutManager: RecyclerView.LayoutManager,
    bind: View.(T, Int) -> Unit,
    listener: (T, Int) -> Unit
) {
    this.layoutManager = layoutManager
    adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
            ) {}
            holder.itemView.setOnClickListener {
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) listener(items[position], position)
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.bind(items[position], position)
        }
    }
}

/**
 * [create] for a binder that gets the row view as its first parameter. Kotlin counts
 * `View.(T, Int) -> Unit` and `(View, T, Int) -> Unit` as one type, so this binder is taken as
 * nullable to tell the two apart; a null binder binds nothing.
 */
@JvmName("createWithViewParameter")
fun <T> RecyclerView.create(
    itemLayout: Int,
    items: List<T>,
    layoutManager: RecyclerView.LayoutManager,
    bind: ((View, T, Int) -> Unit)?,
    listener: (T, Int) -> Unit
) = create(itemLayout, items, layoutManager, { item: T, position: Int -> bind?.invoke(this, item, position) }, listener)

fun EditText.onTextChanged(action: (text: CharSequence?, start: Int, before: Int, count: Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = action(s, start, before, count)
        override fun afterTextChanged(s: Editable?) {}
    })
}

fun CompoundButton.onChecked(action: (button: CompoundButton, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { button, isChecked -> action(button, isChecked) }
}

fun FragmentActivity.replaceFragment(fragment: Fragment, containerId: Int, addToBackStack: Boolean) {
    val transaction = supportFragmentManager.beginTransaction().replace(containerId, fragment)
    if (addToBackStack) transaction.addToBackStack(null)
    transaction.commit()
}

fun Fragment.string(@StringRes id: Int): String = getString(id)

fun View.visible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun Context.drawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)
