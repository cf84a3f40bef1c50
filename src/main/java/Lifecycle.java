/**
 * Per-frame, release and pause hooks shared by implementing objects.
 */
public interface Lifecycle {
	public void runFrame();
	public void release();
	public void pause();
}
