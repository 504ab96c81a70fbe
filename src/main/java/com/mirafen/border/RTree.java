/*
 * Keeps an R-tree spatial index: leaves hold stored Items, inner nodes hold child nodes, and each
 * node is a Rectangle2 whose bounds cover its children. insert descends through chooseLeaf and
 * adds the entry. When a node overflows, it is split by seeding and distributing entries, and
 * propagateUp carries the bounds and any split sibling up, making a new root if needed. remove
 * finds the leaf holding the exact item, condense drops underfull nodes and reinserts their
 * entries, and shrink then removes a one-child root. Nodes and cursors come from per-tree free
 * lists, and cursors resume a depth-first walk from a per-level index stack.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.SharedObjectOps;
import com.mirafen.core.TypeTag;
import com.mirafen.core.CellSink;

import java.util.Arrays;

/**
 * The node classes are inner classes, so each node is bound to the tree that created it and uses
 * that tree's pools, thresholds and pending counters.
 */
public class RTree extends Composite implements SharedObjectOps
{
	
	/**
	 * Leaf level: its children are stored items rather than nodes, so unlike Node2 it calls
	 * onAttach and onDetach on them and never sets their parent.
	 */
	class LeafNode extends RTree.Node2 {
		/**
		 * Set only by a frozen copyFrom, holding the source leaf's own item references index by
		 * index; a later sealed copyFrom taken from this leaf reads it back, and reset clears it.
		 */
		Item[] savedChildren;
		
		LeafNode() {
			super();
		}
		
		@Override
		void returnToPool() {
			setNextFree(leafPool);
			leafPool = this;
		}
		
		@Override
		public Copyable newInstance(EvalContext copyinfo)
		{
			throw new UnsupportedOperationException();
		}
		
		@Override
		LeafNode asLeaf() {
			return this;
		}
		
		@Override
		public void copy(CellSink value, EvalContext copyinfo)
		{
			throw new UnsupportedOperationException();
		}
		
		void copyFrom(CellSink value, EvalContext ctx) 
		{
			LeafNode source = (LeafNode)value;
			copyFrom((Rectangle2)source);
			count = source.count;
			// Sealed contexts reuse the item recorded at the same index in the source's
			// savedChildren, copying state into it unless it is the very same object; frozen
			// contexts clone without onAttach; otherwise the clone is attached to this tree.
			for (int i = 0; i < count; i++) {
				Item item = source.children[i];
				if (ctx.isSealed()) {
					Item copied = source.savedChildren[i];
					if (copied != item) {
						copied.copy(item, ctx);
					}
					children[i] = copied;
				} else if (ctx.isFrozen()) {
					children[i] = cloneItem(item, ctx);
				} else {
					(children[i] = cloneItem(item, ctx)).onAttach(RTree.this);
				}
			}
			// After a frozen copy this leaf remembers the source's original items, so a later
			// sealed copy from it can put those objects back.
			if (ctx.isFrozen()) {
				savedChildren = new Item[children.length];
				System.arraycopy(source.children, 0, savedChildren, 0, count);
			}
		}

		/**
		 * Shallow copy used by mergeFrom: the source leaf's item references are shared, with no
		 * cloning and no onAttach call.
		 */
		public void copyFromNode(Node2 src, EvalContext ctx) {
			LeafNode source = (LeafNode)src;
			copyFrom((Rectangle2)source);
			count = source.count;
			System.arraycopy(source.children, 0, children, 0, count);
		}

		@Override
		public void clearRecursive(boolean clear) {
			// With clear set, each item is detached from this tree first; clearTree(false), as
			// called by mergeFrom, skips this so items shared with another tree keep their
			// attachment.
			if (clear) {
				for (int i = 0; i < count; i++) {
					children[i].onDetach(RTree.this);
				}
			} 
			reset();
		}

		public void reset() {
			super.reset();
			savedChildren = null;
		}

		@Override
		LeafNode findLeafContaining(Item item) {
			// Matches by reference identity, so an equal but distinct item is not found.
			for (int i = 0; i < count; i++) {
				if (children[i] == item) {
					return this;
				}
			}
			return null;
		}

		@Override
		Node2 chooseSubtree(Item item, int level) {
			return this;
		}

		@Override
		public void addChild(Item item) {
			children[count++] = item;
			// onAttach is skipped while a split (pendingInserts) or a condense (pendingCondense)
			// is running, since the item is then only moving between leaves of the same tree.
			if ((pendingInserts | pendingCondense) == 0) {
				item.onAttach(RTree.this);
			}
			// An empty node still holds the all-Long.MIN_VALUE sentinel, so the first child copies
			// its bounds in and later children only widen them.
			if (hasNoBounds()) {
				item.visitWith(this);
			} else {
				item.addTo(this);
			}
		}

