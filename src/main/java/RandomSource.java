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
		int value;
		if((value = random.nextInt()) < 0)
		{
			return -(value + 1); // -value would stay negative for the smallest int
		}
		else
		{
			return value;
		}
	}

	/**
	 * Returns a value from min to max inclusive, so max must be at least min. For example, nextInRange(0,
	 * 17) takes the value modulo 18.
	 */
	public final int nextInRange(int min, int max)
	{
		int value = nextNonNegative();
		return value % (max - min + 1) + min;
	}
}
