// Stand-in for the media player copy's player listener and the values it is handed.
package a0

interface K_2 {
    fun p(metadata: C)
    fun e(value: e_2)
    fun c(value: c0.c_2)
    fun d(value: E_2)
    fun y(items: List<*>)
}

class C

class e_2

class E_2

class H_2
