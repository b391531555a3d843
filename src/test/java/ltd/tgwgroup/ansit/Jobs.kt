package ltd.tgwgroup.ansit

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.ModelServer

/** Test helpers: the app as a person starts it, and the stand-in servers. */
object Jobs {
    fun launch(): MainViewModel {
        // One process, one Application: the lifecycle factory keeps the first test's in a static.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[MainViewModel::class.java]
        idleUntil { !model.state.value.triggerLoading }
        return model
    }

    /** Robolectric keeps the app's files between the tests of a class. */
    fun clean() {
        RuntimeEnvironment.getApplication().filesDir.listFiles()?.forEach { it.delete() }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    fun idleUntil(seconds: Int = 60, condition: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The stand-in model and search server; the search endpoint setting points at it. */
    fun server(): ModelServer {
        val server = ModelServer.start(0, "mk", "sk", File("stubs/search-documents.json"))
        System.setProperty("ansit.search.endpoint", "http://127.0.0.1:${server.port()}/v1/tools/search")
        return server
    }
}
