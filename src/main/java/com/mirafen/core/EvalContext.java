package com.mirafen.core;

import java.util.Arrays;

public class EvalContext
{
    /**
     * Free list of released contexts, linked through next. It is unsynchronized; each thread gets
     * its own through the ThreadLocal pool.
     */
    protected static class ContextPool
    {
        public EvalContext acquire()
        {
            if (head == null) return null;
            
            EvalContext context = head;
            head = context.next;

            // Unlinks the context so it holds no reference into the pool.
            context.next = null;
            
            return context;
        }
        
        public void release(EvalContext context)
        {
            context.next = head;
            head = context;
        }

        private EvalContext head;
    }


	/**
	 * Hands out long keys for registered owners, with the tag in the high 32 bits and the slot
	 * index in the low 32. For example, tag 1 << 32 and slot 5 give key 4294967301.
	 */
	private static final class IdentityMap
	{
		long register(Owner patriarch, Owner child)
		{
            // An owner registered under itself gets 0L and takes no slot.
            if (patriarch == child)
            {
	            return 0L;
	        }
		    
			// When full, capacity doubles, for example from 32 to 64.
			if (size == items.length)
			{
				Owner values[] = new Owner[items.length * 2];
			    System.arraycopy(items, 0, values, 0, items.length);
				items = values;
			}
			
			items[size] = child;
			
			// The key carries the current tag in the high 32 bits and the slot index in the low bits.
			return tag | size++;
		}
		
		Owner lookup(long key, Owner alternate)
		{
			return isCurrent(key) ? items[(int)key] : alternate;
		}

		/**
		 * Owners registered from here on get a fresh tag. reset() drops them and restores size, so
		 * keys issued before mark() stay valid.
		 */
		void mark()
		{
			markPos = size;
			tag = markedTag = nextTag();
		}

		void reset()
		{
			Arrays.fill(items, markPos, size, null);
			
			size = markPos;
			markPos = Integer.MAX_VALUE;
			tag = baseTag;
		}
		
		boolean isCurrent(long key)
		{
			// Slots below markPos must carry baseTag, the rest markedTag. Before mark() and after
			// reset(), markPos is Integer.MAX_VALUE, so every key is checked against baseTag.
			return ((key & INDEX_LESS_MASK) == ((int)key < markPos ? baseTag : markedTag));
		}

		void clear()
		{
		    if (size > 0)
		    {
				Arrays.fill(items, null);
				markPos = Integer.MAX_VALUE;
				// A new base tag makes every key issued so far stale.
				tag = baseTag = nextTag();
				size = 0;
		    }
		}

		/**
		 * Synchronized because the tag counter is shared by all contexts on all threads.
		 */
		private static synchronized long nextTag()
		{
			return (long)(nextTagBase++) << 32;
		}

		private static final long INDEX_LESS_MASK = ~0xFFFFFFFFL;

	    private static int nextTagBase = 1;
	    
        private Owner[] items = new Owner[32];

		private int size = 0;
		private int markPos = Integer.MAX_VALUE;
		private long markedTag = 0L;
		private long baseTag = nextTag();
		private long tag = baseTag;
	}
	
	private static final class IdCounter
	{
		int getId()
		{
			return id;
		}
		
		void renew()
		{
		    id = allocate();
        }
		
		private static synchronized int allocate()
		{
			return nextId++;
		}
		
        private static int nextId = 1;
		
		private int id = allocate();
	}
	
	/**
	 * Slot indices come from one process-wide counter, so a new array is sized to the indices
	 * handed out so far plus 8.
	 */
	private static final class ObjectSlots
	{
	    static synchronized int nextIndex()
	    {
	        return count++;
	    }
	    
	    void clearSlots()
	    {
	        Arrays.fill(slots, null);
	    }
	    
	    void put(int index, Owner child)
	    {
	        if (index >= slots.length)
	        {
				// Grows to index + 8; for example, index 40 gives length 48.
				Owner values[] = new Owner[index + 8];
			    System.arraycopy(slots, 0, values, 0, slots.length);
				slots = values;
	        }
	        
	        slots[index] = child;
	    }
	    
	    private Owner[] slots = new Owner[ObjectSlots.count + 8];
	    
	    private static int count = 0;
	}
	
	
	public EvalContext()
	{
		this(null, null);
	}

	
	public EvalContext(Object payload)
	{
		this(payload, null);
	}


