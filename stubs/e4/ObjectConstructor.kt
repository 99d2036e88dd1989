// Stand-in for Gson's object constructor and allocator; the allocator hands on to Gson itself.
package e4

import com.google.gson.internal.UnsafeAllocator

interface q_2 {
    fun g(): Any?
}

class v_2 {
    /** Creates an instance of [type] without calling a constructor. */
    fun a(type: Class<*>): Any? = UnsafeAllocator.INSTANCE.newInstance(type)

    companion object {
        @JvmField
        val a = v_2()
    }
}
