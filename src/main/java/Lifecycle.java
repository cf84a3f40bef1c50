/**
 * Reset, per-step update and release hooks shared by implementing objects.
 */
public interface Lifecycle {
	public void reset();
	public void update();
	public void dispose();
}
