/*
 * MIDlet entry that publishes itself and its Display in static fields for Menu and Unp, shows the
 * menu on start, and saves browser state on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public static Main main;
	public static Display disp;
	private Unp unp;
	private Menu menu;
	
	public Main() {
		disp=Display.getDisplay(this);
		main=this;
		menu=new Menu();
		unp=new Unp();
	}

	public void startApp() {
		menu.start();
	}
	
	public void unpack(){
		unp.start();
	}
	
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		unp.unalloc();
		notifyDestroyed();
	}

}
