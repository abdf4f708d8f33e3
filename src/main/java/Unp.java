/*
 * Lets the user pick a GIF through FileWatcher, splits it into frames and writes each frame next
 * to the source as a file named by its index. Progress goes to a form whose Ok returns to the
 * menu; a cancelled pick returns at once.
 */
import gui.FileWatcher;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public class Unp implements CommandListener {
	private Vector frames;
	private String fp;
	private FileWatcher fileWatcher;
	private Form outp;
	private Command ok=new Command("Ok", Command.OK, 1);
	
	public Unp() {
		fileWatcher = new FileWatcher(Main.disp);
		fileWatcher.setExitAction(new Runnable() {
            public void run()
            {
            	onWatcherExit();
            }
        });
	}
	
	public void start(){
		fileWatcher.showWatcher();
	}
	
	public void unalloc(){
		fileWatcher.unalloc();
	}
	
	/**
	 * A null file name means the browser was left without choosing, so the menu is shown again.
	 */
	public void onWatcherExit(){
        fp=fileWatcher.getFileName();
        if(fp==null){
           Main.main.startApp();
        }else
        unpack();
	}
	
	public void unpack(){
		outp=new Form("gifUnpacker");
		Main.disp.setCurrent(outp);
		outp.append("Loading image");
		int i=0;
		Lib_anigif3.load_gif_fs("file:///"+fp);
		outp.append("\nUnpacking:");
		frames=new Vector();
		frames.addElement(Lib_anigif3.get_frame());
		String first=Lib_imtostr.imagetostring((Image) frames.firstElement());
		// Frames are fetched until one converts to the same string as the first, which ends the
		// loop once the animation repeats.
		do{
			i++;
			frames.addElement(Lib_anigif3.get_frame());
		}while(!Lib_imtostr.imagetostring((Image) frames.elementAt(i)).equals(first));
		// Scans back to the last '/', so 'e/a/x.gif' gives dir 'e/a/' and outputs 'e/a/0.gif',
		// 'e/a/1.gif' and so on.
		int z=fp.length();
		while((z>0)&&!(fp.substring(z-1, z).equals("/"))) z--;
		String dir = fp.substring(0, z);
		for(int n=0; n<frames.size(); n++){
			outp.append("\n"+dir+n+".gif");
			Lib_gif.init(100);
			Lib_gif.add_frame((Image) frames.elementAt(n));
			if(Lib_gif.close(dir+n+".gif")==-1) outp.append("\nerror");
		}
		outp.append("\nDone");
		outp.addCommand(ok);
		outp.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if(d==outp&&c==ok) Main.main.startApp();
	}

}
