/*
 * Checks with Robolectric that the R classes built into the test match the packaged resource
 * table: each static id in the app's R and in the lifecycle runtime R must resolve to the type and
 * entry name its field states, and the app name must read "DalveFen".
 */
package id.dalvefen.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun committedIdsNameThePackagedResources() {
        val res = ApplicationProvider.getApplicationContext<Application>().resources
        for (rClass in listOf(R::class.java, androidx.lifecycle.runtime.R::class.java)) {
            for (type in rClass.declaredClasses) {
                for (field in type.declaredFields.filter { Modifier.isStatic(it.modifiers) }) {
                    val id = field.getInt(null)
                    // The field name is passed as the failure message, so a mismatch names the id
                    // that broke.
                    assertEquals(field.name, type.simpleName, res.getResourceTypeName(id))
                    // Dots in entry names become underscores in R field names, so an entry "a.b"
                    // is compared with a field named a_b.
                    assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
                }
            }
        }
        assertEquals("DalveFen", res.getString(R.string.app_name))
    }
}
