package com.prinetix.touchpomarketplace.helper

import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Helper class for locale operations.
 */
object LocaleHelper {
    /**
     * Gives access to locales list.
     * @param locales [LocaleList] to process its items one by one.
     * @return a list containing [locales]'s items [Locale].
     */
    private fun toList(locales: LocaleList): List<Locale> {
        val list = mutableListOf<Locale>()
        for (i in 0 until locales.size()) {
            list.add(locales[i])
        }
        return list
    }

    /**
     * Gets the BCP 47 notation of the [Locale].
     * @param locale is the locale we want to know its BCP 47 notation.
     * @return the BCP 47 language tag.
     */
    private fun getBcp47LanguageTag(locale: Locale): String {
        var language = locale.language
        var region = locale.country
        var variant = ""

        // fix codes for changed iso639 flavor
        if (locale.language == "no" && region == "NO" && locale.variant == "NY") {
            language = "nn"
            region = "NO"
        }

        // fixing well-known bad / obsolete codes
        language = when (language) {
            "" -> "und"
            "iw" -> "he"
            "in" -> "id"
            "ji" -> "yi"
            else -> if (language.matches("\\p{Alpha}{2,8}".toRegex())) {
                language
            } else {
                "und"
            }
        }

        // ensure valid country code, if not well formed, it's omitted
        if (!region.matches("\\p{Alpha}{2}|\\p{Digit}{3}".toRegex())) {
            region = ""
        }

        // variant subtags that begin with a letter must be at least 5 characters long
        if (locale.variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}".toRegex())) {
            variant = locale.variant
        }

        return buildString {
            append(language)

            if (region.isNotEmpty()) {
                append('-')
                append(region)
            }

            if (variant.isNotEmpty()) {
                append('-')
                append(variant)
            }
        }
    }

    /**
     * This is built once, when the object is first used. A later system locale change is seen only
     * after invalidateAcceptLanguageStringCache runs.
     */
    private val acceptLanguageStringCache = AtomicReference(buildAcceptString())

    /** Access the cached value of Accept-Language header. */
    fun getAcceptLanguageString(): String =
        acceptLanguageStringCache.get()

    /** Rebuilds the cached value returned by [getAcceptLanguageString]. */
    fun invalidateAcceptLanguageStringCache() {
        acceptLanguageStringCache.set(buildAcceptString())
    }

    private fun buildAcceptString(): String {
        // LocaleList exists from API 24. Older releases expose only one locale, which is sent
        // without a q weight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = Resources.getSystem().configuration.locales
            val tags = toList(locales)
                .map { getBcp47LanguageTag(it) }
                .filter { it.isNotBlank() }
            // Weights fall evenly by position. With three tags the fraction is 1/3, giving
            // q=1.000, 0.667 and 0.333.
            val fraction = 1f / tags.size
            // Locale.US keeps the decimal separator a dot whatever the device language is.
            return tags.mapIndexed { i, tag -> "%s;q=%.3f".format(Locale.US, tag, 1f - (fraction * i)) }
                .joinToString(", ")
        } else {
            return getBcp47LanguageTag(Resources.getSystem().configuration.locale)
        }
    }
}
