/*
 * Lists market items with name, version, optional description, icon and an install or update
 * button whose state follows the item's flags. Tapping the button shows the row's progress spinner
 * at once and passes the item's id to the listener. The items come from the base adapter's
 * setData, and a later rebind sets the progress and button state again from inProgress.
 */
package com.prinetix.touchpomarketplace.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.databinding.ItemMarketBinding
import com.prinetix.touchpomarketplace.extension.onClick
import com.prinetix.touchpomarketplace.model.MarketItem

class NotificationPackagesAdapter(
    val listener: (String) -> Unit,
) : SafeRecyclerViewAdapter<MarketItem, NotificationPackagesAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemMarketBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }

    inner class ViewHolder(val binding: ItemMarketBinding) : RecyclerView.ViewHolder(binding.root) {

        init {
            // The spinner is shown before any data changes, so it stays until the row is rebound;
            // a null id or a stale position still shows it but calls nothing.
            binding.installButton.onClick {
                binding.installProgress.visibility = View.VISIBLE
                getItem(bindingAdapterPosition)?.id?.let(listener)
            }
        }

        fun bind(item: MarketItem) {
            binding.name.text = item.name
            binding.version.text = item.versionName
            binding.description.text = item.description
            binding.description.visibility =
                if (item.description.isNullOrBlank()) View.GONE else View.VISIBLE
            binding.icon.contentDescription = item.name
            // A null or blank icon URL skips loading and shows the placeholder.
            item.icon.takeUnless(String?::isNullOrBlank)?.let { url ->
                // Try the local cache first, load from the network if that fails
                Picasso.with(itemView.context).load(url).placeholder(R.drawable.ic_app_placeholder)
                    .networkPolicy(NetworkPolicy.OFFLINE).into(binding.icon, object : Callback {
                        override fun onSuccess() {}
                        // The cache-only attempt failed, so the same URL is requested again
                        // without the offline policy and without a placeholder.
                        override fun onError() {
                            Picasso.with(itemView.context).load(url).into(binding.icon)
                        }
                    })
            } ?: run {
                // A recycled row drops the earlier item's icon and any load still running for it.
                Picasso.with(itemView.context).cancelRequest(binding.icon)
                binding.icon.setImageResource(R.drawable.ic_app_placeholder)
            }
            // The button is first reset to a visible Update, because the up-to-date branch hides
            // it and a recycled row must not stay hidden; an item with none of the three flags set
            // shows Update.
            binding.installButton.setText(R.string.market_update)
            binding.installButton.visibility = View.VISIBLE
            // Flags are checked in this order, so isUpdatable wins over isUpToDate and
            // isInstallable when several are true; an item in progress gets a disabled button.
            if (item.isUpdatable) {
                binding.installButton.setText(R.string.market_update)
                binding.installButton.visibility = View.VISIBLE
                binding.installButton.isEnabled = !item.inProgress
            } else if (item.isUpToDate) {
                binding.installButton.visibility = View.GONE
            } else if (item.isInstallable) {
                binding.installButton.setText(R.string.market_install)
                binding.installButton.visibility = View.VISIBLE
                binding.installButton.isEnabled = !item.inProgress
            }
            binding.installProgress.visibility =
                if (item.inProgress) View.VISIBLE else View.GONE
        }
    }
}
