/*
 * Lists the installed packages with uninstall and app-settings actions. Each onResume shows the
 * spinner and asks InstalledAppsViewModel to load packages, and a swipe calls the same load. The
 * observed pair of package infos and non-deletable package names is pushed into the adapter, the
 * spinner is hidden, and the list or the empty view is shown.
 */
package com.prinetix.touchpomarketplace.fragment

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.adapter.InstalledAppsAdapter
import com.prinetix.touchpomarketplace.databinding.FragmentInstalledBinding
import com.prinetix.touchpomarketplace.extension.toPackageUri
import com.prinetix.touchpomarketplace.viewmodel.InstalledAppsViewModel

class InstalledAppsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    InstalledAppsAdapter.Callback {
    private var binding: FragmentInstalledBinding? = null
    private val viewModel by viewModels<InstalledAppsViewModel>()
    private val adapter = InstalledAppsAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.setTitle(R.string.installed_title)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = FragmentInstalledBinding.inflate(inflater, container, false)
        this.binding = binding

        binding.installedAppsList.setHasFixedSize(true)
        binding.installedAppsList.adapter = adapter

        // The spinner starts off here, and onResume turns it on when loading begins.
        binding.refresher.isRefreshing = false
        binding.refresher.setOnRefreshListener(this)

        return this.binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.installedPackages.observe(viewLifecycleOwner, this::onDataChanged)
    }

    /**
     * The first item of the pair holds the packages and the second the names the adapter treats as
     * non-deletable; a null pair gives two empty lists. The spinner stops here whether the load
     * came from onResume or from a swipe.
     */
    private fun onDataChanged(newData: Pair<List<PackageInfo>, List<String>>?) {
        val packages = newData?.first ?: listOf()
        val nonDeletable = newData?.second ?: listOf()

        adapter.setNonDeletableApps(nonDeletable)
        adapter.setData(packages)
        this.binding?.refresher?.isRefreshing = false
        this.binding?.installedAppsList?.visibility =
            if (packages.isNotEmpty()) View.VISIBLE else View.GONE
        this.binding?.empty?.visibility = if (packages.isNotEmpty()) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        this.binding?.refresher?.isRefreshing = true
        // Loading on every resume means that coming back from the uninstall or settings screens
        // started below shows a fresh list.
        viewModel.loadPackages()
    }

    override fun onRefresh() {
        viewModel.loadPackages()
    }

    /**
     * Starts the system uninstall flow without waiting for a result; the list is reloaded by the
     * next onResume.
     */
    override fun onUninstallClicked(packageName: String) {
        startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageName.toPackageUri()))
    }

    /**
     * Opens the system app-details screen for the package.
     */
    override fun onOpenSettingsClicked(packageName: String) {
        startActivity(Intent()
            .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(packageName.toPackageUri()))
    }
}
