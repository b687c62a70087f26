package com.brivorio.ui;

import com.brivorio.i18n.Translator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Shows various kinds of standard OptionDialogs. These use
 * JOptionPane.getRootFrame() as the parent window of the dialogs.
 * <p>
 * The methods in this class create and display the dialogs on the Swing event
 * thread. When called from another thread, the dialog is shown on the event
 * thread and the caller waits for the result, unless it was asked to show it later.
 */
public class OptionDialogs extends JOptionPane {

	/** Creates an OptionPane with the given contents */
	public OptionDialogs(Object msg, int msgType, int optionType, Icon icon,
		Object[] options, Object initialValue)
	{
		super( msg, msgType, optionType, icon, options, initialValue);
	}
	/////////////////////////// confirm dialogs ////////////////////////////
	
	/** Shows a generic Question & Answer dialog by calling showOptionDialog with no button
	 *  groups nor selection values.
 	 */
	public static int showConfirmDialog(Object msg, String title, int optionType,
		int msgType)
	{
		return showOptionDialog(msg, title, optionType, msgType, null, null, null);
	}

	/** 
	 * Same as showConfirmDialog but uses a JScrollPane on large components
	 */
	public static int showLargeConfirmDialog(Component msg, String title, int optionType,
		int msgType)
	{
		Dimension full = JOptionPane.getRootFrame().getSize();
		Dimension pref = msg.getPreferredSize();
		
		// Wraps the message in a scroll pane when it comes within 100 pixels of the root frame.
		// For a 800x600 frame and a 760x300 message, it wraps at 750x300, since min(750, 790) =
		// 750 and min(530, 300) = 300.
		if (full.width <= pref.width+100 || full.height <= pref.height+100) {
			JScrollPane jsp = new JScrollPane(msg);
			jsp.setPreferredSize(new Dimension(
				Math.min(full.width-50,pref.width+30),
				Math.min(full.height-70,pref.height)));
			msg = jsp;
		}

		return showConfirmDialog(msg, title, optionType, msgType);
	}

	/////////////////////////// message dialogs ////////////////////////////

	public static void showMessageDialog(Object msg, String title, int msgType) {
		// Not later, so a caller off the event thread waits until the dialog is closed.
		showOptionDialog(msg, title, JOptionPane.DEFAULT_OPTION, msgType, null,
				null, null, false);
	}

	/** Separate method to show a message dialog that will not wait until it is
	 *  closed: the dialog is always scheduled on the event thread. */
	public static void showMessageDialogLater(Object msg, String title, int msgType) {
		showOptionDialog(msg, title, JOptionPane.DEFAULT_OPTION, msgType, null,
				null, null, true);
	}

	
	/** Send the index in array of buttons for the option to be made default 
	 *  for the current dialog. It allows automated dialogs to respond to button
	 *  pushes effectively. Only works for dialogs shown on the Swing thread.
	 */
	public static void changeCurrentOption(int option) {
		// Only set while a dialog shown directly on the event thread is open; otherwise there is
		// nothing to change.
		OptionDialogs dial = currentDialog;
		if (dial == null) return;
		Object opt[] = dial.getOptions();
		// option must be a valid index into the options the dialog was created with.
		dial.setInitialValue(opt[option]);
		dial.selectInitialValue();
	}

	/** Holds the currently shown optiondialog. Used by changeCurrentOption.
	 */
	private static OptionDialogs currentDialog;

	/** Shows a generic Options window by creating a new JDialog.
	 *  @returns  an integer giving the ordinal position of the
	 *            options from left to right that the user
	 *            clicked.
	 */
	public static int showOptionDialog(Object msg, String title, int optionType,
			int msgType, Icon icon, Object[] options, Object initialValue) {
		return showOptionDialog(msg, title, optionType, msgType, icon, options, initialValue, false);
	}

	/** Shows a generic Options window by creating a new JDialog.
	 *  @returns  an integer giving the ordinal position of the
	 *            options from left to right that the user
	 *            clicked.
	 */
	public static int showOptionDialog(Object msg, String title, int optionType,
			int msgType, Icon icon, Object[] options, Object initialValue, 
			boolean later) 
	{
		return showOptionDialog(msg, title, optionType, msgType, icon, options, 
				initialValue, later, null);
	}
	
