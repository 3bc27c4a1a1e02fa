/*
 * Runs the game as a MIDlet. The first start initialises GCanvas and opens the menu, and a later
 * start resumes the canvas. Pausing hides the canvas, and destroying the MIDlet stops the menu.
 */
package com.ixtatec.FourWheelX2D;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import telvavio.GCanvas;
import telvavio.Menu;

public class FourWheelX2D extends MIDlet
{

    public static FourWheelX2D instance;

    public FourWheelX2D()
    {
    }

    public void startApp()
        throws MIDletStateChangeException
    {
        // instance is still set after a pause, so only the first call to startApp does the setup.
        // Later calls only resume the canvas.
        if(instance == null) {
            instance = this;
            GCanvas.init(this);
            startMenu();
        } else {
            GCanvas.showNotify();
        }
    }

    protected static final void startMenu()
    {
        Menu.loadJadParams();
        Menu.start();
    }

    public void pauseApp()
    {
        GCanvas.hideNotify();
    }

    public void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
        Menu.stop();
    }

}
