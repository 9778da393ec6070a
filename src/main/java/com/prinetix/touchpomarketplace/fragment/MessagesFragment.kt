/*
 * Shows the list of messages held by the view model and opens a message's link in whatever app
 * handles it. The refresh spinner is turned on when the view is built. It stays on until the
 * observed list next arrives in onMessagesChanged, whether the list came from the first load or
 * from a swipe that calls UpdaterService. The binding exists only between onCreateView and
 * onDestroyView, which is why the list callback goes through null-safe calls. The adapter is
 * created once per fragment, and each new view reuses it.
 */
package com.prinetix.touchpomarketplace.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.adapter.MessagesAdapter
import com.prinetix.touchpomarketplace.databinding.FragmentMessagesBinding
import com.prinetix.touchpomarketplace.model.Message
import com.prinetix.touchpomarketplace.service.UpdaterService
import com.prinetix.touchpomarketplace.viewmodel.MessagesViewModel
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import timber.log.Timber

class MessagesFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private val viewModel: MessagesViewModel by viewModels()
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment does not keep a destroyed
     * view hierarchy alive.
     */
    private var binding: FragmentMessagesBinding? = null

    /**
     * Null or blank links are ignored, so tapping a message without a link opens nothing, and so
     * does a link that no installed app handles.
     */
    private val adapter: MessagesAdapter = MessagesAdapter { link ->
        if (!link.isNullOrBlank()) {
            val intent = Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(link))
            // startActivity throws ActivityNotFoundException when no activity resolves the intent,
            // so the exception is caught here and only logged.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Timber.w(e, "No app opens %s", link)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTitle(R.string.messages_title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentMessagesBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.list.setHasFixedSize(true)
        binding.list.adapter = adapter
        binding.refresher.setOnRefreshListener(this)
        // The spinner starts on and is only turned off in onMessagesChanged.
        binding.refresher.isRefreshing = true
        return this.binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops callbacks after onDestroyView, and a recreated
        // view receives the latest list again.
        viewModel.messages.observe(viewLifecycleOwner, ::onMessagesChanged)
    }

    private fun onMessagesChanged(nullableMessages: List<Message>?) {
        // A null list is handled as empty, so the empty view is shown.
        val messages = nullableMessages.orEmpty()
        binding?.refresher?.isRefreshing = false
        adapter.setData(messages)
        // With 3 messages the list is visible and the empty view is gone; with 0 messages it is
        // the reverse.
        binding?.list?.visibility = if (messages.isNotEmpty()) View.VISIBLE else View.GONE
        binding?.empty?.visibility = if (messages.isNotEmpty()) View.GONE else View.VISIBLE
    }

    override fun onRefresh() {
        // The spinner is not stopped here; it keeps turning until onMessagesChanged runs again.
        UpdaterService.checkNow(true)
    }
}
