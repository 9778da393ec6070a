package com.prinetix.touchpomarketplace

import android.os.Build
import android.util.Log
import com.prinetix.touchpomarketplace.helper.Loggly
import java.util.regex.Pattern
import timber.log.Timber

/**
 * Logcat gets INFO and above. Loggly gets every priority at or above level.
 */
class ReleaseTree(private val level: Int) : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // If level is above DEBUG, loggingTag returns null without walking the stack, so the tag
        // stays null.
        val resolvedTag = tag ?: loggingTag

        // verbose and debug messages are not printed to logcat
        if (priority != Log.VERBOSE && priority != Log.DEBUG) {
            if (priority != Log.ASSERT) {
                Log.println(priority, resolvedTag, message)
            } else {
                Log.wtf(resolvedTag, message)
            }
        }

        // level filters only the Loggly upload. Logcat output depends on priority alone.
        if (priority >= level)
            Loggly.custom(priority, resolvedTag, message, t)
    }

    /**
     * Extract the tag which should be used for the message from the `element`. By default
     * this will use the class name without any anonymous class suffixes (e.g., `Foo$1`
     * becomes `Foo`).
     *
     *
     * Note: This will not be called if a tag was specified.
     */
    private fun createStackElementTag(element: StackTraceElement): String {
        var tag = element.className
        val m = ANONYMOUS_CLASS.matcher(tag)
        if (m.find()) {
            tag = m.replaceAll("")
        }
        // For example, com.a.Foo$1$2 becomes Foo.
        tag = tag.substring(tag.lastIndexOf('.') + 1)
        // Tag length is only limited below API 24.
        return if (tag.length <= MAX_TAG_LENGTH || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tag
        } else tag.substring(0, MAX_TAG_LENGTH)
    }

    private val loggingTag: String?
        get() {
            // Building a stack trace on every call is costly, so this is skipped unless level
            // allows DEBUG.
            if (level > Log.DEBUG) return null
            val stackTrace = Throwable().stackTrace
            if (stackTrace.size <= CALL_STACK_INDEX) {
                Loggly.w(
                    "ReleaseTree",
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?"
                )
                return null
            }
            return createStackElementTag(stackTrace[CALL_STACK_INDEX])
        }

    companion object {
        /**
         * Index of the frame used as the call site. Adding calls between the logger and this
         * getter shifts the right value.
         */
        private const val CALL_STACK_INDEX = 6
        private const val MAX_TAG_LENGTH = 23
        private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")
    }

}
