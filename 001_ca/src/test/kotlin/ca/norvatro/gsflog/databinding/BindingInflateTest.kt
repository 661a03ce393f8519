package ca.norvatro.gsflog.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import ca.norvatro.gsflog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.start.grantAll
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {
    /** Each binding class inflates its layout and finds every view it binds (bind() throws on a missing id). */
    @Test
    fun everyBindingInflatesItsLayout() {
        // The map view needs what the app sets up once its permissions are granted.
        grantAll(RuntimeEnvironment.getApplication())
        GsfMap.initializeAfterPermissionsReceived(RuntimeEnvironment.getApplication())
        // A FragmentActivity: activity_main holds a FragmentContainerView.
        val context = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(R.style.Theme_GsfLog) }.setup().get()
        val inflater = LayoutInflater.from(context)
        val names = File("src/main/java/ca/norvatro/GsfLog/databinding").list()!!.map { it.removeSuffix(".java") }
        assertEquals(65, names.size)
        val failures = names.mapNotNull { name ->
            val type = Class.forName("ca.norvatro.gsflog.databinding.$name")
            try {
                val binding = try {
                    type.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
                } catch (e: NoSuchMethodException) { // <merge> layouts inflate into a parent
                    type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java)
                        .invoke(null, inflater, FrameLayout(context))
                } as ViewBinding
                if (binding.root == null) "$name: no root" else null
            } catch (e: Exception) {
                "$name: ${generateSequence<Throwable>(e) { it.cause }.last()}"
            }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