		@Override
		Node2 splitOff() {
			// The new sibling leaf gets the same parent; propagateUp adds it to that parent
			// afterwards.
			return redistributeWith(newLeaf(getParent()));
		}

		@Override
		void removeEntry(Item item) {
			// onDetach runs before the search, so callers must already know the item is in this
			// leaf, as remove does through findLeafContaining.
			item.onDetach(RTree.this);
			super.removeEntry(item);
		}

		@Override
		public Item.Tag tag() {
			return leafTag;
		}
		
	}
	
	/**
	 * Inner node and base of LeafNode; it is itself an Item so it can sit in a parent's children
	 * array and take part in the same area calculations as stored items.
	 */
	public class Node2 extends Rectangle2 implements Item {
    	/**
    	 * Holds the parent while the node is in the tree and the next free node while it is
    	 * pooled, so reset (which clears the parent) must come before returnToPool.
    	 */
    	private Node2 link;
        /**
         * Sized minEntries + 1 by initLevel, one slot past the split threshold, so the entry that
         * triggers a split fits before the split runs.
         */
        Item[] children;
        int count;
        
        void returnToPool() {
			setNextFree(RTree.this.nodePool);
			RTree.this.nodePool = this;
		}

		public Copyable newInstance(EvalContext copyinfo)
		{
			throw new UnsupportedOperationException();
		}

		Node2 getParent()
        {
            return link;
        }

        void setParent(Node2 parent)
        {
            link = parent;
        }
        
        Node2 getNextFree()
        {
            return link;
        }

        void setNextFree(Node2 next)
        {
            link = next;
        }
        
        LeafNode asLeaf() {
            return null;
        }
        
        /**
         * Reuses the pooled children array when it already has more than level slots; with the
         * default minEntries of 20 every node gets 21 slots.
         */
        void initLevel(Node2 parent, int level)
        {
            setParent(parent);
            if (children == null || children.length <= level)
            {
                children = new Item[level + 1];
            }
            count = 0;
            resetBounds();
        }
        
        public void copy(CellSink value, EvalContext copyinfo)
        {
            throw new UnsupportedOperationException();
        }
    	
        void copyFrom(CellSink value, EvalContext ctx) 
        {
			Node2 source = (Node2)value;
			copyFrom((Rectangle2)source);
			count = source.count;
			for (int i = 0; i < count; i++) {
				Node2 child = source.children[i].asNode();
				// Rebuilds the subtree with freshly allocated nodes of the same kind, parented to
				// this node, so the copy shares no node objects with the source.
				Node2 created = child.asLeaf() != null ? newLeaf(this) : newNode(this);
				created.copyFrom((CellSink)child, ctx);
				children[i] = (Item)created;
			}
		}

        /**
         * Same structural rebuild as copyFrom, except that the leaves use LeafNode.copyFromNode
         * and so share item references instead of cloning them.
         */
        void copyFromNode(Node2 src, EvalContext ctx) 
        {
			Node2 source = src;
			copyFrom((Rectangle2)source);
			count = source.count;
			for (int i = 0; i < count; i++) {
				Node2 child = source.children[i].asNode();
				Node2 created = child.asLeaf() != null ? newLeaf(this) : newNode(this);
				created.copyFromNode(child, ctx);
				children[i] = (Item)created;
			}
		}

		public void clearRecursive(boolean clear) 
        {
			// Each child subtree is emptied and pooled bottom-up before this node resets itself.
			for (int i = 0; i < count; i++) {
				Node2 child = children[i].asNode();
				child.clearRecursive(clear);
				child.returnToPool();
			}
			reset();
		}

        public void reset() 
        {
            Arrays.fill(children, null);
            count = 0;
            setParent(null);
            resetBounds();
        }

		/**
		 * Empty bounds are the all-Long.MIN_VALUE sentinel written by resetBounds; a rectangle
		 * that really had those four coordinates would also read as empty.
		 */
		public boolean hasNoBounds() 
		{
			return left == Long.MIN_VALUE && top == Long.MIN_VALUE && right == Long.MIN_VALUE && bottom == Long.MIN_VALUE;
		}

        public void resetBounds()
        {
        	setBounds(Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE);
        }

