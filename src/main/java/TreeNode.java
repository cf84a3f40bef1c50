public final class TreeNode
{
	public int value;
	public int weight;
	public int depth;
	public TreeNode left;
	public TreeNode right;
	public TreeNode parent;
	public TreeNode sibling;

	/**
	 * Builds a node from the value, children, weight and depth given. Parent and sibling stay
	 * null.
	 */
	public static TreeNode create(int i, TreeNode treenode, TreeNode treenode1, int j, int k)
	{
		TreeNode treenode2;
		(treenode2 = new TreeNode()).value = i;
		treenode2.left = treenode;
		treenode2.right = treenode1;
		treenode2.weight = j;
		treenode2.depth = k;
		return treenode2;
	}
}
