/*
 * MIDlet entry point: the constructor builds the MainCanvas, makes it the current Display screen
 * and publishes itself and the Display in static fields. pauseApp and startApp pause or resume the
 * canvas depending on NoteScene.cleared.
 */
package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ExpressionEvaluator;
import unnamed.MainCanvas;
import unnamed.NoteScene;

public class MainMIDlet extends MIDlet {
    public MainCanvas game;
    public static MainMIDlet midlet;
    public static Display display;

    public MainMIDlet() {
        System.out.println(ExpressionEvaluator.evaluateWithValue("1+2*g+g/2+6+g*(8+9)+g", 20));
        System.out.println(417);
        game = new MainCanvas();
        display = Display.getDisplay(this);
        display.setCurrent(game);
        midlet = this;
    }

    public final void pauseApp() {
        if (!NoteScene.cleared) {
            MainCanvas.pauseGame();
        }
    }

    public final void startApp() {

        if (NoteScene.cleared) {
            MainCanvas.unpause();
        }
    }

    /**
     * The unconditional flag is ignored, and the MIDlet always reports itself destroyed.
     */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