        /**
         * Descends only into children whose bounds, per item.containsRect, contain the item, and
         * returns the first leaf holding that same reference.
         */
        LeafNode findLeafContaining(Item item) 
        {
            for (int i = 0; i < count; i++)
            {
                Node2 child = children[i].asNode();
                if (item.containsRect(child)) {
                	LeafNode found = child.findLeafContaining(item);
                	if (found != null) {
                		return found;
                	}
                }
            }
            return null;
        }
        
        /**
         * level counts how many more levels to descend, and at zero this node is the target.
         * Otherwise the child with the smallest computed growth (its union area with the item
         * minus the item's area) is picked, and the search recurses with one level less.
         */
        Node2 chooseSubtree(Item item, int level) 
        {
        	if (level-- == 0) {
        		return this;
        	}
			Node2 best = children[0].asNode();
            long bestArea = item.area();
            long bestGrowth = item.unionAreaRect(best) - bestArea;
            for (int i = 1; i < count; i++)
            {
                Node2 candidate = children[i].asNode();
                long candidateArea = item.area();
                long candidateGrowth = item.unionAreaRect(candidate) - candidateArea; 
                if (candidateGrowth < bestGrowth || ((candidateGrowth == bestGrowth) && (candidateArea < bestArea)))
                {
                    bestGrowth = candidateGrowth;
                	bestArea = candidateArea;
                    best = candidate;
                }
            }
            return best.chooseSubtree(item, level);
        }
        
        LeafNode chooseLeaf(Item item) {
        	return chooseSubtree(item, Integer.MAX_VALUE).asLeaf();
        }
        
        /**
         * Inner children are always nodes, so asNode().setParent links the child back; bounds
         * start from the first child and then widen, as in LeafNode.addChild.
         */
        public void addChild(Item item)
        {
            children[count++] = item;
            if (hasNoBounds()) {
            	item.visitWith(this);
            } else {
            	item.addTo(this);
            }
            item.asNode().setParent(this);
        }
        
        /**
         * A node splits once count exceeds minEntries, e.g. on the 21st entry with the default of
         * 20. propagateUp then widens the ancestor bounds and places any sibling, and a split left
         * over at the top becomes a new root.
         */
        void insertEntry(Item item) {
        	Node2 split = null;
			addChild(item);
			if (count > minEntries) {
				split = splitOff();
			}
			split = propagateUp(split);
			if (split != null) {
				splitRoot(split);
			}        	
        }
        
        Node2 splitOff() {
        	return redistributeWith(newNode(getParent()));
        }

		Node2 redistributeWith(Node2 other) {
			// Raised around the split so that entries moved between leaves are not attached again.
			pendingInserts++;
			Node2 result = splitWith(other);
			pendingInserts--;
			return result;
		}
        
        /*
         * Splits the entries of this node between this node and the given one:
         * two seeds are picked first, then each remaining entry goes to the node
         * whose area it enlarges less, strongest preference first.
         */
        Node2 splitWith(Node2 other) {
        	// The old entries move to a side array and both nodes rebuild from empty, so this
        	// node's bounds restart from the sentinel.
        	resetBounds();
        	Item[] old = children;
			children = new Item[old.length];
			int remaining = count;
			count = 0;
			pickSeeds(old, other);
			remaining -= 2;
			while (remaining > 0) {
				// If one node needs every remaining entry to reach maxEntries, it takes all of
				// them; e.g. with maxEntries 4, a node holding 1 entry with 3 left takes all 3.
				if (count + remaining == maxEntries) {
					addAll(old);
					break;
				}
				if (other.count + remaining == maxEntries) {
					other.addAll(old);
					break;
				}
				long thisArea = getArea();
				long otherArea = other.getArea();
				long maxDifference = -1;
				Item nextEntry = null;
				long preferThis = -1;
				long preferOther = -1;
				int entryIndex = -1;
				// Finds the entry whose enlargement of the two nodes differs most, i.e. the
				// strongest preference; e.g. enlargements of 5 here and 12 there give a difference
				// of 7.
				for (int i = 0; i < old.length; i++) {
					Item entry = old[i];
					if (entry == null)
						continue;
					long ourArea = entry.unionAreaRect(this) - thisArea;
					long theirArea = entry.unionAreaRect(other) - otherArea;
					long difference = Math.abs(theirArea - ourArea);
					if (difference > maxDifference) {
						maxDifference = difference;
						nextEntry = entry;
						preferThis = ourArea;
						preferOther = theirArea;
						entryIndex = i;
					}
				}

				// The entry goes to the node it enlarges less, then on a tie to the node with
				// smaller area, then to the one with fewer entries; any ties left go to other.
				if (preferThis != preferOther ? preferThis < preferOther : 
					thisArea != otherArea ? (thisArea < otherArea) : count < other.count) 
				{
					addChild(nextEntry);
				} else {
					other.addChild(nextEntry);
				}
				// Clearing the slot keeps the entry out of later scans and out of addAll.
				old[entryIndex] = null;
				remaining--;
			}
			return other;
		}
        
