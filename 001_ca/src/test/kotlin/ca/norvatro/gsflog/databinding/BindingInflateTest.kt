package ca.norvatro.gsflog.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.viewbinding.ViewBinding
import ca.norvatro.gsflog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {
    /** Each binding class inflates its layout and finds every view it binds (bind() throws on a missing id). */
    @Test
    fun everyBindingInflatesItsLayout() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_GsfLog)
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
                "$name: ${(e.cause ?: e)}"
            }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
