// Stand-in for the media player copy's load event info, a constructor argument that is not kept.
package x0

class t_2
