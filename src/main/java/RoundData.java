/**
 * Plain holder of token byte rows plus their widths and heights.
 */
public final class RoundData
{
	public int[] tokenWidths;
	public byte[][] tokens;
	public int[] tokenHeights;
}
