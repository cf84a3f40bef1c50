/**
 * Searches on a worker thread for an expression over six input numbers, using +, -, * and exact /,
 * whose value comes closest to a target. search stores the inputs, builds the tables and starts
 * the thread. run adds each input as a leaf, then joins every stored expression over a set of
 * inputs with one further input, keeping the closest formula and the shortest one on ties. It then
 * copies the result, drops the tables and sets finished, which callers poll before they read
 * resultFormula and resultValue.
 */
public final class FormulaSearch implements Runnable
{
	private Thread worker = null;
	private GameCanvasScreen engine;
	private int targetValue;
	private Calculator bestSolution;
	private int bestDistance;
	/**
	 * Expressions bucketed on value % 20000 for the duplicate check; maskHeads lists them by the
	 * inputs used, one bit per input.
	 */
	private TreeNode[] hashTable;
	private TreeNode[] maskHeads;
	private int[] bitCounts;
	private Calculator scratch = new Calculator();
	private int[] inputValues;
	public volatile boolean finished;
	public String resultFormula;
	public int resultValue;

	private void initTables()
	{
		bestSolution = new Calculator();
		hashTable = new TreeNode[20000];
		maskHeads = new TreeNode[64];
		bitCounts = new int[64];

		for (int bit = 0; bit < 6; bit++)
		{
			int bitValue = 1 << bit;

			for (int k = 0; k < bitValue; k++)
			{
				// Each doubling copies the lower half plus one, counting set bits: bitCounts[5] =
				// bitCounts[1] + 1 = 2.
				bitCounts[bitValue + k] = bitCounts[k] + 1;
			}
		}
	}

	@Override
	public final void run()
	{
		bestDistance = 1000000;

		for (int slot = 0; slot < 20000; slot++)
		{
			hashTable[slot] = null;
		}

		for (int mask = 0; mask < 64; mask++)
		{
			maskHeads[mask] = null;
		}

		for (int bit = 0; bit < 6; bit++)
		{
			addNode(0, null, null, inputValues[bit], 1 << bit);
		}

		for (int size = 2; size < 6; size++)
		{
			for (int maskA = 1; maskA < 64; maskA++)
			{
				for (int maskB = 1; maskB < 64; maskB++)
				{
					// maskB must be one unused input, so each size extends a smaller expression by
					// one number, up to five inputs.
					if (bitCounts[maskA] + bitCounts[maskB] == size && (maskA & maskB) == 0 && bitCounts[maskB] == 1)
					{
						combineMasks(maskA, maskB);
					}
				}
			}
		}

		resultFormula = bestSolution.expression;
		resultValue = bestSolution.result;
		release();
		finished = true;
	}

	private void addNode(int op, TreeNode left, TreeNode right, int value, int mask)
	{
		for (TreeNode current = hashTable[value % 20000]; current != null; current = current.nextInBucket)
		{
			// A value already stored whose mask bits fit inside this mask is skipped, so each
			// value is kept once for its first input set.
			if (current.value == value && (current.mask & ~mask) == 0)
			{
				return;
			}
		}

		TreeNode node;
		(node = TreeNode.create(op, left, right, value, mask)).nextWithMask = maskHeads[mask];
		maskHeads[mask] = node;
		node.nextInBucket = hashTable[value % 20000];
		hashTable[value % 20000] = node;
		int dist;

		if ((dist = value - targetValue) < 0)
		{
			dist = -dist;
		}

		if (dist <= bestDistance)
		{
			scratch.reset();
			appendFormula(node, scratch);
			scratch.addToken(61);

			// The scratch object becomes the best and is replaced, so a later reset does not wipe
			// the winner.
			if (dist < bestDistance || scratch.expression.length() < bestSolution.expression.length())
			{
				bestDistance = dist;
				bestSolution = scratch;
				scratch = new Calculator();
			}
		}
	}

	private void combineMasks(int maskA, int maskB)
	{
		int combined = maskA | maskB;

		for (TreeNode itemA = maskHeads[maskA]; itemA != null; itemA = itemA.nextWithMask)
		{
			for (TreeNode itemB = maskHeads[maskB]; itemB != null; itemB = itemB.nextWithMask)
			{
				// Ordering the pair keeps differences positive and adds + and * once; 12 and 4
				// give 16, 8, 48 and 3.
				if (itemA.value >= itemB.value)
				{
					addNode(43, itemA, itemB, itemA.value + itemB.value, combined);

					if (itemA.value > itemB.value)
					{
						addNode(45, itemA, itemB, itemA.value - itemB.value, combined);
					}

					addNode(42, itemA, itemB, itemA.value * itemB.value, combined);

					if (itemB.value > 0 && itemA.value % itemB.value == 0)
					{
						addNode(47, itemA, itemB, itemA.value / itemB.value, combined);
					}
				}
			}
		}
	}

	private void appendFormula(TreeNode node, Calculator calc)
	{
		if (node == null)
		{
			return;
		}

		if (node.op == 0)
		{
			calc.addToken(node.value);
			return;
		}

		// Written in order as left operand, operator, right operand, with no brackets added here.
		appendFormula(node.left, calc);
		calc.addToken(node.op);
		appendFormula(node.right, calc);
	}

	public FormulaSearch(GameCanvasScreen engine)
	{
		this.engine = engine;
	}

	public final void search(int[] values, int target)
	{
		inputValues = values;
		targetValue = target;
		resultFormula = null;
		resultValue = 0;
		finished = false;
		initTables();
		worker = new Thread(this);
		worker.start();
	}

	private void release()
	{
		inputValues = null;
		worker = null;
		hashTable = null;
		maskHeads = null;
		bitCounts = null;
		bestSolution = null;
		engine.collectGarbage();
	}
}
