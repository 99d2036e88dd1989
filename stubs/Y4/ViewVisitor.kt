// Stand-in for the Flutter embedding's view visitor.
package Y4

import android.view.View

interface c_2 {
    fun b(view: View?): Boolean
}