	/** Shows a generic Options window by creating a new JDialog.
	 *  @returns  an integer giving the ordinal position of the
	 *            options from left to right that the user
	 *            clicked.
	 */
	public static int showOptionDialog(Object msg, String title, int optionType,
			int msgType, Icon icon, Object[] options, Object initialValue, 
			boolean later, Dimension initSize) 
	{

		// Only the event thread may build and show the dialog directly. Other threads, or requests
		// to show later, go through the Runnable below.
		if (SwingUtilities.isEventDispatchThread() && ! later) {
			// normal case shows dialog here:		
			OptionDialogs optionDialog = new OptionDialogs(msg, msgType, optionType,
			icon, options, initialValue);
			optionDialog.setInitialValue(initialValue);

			JDialog dialog = optionDialog.createDialog(JOptionPane.getRootFrame(),
				title);
			// The listener must be attached before show so that windowOpened arms its repaint.
			dialog.addWindowListener(optionDialog.windowListener);
			optionDialog.selectInitialValue();
			if (initSize!=null) dialog.setSize(initSize);
			// Holds the dialog only while the modal show blocks; it is cleared once the dialog
			// closes.
			currentDialog = optionDialog;
			dialog.show();
			currentDialog = null;

			// The dialog has been closed here

			Object selectedValue = optionDialog.getValue();

			// Null means the dialog was closed without choosing a button, which gives -1.
			if (selectedValue == null)
				return -1;
			if (options == null) {
				// Without custom options, the value is the standard button code, such as
				// YES_OPTION.
				if (selectedValue instanceof Integer)
					return ((Integer) selectedValue).intValue();
				return -1;
			}
			int counter;
			int maxCounter = options.length;
			// Matches by equals, so with duplicate options the leftmost one wins.
			for (counter = 0; counter < maxCounter; counter++) {
				if (options[counter].equals(selectedValue))
					return counter;
			}
			return -1;
		}
		else {
			// show the dialog on the event thread. The parameters are
			// saved in fields by the anonymous inner class, whose run
			// method shows the dialog and stores the result for getResult.

			var dialogDoWhileLater = new Runnable() {
				private Object savedMessage;
				private String savedTitle;
				private int savedOptionType;
				private int savedMessageType;
				private Icon savedIcon;
				private Object[] savedOptions;
				private Object savedInitialValue;

				private int savedResult; // returned by getResult()
				{
					savedMessage = msg;
					savedTitle = title;
					savedOptionType = optionType;
					savedMessageType = msgType;
					savedIcon = icon;
					savedOptions = options;
					savedInitialValue = initialValue;
				}
				public void run() {
					// Runs on the event thread, so this call takes the direct branch above.
					int result = OptionDialogs.showOptionDialog(
							savedMessage, savedTitle,
							savedOptionType, savedMessageType,
							savedIcon, savedOptions,
							savedInitialValue);
					// Synchronized, like getResult, so the result written on the event thread is
					// visible to the waiting caller.
					synchronized (this) {
						savedResult = result;
					}
				}
				public synchronized int getResult() {
					return savedResult;
				}
			};

			try {
				if (later) {
					SwingUtilities.invokeLater(dialogDoWhileLater);
					// Returns at once, so 0 here is not the user's choice.
					return 0;
				} else {
					SwingUtilities.invokeAndWait(dialogDoWhileLater);
					return dialogDoWhileLater.getResult();
				}
			} catch (Exception e) {
			}
			// Also reached if invokeAndWait throws or is interrupted; the caller then gets 0.
			return 0;
		}
	}


	/////////////////////////// input dialogs ////////////////////////////

	/** Shows an input dialog with a default translated title. 
	 *  Returns the entered value.
	 */
	public static String showInputDialog(Object msg) {
		// The title comes from the "input" translation key, with no initial value.
		return showInputDialog(msg,Translator.get(null, "input"),null);
	}

	/** Shows an input dialog asking for a string input.
	 *  Returns the entered value.
	 */
	public static String showInputDialog(Object msg, String title, Object def) {

		// Null selection values give a free text field, with def as its initial text.
		Object response = showInputDialog(msg, title, QUESTION_MESSAGE, null,
				(Object[]) null, def);
		if (response == null)
			return null;
		return response.toString();
	}
		
	/** 
	 * Shows an input dialog asking for one of several set values.
	 */
	public static Object showInputDialog(Object msg, String title, int msgType,
		Icon icon, Vector selectionValues, Object initialSelectionValue)
	{
		// selectionValues must not be null. An empty Vector gives a zero-length array.
		Object sv[]  =new Object[ selectionValues.size()];
		selectionValues.copyInto(sv);
		return showInputDialog(msg, title, msgType, icon, sv, initialSelectionValue);
	}

