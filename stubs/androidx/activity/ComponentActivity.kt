// Stand-in for androidx.activity.ComponentActivity (AndroidX Activity is not served here): a plain
// android.app.Activity that setContent can host a composition in.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
