/*
 * Keeps an ordered list of widgets and registers itself as the listener of each one. It forwards
 * their change events to its own listener, except event type 0. allItemsUpdated runs every
 * widget's update. refresh paints either only the listed indexes or every other one. reset drops
 * the list and clears focus, so the next item added takes focus.
 */
import java.util.Vector;

public final class ItemContainer implements ChangeListener {

	public ChangeListener listener;
	private Vector items;
	/**
	 * -1 means no item has focus yet.
	 */
	private int focusIndex;

	public ItemContainer(GameCanvasScreen canvas) {
		reset();
		items = new Vector();
	}

	/**
	 * The first item added takes focus, but only gets enabled if it is selectable.
	 */
	public final int addItem(Widget item) {
		
		int index = items.size();
		items.addElement(item);
		item.setListener(this);
		if (focusIndex < 0) {
			setItemFocus(focusIndex = index, true);
		}
		return index;
	}

	private boolean setItemFocus(int index, boolean focused) {
		Widget item = (Widget) items.elementAt(index);
		if (item.selectable) {
			item.setEnabled(focused);
			return true;
		}
		return false;
	}

	public final Widget getItem(int index) {
		return (Widget) items.elementAt(index);
	}

	public final int size() {
		return items.size();
	}

	public final boolean isActive() {
		return true;
	}

	public final boolean allItemsUpdated() {
		if (items != null && items.size() > 0) {
			boolean updated = true;
			// Every item is updated even after one returns false; the result is false if any did,
			// and true for an empty list.
			for (int i = 0; i < items.size(); ++i) {
				if (!((Widget) items.elementAt(i)).update())
					updated = false;
			}
			return updated;
		}
		return true;
	}

	public final void notifyChange(Widget widget, byte eventType) {
		switch (eventType) {
			case 0:
				// event type 0 is not forwarded
				break;
			default:
				if (listener != null)
					listener.notifyChange(widget, eventType);
				break;
		}
	}

	public final void refresh(boolean paintListed, int[] indexes) {

		for (int i = 0; i < items.size(); ++i) {
			// For indexes {1} and three items, true paints only item 1, while false paints items 0
			// and 2.
			if (paintListed) {
				for (int index = 0; index < indexes.length; ++index) {
					if (indexes[index] == i) {
						getItem(i).paint();
						break;
					}
				}
			} else {
				boolean draw = true;
				for (int index = 0; index < indexes.length; ++index) {
					if (indexes[index] == i) {
						draw = false;
						break;
					}
				}
				if (draw) {
					getItem(i).paint();
				}
			}
		}
	}

	public final void reset() {
		release();
		focusIndex = -1;
		items = new Vector();
	}

	public final void release() {
		items = null;
	}

}
