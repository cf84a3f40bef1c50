/**
 * Plain holder of three tables with no behaviour of its own.
 */
public final class RoundData
{
	public int[] intTableA;
	public byte[][] byteTable;
	public int[] intTableB;
}
