/*
 * Lists installed packages with label, package name, icon and version, offers uninstall for
 * deletable ones and sends a long press to the settings callback. Labels are kept in an LRU cache
 * keyed by package name, so loadLabel runs only when the label is not already held.
 * setNonDeletableApps replaces the list of protected packages and rebinds every row, since any
 * row's uninstall button may change.
 */
package com.prinetix.touchpomarketplace.adapter

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.collection.LruCache
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.databinding.ItemInstalledBinding
import com.prinetix.touchpomarketplace.extension.getOrPut
import com.prinetix.touchpomarketplace.extension.onClick
import com.prinetix.touchpomarketplace.extension.onLongClick

class InstalledAppsAdapter(private val callback: Callback) : SafeRecyclerViewAdapter<PackageInfo, InstalledAppsAdapter.ViewHolder>() {

    /**
     * Holds up to 100 labels; beyond that the least recently used entry is dropped.
     */
    private val nameCache = LruCache<String, String>(100)

    interface Callback {
        fun onUninstallClicked(packageName: String)
        fun onOpenSettingsClicked(packageName: String)
    }

    /**
     * Replaces the earlier list rather than adding to it.
     */
    fun setNonDeletableApps(nonDeletablePackages: List<String>) {
        this.nonDeletablePackages.clear()
        this.nonDeletablePackages.addAll(nonDeletablePackages)
        notifyDataSetChanged()
    }

    /**
     * Searched linearly on each bind.
     */
    private val nonDeletablePackages = mutableListOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemInstalledBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }

    inner class ViewHolder(private val binding: ItemInstalledBinding) : RecyclerView.ViewHolder(binding.root) {

        init {
            binding.uninstall.onClick {
                // The package is resolved at click time, so a recycled row acts on the app it
                // currently shows.
                getItem(bindingAdapterPosition)?.packageName?.let { callback.onUninstallClicked(it) }
            }

            binding.wrapper.onLongClick {
                getItem(bindingAdapterPosition)?.packageName?.let { callback.onOpenSettingsClicked(it) }
            }
        }

        fun bind(info: PackageInfo) {
            val packageManager = itemView.context.packageManager
            binding.name.text = nameCache.getOrPut(info.packageName) {
                info.applicationInfo.loadLabel(packageManager).toString()
            }
            binding.packageName.text = info.packageName
            binding.icon.setImageDrawable(info.applicationInfo.loadIcon(packageManager))
            binding.version.text = itemView.context.getString(R.string.installed_version, info.versionName)

            // Parses as (flags and FLAG_SYSTEM) == 0, so a package with the system bit set, or one
            // named in nonDeletablePackages, gets no uninstall button.
            val isDeletable = info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0 &&
                    info.packageName !in nonDeletablePackages
            binding.uninstall.isVisible = isDeletable
            // Set on every bind, so a long press always reaches onOpenSettingsClicked.
            binding.wrapper.isLongClickable = true
        }
    }
}