        // Picks the pair of entries that would waste the most area if grouped together.
        void pickSeeds(Item[] items, Node2 other) {
			int seedIndex1 = -1;
			int seedIndex2 = -1;
			Item seed1 = null;
			Item seed2 = null;
			long worstWaste = -1;
			for (int i = 0; i < items.length; i++) {
				Item first = items[i];
				if (first == null) {
					continue;
				}
				long area = first.area();
				for (int j = i + 1; j < items.length; j++) {
					Item second = items[j];
					if (second == null) {
						continue;
					}
					// Waste is the bounding-box area the pair would leave unused; e.g. 2x2 boxes
					// at x 0 and x 4 give 12 - 4 - 4 + 0 = 4.
					long waste = first.unionAreaWith(second) - area - second.area()
							+ first.overlapArea(second);
					if (waste > worstWaste) {
						worstWaste = waste;
						seedIndex1 = i;
						seedIndex2 = j;
						seed1 = first;
						seed2 = second;
					}
				}
			}
			
			addChild(seed1);
			other.addChild(seed2);
			items[seedIndex1] = null;
			items[seedIndex2] = null;
		}
        
		void addAll(Item[] items) {
			for (int i = 0; i < items.length; i++) {
				Item item = items[i];
				if (item != null) {
					addChild(item);
				}
			}
		}
        
		/*
         * Walk up the tree, updating the parent and seeing if a split is needed
         * here.
         */
        Node2 propagateUp(Node2 split) {
			// Each level includes this node's bounds into its parent, then adds any split sibling
			// there and may split the parent in turn; at the root, the split still pending is
			// returned for splitRoot.
			Node2 parent = getParent();
			if (parent == null) {
				return split; // at the root
			} 
			addTo(parent);
			Node2 splitParent = null;
			if (split != null) {
				parent.addChild(split);
				if (parent.count > minEntries) {
					splitParent = parent.splitOff();
				}
			}
			return parent.propagateUp(splitParent);
		}
        
		/**
		 * Only the first identical reference is removed, and later slots shift left; a missing
		 * item leaves the node unchanged.
		 */
		void removeEntry(Item item) {
			for (int i = 0; i < count; i++) {
				if (children[i] == item) {
					System.arraycopy(children, i + 1, children, i, children.length - i - 1);
					count--;
					break;
				}
			}
		}        

        /*
         * Removes this node from its parent when it is underfull, otherwise
         * recomputes its bounds; then propagates the change upward and
         * reinserts the entries of a removed node.
         */
        public void condense() {
        	// pendingCondense stays raised through the whole condense, reinsertion included, so
        	// moved items are not attached again.
        	pendingCondense++;
        	condenseTree();
        	pendingCondense--;
        }
        
        public void condenseTree() {
            Node2 parent = getParent();
            boolean eliminated = false;
            // A node with fewer than maxEntries entries is removed from a parent that has other
            // children; e.g. with maxEntries 4, a leaf left with 3 items is dropped and its 3
            // items are reinserted.
            if (parent != null && count < maxEntries && parent.count > 1) {
            	eliminated = true;
            	parent.removeEntry(this);
            } else if (count > 0) {
            	children[0].visitWith(this);
            	for (int i = 1; i < count; i++) {
            		children[i].addTo(this);
                }
            } else {
            	resetBounds();
            }
            if (parent != null) {
            	// depth counts this node's ancestors, so chooseSubtree from the root reaches a
            	// node at the removed node's level; e.g. a leaf under the root and one inner node
            	// gives depth 2.
            	int depth = 0; 
            	for (Node2 p = parent; p != null; p = p.getParent()) {
            		depth++;
            	}
				// Ancestors are condensed before reinsertion, so entries go into a tree whose
				// bounds already reflect the removal.
				parent.condense();
				if (eliminated) {
					for (int i = 0; i < count; i++) {
						Item item = children[i];
						root.chooseSubtree(item, depth).insertEntry(item);
					}
					reset();
					returnToPool();
				}
			}
        }

