// Stand-in for the media player copy's cue group, a value passed on.
package c0

class c_2