	/** Shows a generic input dialog with OK and Cancel buttons.
	 *  Returns the entered or selected value, or null if none was given.
	 */
	public static Object showInputDialog(Object msg, String title, int msgType,
			Icon icon, Object[] selectionValues, Object initialSelectionValue) {

		// There is no later variant here: callers off the event thread always wait for the answer.
		if (SwingUtilities.isEventDispatchThread()) {
			OptionDialogs optionDialog = new OptionDialogs(msg, msgType,
					JOptionPane.OK_CANCEL_OPTION, icon, null, null);
			optionDialog.setWantsInput(true);
			optionDialog.setSelectionValues(selectionValues);
			optionDialog.setInitialSelectionValue(initialSelectionValue);

			JDialog dialog = optionDialog.createDialog(JOptionPane.getRootFrame(),
					title);
			dialog.addWindowListener(optionDialog.windowListener);
			optionDialog.selectInitialValue();
			dialog.show();
			Object value = optionDialog.getInputValue();
			// UNINITIALIZED_VALUE means the dialog was cancelled or closed without input.
			if (value == JOptionPane.UNINITIALIZED_VALUE)
				return null;
			return value;
		}

		else {

			var dialogDoWhileLater = new Runnable() {
				private Object savedMessage;
				private String savedTitle;
				private int savedMessageType;
				private Icon savedIcon;
				private Object[] savedSelectionValues;
				private Object savedInitialSelectionValue;

				private Object savedResult;

				{
					savedMessage = msg;
					savedTitle = title;
					savedMessageType = msgType;
					savedIcon = icon;
					savedSelectionValues = selectionValues;
					savedInitialSelectionValue = initialSelectionValue;
				}

				public void run() {
					Object result = OptionDialogs.showInputDialog(
							savedMessage, savedTitle, savedMessageType,
							savedIcon, savedSelectionValues, savedInitialSelectionValue);
					synchronized (this) {
						savedResult = result;
					}
				}
				public synchronized Object getResult() {
					return savedResult;
				}
			};

			try {
				SwingUtilities.invokeAndWait(dialogDoWhileLater);
			} catch (Exception e) {
			}
			// Stays null if invokeAndWait fails, which reads the same as a cancel.
			return dialogDoWhileLater.getResult();
		}
	}
	
	/////////////////////////// other dialogs ////////////////////////////

	/** 
	 * Message that tells the user that a file is missing. 
	 */
	public static void showMissingFileError(File f) {
		showMissingFileError(f.getPath());
	}
	/** 
	 * Message that tells the user that a file is missing. 
	 */
	public static void showMissingFileError(String fileName) {
		showMessageDialog(Translator.get(null, "missingFileErrorMsg", fileName),
			Translator.get(null, "missingFileErrorTitle"), JOptionPane.ERROR_MESSAGE);
	}

	/** 
	 * Message that tells the user that an image failed to load. 
	 */
	public static void showImageLoadingError(File f) {
		showImageLoadingError(f.getPath());
	}

	/** Message that tells the user that an image failed to load.
	 */
	public static void showImageLoadingError(String fileName) {
		showMessageDialog(Translator.get(null, "imageLoadingFailedErrorMsg", fileName),
			Translator.get(null, "imageLoadingFailedErrorTitle"), JOptionPane.ERROR_MESSAGE);
	}
	
	/////////////////////// on-paint repaintings of dialogs ///////////////////////

	/** Listener that schedules a repaint of the dialog window after it has
	 * been opened and painted a few times.
	 */
	private DialogRepaintListener windowListener = new DialogRepaintListener(this);

	/**
	 * Notifies the window listener of each paint so that it can schedule
	 * a repaint of the dialog window.
	 */
	public void paintComponent(Graphics g) {
		// Field initializers run after the JOptionPane constructor, so windowListener is still
		// null for any paint during construction.
		if (windowListener != null)
			windowListener.paintComponentCalled();
		super.paintComponent(g);
	}

	/** Cached class of java.awt.Window, loaded on first use. */
	static Class windowClass;
	/**
	 * Turns the checked ClassNotFoundException into an unchecked error, so callers can use it
	 * inside an expression.
	 */
	static Class classForName(final String className) {
		try  {
			 return Class.forName(className);
		 } catch (java.lang.ClassNotFoundException exc) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exc);
		 }
	}
}
