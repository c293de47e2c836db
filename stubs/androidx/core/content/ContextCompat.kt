// Stand-in for androidx.core.content.ContextCompat (AndroidX Core is not served here): only the
// permission check that the app calls, answered by the Context itself.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
