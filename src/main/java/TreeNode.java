public final class TreeNode
{
	public int op;
	public int value;
	public int mask;
	public TreeNode left;
	public TreeNode right;
	public TreeNode nextWithMask;
	public TreeNode nextInBucket;

	/**
	 * Builds a node from the op, children, value and mask given. nextWithMask and nextInBucket
	 * stay null.
	 */
	public static TreeNode create(int op, TreeNode left, TreeNode right, int value, int mask)
	{
		TreeNode node;
		(node = new TreeNode()).op = op;
		node.left = left;
		node.right = right;
		node.value = value;
		node.mask = mask;
		return node;
	}
}
