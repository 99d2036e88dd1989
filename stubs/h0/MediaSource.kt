// Stand-in for the media player copy's source and the item it holds.
package h0

class MediaItem(@JvmField val p0: a0.C)

class v_2(@JvmField val z: MediaItem)
