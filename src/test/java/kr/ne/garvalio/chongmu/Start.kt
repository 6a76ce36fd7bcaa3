/*
 * The app's start on this machine, with Robolectric as its host: App is created from the
 * manifest, the launcher opens MainActivity, the phone is connected and the sources are chosen
 * through the page's interface, the notifications of an input file are posted to
 * BankNotificationListener, and the test WorkManager runs the uploads against stubs/TokenServer.
 * Run: mvn -B -ntp test -Dtest=Start [-Dinput=example/notifications.txt]
 */
package kr.ne.garvalio.chongmu

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.TokenServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() = TokenServer(mapOf("demo-token" to listOf("우리 동호회", "우리 클럽"))).use { server ->
        System.setProperty("chongmu.api", server.url)
        val ctx = startApp()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("main window: " + shadowOf(web).lastLoadedUrl)

        val page = shadowOf(web).getJavascriptInterface("ChongmuApp") as MainActivity.Bridge
        page.connect("demo-token")
        page.setSources("[\"sms\",\"kakao\",\"com.kakaobank.channel\"]", "[]")

        val listener = Robolectric.buildService(BankNotificationListener::class.java).create().get()
        File(System.getProperty("input") ?: "example/notifications.txt").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
                val (pkg, title, text) = line.split('\t')
                listener.post(pkg, title, text.replace("\\n", "\n"))
            }
        runWork(ctx, "send_alerts")

        posted(ctx).forEach { println("notification: ${it.title} | ${it.text} | opens ${it.url}") }
        server.received.forEach { println("server received: $it") }
        println("sources: " + page.sources())
    }
}
