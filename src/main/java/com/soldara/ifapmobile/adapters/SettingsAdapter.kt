/*
 * Feeds a RecyclerView with settings rows of three kinds: toggle rows, plain separators and icon
 * rows that can be tapped. getItemViewType turns each item's settingsType into a code (0, 1 or 2).
 * onCreateViewHolder inflates the layout for that code, and onBindViewHolder casts the holder back
 * by the same settingsType and fills it. User input leaves through the two nullable callbacks,
 * which receive the item's selectableItemType. Both are read when the input happens, so they can
 * be set after binding, and any input that arrives while a callback is null is dropped.
 */
package com.soldara.ifapmobile.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.l.SessionAction
import com.soldara.ifapmobile.l.SettingsItemType
import com.soldara.ifapmobile.models.SettingsItem
import com.soldara.ifapmobile.views.CustomFontTextView

class SettingsAdapter(mDataSet: ArrayList<SettingsItem>, activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is the caller's list itself, not a copy, so changes the caller makes to it are what
     * later binds read.
     */
    private val dataSet : ArrayList<SettingsItem> = mDataSet
    private val activity: Activity = activity;
    var onItemClickListener: ((SessionAction) -> Unit)? = null
    var onSwitchChangeListener: ((SessionAction) -> Unit)? = null
    /**
     * Holds the last state reported by any switch row, overwritten on each toggle; one field
     * shared by all rows, false until the first toggle.
     */
    var switchEnabled : Boolean = false

    /**
    @return Number of settings items, separators included
     */
    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
    @return Type of current item
     */

    override fun getItemViewType(itemPosition: Int): Int {
        // These codes must match the cases in onCreateViewHolder; for example, a Separator item
        // returns 1, which inflates view_separator_item. With no else branch, each
        // SettingsItemType value needs its own case.
        val currentItem = dataSet[itemPosition]
        return when (currentItem.settingsType) {
            SettingsItemType.SwitchItem -> 0
            SettingsItemType.Separator -> 1
            SettingsItemType.SelectableItem -> 2
        }
    }

    /**
    Should bind data to the holder related to current position
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Each cast depends on getItemViewType and onCreateViewHolder agreeing; a holder of
        // another class throws ClassCastException.
        when (dataSet[position].settingsType) {
            SettingsItemType.SwitchItem -> {
                val viewHolder = viewHolder as SwitchViewHolder
                viewHolder.bind(item = dataSet[position])
            }
            SettingsItemType.Separator -> {
                val viewHolder = viewHolder as SeparatorViewHolder
                viewHolder.bind()
            }
            SettingsItemType.SelectableItem -> {
                val viewHolder = viewHolder as SelectableViewHolder
                viewHolder.bind(item = dataSet[position], viewHolder = viewHolder)
            }
        }
    }

    /**
    Should prepare ViewHolder to be used for the current viewType
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The inflater comes from the application instance, and the !! throws NullPointerException
        // if getInstance() returns null.
        val context = IFAPApplication.getInstance()!!
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return when (viewType) {
            0 -> {
                // check which layout should be placed in the corresponding position of the recyclerView
                val itemView = layoutInflater.inflate(R.layout.view_settings_switch_item, viewGroup, false)
                // Initialize a new instance of SwitchViewHolder class
                SwitchViewHolder(itemView)
            }
            1 -> {
                val itemView = layoutInflater.inflate(R.layout.view_separator_item, viewGroup, false)
                // Initialize a new instance of SeparatorViewHolder class
                SeparatorViewHolder(itemView)
            }
            else -> {
                // Any code other than 0 or 1 lands here, which is how code 2 gets the selectable
                // layout.
                val itemView = layoutInflater.inflate(R.layout.view_settings_selectable_item, viewGroup, false)
                SelectableViewHolder(itemView)
            }
        }
    }

    // Switch View Holder Inner Class
    inner class SwitchViewHolder (mRootView: View) : RecyclerView.ViewHolder(mRootView) {
        private var titleText: CustomFontTextView
        private var toggleSwitch: Switch

        // Initialize Views
        init {
            // Views are looked up once per holder and reused on every rebind; the casts throw if
            // these ids name other view types.
            titleText = mRootView.findViewById<View>(R.id.text) as CustomFontTextView
            toggleSwitch = mRootView.findViewById<View>(R.id.switchButton) as Switch
        }

        fun bind(item: SettingsItem) {
            // A new Typeface is loaded from the assets on every bind.
            val typeface = Typeface.createFromAsset(activity.assets, "fonts/OpenSans-Regular.ttf")
            if (item.settingsType == SettingsItemType.SwitchItem) {
                titleText.text = item.text
                titleText.typeface = typeface

                //Bind item attributes to the views; the previous item's listener is removed first
                toggleSwitch.setOnCheckedChangeListener(null)
                // The checked state is set while no listener is attached, so a rebind does not
                // report a change the user never made.
                toggleSwitch.isChecked = item.isSwitchEnabled

                // The new state goes into switchEnabled before the callback runs, so the callback
                // can read it there; the !! throws if the item has no selectableItemType.
                toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
                    switchEnabled = isChecked
                    onSwitchChangeListener?.invoke(item.selectableItemType!!)
                }
            }
        }
    }

    inner class SelectableViewHolder (mRootView: View) : RecyclerView.ViewHolder(mRootView) {
        private var titleText: CustomFontTextView
        private var iconView: ImageView

        // Initialize Views
        init {
            titleText = mRootView.findViewById<View>(R.id.text) as CustomFontTextView
            iconView = mRootView.findViewById<View>(R.id.image_view) as ImageView
        }

        /**
         * onBindViewHolder passes this same holder as viewHolder, so viewHolder.itemView is this
         * row's root view.
         */
        fun bind(item: SettingsItem, viewHolder: SelectableViewHolder) {
            val typeface = Typeface.createFromAsset(activity.assets, "fonts/OpenSans-Regular.ttf")
            if (item.settingsType == SettingsItemType.SelectableItem) {
                titleText.text = item.text
                titleText.typeface = typeface

                //Bind item attributes to the views
                iconView.setImageDrawable(item.icon)
                // The icon listener is attached for every item and checks isClickable only when
                // tapped, so taps on the icon of a non-clickable row do nothing.
                iconView.setOnClickListener {
                    if (item.isClickable)
                        onItemClickListener?.invoke(item.selectableItemType!!)
                }

                // The row-wide listener is attached only for clickable items; a recycled row loses
                // the previous item's.
                if (item.isClickable)
                    viewHolder.itemView.setOnClickListener {
                        onItemClickListener?.invoke(item.selectableItemType!!)
                    }
                else
                    viewHolder.itemView.setOnClickListener(null)
            }
        }
    }

    // Separator View Holder Inner Class
    inner class SeparatorViewHolder (mRootView: View) : RecyclerView.ViewHolder(mRootView) {
        /**
         * Separators carry no data, so there is nothing to bind.
         */
        fun bind() {}
    }

    companion object
}
