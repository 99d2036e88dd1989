// Stand-in for the Flutter embedding's binary-messenger reply.
package A2

interface b_2 : I4.b_2
