/**
 * Receives each widget change as the widget plus an event-type byte.
 */
public interface ChangeListener {

    public void notifyChange(Widget widget, byte eventType);
    public boolean isActive();
}
