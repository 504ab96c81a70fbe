/*
 * Deep-copies a linked chain of nodes under an evaluation context and returns the clone of the
 * head, or null for a null head.
 */
package com.mirafen.core;

public class NodeCloner {
	public interface ChainNode extends Copyable {
		ChainNode getNext();

		ChainNode attach(Object item);

		void setPrevious(ChainNode previous);
	}

	public static ChainNode cloneChain(ChainNode parentNode,
			EvalContext context) {
		if (parentNode == null)
			return null;
		ChainNode topNode = (ChainNode) parentNode.clone(context);
		ChainNode bottomNode = topNode;
		while (true){
			ChainNode nextNode = parentNode.getNext();
			if (nextNode == null)
				break;
			// Each following source node is cloned and attached after the current tail, the tail
			// becomes its previous link, and the walk goes on until getNext returns null.
			ChainNode newNode = bottomNode.attach(nextNode.clone(context));
			newNode.setPrevious(bottomNode);
			bottomNode = newNode;
			parentNode = nextNode;
		}
		return topNode;
	}
}
