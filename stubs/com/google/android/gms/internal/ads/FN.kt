// Stand-in for the ads SDK's decoder counters.
package com.google.android.gms.internal.ads

class FN(@JvmField val h: Int, @JvmField val f: Int)
