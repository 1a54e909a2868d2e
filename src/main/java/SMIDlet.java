import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SMIDlet extends MIDlet
{
    SharpShooterCanvas instance;
    /**
     * Static handle so the static exit() can reach the running MIDlet; exit() clears it
     * afterwards.
     */
    static SMIDlet instancesmidlet;


public SMIDlet() 
{
    instancesmidlet = this;
}

protected void destroyApp(boolean flag) 
{
		
}

protected void pauseApp() { }

public static void exit() {   	
	try {
		instancesmidlet.destroyApp(true);
		instancesmidlet.notifyDestroyed();
		instancesmidlet = null;
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}

protected void startApp() 
{
    // The host makes this MIDlet current only here, and the canvas loads its images at once.
    if (instance == null) {
        instance = new SharpShooterCanvas(this);
        Display.getDisplay(this).setCurrent(instance);
    }
}

}
