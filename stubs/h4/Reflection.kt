// Stand-in for Gson's reflection helper; hands on to Gson itself.
package h4

import com.google.gson.internal.reflect.ReflectionHelper
import java.lang.reflect.Constructor

object c_2 {
    fun b(constructor: Constructor<*>): String = ReflectionHelper.constructorToString(constructor)
}
