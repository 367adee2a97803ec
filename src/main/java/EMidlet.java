/*
 * Builds the puzzle canvas in the constructor and makes it current there, so startApp is left
 * empty; destroyApp logs and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EMidlet extends MIDlet {

	private Display display = null;
	
	private PuzzleGameCanvas canvas;
	
	public EMidlet() {
		
		display = Display.getDisplay(this);
		
		canvas = new PuzzleGameCanvas(this);
		
		display.setCurrent(canvas);
	}

	 protected void destroyApp(boolean unconditional){
		System.out.println("destroy app---------------");
	    // Tells the platform the MIDlet is now destroyed.
	    notifyDestroyed(); //exit application
	 }
	
	 protected void pauseApp(){
		 System.out.println("pause application");
	 }

	@Override
	protected void startApp() {
	}
}
