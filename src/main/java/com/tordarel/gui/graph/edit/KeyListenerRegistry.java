package com.tordarel.gui.graph.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.parts.AbstractEditPartViewer;
import org.eclipse.swt.events.KeyListener;

/**
 * Shares one key listener per viewer and key code among edit parts,
 * using reference counting.
 */
public class KeyListenerRegistry {

	/**
	 * Counts the edit parts that share one listener. The entry starts at 1 for the part that
	 * created it.
	 */
	private static class ListenerEntry {

		private int type;

		private int refCount;

		private KeyListener listener;

		public ListenerEntry(KeyListener listener, int listenerType) {
			this.listener = listener;
			refCount = 1;
			type = listenerType;
		}

		public int getType() {
			return type;
		}

		public KeyListener getListener() {
			return listener;
		}

		/**
		 * @return <code>true</code> if the reference count reached zero.
		 */
		public boolean release() {
			// True once the count drops below 1. The caller must then detach the listener and drop
			// the entry.
			return --refCount < 1;
		}

		public void retain() {
			refCount++;
		}
	}

	private static final KeyListenerRegistry instance = new KeyListenerRegistry();

	/**
	 * Holds at most one entry per viewer and key code. That entry's listener is the only one
	 * installed on the control for that pair.
	 */
	private final Map<AbstractEditPartViewer, Map<Integer, ListenerEntry>> listenersByViewer = new HashMap<AbstractEditPartViewer, Map<Integer, ListenerEntry>>();

	/**
	 * A part that registers the same key code twice gets it twice in its list. Each occurrence
	 * matches one retain, so removal releases once per registration.
	 */
	private final Map<AbstractEditPart, List<Integer>> keyCodesByPart = new HashMap<AbstractEditPart, List<Integer>>();

	private static final int LISTENER_TYPE_KEY = 0;


	private KeyListenerRegistry() {
	}

	public static KeyListenerRegistry getInstance() {
		return instance;
	}

	public void addKeyListener(AbstractEditPart editPart, int keyCode) {
		addKeyListener(editPart, keyCode, LISTENER_TYPE_KEY);
	}

	/**
	 * Remove all listeners for <tt>editPart</tt>.
	 * @param editPart
	 */
	public void removeListeners(AbstractEditPart editPart) {
		AbstractEditPartViewer viewer = (AbstractEditPartViewer) editPart.getViewer();

		List<Integer> keyCodes = keyCodesByPart.remove(editPart);
		Map<Integer, ListenerEntry> listenersByKeyCode = listenersByViewer.get(viewer);
		ListenerEntry wrappedListener;
		if (listenersByKeyCode != null) {
			for (Integer keyCode : keyCodes) {
				wrappedListener = listenersByKeyCode.get(keyCode);
				// The listener is taken off the control only when the last part using it releases
				// it. Until then the other parts keep receiving the key.
				if (wrappedListener.release()) { // last part using this listener
					removeListener(viewer, listenersByKeyCode.remove(keyCode));
				}
			}
		}
	}

	/**
	 * Remove the listener of <tt>wrappedListener</tt> from <tt>viewer</tt>.
	 * Its type has to be one of LISTENER_TYPE_*.
	 *
	 * @param viewer
	 * @param wrappedListener
	 */
	private void removeListener(AbstractEditPartViewer viewer, ListenerEntry wrappedListener) {
		switch (wrappedListener.getType()) {
		case LISTENER_TYPE_KEY:
			viewer.getControl().removeKeyListener(wrappedListener.getListener());
			break;
		default:
			break;
		}

	}

	/**
	 * Register <tt>editPart</tt> for key event
	 * @param editPart
	 * @param keyCode
	 * @param listenerType
	 */
	private void addKeyListener(AbstractEditPart editPart, int keyCode,
			int listenerType) {
		AbstractEditPartViewer viewer = (AbstractEditPartViewer) editPart.getViewer();

		Map<Integer, ListenerEntry> byKeyCode = this.listenersByViewer.get(viewer);
		// The per-viewer map is created on first use.
		if (byKeyCode == null) {
			byKeyCode = new HashMap<Integer, ListenerEntry>();
			this.listenersByViewer.put(viewer, byKeyCode);
		}
		ListenerEntry wrappedListener = byKeyCode.get(keyCode);
		if (wrappedListener == null) {
			KeyListener listener = null;
			switch (listenerType) {
			case LISTENER_TYPE_KEY:
				listener = new ViewerKeyListener(viewer, keyCode);
				viewer.getControl().addKeyListener(listener);
				break;
			default:
				break;
			}

			// An unknown listener type creates no listener and no entry, but its key code is still
			// recorded for the part.
			if (listener != null) {
				wrappedListener = new ListenerEntry(listener, listenerType);
				byKeyCode.put(keyCode, wrappedListener);
			}
		}
		else {
			// An existing listener is reused and only its count goes up, so a control never gets
			// two listeners for the same key.
			wrappedListener.retain();
		}
		// Save key code for that part to remove the listener later.
		if (this.keyCodesByPart.containsKey(editPart))
			this.keyCodesByPart.get(editPart).add(Integer.valueOf(keyCode));
		else {
			List<Integer> keyCodeList = new ArrayList<Integer>();
			keyCodeList.add(Integer.valueOf(keyCode));
			this.keyCodesByPart.put(editPart, keyCodeList);
		}
	}

}