		/**
		 * Inner nodes need no tree callbacks; only items held in leaves are attached or detached.
		 */
		public void onAttach(RTree tree) 
		{
			// DO NOTHING
		}

		public void onDetach(RTree tree) 
		{
			// DO NOTHING
		}

		public Node2 asNode() 
		{
			return this;
		}

		public Item.Tag tag() 
		{
			return nodeTag;
		}
		
		public long unionAreaWith(Item item) 
		{
			return unionAreaRect((Rectangle2)item);
		}

		@Override
		public long overlapArea(Item item) 
		{
			Rectangle2 other = (Rectangle2)item;
	        if (intersects2(other)) {
	        	// Intersection width times height, e.g. [0,4]x[0,4] with [2,6]x[1,3] gives
	        	// (4-2)*(3-1) = 4; rectangles that do not intersect give 0.
	        	return (((this.right >= other.right) ? other.right : this.right) - ((this.left <= other.left) ? other.left : this.left)) *
	        		(((this.bottom >= other.bottom) ? other.bottom : this.bottom) - ((this.top <= other.top) ? other.top : this.top));
	        }
	        return 0;
		}

		public long area() 
		{
			return getArea();
		}

		public void visitWith(Rectangle2 rect) 
		{
			rect.copyFrom(this);
		}

		public long unionAreaRect(Rectangle2 rect) 
		{
			// Area of the smallest rectangle covering both, e.g. [0,2]x[0,2] with [4,6]x[0,2]
			// gives 6*2 = 12.
			return (((this.right <= rect.right) ? rect.right : this.right) - ((this.left >= rect.left) ? rect.left : this.left)) *
	        		(((this.bottom <= rect.bottom) ? rect.bottom : this.bottom) - ((this.top >= rect.top) ? rect.top : this.top));
		}

		public void addTo(Rectangle2 rect) 
		{
			rect.include(this);
		}

		public boolean intersects(Rectangle2 rect) 
		{
			return intersects2(rect);
		}

		/**
		 * True when rect contains this node; findLeafContaining passes the child as rect, so it
		 * tests whether the child covers the item.
		 */
		public boolean containsRect(Rectangle2 rect) 
		{
			return (rect.contains(this));
		}
    }
    
    /**
     * Contract for anything held in a node: nodes implement it themselves, and stored items supply
     * the same geometry, so bounds and split costs can be computed over either.
     */
    public interface Item extends Copyable {
    	void onAttach(RTree tree);
    	void onDetach(RTree tree);
		Node2 asNode();
		Item.Tag tag();
		long unionAreaWith(Item other);
		long overlapArea(Item item);
		long area();
		void visitWith(Rectangle2 rect);
		long unionAreaRect(Rectangle2 rect);
		void addTo(Rectangle2 rect);
		boolean intersects(Rectangle2 rect);
		boolean containsRect(Rectangle2 rect);
		/**
		 * Cursors compare tags by reference, so each Tag instance is its own category.
		 */
		public class Tag extends TypeTag {
			
		}
    }
    
    /**
     * Iterates over a private tree built by mergeFrom, so its node structure is separate from the
     * source's while the items themselves are shared.
     */
    public static final class DetachedCursor extends Cursor2 {
    	/**
    	 * The field initializer runs before the constructor body, so the tree exists when
    	 * mergeFrom fills it.
    	 */
    	private RTree tree = new RTree();
    	
		@Override
		protected RTree owner() {
			return tree;
		}

		DetachedCursor(RTree source) {
			tree.mergeFrom(source, EvalContext.createDefault());			
		}
    }
    
    public static final class PooledCursor extends Cursor2 {
		private final RTree owner;
		PooledCursor nextFree;
		/**
		 * True between init and recycle; it stops repeated init calls, such as restart, from
		 * counting the same cursor as opened twice.
		 */
		boolean pooled = false;
		
		/**
		 * After this call the cursor sits on the free list and may be handed out by the next
		 * openCursor, so it must not be used again.
		 */
		public void recycle() {
    		current = null;
        	nextFree = owner().cursorPool;
        	owner().cursorPool = this;
        	owner().cursorClosed();
        	pooled = false;
        }
		
		@Override
		void init(Item.Tag tag, int mode, long left, long top, long right, long bottom, long lowLeft, long lowTop, long lowRight, long lowBottom)
        {
			super.init(tag, mode, left, top, right, bottom, lowLeft, lowTop, lowRight, lowBottom);
			if (!pooled) {
				owner().cursorOpened();
			}
			pooled = true;
		}
		
