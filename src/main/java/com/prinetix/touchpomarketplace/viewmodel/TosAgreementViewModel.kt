/*
 * Loads terms-of-service HTML for display and publishes it through a state flow. On creation, a
 * coroutine tries a network download, then a bundled asset matching the device language, then a
 * fixed message. It sets tosData once, with the first non-null result, so observers see null until
 * loading finishes.
 */
package com.prinetix.touchpomarketplace.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prinetix.touchpomarketplace.appContext
import com.prinetix.touchpomarketplace.helper.NetworkingHelper
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Request
import timber.log.Timber

class TosAgreementViewModel: ViewModel() {

    data class TosData(
        val content: String,
        val baseUrl: String = "https://www.posvendor.example/"
    )

    /**
     * Null means loading is still running; after that the value is replaced exactly once.
     */
    val tosData = MutableStateFlow<TosData?>(null)

    init {
        viewModelScope.launch {
            // Online terms first, then the bundled asset, then a fixed message
            val data = downloadTerms() ?: loadOfflineTerms() ?: "ToS load failed."
            tosData.value = TosData(data)
        }
    }

    /**
     * Yields the body decoded as UTF-8 only for a successful response, and null otherwise, so the
     * caller falls back to the asset.
     */
    private suspend fun downloadTerms(): String? = withContext(Dispatchers.IO) {
        val client = NetworkingHelper.createOkHttpClientBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

        // The system property tos.url, when set, overrides the default address.
        val request = Request.Builder()
            .url(System.getProperty("tos.url", "https://marketplace.posvendor.example/tos.html"))
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body()?.use {
                        return@withContext it.bytes().toString(charset = Charsets.UTF_8)
                    }
                }
            }
            // Reached when the status is not successful or the body is null.
            return@withContext null
        } catch (e: IOException) {
            Timber.e(e)
            return@withContext null
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun loadOfflineTerms(): String? = withContext(Dispatchers.IO) {//asset read in IO

        try {

            val language = Locale.getDefault().language
            val tosFile = "$language.html"

            val tosFolder = "tos"


            val availableLanguages = appContext.resources.assets.list(tosFolder)


            // For example, language "de" picks tos/de.html if it is listed; otherwise, or if the
            // listing is null, tos/default.html is used.
            val fileName = if(availableLanguages?.contains(tosFile) == true) tosFile else "default.html"

            appContext
                .resources
                .assets
                .open("$tosFolder/$fileName")
                .use { it.readBytes().toString(charset = Charsets.UTF_8) }

        } catch (e: IOException) {
            // A missing default asset also lands here, which leads to the fixed message.
            Timber.e(e)
            null
        }
    }
}
