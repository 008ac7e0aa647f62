/*
 * Polls the PC/SC reader count once a second on a background thread and serves the reader names to
 * a Swing combo box as its model. When the count differs from the list size, the list is cleared
 * and rebuilt name by name, and each change runs on the event thread through invokeAndWait and is
 * announced to the registered listeners. start() sets the loop flag and spawns the thread, and
 * stop() clears it and interrupts the sleep. The selection is kept as an index into the list, not
 * as the item itself.
 */
package com.zaldalio.multiiso.hid.gui;

import com.zaldalio.helpers.ErrorHandling;
import com.zaldalio.multiiso.hid.pcsc.CardReader;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 *
 * This class is used to populate the readers comboBox and update
 * the readers list when changes occur
 *
 */
public class SearchReaderThread implements Runnable, ComboBoxModel {

	private Thread oThreadRefresh;
	/**
	 * Cleared by stop() or by a failed name lookup; the loop then ends after the current pass.
	 */
	private boolean bLoop;
	private List<String> aszReaders;
	private List<ListDataListener> aoListDataListeners;
	/**
	 * Index of the selected name, -1 before any selection or when setSelectedItem got an item that
	 * is not in the list.
	 */
	private int nSelectedItem = -1;

	public SearchReaderThread() {
		aszReaders = new ArrayList<String>();
		aoListDataListeners = new ArrayList<ListDataListener>();
	}

	public void start() {
		bLoop = true;
		oThreadRefresh = new Thread(this);
		oThreadRefresh.start();
	}

	public void stop() {
		bLoop = false;
		// Wakes the one-second sleep so the thread exits at once instead of after the rest of the
		// sleep.
		oThreadRefresh.interrupt();
	}

	@Override
	public void run() {
		int nNumReaders = 0;

		bLoop = true;
		while (bLoop) {
			nNumReaders = CardReader.getNumReaders();

			// Only a change in count triggers a rebuild; for example two names listed and one
			// reader unplugged gives count 1, so the list is cleared and refilled with one name.
			if (aszReaders.size() != nNumReaders) {
				onEventThread(() -> clearAndNotify());

				for (int n = 0; n < nNumReaders; n++)
					try {
						String szName = CardReader.getReaderName(n);
						onEventThread(() -> addAndNotify(szName));
					}
					catch (Exception ex) {
						ErrorHandling.handle("An error occurred while searching for readers: " + ex.getMessage(),
								ErrorHandling.ErrorLevel.EL_CRITICAL);
						// The for loop does not check the flag, so the remaining indices are still
						// tried in this pass.
						bLoop = false;
					}
			}

			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ex) {
				if (bLoop) // stop() interrupts the sleep on purpose
					ErrorHandling.handle("Error in reader search thread: " + ex.getMessage(), ErrorHandling.ErrorLevel.EL_CRITICAL);
			}
		}
	}

	@Override
	public void setSelectedItem(Object oItem) {
		// indexOf compares with equals, so an item not in the list leaves the index at -1.
		nSelectedItem = aszReaders.indexOf(oItem);
	}

	@Override
	public Object getSelectedItem() {
		if (aszReaders.size() < 1)
			return null;

		// The index can be stale after a rebuild; with index 2 and a list shrunk to one name, the
		// first name is returned.
		if (nSelectedItem < aszReaders.size() && nSelectedItem >= 0)
			return aszReaders.get(nSelectedItem);

		return aszReaders.get(0);
	}

	@Override
	public int getSize() {
		return aszReaders.size();
	}

	@Override
	public Object getElementAt(int nIndex) {
		return aszReaders.get(nIndex);
	}

	@Override
	public void addListDataListener(ListDataListener oL) {
		aoListDataListeners.add(oL);
	}

	@Override
	public void removeListDataListener(ListDataListener oL) {
		aoListDataListeners.remove(oL);
	}

	// the list and its listeners are changed on the event thread, where the combo box reads them
	private void onEventThread(Runnable oUpdate) {
		try {
			SwingUtilities.invokeAndWait(oUpdate);
		}
		catch (InterruptedException ex) {
			// stop() interrupts the wait on purpose; the update still runs
		}
		catch (InvocationTargetException ex) {
			// An exception thrown inside the update is rethrown unchecked; from the clear step it
			// ends run, from an add step the catch in run reports it and stops the loop.
			throw new IllegalStateException(ex.getCause());
		}
	}

	private void clearAndNotify() {
		int nOldSize = aszReaders.size();
		aszReaders.clear();

		if (nOldSize > 0) {
			// With three old names the event covers 0 to 2; an empty list sends no event, since
			// its interval would be 0 to -1.
			ListDataEvent oLstDataEvt = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, nOldSize - 1);
			for (ListDataListener oL : aoListDataListeners)
				oL.intervalRemoved(oLstDataEvt);
		}
	}

	private void addAndNotify(String szStr) {
		// The old size is the new element's index; with two names the event covers 2 to 2.
		int nLastElement = aszReaders.size();
		aszReaders.add(szStr);

		for (ListDataListener oL : aoListDataListeners) {
			ListDataEvent oLEvent = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, nLastElement, nLastElement);
			oL.intervalAdded(oLEvent);
		}
	}
}