		@Override
		protected RTree owner() {
			return owner;
		}

		PooledCursor(RTree owner) {
			this.owner = owner;
		} 
    }
    
    /**
     * Lazy depth-first search: each advance resumes from indexStack and returns the next matching
     * leaf item, so no result list is ever built.
     */
    public abstract static class Cursor2 {
    	
    	boolean tagged;
    	/**
    	 * 0 matches everything, 1 matches items intersecting region, and 2 matches items inside
    	 * regionHigh that intersect region or regionLow.
    	 */
    	int mode;
    	Item.Tag tag;
    	Rectangle2 region = new Rectangle2();
    	Rectangle2 regionLow = new Rectangle2();
    	Rectangle2 regionHigh = new Rectangle2();
    	// position of the search at each tree level
    	int[] indexStack;
        Item current;
    	
        protected abstract RTree owner();
        
        void init(Item.Tag tag, int mode, long left, long top, long right, long bottom, long lowLeft, long lowTop, long lowRight, long lowBottom)
        {
        	this.current = null;
        	this.tag = tag;
        	this.tagged = tag != null;
            this.mode = mode;
            region.setBounds(left, top, right, bottom);
            regionLow.setBounds(lowLeft, lowTop, lowRight, lowBottom);
            if (mode == 2) {
            	// overlapping mode: the high region covers both regions
            	regionHigh.copyFrom(regionLow);
            	regionHigh.include(region);
            }

            // indexStack grows in steps of 4 until it covers the tree height, e.g. from 4 slots to
            // 8 for height 5, and it never shrinks.
            int capacity = indexStack != null ? indexStack.length : 0;
			if (capacity < owner().height) {
				do {
					capacity += 4;
				} while (capacity < owner().height);
				indexStack = new int[capacity];
			}
			Arrays.fill(indexStack, 0);
            // Inner levels start at 0 because their loop reads before incrementing, while the leaf
            // level, always at depth height - 1, starts at -1 because its loop increments first.
            indexStack[owner().height - 1] = -1;
        }
        
        public Item current() {
            return current;
        }

        public Item advance() {
            // Starts from the root each time; the saved indices make the walk resume right after
            // the previous result.
            return current = findNext(owner().root, 0);
        }
		
        public boolean hasNext() {
            // hasNext itself advances, so each call consumes one item; read it with next() once
            // per successful hasNext.
            return advance() != null;
        }

        /** The item hasNext() moved to. */
        public Item next() {
            return current;
        }
        
        public void restart() {
        	// Reinitializes with the stored tag, mode and regions, which resets indexStack to the
        	// start of the walk.
        	init(tag, mode, region.left, region.top, region.right, region.bottom, regionLow.left, regionLow.top, regionLow.right, regionLow.bottom);
        }
        
        Item findNext(Node2 node, int depth)
        {
        	// An empty tree is caught up front because the inner-node loop reads a child before
        	// checking the count.
        	if (owner().size == 0) {
        		return null;
        	}
        	
            int idx = indexStack[depth];
            Item item;
            boolean matches;
            // Tags filter only at the leaf level; inner nodes are tested against the regions
            // alone.
            if (node.asLeaf() == null) {
	          	Object unusedRef = null;
	          	// inner node: resume at the saved child, which continues its own search
	            do {
	            	item = node.children[idx];
	            	matches = true;
	                switch (mode) {
		        		case 1: // intersections
		        			matches &= item.intersects(region); 
		        			break;
		        		case 2: // overlapping
		        			matches &= item.intersects(regionHigh) && (item.intersects(region) || item.intersects(regionLow));
		        			break;
	                }
	            	// The index is saved only when a result came from this child, so the next call
	            	// re-enters the same subtree.
	            	if (matches && (item = findNext(item.asNode(), depth + 1)) != null) {
	            		indexStack[depth] = idx;
	                    return item;
	                }
	                idx++;
	            } while (idx < node.count);
	            // Resetting to 0 lets a later visit to this depth under another parent start at
	            // its first child.
	            indexStack[depth] = 0;
		        return null;	
            }
        	
            // The pre-increment moves past the item returned last time, and from the initial -1 it
            // starts at 0.
            while (++idx < node.count) {
            	item = node.children[idx];
            	matches = !tagged || item.tag() == tag;
            	if (matches) { 
            		switch (mode) {
            			case 1: // intersections
            				matches = item.intersects(region); 
            				break;
            			case 2: // overlapping
            				matches = item.intersects(regionHigh) && (item.intersects(region) || item.intersects(regionLow));
            				break;
            		}
            		if (matches) {
            		    indexStack[depth] = idx;
            			return item;
                    }
                }
            }
            
            // -1 makes the next leaf visited at this depth start from its first item.
            indexStack[depth] = -1;
	        return null;
        }
        
    }
    
