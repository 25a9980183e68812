/*
 * Stand-in for the phone maker's full-screen Canvas, which no registry serves. GameScreen only
 * calls Canvas members, so it is a plain Canvas here.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