	public EvalContext(EvalContext node)
	{
		this(null, node);
	}


	protected EvalContext(Object payload, EvalContext node)
	{
		// With a node, the new context shares that node's identity map, slots and id counter. A
		// null payload falls back to the node's.
		this((node != null ? node.objects : new IdentityMap()), 
            (node != null ? node.slots : new ObjectSlots()), 
            (node != null ? node.ids : new IdCounter()), 
		    (payload != null ? payload : (node != null ? node.payload : null)));
		if (node != null)
		{
		    node.sharesState = true;
		    sharesState = true;
		}
	}


	private EvalContext(IdentityMap objects, ObjectSlots slots, IdCounter ids,
            Object payload) 
	{
		this.objects = objects;
		this.slots = slots;
		this.ids = ids;

		this.payload = payload;
	}
	

	public int getId() 
	{
		return ids.getId();
	}


	/**
	 * @return the payload
	 */
	public Object getPayload() 
	{
		return payload;
	}


	public boolean isFrozen()
	{
		// To be overwritten by subclasses.
		return false;
	}
	
	
	public boolean isSealed()
	{
	    return false;
	}

	
	public final boolean isShared()
	{
	    return (isFrozen() || isSealed());
	}


	/**
	 * A copy-mode context makes the shared merge policies share the first operand (or copy it
	 * deeply) instead of taking the second.
	 */
	public boolean isCopyMode()
	{
		return copyMode;
	}


	public void setCopyMode(boolean copyMode)
	{
		this.copyMode = copyMode;
	}


	/**
	 * While recording, array copies remember their source elements so that a later copy under a
	 * replaying context can fill the same objects again.
	 */
	public boolean isRecording()
	{
		return recording;
	}


	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}


	public boolean isReplaying()
	{
		return replaying;
	}


	public void setReplaying(boolean replaying)
	{
		this.replaying = replaying;
	}


	/** Whether a copy carries listener registrations over along with the state. */
	public boolean includesListeners()
	{
		return withListeners;
	}


	public void setIncludesListeners(boolean withListeners)
	{
		this.withListeners = withListeners;
	}
	
	
	public long register(Owner patriarch, Owner child)
	{
		return objects.register(patriarch, child);
	}
	

	public void reset()
	{
		// This state may be shared, so resetting a derived context also clears the contexts it was
		// built from, and the reverse.
		objects.clear();
		slots.clearSlots();
		ids.renew();
	}
	
	/** A new context with every copy option off (not taken from the pool). */
	public static EvalContext createDefault()
	{
		return new EvalContext();
	}

	public static EvalContext acquire()
	{
	    // An empty pool yields a new context.
	    EvalContext context = ((ContextPool)pool.get()).acquire();
	    return (context != null) ? context : new EvalContext();
	}
	
	public void release()
	{
		reset();
		// A pooled context starts again with every copy option off.
		copyMode = recording = replaying = withListeners = false;

		// Only plain EvalContext instances that share no state with another context go back to the
		// pool; others are reset but not reused. The caller must stop using a released context,
		// since acquire() on this thread may hand it out again.
		if (getClass() == EvalContext.class && !sharesState)
		    ((ContextPool)pool.get()).release(this);
	}


	public static synchronized int allocateIndex()
	{
	    // Returns an index unique across the process, for use with putSlot.
	    return ObjectSlots.nextIndex();
	}

	
	public void putSlot(int index, Owner child)
	{
	    slots.put(index, child); 
	}

	
	public Owner lookup(long key, Owner alternate)
	{
	    return objects.lookup(key, alternate);
	}

	
	public boolean isCurrent(long key)
	{
	    return objects.isCurrent(key);
	}

	
	public void mark()
	{
	    objects.mark();
	}

	
	public void rollback()
	{
	    objects.reset();
	}

	
	private EvalContext next;

	private boolean sharesState;


	private boolean copyMode;

	private boolean recording;

	private boolean replaying;

	private boolean withListeners;
	
	private final IdentityMap objects;
	
	
	private final ObjectSlots slots;
	
	
	private final IdCounter ids;
	
	
	private final Object payload;
	
	
	/** Per-thread pool of reusable contexts */
	private static ThreadLocal pool = new ThreadLocal()
	{
	    @Override
	    protected Object initialValue()
        {
	        return new ContextPool();
        }
	};
}