    static final Item.Tag nodeTag;
    static final Item.Tag leafTag;
    
    static 
    {
    	nodeTag = new Item.Tag();
    	leafTag = new Item.Tag();
    }
    
    public void clear()
    {
        clearTree(true);
    }

    /**
     * Empties every node into the pools and starts over with a single empty leaf root; clear
     * decides whether stored items get onDetach.
     */
    public void clearTree(boolean clear)
    {
        root.clearRecursive(clear);
        root.returnToPool();
        root = newLeaf(null);
        height = 1;
        size = 0;
    }
	
	public void copyInto(CellSink value, EvalContext ctx)
    {
        throw new UnsupportedOperationException();
	}

	public void copy(CellSink value, EvalContext copyinfo)
    {
        throw new UnsupportedOperationException();
	}

	/**
	 * Deep copy: the current items are detached unless the context is shared, then the source is
	 * rebuilt node by node, with items cloned or reused as in LeafNode.copyFrom.
	 */
	public void assignFrom(CellSink value, EvalContext ctx) 
	{
		RTree other = (RTree)value;
		sharedCopy = ctx != null && ctx.isFrozen();
		copied = false;
		clearTree(!ctx.isShared());
		this.maxEntries = other.maxEntries;
		this.minEntries = other.minEntries;
		height = other.height;
		size = other.size;
		
		// clearTree left a fresh leaf root; it is pooled again so the new root can match the kind
		// of the source root.
		root.returnToPool();
		root = other.root.asLeaf() != null ? newLeaf(null) : newNode(null);
		root.copyFrom((CellSink)other.root, ctx);
	}

	/**
	 * Structural copy that shares the source's items: nothing is detached first, and the leaves
	 * copy item references through copyFromNode.
	 */
	public void mergeFrom(CellSink value, EvalContext ctx) 
	{
		RTree other = (RTree)value;
		sharedCopy = ctx != null && ctx.isFrozen();
		copied = false;
		clearTree(false);
		this.maxEntries = other.maxEntries;
		this.minEntries = other.minEntries;
		height = other.height;
		size = other.size;
		
		root.returnToPool();
		root = other.root.asLeaf() != null ? newLeaf(null) : newNode(null);
		root.copyFromNode(other.root, ctx);
	}

	public int size() {
        return size;
    }
    
	protected Item cloneItem(Item item, EvalContext ctx) {
		return (Item) item.clone(ctx);
	}
	
	
	/**
	 * Nesting counters; while either one is nonzero, LeafNode.addChild skips onAttach.
	 */
	short pendingInserts = 0;
	short pendingCondense = 0;
    /* RTree parameters. */
    int maxEntries;
    /**
     * As the code uses them, minEntries is the split threshold (a node splits when its count
     * exceeds it) and maxEntries is the fill level used by splitWith and condenseTree; the
     * defaults are 4 and 20.
     */
    int minEntries;
    Node2 root;
    int height;
    int size;
    
    int openCursors = 0;
	private boolean sharedCopy = false;
	private boolean copied = false;
    PooledCursor cursorPool;
    
    Node2 nodePool;
    LeafNode leafPool;
    
    public RTree()
    {
        this(4, 20);
    }
    
    public RTree(int maxEntries, int minEntries) 
    {
        this.maxEntries = maxEntries;
        this.minEntries = minEntries;
        initRoot();
    }
    
    protected RTree(RTree source, EvalContext ctx) 
    {
    	super(source, ctx);
        // Starts with an empty leaf root; the contents are filled in afterwards, as createDetached
        // does with assignFrom.
        initRoot();
        copied = true;
        sharedCopy = ctx != null && ctx.isFrozen();
    }
    
    private void initRoot() 
    {
		root = newLeaf(null);
        height = 1;
        size = 0;
	}

    public Copyable newInstance(EvalContext copyinfo)
	{
		return new RTree(this, copyinfo);
	}
	
    public final Copyable newCopy(EvalContext ctx)
    {
        RTree copy = (RTree)newInstance(ctx);
        copy.copyInto(this, ctx);
        return (Copyable)copy;
    }

    public CellSink createDetached(EvalContext ctx)
    {
        RTree copy = (RTree)newInstance(ctx);
        copy.assignFrom(this, ctx);
        return (CellSink)copy;
    }

