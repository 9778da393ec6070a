/*
 * Shared setup helpers, plus Robolectric tests for the terms-of-service screen and for the dialog
 * that says agreement is required. The terms screen should load terms from tos.url when it is
 * served and fall back to bundled terms otherwise. Agreeing clears the requirement and opens the
 * permission screen for a result, and result codes are passed up the chain: 3 when done without
 * agreeing, 4 when passed on from the permission screen, 5 in metadata-only mode. rootCheckDone
 * and shownDialog are internal so PermissionDialogsTest can use them too.
 */
package com.prinetix.touchpomarketplace.setup

import MarketplaceServer
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.activity.MainActivity
import com.prinetix.touchpomarketplace.activity.RequestPermissionActivity
import com.prinetix.touchpomarketplace.activity.TosAgreementActivity
import com.prinetix.touchpomarketplace.activity.TosAgreementRequiredDialogActivity
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.idleUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Waits until the root check has stored pref_has_root, then overrides it with false so later
 * checks don't depend on the host.
 */
internal fun rootCheckDone() {
    idleUntil { PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("pref_has_root") }
    PreferencesHelper.setRootAccessAvailable(false)
}

internal fun FragmentActivity.shownDialog(): AlertDialog {
    // Running the main looper commits pending fragment transactions, so the dialog fragment can be
    // found. The casts fail when no AlertDialog is shown under the simple_dialog tag.
    shadowOf(Looper.getMainLooper()).idle()
    return (supportFragmentManager.findFragmentByTag("simple_dialog") as DialogFragment).requireDialog() as AlertDialog
}

@RunWith(RobolectricTestRunner::class)
class TermsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns once the web view is shown, and checks that the loading indicator is gone by then.
     */
    private fun termsScreen(): TosAgreementActivity {
        val activity = Robolectric.buildActivity(TosAgreementActivity::class.java,
            Intent(app, TosAgreementActivity::class.java)).setup().get()
        idleUntil { activity.binding.web.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.binding.loading.visibility)
        return activity
    }

    @Test
    fun termsScreenShowsServedElseBundledTermsAndAgreeingOpensPermissions() {
        // Agreement is required by default on a fresh install.
        assertTrue(PreferencesHelper.getRequireTosAgreement())
        // Port 0 takes any free port, and the tos.url property points the terms screen at the
        // served file.
        val server = MarketplaceServer(0, File("stubs/marketplace/catalog")).start()
        System.setProperty("tos.url", server.url + "/files/tos.html")
        assertTrue(shadowOf(termsScreen().binding.web).lastLoadDataWithBaseURL.data.contains("<h1>Marketplace terms</h1>"))
        // With the server stopped, the next screen must fall back to the bundled terms, which have
        // a different heading.
        server.stop()
        val activity = termsScreen()
        System.clearProperty("tos.url")
        val binding = activity.binding
        assertTrue(shadowOf(binding.web).lastLoadDataWithBaseURL.data.contains("<h1>Terms of service</h1>"))

        // The agreement box is checked before Done, so the requirement is cleared.
        binding.agreement.performClick()
        binding.done.performClick()
        assertFalse(PreferencesHelper.getRequireTosAgreement())
        val permissions = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RequestPermissionActivity::class.java.name, permissions.intent.component!!.className)
        // Two activities are started on the application, in no fixed order, so they are compared
        // as a set.
        assertEquals(setOf(MainActivity::class.java.name, RequestPermissionActivity::class.java.name),
            List(2) { shadowOf(app).nextStartedActivity.component!!.className }.toSet())
        assertFalse(permissions.intent.getBooleanExtra("open_main_activity", true))

        // Result code 4 from the permission screen becomes this screen's own result.
        shadowOf(activity).receiveResult(permissions.intent, 4, null)
        assertTrue(activity.isFinishing)
        assertEquals(4, shadowOf(activity).resultCode)
    }

    @Test
    fun doneWithoutAgreementGives3AndMetadataModeGives5WithItsExtras() {
        val unchecked = Robolectric.buildActivity(TosAgreementActivity::class.java,
            Intent(app, TosAgreementActivity::class.java)).setup().get()
        // Done without agreeing gives result 3 and leaves agreement required.
        unchecked.binding.done.performClick()
        assertEquals(3, shadowOf(unchecked).resultCode)
        assertTrue(unchecked.isFinishing && PreferencesHelper.getRequireTosAgreement())

        rootCheckDone()
        PreferencesHelper.setPrefRequireTosAgreement(false)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Trace: metadata_only finishes at once with result 5. Root was forced off, so
        // silent_install_available is false. Agreement was cleared, so tos_agreed is true.
        // Installs are allowed, so installation_allowed is true.
        val activity = Robolectric.buildActivity(TosAgreementActivity::class.java,
            Intent("com.prinetix.touchpomarketplace.action.TOS_AGREEMENT")
                .setClass(app, TosAgreementActivity::class.java).putExtra("metadata_only", true)).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(5, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        assertFalse(data.getBooleanExtra("silent_install_available", true))
        assertTrue(data.getBooleanExtra("tos_agreed", false))
        assertTrue(data.getBooleanExtra("installation_allowed", false))
    }

    /**
     * Built with its action so that the manifest's intent filter for this activity is used.
     */
    private fun requiredDialog() = Robolectric.buildActivity(TosAgreementRequiredDialogActivity::class.java,
        Intent(TosAgreementRequiredDialogActivity.ACTION_SHOW_TOS_AGREEMENT_REQUIRED_INFO)
            .setClass(app, TosAgreementRequiredDialogActivity::class.java)).setup().get()

    @Test
    fun requiredDialogOkOpensTermsAndRelaysTheirResult() {
        val activity = requiredDialog()
        val dialog = activity.shownDialog()
        assertEquals(app.getString(R.string.tos_dialog_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // OK should start the terms screen for a result with the dialog's request code and with
        // open_main_activity false. Result 3 from it is passed on.
        val terms = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TosAgreementActivity::class.java.name, terms.intent.component!!.className)
        assertEquals(TosAgreementRequiredDialogActivity.REQUEST_CODE_TOS_AGREEMENT, terms.requestCode)
        assertFalse(terms.intent.getBooleanExtra("open_main_activity", true))
        shadowOf(activity).receiveResult(terms.intent, 3, null)
        assertTrue(activity.isFinishing)
        assertEquals(3, shadowOf(activity).resultCode)
    }

    @Test
    fun requiredDialogCancelEndsCanceledAndAgreedEndsOkAtOnce() {
        val activity = requiredDialog()
        // Cancelling the dialog ends with RESULT_CANCELED and starts no terms screen.
        activity.shownDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // When agreement is no longer required, the dialog activity finishes OK without showing a
        // dialog.
        PreferencesHelper.setPrefRequireTosAgreement(false)
        val agreed = requiredDialog()
        assertTrue(agreed.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(agreed).resultCode)
        assertNull(agreed.supportFragmentManager.findFragmentByTag("simple_dialog"))
    }
}
