import java.util.Random;

public final class RandomSource
{
	private Random random;

	public RandomSource()
	{
		random = new Random(System.currentTimeMillis());
	}

	public final int nextInt()
	{
		return random.nextInt();
	}

	private int nextNonNegative()
	{
		int i;
		if((i = random.nextInt()) < 0)
		{
			return -(i + 1); // -i would stay negative for the smallest int
		}
		else
		{
			return i;
		}
	}

	/**
	 * Returns a value from i to j inclusive, so j must be at least i. For example, nextInRange(0,
	 * 17) takes the value modulo 18.
	 */
	public final int nextInRange(int i, int j)
	{
		int k = nextNonNegative();
		int l = j - i + 1;
		return k % l + i;
	}
}
