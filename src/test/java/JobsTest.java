/*
 * Builds a throwaway phone file system under a temporary home directory, with roots c and e, a few
 * folders, an empty text file and a three-frame GIF in two places. It then starts Main in a
 * headless MicroEmulator and drives it through DisplayAccess, firing commands straight at the
 * current screen and polling for the next one. The helpers share the static last screen, so each
 * wait returns a newly shown screen. The tests check lists by their joined entries and forms by
 * their joined text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.FileWatcher;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.madgag.gif.fmsware.AnimatedGifEncoder;
import com.madgag.gif.fmsware.GifDecoder;

/**
 * The four jobs, run through the real Main in one headless MicroEmulator. They share the phone,
 * so they run in name order: the exit test resumes where the unpack test left the browser.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * Title of every file browser screen, so waitFor tells the browser apart from the menu and the
	 * Done form.
	 */
	private static final String LIST = "Список файлов";
	private static File c;
	private static BufferedImage[] frames = new BufferedImage[3];

	@BeforeClass
	public static void startPhone() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// Set before Headless starts, so the emulator's file system lies in the temporary
		// directory and its folders c and e show up as the roots c/ and e/.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		c = new File(home, ".microemulator/filesystem/c");
		new File(home, ".microemulator/filesystem/e").mkdirs();
		new File(c, "notes").mkdirs();
		// A folder with a frame's file name, so writing frame 1 into taken/ fails in test3Unpack.
		new File(c, "taken/1.gif").mkdirs();
		new File(c, "pics").mkdirs();
		new File(c, "Readme.txt").createNewFile();
		AnimatedGifEncoder e = new AnimatedGifEncoder();
		e.start(new File(c, "pics/anim.gif").getPath());
		for (int i = 0; i < 3; i++) {
			frames[i] = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
			// Each frame differs by one white pixel at (i, i), so a decoded frame matches only its
			// own source frame.
			frames[i].setRGB(i, i, 0xFFFFFF);
			e.addFrame(frames[i]);
		}
		e.finish();
		Files.copy(new File(c, "pics/anim.gif").toPath(), new File(c, "taken/anim.gif").toPath());
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", "Main"});
		waitFor("gifUnpacker");
	}

	@Test
	public void test1Start() throws Exception {
		Form menu = (Form) current();
		assertEquals("gifUnpacker", menu.getTitle());
		assertEquals("gifUnpacker - распаковщик анимаций gif\n\nExample Dev, 2009", text(menu));
		// Only looked up, not fired: command throws if the screen lacks Ok or Exit.
		command("Ok");
		command("Exit");
	}

	@Test
	public void test2Browse() throws Exception {
		fire("Ok");
		// Folders end in a slash and come before files.
		assertEquals("c/ e/", entries(waitFor(LIST)));
		pick(0);
		assertEquals("notes/ pics/ taken/ Readme.txt", entries(waitFor(LIST)));
		pick(1);
		assertEquals("anim.gif", entries(waitFor(LIST)));
		fire("Вверх");
		List up = (List) waitFor(LIST);
		assertEquals("notes/ pics/ taken/ Readme.txt", entries(up));
		// Index 1 of notes/ pics/ taken/ Readme.txt is pics/, the folder just left.
		assertEquals(1, up.getSelectedIndex());
		fire("Вверх");
		assertEquals("c/ e/", entries(waitFor(LIST)));
		fire("Вверх");
		waitFor("gifUnpacker");
	}

	@Test
	public void test3Unpack() throws Exception {
		fire("Ok");
		waitFor(LIST);
		// Path c/, then pics/, then anim.gif.
		pick(0);
		waitFor(LIST);
		pick(1);
		waitFor(LIST);
		pick(0);
		String dir = new File(c, "pics").getPath();
		Form done = waitForDone();
		assertEquals("Loading image\nUnpacking:\nc/pics/0.gif\nc/pics/1.gif\nc/pics/2.gif\nc/pics/3.gif\nDone",
				text(done));
		for (int n = 0; n < 4; n++) {
			GifDecoder d = new GifDecoder();
			assertEquals(GifDecoder.STATUS_OK, d.read(dir + "/" + n + ".gif"));
			// Four files come from three frames, so file n is compared with frame n % 3; for
			// example, file 3 matches frames[0].
			assertArrayEquals(pixels(frames[n % 3]), pixels(d.getFrame(0)));
		}
		okToMenu();
		// the browser reopens in pics/, and going up selects the folder that was left
		fire("Ok");
		assertEquals("anim.gif", entries(waitFor(LIST)));
		fire("Вверх");
		List up = (List) waitFor(LIST);
		assertEquals(1, up.getSelectedIndex());
		// a folder named 1.gif can't be written over: frame 1 shows error, the others are written
		pick(2);
		waitFor(LIST);
		pick(1);
		assertEquals("Loading image\nUnpacking:\nc/taken/0.gif\nc/taken/1.gif\nerror\nc/taken/2.gif\nc/taken/3.gif\nDone",
				text(waitForDone()));
		assertTrue(new File(c, "taken/1.gif").isDirectory());
		assertTrue(new File(c, "taken/3.gif").isFile());
		okToMenu();
	}

	@Test
	public void test4ExitAndResume() throws Exception {
		fire("Exit");
		// The same Display is reused, so the new browser shows on the phone the tests are driving.
		Display display = access().getDisplay();
		// the next start: the browser reopens in taken/ with the saved entry selected
		FileWatcher next = new FileWatcher(display);
		next.showWatcher();
		List list = (List) waitFor(LIST);
		assertEquals("1.gif/ 0.gif 2.gif 3.gif anim.gif", entries(list));
		assertEquals(1, list.getSelectedIndex());
		// the selection stack came back too: going up selects taken/
		fire("Вверх");
		// Index 2 is taken/ in the list of c/.
		assertEquals(2, ((List) waitFor(LIST)).getSelectedIndex());
		// a removed folder shows the roots
		for (File f : new File(c, "taken").listFiles()) f.delete();
		new File(c, "taken").delete();
		new FileWatcher(display).showWatcher();
		assertEquals("c/ e/", entries(waitFor(LIST)));
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Displayable current() {
		return access().getCurrent();
	}

	/**
	 * Screen returned by the last wait; a screen only matches if it is a different object from
	 * this one.
	 */
	private static Displayable last;

	/** Waits, at most ten seconds, until a screen with this title is current. */
	private static Displayable waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			if (d != null && d != last && title.equals(d.getTitle())) return last = d;
			Thread.sleep(50);
		}
		throw new AssertionError("no screen " + title + ", current: " + current());
	}

	private static Form waitForDone() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = current();
			// The Done text alone is not enough; the form must also carry a command, so fire("Ok")
			// can find one.
			if (d instanceof Form && text((Form) d).endsWith("Done") && access().getCurrentUI().getCommandsUI().size() > 0) {
				return (Form) (last = d);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no Done, current: " + current());
	}

	/** Fires Ok on the Done form until the menu shows, as Unp sets its listener just after adding Ok. */
	private static void okToMenu() throws InterruptedException {
		Displayable done = current();
		// Stops as soon as another screen is current, or after 200 tries.
		for (int i = 0; i < 200 && current() == done; i++) {
			fire("Ok");
			Thread.sleep(50);
		}
		waitFor("gifUnpacker");
	}

	private static Command command(String label) {
		Vector commands = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) return command;
		}
		throw new AssertionError("no command " + label + " on " + current().getTitle());
	}

	private static void fire(String label) {
		// Sends the command to the application's listener through DisplayAccess, as a key press on
		// the phone would.
		access().commandAction(command(label), current());
	}

	private static void pick(int index) {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		// Selecting the entry first means the listener reads the picked index, as when the select
		// key is pressed.
		access().commandAction(List.SELECT_COMMAND, list);
	}

	private static String entries(Displayable d) {
		List list = (List) d;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list.size(); i++) s.append(i > 0 ? " " : "").append(list.getString(i));
		return s.toString();
	}

	private static String text(Form form) {
		StringBuffer s = new StringBuffer();
		// No separator is added, so the line breaks in the expected strings come from the items'
		// own text.
		for (int i = 0; i < form.size(); i++) s.append(((StringItem) form.get(i)).getText());
		return s.toString();
	}

	private static int[] pixels(BufferedImage image) {
		// Packed ARGB values row by row, so two images compare equal with assertArrayEquals
		// exactly when their sizes and pixels agree.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}
}
