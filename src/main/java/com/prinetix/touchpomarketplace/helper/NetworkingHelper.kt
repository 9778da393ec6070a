package com.prinetix.touchpomarketplace.helper

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.prinetix.touchpomarketplace.MarketConfig
import com.prinetix.touchpomarketplace.model.Message
import java.security.Provider
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.conscrypt.Conscrypt
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's shared networking objects: the TLS provider, one OkHttpClient, the Gson that reads
 * marketplace responses and the Retrofit instance for the marketplace API.
 */
object NetworkingHelper {
    /**
     * A Java system property that, when set, replaces MarketConfig.MARKETPLACE_ENDPOINT (for runs
     * and tests against a local server).
     */
    private const val ENDPOINT_PROPERTY = "marketplace.endpoint"

    /**
     * The server's date format, the same one Message.MessageDeserializer uses.
     */
    private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

    val conscryptProvider: Provider by lazy { Conscrypt.newProvider() }

    private val sharedClient: OkHttpClient by lazy { createOkHttpClientBuilder().build() }

    private val sharedGson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(Message::class.java, Message.MessageDeserializer())
            .setDateFormat(DATE_FORMAT)
            .create()
    }

    /**
     * Each call starts a new builder, so callers may change timeouts without touching the shared
     * client.
     */
    @JvmStatic
    fun createOkHttpClientBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("Accept-Language", LocaleHelper.getAcceptLanguageString())
                    .build())
            })
        FlipperHelper.addNetworkInterceptor(builder)
        return builder
    }

    @JvmStatic
    fun getOkHttpClient(): OkHttpClient = sharedClient

    @JvmStatic
    fun getGson(): Gson = sharedGson

    /**
     * Built on each call, so the endpoint property is read at the time of the request.
     */
    @JvmStatic
    fun getRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty(ENDPOINT_PROPERTY, MarketConfig.MARKETPLACE_ENDPOINT))
        .client(sharedClient)
        .addConverterFactory(GsonConverterFactory.create(sharedGson))
        .build()
}
