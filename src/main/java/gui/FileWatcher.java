/*
 * Browses the device file system in an implicit List and reports one chosen file through an exit
 * callback. path holds the current directory, or null while the roots are listed; openChild moves
 * it down or up, and buildList lists it with folders first. The indexes stack keeps the selection
 * in each parent, so going up reopens on the entry that was left. unalloc saves the path, the
 * stack and the selection to a record store, and the constructor reads them back, so browsing
 * resumes where it stopped.
 */
package gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FileWatcher implements CommandListener, Runnable {
	public static final Command OK_COMMAND = new Command("Ok", Command.OK, 1);
	public static final Command UP_COMMAND = new Command("Вверх", Command.BACK, 2);
	public static final Image FOLDER_IMAGE = loadImage("/dir.png");
	public static final Image UNKNOWN_IMAGE = loadImage("/unk.png");
	public static final Image GIF_IMAGE = loadImage("/gif.png");
	public static final String STORE_NAME = "last_path";
	/**
	 * Stack of list positions: one is pushed for each directory entered and popped on the way up.
	 */
	private Vector indexes = new Vector();
	private RecordStore store;
	private Display display;
	private Runnable exit;
	/**
	 * Current directory ending in '/', or null for the roots; it holds a file path only briefly,
	 * right after a file is chosen.
	 */
	private String path;
	/**
	 * Chosen file path, reset to null whenever a list is shown, so a cancel reports null.
	 */
	private String file;
	private List list;
	private Alert error;
	private String message;
	/**
	 * Entry to preselect when the list is built; a negative value means none.
	 */
	private int currentIndex;

	public FileWatcher(Display initDisplay) {
		display = initDisplay;
		error = new Alert("Упс!....", "", null, AlertType.ERROR);
		error.addCommand(OK_COMMAND);
		error.setCommandListener(this);
		try {
            // The record layout is a UTF path, an int count, count ints of the stack, then an int
            // currentIndex, matching unalloc; only record 1 is read.
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                indexes.removeAllElements();
                path = d.readUTF();
                int count = d.readInt();
                for (int i = 0;i < count;i++) {
                    indexes.addElement(new Integer(d.readInt()));
                }
                currentIndex = d.readInt();
            }
        } catch (RecordStoreException ex) {
                // The failure is kept in message and shown as an alert the first time the list
                // appears.
                message = 
                "Ошибка\n" + "code.Part : " + getClass().getName() +"\n"+ ex.getClass().getName() +((message = ex.getMessage()) != null ? " : " + message : "");
        } catch (IOException ex) {
                System.out.println("warning! an i/o exception has been ocurred while reading filewatcher settings");
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e ) {
                }
            }
            store = null;
        }
	}

	public void setExitAction(Runnable exit) {
		this.exit = exit;
	}

	public String getFileName() {
		return file;
	}

	public void showWatcher() {
		// Runs the listing on a new thread, so the command callback that calls this returns at
		// once.
		new Thread(this).start();
	}

	public void run() {
		showWatcherThis();
	}

	private void showWatcherThis() {
		// A path not ending in '/' means a file was just chosen: it becomes the result, path steps
		// back to its folder, and the exit callback runs.
		if (path != null && path.endsWith("/") == false) {
			file = path;
			openChild(null);
			if (exit != null) {
				exit.run();
			}
			return;
		}
		file = null;
		// The list is reused while it is kept and rebuilt only after a directory change has set it
		// to null.
		if (list == null) {
			list = buildList();
			if (currentIndex >= 0) {
				try {
					// An out-of-range saved index throws; the exception is ignored and the default
					// selection stays.
					list.setSelectedIndex(currentIndex, true);
				} catch (Exception e) {
				}
			}
		}
		if (message == null) {
			display.setCurrent(list);
		} else {
			error.setString(message);
			message = null;
			// The alert is shown first, and the list follows when it is dismissed.
			display.setCurrent(error, list);
		}
	}

	private List buildList() {
		String[] files = null;
		// throws when the FileConnection API is not available on the device
		try {
			Class.forName("javax.microedition.io.file.FileConnection");
			Vector vector = new Vector();
			Enumeration e = null;
			// With a path set, its contents are listed with hidden entries included; if opening or
			// listing fails, path drops to null and the roots are listed instead.
			if (path != null && path.length() != 0) {
				FileConnection conn = null;
				try {
					conn = (FileConnection) Connector.open("file:///" + path);
					e = conn.list("*", true);
				} catch (Exception ex) {
					path = null;
					e = FileSystemRegistry.listRoots();
				} finally {
					if (conn != null) {
						conn.close();
					}
				}
			} else {
				e = FileSystemRegistry.listRoots();
			}
			if (e != null) {
				while (e.hasMoreElements()) {
					vector.addElement(e.nextElement());
				}
			}
			files = new String[vector.size()];
			vector.copyInto(files);
		} catch (Throwable t) {
			// An empty list is shown under the error alert, and Вверх still leaves it.
			files = new String[0];
			message = "Ошибка\n" + "code.Part : " + getClass().getName() + "\n" + t.getClass().getName() + ((message = t.getMessage()) != null ? " : " + message : "");
		}
		// sort files first
		for (int gap = files.length >> 1; gap > 0; gap >>= 1) {
			for (int i = gap; i < files.length; i++) {
				int j = i;
				String element = files[j];
				while (j >= gap && compareNames(files[j - gap], element) > 0) {
					files[j] = files[j - gap];
					j = j - gap;
				}
				files[j] = element;
			}
		}
		Image[] images = new Image[files.length];
		for (int i = 0; i < images.length; i++) {
			// Names ending in '/' are folders; the GIF check matches only an all-lowercase or
			// all-uppercase suffix.
			if (files[i].endsWith("/")) {
				images[i] = FOLDER_IMAGE;
			} else {
				if (files[i].endsWith(".gif") || files[i].endsWith(".GIF")) {
					images[i] = GIF_IMAGE;
				} else {
					images[i] = UNKNOWN_IMAGE;
				}
			}
		}
		List list = new List("Список файлов", List.IMPLICIT, files, images);
		list.addCommand(UP_COMMAND);
		list.setCommandListener(this);
		return list;
	}

	/**
	 * Puts folders before files; within each group String.compareTo applies, which is
	 * case-sensitive, so 'B/' sorts before 'a/'.
	 */
	private int compareNames(String n1, String n2) {
		if (n1.endsWith("/")) {
			if (n2.endsWith("/")) {
				return n1.compareTo(n2);
			} else {
				return -1;
			}
		} else {
			if (n2.endsWith("/")) {
				return 1;
			} else {
				return n1.compareTo(n2);
			}
		}
	}

	/**
	 * A null child moves up one level and returns false only when already at the roots; otherwise
	 * child is appended as is, so folder names must carry their own trailing '/'.
	 */
	public boolean openChild(String child) {
		if (child == null) {
			if (path != null && path.length() != 0) {
				// Searching from length-2 skips the trailing slash: 'c/d/e/' finds index 3 and
				// becomes 'c/d/', while 'c/' finds none and becomes null, the roots list.
				int index = path.lastIndexOf('/', path.length() - 2);
				if (index < 0) {
					path = null;
					return true;
				} else {
					path = path.substring(0, index + 1);
					return true;
				}
			} else {
				return false;
			}
		}
		if (path == null) {
			path = child;
		} else {
			path += child;
		}
		return true;
	}

	/**
	 * Deletes and recreates the store so the new record gets id 1, as the constructor expects;
	 * when path is null nothing is added and the store stays empty.
	 */
	public void unalloc() {
		if (list != null) {
			currentIndex = list.getSelectedIndex();
		}
		try {
            try {
			RecordStore.deleteRecordStore(STORE_NAME);
            } catch (RecordStoreException e)
            {
            }
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (path != null) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeUTF(path);
                d.writeInt(indexes.size());
                for (int i = 0;i < indexes.size();i++) {
                    d.writeInt(((Integer)indexes.elementAt(i)).intValue());
                }
                d.writeInt(currentIndex);
                byte data[] = b.toByteArray();
                store.addRecord(data,0,data.length);
            }
        } catch (RecordStoreException ex) {
            message = 
            "Ошибка\n" + "code.Part : " + getClass().getName() +      ex.getClass().getName() +((message = ex.getMessage()) != null ? " : " + message : "");
        } catch (IOException ex) {
            System.out.println("warning! an i/o exception has been ocurred while writing filewatcher settings");
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e ) {
                }
            }
            store = null;
        }
	}

	public void commandAction(Command command, Displayable d) {
		if (d == list) {
			if (command == List.SELECT_COMMAND) {
				int index = list.getSelectedIndex();
				if (index >= 0 && index < list.size()) {
					if (openChild(list.getString(index))) {
						// indexes is a stack with one selection per directory entered;
						// restoreIndex pops it when going up, so the parent reopens on the entry
						// that was left.
						// if directory then open list. if file then terminate watcher.
						if (path.endsWith("/")) {
							// Only folders push the position and drop the list so the new folder
							// gets listed; a file keeps the list, and showWatcher takes the file
							// branch.
							storeIndex(index);
							list = null;
						}
						currentIndex = -1;
						showWatcher();
					}
				}
			} else if (command == UP_COMMAND) {
				// At the roots, Up cancels: file was set to null when this list was shown, so the
				// callback sees no file.
				if (path == null) {
					// we are in the root directory. So the file dialog
					// is canceled.
					if (exit != null) {
						exit.run();
					}
				} else if (openChild(null)) {
					list = null;
					// Pops the position saved when this folder was entered, or 0 when the stack is
					// empty.
					currentIndex = restoreIndex();
					showWatcher();
				}
			}
		}
		if (d == error && command == OK_COMMAND) {
			// After the alert, the list is shown again if one exists; otherwise the browser ends
			// through the exit callback.
			if (list != null) {
				currentIndex = -1;
				showWatcher();
			} else {
				if (exit != null) {
					exit.run();
				}
			}
		}
	}

	private void storeIndex(int index) {
		indexes.addElement(new Integer(index));
	}

	private int restoreIndex() {
		if (indexes.size() == 0) {
			return 0;
		} else {
			int index = ((Integer) indexes.lastElement()).intValue();
			indexes.setSize(indexes.size() - 1);
			return index;
		}
	}

	/**
	 * A missing resource yields a blank 1×1 image, so the icon fields are never null.
	 */
	private static Image loadImage(String name) {
		Image img = null;
		try {
			img = Image.createImage(name);
		} catch (Exception e) {
			img = Image.createImage(1, 1);
		}
		return img;
	}
}
