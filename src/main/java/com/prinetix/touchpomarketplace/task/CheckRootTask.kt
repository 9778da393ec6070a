/*
 * Runs the blocking root check off the main thread, then stores the result as the root-access
 * preference once it finishes.
 */
package com.prinetix.touchpomarketplace.task

import android.os.AsyncTask
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.helper.RootHelper

class CheckRootTask : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?) = RootHelper.isRootedBlocking()
    override fun onPostExecute(rooted: Boolean) = PreferencesHelper.setRootAccessAvailable(rooted)
}