	void cursorOpened()
    {
        synchronized (this)
        {
            this.openCursors++;
        }
    }

    void cursorClosed() 
    {
    	synchronized (this) 
    	{
            this.openCursors--;
        }
    }
    
    /**
     * Returns the first item in tree order that intersects the rectangle, or null; the cursor is
     * recycled before returning.
     */
    public Item findFirst(long x1, long y1, long x2, long y2, Item.Tag tag)
    {
        PooledCursor cursor = openCursor(tag, x1, y1, x2, y2);
        Item found = cursor.advance();
        cursor.recycle();
        return found;
    }
    
    public void insert(Item item)
    {
		root.chooseLeaf(item).insertEntry(item);
        size++;
    }
    
    /**
     * The new root's only two children are the old root and its split sibling, which adds one
     * level.
     */
    void splitRoot(Node2 sibling) {
		Node2 oldRoot = root;
		root = newNode(null);
		root.addChild(oldRoot);
		root.addChild(sibling);
		height++;
	}
    
	/**
	 * A missing item changes nothing, size included.
	 */
	public void remove(Item item)
    {
		LeafNode leaf = root.findLeafContaining(item);
		if (leaf != null) {
			leaf.removeEntry(item);
			leaf.condense();
			shrink();
            size--;
		}
    }
	
	Node2 newNode(Node2 parent) {
		Node2 node;
		if (nodePool == null) {
			node = new Node2();
		} else {
			node = nodePool;
			// The free-list link is cleared before initLevel stores the parent in the same field.
			nodePool = node.getNextFree();
			node.setNextFree(null);
		}
		node.initLevel(parent, minEntries);
		return node;
	}

	LeafNode newLeaf(Node2 parent) {
		LeafNode leaf;
		if (leafPool == null) {
			leaf = new LeafNode();
		} else {
			leaf = leafPool;
			Node2 next = leaf.getNextFree();
			// Only leaves are ever pushed onto leafPool, so next is a LeafNode or null.
			leafPool = (next != null) ? next.asLeaf() : null;
			leaf.setNextFree(null);
		}
		leaf.initLevel(parent, minEntries);
		return leaf;
	}

	public void shrink()
    {
        // An inner root with a single child is replaced by that child, which lowers the height by
        // one; a leaf root stays even when it is empty.
        if ((root.count == 1) && (root.asLeaf() == null)) {
            Node2 oldRoot = root;
            root = root.children[0].asNode();
            root.setParent(null);
            height--;
            oldRoot.reset();
            oldRoot.returnToPool();
        }
    }
    
    public PooledCursor openCursor()
    {
        return openCursor((Item.Tag)null);
    }
    
    public PooledCursor openCursor(Item.Tag tag)
    {
        Object unused = null;
        PooledCursor cursor;
        if (cursorPool == null) {
        	cursor = new PooledCursor(this);
        } else {
        	cursor = cursorPool;
        	cursorPool = cursor.nextFree;
        }
        // In mode 0 the zero regions are ignored, so only the tag filters.
        cursor.init(tag, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        return cursor;
    }

	public PooledCursor openCursor(Item.Tag tag, long left, long top, long right, long bottom)
    {
        Object unused = null;
        PooledCursor cursor;
        if (cursorPool == null) {
        	cursor = new PooledCursor(this);
        } else {
        	cursor = cursorPool;
        	cursorPool = cursor.nextFree;
        }
        cursor.init(tag, 1, left, top, right, bottom, left, top, right, bottom);
        return cursor;
    }
    
    public PooledCursor openCursor(Item.Tag tag, long left, long top, long right, long bottom, long lowLeft, long lowTop, long lowRight, long lowBottom)
    {
        Object unused = null;
        PooledCursor cursor;
        if (cursorPool == null) {
        	cursor = new PooledCursor(this);
        } else {
        	cursor = cursorPool;
        	cursorPool = cursor.nextFree;
        }
        cursor.init(tag, 2, left, top, right, bottom, lowLeft, lowTop, lowRight, lowBottom);
        return cursor;
    }

    public DetachedCursor openDetachedCursor(Item.Tag tag, long left, long top, long right, long bottom)
    {
        // Not pooled and not counted in openCursors; the copy is made here, so later changes to
        // this tree's nodes do not reach the cursor.
        DetachedCursor cursor = new DetachedCursor(this);
        cursor.init(tag, 1, left, top, right, bottom, left, top, right, bottom);
        return cursor;
    }
}
