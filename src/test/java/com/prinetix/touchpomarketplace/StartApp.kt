package com.prinetix.touchpomarketplace

import MarketplaceServer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.prinetix.touchpomarketplace.activity.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the marketplace stand-in serves stubs/marketplace/catalog, the app
 * starts from its manifest, MainActivity gets the launcher intent, and the screen it leads to is
 * written to target/screen.png with its texts printed. Not part of the test suite (no Test suffix).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    companion object {
        // Set before the application is created, so its first update check and the terms download reach
        // the stand-in.
        private val server = MarketplaceServer(0, File("stubs/marketplace/catalog")).start()
            .also {
                System.setProperty("marketplace.endpoint", it.url)
                System.setProperty("tos.url", it.url + "/files/tos.html")
            }
    }

    @Test
    fun start() {
        server.url
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        var controller: org.robolectric.android.controller.ActivityController<out android.app.Activity> =
            Robolectric.buildActivity(MainActivity::class.java, launch).create()
        // MainActivity hands over to the terms or permission screen while one is needed.
        while (controller.get().isFinishing) {
            val next = shadowOf(app).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<android.app.Activity>
            controller = Robolectric.buildActivity(type, next).create()
        }
        controller.start().postCreate(null).resume().visible()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

        val root = controller.get().window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Screen: ${controller.get().javaClass.simpleName} -> ${png.absolutePath}")
        printTexts(root)
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> if (view.text.isNotBlank()) println("  text: ${view.text}")
            is WebView -> shadowOf(view).lastLoadDataWithBaseURL?.let { println("  page: " + it.data.replace(Regex("<[^>]+>|\\s+"), " ").trim()) }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
