/*
 * A hash set of Record objects kept in a fixed array of 1000 buckets held by NodeArray, each
 * bucket created only when first used. bucketIndex maps a record's long key to a bucket, and add,
 * contains and find scan that bucket for an equal key. Equal keys are normally enough, but once a
 * key outside the expected range has been seen, the overflow flag makes contains compare contents
 * and find compare type, size, flag and pivot items as well. The iterator walks buckets in index
 * order, and copying is unsupported.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.CellSink;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;

import java.util.Iterator;

public class RecordTable extends NodeArray 
{
      /**
       * Constructor.
       */
      public RecordTable()
      {
            // Record.Bucket.class is the element type handed to NodeArray; setItems below casts
            // the array it receives to Record.Bucket[].
            super(Record.Bucket.class);
            
            //allocate the buckets up front
            setSize(BUCKET_COUNT,true);            
      }

      /**
       * This operation is not supported.
       */
      @Override
      public final Copyable newInstance(EvalContext copyinfo) 
      {
            throw new UnsupportedOperationException();
      }

      /**
       * This operation is not supported.
       */
      @Override
      protected void copyFrom(CellSink rowSums, EvalContext ALCORRECT, boolean XXX) 
      {
            throw new UnsupportedOperationException();
      }

      /**
       * Keeps a typed reference to the bucket array.
       */
      @Override
      protected void setItems(Object[] THISSUCKS)
      {
            // The base class keeps its own reference; the typed field lets add, contains and find
            // index buckets without casts.
            super.setItems(THISSUCKS);    
            
            buckets = (Record.Bucket[])THISSUCKS;
      }
      
      /**
       * Fixed bucket count used as the modulus in bucketIndex; the table does not grow, so buckets
       * simply hold more records as it fills.
       */
      private static final int BUCKET_COUNT = 1000;

      private Record.Bucket[] buckets;
      
      // Set once a key outside the expected range was seen; from then on
      // records with equal keys are also compared by their contents.
      private boolean overflow;

      /**
       * Maps a key to its bucket.
       */      
      private int bucketIndex(long key)
      {
            // Keys below 0 or above 1e13 set overflow, which stays set until clear, so every later
            // lookup also compares contents. contains and find call this too, so a lookup alone
            // can set the flag.
            if(key < 0 || key > 10000000000000L/*1e13*/)
            {
                  overflow = true;
            }
            
            // The remainder keeps the key's sign, so it is negated for negative keys: key -1234
            // gives -234 and lands in bucket 234, while 5000000000123 lands in bucket 123.
            int ret = (int)(key % BUCKET_COUNT);
            
            if(ret >= 0) return ret;

            return -ret;
      }
      
      /**
       * Returns true if not already in the table.
       */
      public boolean add(Record r)
      {
            // Duplicates are rejected through contains, which under overflow also compares
            // contents, so two records with the same key but different items can then both be
            // stored.
            if(contains(r)) return false;
            
            int index = bucketIndex(r.getKey());
            
            if(buckets[index] == null)
            {
                  // Buckets are created lazily, so a slot stays null until a record maps to it.
                  buckets[index] = new Record.Bucket();
            }
            
            buckets[index].add((Object) r);

            return true;
      }

      /**
       * Clears all elements from the Record set.
       */
      @Override
      public void clear()
      {
            // Buckets are emptied rather than dropped, so later adds reuse them; overflow goes
            // back to false so key-only matching resumes.
            for(int i = size(); --i>=0;)
            {
                  Record.Bucket b = buckets[i];

                  if(b != null) b.clear();
            }
            
            overflow = false;
      }

      /**
       * Returns true if the Record is in the table. 
       */      
      public boolean contains(Record record)
      {
            int index = bucketIndex(record.getKey());
            
            Record.Bucket b = buckets[index];
            
            int i;
            
            if(b != null)
            {
                  // Scans the bucket from its last entry to its first; the first entry with an
                  // equal key that passes the check wins.
                  for(i=b.size(); --i>=0;)
                  {
                        if(record.getKey() == b.get(i).getKey())
                        {
                              if(!overflow || recordsEqual(record,b.get(i)))
                              {
                                    return true;
                              }
                        }
                  }
            }
            
            return false;
      }
      
      /**
       * Compares the contents of two records.
       */      
      private static boolean recordsEqual(Record a, Record b) 
      {
            if(a.getItemCount() == b.getItemCount() &&
               a.getType() == b.getType() && 
               a.getFlags() == b.getFlags())
            {
                  for(int i=0;i<a.getItemCount();i++)
                  {
                        DrawableItem a0 = a.getItem(i);
                        DrawableItem b0 = b.getItem(i);
                        
                        if(a0 != null)
                        {
                              if(b0 == null || a0.getIndex() != b0.getIndex())
                              {
                                    return false;
                              }
                        }
                        else
                        {
                              if(b0 != null)
                              {
                                    return false;
                              }
                        }
                  }
                  
                  return true;
            }
            else
            {
                  return false;
            }
      }

      /**
       * Looks up a record by its key. Once overflow is set, the item count,
       * type, flag and the pivot items of the source must match as well.
       */            
      public Record find(long key, int size, short type, boolean flagged, Record.Source source)
      {
            int index = bucketIndex(key);
            
            Record.Bucket b = buckets[index];
            
            int i;
            
            if(b != null)
            {
                  for(i=b.size(); --i>=0;)
                  {
                        Record ret = b.get(i);
                        
                        if(ret.getKey() == key)
                        {
                              if(overflow)
                              {
                                    // A candidate differing in size, type or flag is skipped, and
                                    // the scan goes on with the next one in the bucket.
                                    if(ret.getItemCount() != size || 
                                       ret.getType() != type || 
                                       flagged != ret.isFlagged())
                                    {
                                          continue;
                                    }
                                    
                                    int j;
                                    
                                    // Only positions where the source holds a PivotItem are
                                    // compared, and by identity; other positions match anything.
                                    // The loop reaching size means no mismatch was found.
                                    for(j=0;j<size;j++)
                                    {
                                          DrawableItem wanted = source.getItem(j);
                                          
                                          if(wanted instanceof PivotItem)
                                          {
                                                if(wanted != ret.getItem(j))
                                                {
                                                      break;
                                                }
                                          }
                                    }
                                    
                                    if(j >= size)
                                    {
                                          return ret;
                                    }
                              }
                              else
                              {
                                    return ret;
                              }
                        }
                  }
            }
            
            return null;            
      }
            
      /**
       * Returns an iterator over the members of the table.
       */
      @Override
      public Iterator iterator()
      {
            // Each call returns a new iterator positioned at the first record.
            return new RecordIterator();
      }
      
      /**
       * Walks the buckets in index order.
       */
      public class RecordIterator implements Iterator
      {
            /**
             * next is the record the following call returns and current the one last returned;
             * bucket and slot point at next.
             */
            private Record next = null, current = null;

            private int bucket = 0, slot = 0;

            /**
             * Looks only at slot 0 of each bucket, so a bucket whose get(0) yields null is passed
             * over; if none yields a record, next stays null and hasNext is false at once.
             */
            protected RecordIterator()
            {
                  //set next to the first record
                  for(bucket = 0; bucket < buckets.length; bucket ++)
                  {
                        if(buckets[bucket] != null)
                        {
                              next = buckets[bucket].get(slot); 
                              
                              if(next != null) break;
                        }
                  }
            }

            /**
             * Callers must check hasNext first. The end of a bucket is detected by get returning
             * null at the next slot, after which the search moves on to the next bucket from slot
             * 0.
             */
            @Override
            public Object next()
            {
                  current = next;
                  
                  next = buckets[bucket].get(++slot);

                  if(next == null)
                  {
                        slot = 0;

                        for(bucket ++; bucket < buckets.length; bucket ++)
                        {
                              if(buckets[bucket] != null)
                              {
                                    next = buckets[bucket].get(slot);
                                    
                                    if(next != null) break;
                              }
                        }
                  }

                  return current;
            }

            @Override
            public boolean hasNext()
            {
                  return next != null;
            }

            @Override
            public void remove()
            {
                  throw new UnsupportedOperationException();
            }
      }
}
