// Stand-in for the handset's Nokia UI API, which no registry serves: the game calls none of its
// members.
package com.nokia.mid.ui;

/**
 * Declares none of Nokia's drawing methods or constants; only the type exists here.
 */
public interface DirectGraphics {
}
