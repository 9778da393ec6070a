/*
 * Shows a list of messages, each with a date, title, body and up to three action buttons taken
 * from the message's data. A button click looks up the row's current item through the base
 * adapter's getItem and passes that button's URI string to the callback given at construction.
 * Rows whose buttons have no text hide the whole button bar.
 */
package com.prinetix.touchpomarketplace.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prinetix.touchpomarketplace.databinding.ItemMessageBinding
import com.prinetix.touchpomarketplace.extension.onClick
import com.prinetix.touchpomarketplace.helper.DateTimeHelper
import com.prinetix.touchpomarketplace.model.Message
import java.util.Date

class MessagesAdapter(
    val callback: (String) -> Unit
) : SafeRecyclerViewAdapter<Message, MessagesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding =
            ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }

    inner class ViewHolder(private val binding: ItemMessageBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Listeners are set once per holder and read the item at click time via
         * bindingAdapterPosition, so a recycled row acts on the item it now shows; a position
         * outside the list gives null and the click does nothing.
         */
        init {
            binding.positiveButton.onClick {
                getItem(bindingAdapterPosition)?.getData()?.btnPositiveUri?.let { callback(it) }
            }
            binding.negativeButton.onClick {
                getItem(bindingAdapterPosition)?.getData()?.btnNegativeUri?.let { callback(it) }
            }
            binding.neutralButton.onClick {
                getItem(bindingAdapterPosition)?.getData()?.btnNeutralUri?.let { callback(it) }
            }
        }

        fun bind(message: Message) {
            binding.displayDate.text = DateTimeHelper.formatDateTime(
                itemView.context,
                message.displayDate ?: Date()
            )
            binding.title.text = message.title
            binding.message.text = message.message
            // If all three button texts are null or blank, the bar is hidden and bind returns
            // early; otherwise each button shows only when its own text is non-blank. For example,
            // with only positive text set, negative and neutral are hidden.
            message.getData()?.let { messageData ->
                if (messageData.btnPositiveText.isNullOrBlank()
                    && messageData.btnNegativeText.isNullOrBlank()
                    && messageData.btnNeutralText.isNullOrBlank()
                ) {
                    binding.buttonBar.visibility = View.GONE
                    return
                }
                binding.buttonBar.visibility = View.VISIBLE
                binding.positiveButton.text = messageData.btnPositiveText
                binding.positiveButton.visibility = if (messageData.btnPositiveText.isNullOrBlank()) View.GONE else View.VISIBLE
                binding.negativeButton.text = messageData.btnNegativeText
                binding.negativeButton.visibility = if (messageData.btnNegativeText.isNullOrBlank()) View.GONE else View.VISIBLE
                binding.neutralButton.text = messageData.btnNeutralText
                binding.neutralButton.visibility = if (messageData.btnNeutralText.isNullOrBlank()) View.GONE else View.VISIBLE
            } ?: let {
                binding.buttonBar.visibility = View.GONE
            }
        }
    }

}
