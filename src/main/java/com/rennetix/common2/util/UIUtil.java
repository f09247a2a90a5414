/*
 * Swing helpers that re-lay out a component's window, set a hand cursor and replace or add mouse
 * listeners.
 */
package com.rennetix.common2.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class UIUtil {

	public static void revalidate(JComponent comp) {
		// Components not yet in a window have no top-level ancestor and are skipped.
		if (comp == null || comp.getTopLevelAncestor() == null) {
			return;
		}
		final Container cont = comp.getTopLevelAncestor();

		// Layout must run on the event dispatch thread, so calls from other threads are queued
		// with invokeLater instead of running now.
		if (SwingUtilities.isEventDispatchThread()) {
			cont.invalidate();
			cont.validate();
		} else {
			Runnable callRevalidate = new Runnable() {
				public void run() {
					cont.invalidate();
					cont.validate();
				}
			};
			SwingUtilities.invokeLater(callRevalidate);
		}
	}

	public static void setCursor(JComponent comp) {
		comp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Removes every registered mouse listener, including any installed by the look and feel, not
	 * only those added through this class.
	 */
	public static void removeMouseListener(Component component) {
		MouseListener[] lis = component.getMouseListeners();
		for (MouseListener mouseListener : lis) {
			component.removeMouseListener(mouseListener);
		}

	}

	public static void addMouseListener(Component component, MouseListener ml) {
		removeMouseListener(component);
		component.addMouseListener(ml);
	}

	/**
	 * Adds rather than replaces, so calling it twice on one label installs two listeners that each
	 * set the icons.
	 */
	public static void addLabelMouseMoveListenter(final JLabel label,
			final Icon enterIcon, final Icon exitIcon) {
		label.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				label.setIcon(enterIcon);
			}

			public void mouseExited(MouseEvent e) {
				label.setIcon(exitIcon);
			}

		});
	}
}
