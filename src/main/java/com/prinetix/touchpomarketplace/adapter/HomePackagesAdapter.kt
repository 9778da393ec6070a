/*
 * Shows market items as rows with name, version, description, icon and an install or update
 * action, and reports taps to the Callbacks owner by item id. Each ViewHolder attaches its
 * listeners once in init and finds the item at click time through bindingAdapterPosition, so a
 * recycled row reports the item it shows now. bind then resets every view from one MarketItem.
 * Icons come from Picasso, first from cache only and from the network if that fails. Row taps and
 * long presses are switched on only for installed items.
 */
package com.prinetix.touchpomarketplace.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.databinding.ItemMarketBinding
import com.prinetix.touchpomarketplace.extension.onClick
import com.prinetix.touchpomarketplace.extension.onLongClick
import com.prinetix.touchpomarketplace.model.MarketItem
import timber.log.Timber

class HomePackagesAdapter(private val callbacks: Callbacks): SafeRecyclerViewAdapter<MarketItem, HomePackagesAdapter.ViewHolder>() {

    /**
     * Every callback receives the MarketItem id, never a list position.
     */
    interface Callbacks {

        fun onInstallClicked(packageToInstall: String)

        fun onItemClicked(packageClicked: String)

        fun onItemLongClicked(packageLongClicked: String)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomePackagesAdapter.ViewHolder {
        return ViewHolder(
            ItemMarketBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(viewHolder: HomePackagesAdapter.ViewHolder, position: Int) {
        // When getItem yields null, nothing is bound and the row keeps whatever it showed before.
        getItem(position)?.let { viewHolder.bind(it) }
    }

    inner class ViewHolder(private val binding: ItemMarketBinding): RecyclerView.ViewHolder(binding.root) {

        /**
         * Holds the id of the item most recently bound; only bind writes it.
         */
        var packageName: String? = null
            private set

        init {
            // If the lookup finds no item, or the item has no id, the click sends nothing.
            binding.installButton.onClick {
                getItem(bindingAdapterPosition)?.id?.let{
                    callbacks.onInstallClicked(it)
                }
            }
            binding.wrapper.onClick{
                getItem(bindingAdapterPosition)?.id?.let{
                    // The spinner is hidden at once, before the owner reacts to the tap.
                    binding.installProgress.visibility = View.INVISIBLE
                    callbacks.onItemClicked(it)
                }
            }
            binding.wrapper.onLongClick{
                getItem(bindingAdapterPosition)?.id?.let{
                    callbacks.onItemLongClicked(it)
                }
            }
        }

        fun bind(marketItem: MarketItem) {
            packageName = marketItem.id
            val context = itemView.context

            // 头
            binding.name.text = marketItem.name
            binding.version.text = context.getString(R.string.market_version, marketItem.versionName)

            // 描述
            binding.description.text = marketItem.description
            // A null, empty or whitespace-only description hides the view so it takes no room.
            binding.description.isVisible = !marketItem.description.isNullOrBlank()

            // 图标
            binding.icon.contentDescription = marketItem.name
            // A blank icon string counts as no icon and falls through to the placeholder branch.
            val icon = marketItem.icon.takeIf { !it.isNullOrBlank() }
            icon?.let {
                // NetworkPolicy.OFFLINE restricts this load to cached images; onError repeats it
                // without that policy, so a cache miss goes to the network.
                Picasso
                    .with(context)
                    .load(it)
                    .placeholder(R.drawable.ic_app_placeholder)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(binding.icon, object: Callback.EmptyCallback() {
                        override fun onError() {
                            Picasso.with(context).load(it).into(binding.icon)
                        }
                    })
            } ?: run {
                // A recycled row drops the earlier item's icon and any load still running for it.
                Picasso.with(context).cancelRequest(binding.icon)
                binding.icon.setImageResource(R.drawable.ic_app_placeholder)
            }

            // 操作
            if (marketItem.isUpdatable) {
                binding.installButton.setText(R.string.market_update)
                binding.installButton.isVisible = true
                // The button stays visible but is disabled while an install is running; a null
                // inProgress throws here.
                binding.installButton.isEnabled = !marketItem.inProgress!!
                binding.installedLabel.isVisible = false
            } else if (marketItem.isUpToDate) {
                // Up-to-date items show the installed label in place of the button.
                binding.installButton.isVisible = false
                binding.installedLabel.isVisible = true
            } else if (marketItem.isInstallable) {
                binding.installButton.setText(R.string.market_install)
                binding.installButton.isVisible = true
                binding.installButton.isEnabled = !marketItem.inProgress!!
                binding.installedLabel.isVisible = false
            }

            // 进度
            Timber.d("PROGRESS = %s: %s", marketItem.id, marketItem.status)
            // INVISIBLE rather than GONE keeps the spinner's space, so the row layout does not
            // shift as progress starts or ends.
            binding.installProgress.visibility = if (marketItem.inProgress!!) View.VISIBLE else View.INVISIBLE
            // Set after the listeners in init, so these flags decide whether taps on a row reach
            // the callbacks.
            binding.wrapper.isClickable = marketItem.isInstalled
            binding.wrapper.isLongClickable = marketItem.isInstalled
        }

    }

}
