/*
 * Start screen with Ok and Exit commands: Ok starts the unpack flow through Main, and Exit saves
 * the file browser's state and ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class Menu implements CommandListener {
	private Form f;
	private Command ok=new Command("Ok", Command.OK, 1);
	private Command exit=new Command("Exit", Command.EXIT, 2);
	
	public Menu() {
		f=new Form("gifUnpacker");
		f.append("gifUnpacker - распаковщик анимаций gif\n\nExample Dev, 2009");
		f.addCommand(ok);
		f.addCommand(exit);
		f.setCommandListener(this);
	}
	
	public void start(){
		Main.disp.setCurrent(f);
	}

	public void commandAction(Command c, Displayable d) {
		// Both checks compare references, so only this form's own commands act.
		if(d==f&&c==ok) Main.main.unpack();
		if(d==f&&c==exit) Main.main.destroyApp(true);
	}

}
