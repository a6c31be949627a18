import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class RollerMIDlet extends MIDlet {

   // Has the midlet been started?
    private boolean started = false; 

    // Displayable set (saved) when pauseApp is called
    private Displayable savedDisplayable;
  
    /**
     * Start the game for the first time, or when the game is
     * restored from a paused state. On the first start a new
     * GameCanvas is shown; otherwise the Displayable saved in
     * pauseApp is shown again.
     */
    protected void startApp() {
	// startApp runs again after every pause, so only the first call creates a new GameCanvas.
	if (started) {

	    Display.getDisplay( this ).setCurrent( savedDisplayable );
	    // The game has been started, and just restored from a
	    // paused state.
	    savedDisplayable = null;
	}
	else {
	    // First start only.
	    started = true;
	
	    // Sets the current display to the GameCanvas.
	    Display.getDisplay( this ).setCurrent( new GameCanvas( this ) );

	}
    }

    /**
     * If the current Displayable is a GameCanvas, then pause it,
     * via a call to the GameCanvas.pauseGame() method.
     */
    public void pauseApp() {
	// Any screen is saved for restoring, but only a GameCanvas is paused.
	savedDisplayable = Display.getDisplay( this ).getCurrent();
	if ( savedDisplayable != null && 
	     savedDisplayable instanceof GameCanvas ) {
	    ((GameCanvas) savedDisplayable).pauseGame();
	}
    }

    /**
     * Nothing needs to be done here.
     */
    protected void destroyApp( boolean unconditional ) {
    }

    /**
     * Ends the game.
     */
    void quit() {
	// The platform does not call destroyApp after the MIDlet calls notifyDestroyed itself, so
	// cleanup runs here first.
	destroyApp( false );
	notifyDestroyed();
    }
  
}
