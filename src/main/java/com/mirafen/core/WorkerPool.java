/*
 * Runs submitted jobs on its own threads, each of which executes this object's run loop. Jobs wait
 * in a circular array that doubles when full. execute starts a thread when queued jobs outnumber
 * idle workers and the maximum allows, and a worker that finds nothing to do for 2.5 seconds ends.
 * drain tells every worker started so far to stop after its current job.
 */
package com.mirafen.core;

public final class WorkerPool implements Runnable {
   int minWorkers;
   int maxWorkers;
   int workerCount;
   int idleCount;
   int headIndex;
   int tailIndex;
   int queuedCount;
   /**
    * submittedCount gives each worker a number as it starts, and drain copies it into
    * completedCount. A worker whose number is at or below completedCount ends, so workers started
    * after a drain keep running.
    */
   long submittedCount;
   long completedCount;
   Runnable[] queue = new Runnable[8];

   public WorkerPool(int minWorkers, int maxWorkers) {
      this.minWorkers = minWorkers;
      this.maxWorkers = maxWorkers;

      while(this.workerCount < minWorkers) {
         this.startWorker();
      }

   }

   public synchronized void drain() {
      this.completedCount = this.submittedCount;
      this.notifyAll();
   }

   private void startWorker() {
      (new Thread(this)).start();
      ++this.workerCount;
   }

   /**
    * When the queue is full, growth copies jobs in order starting from headIndex. With eight slots
    * and head 5, slots 5, 6, 7, then 0 to 4 land in 0 to 7 of a sixteen-slot array, head becomes 0
    * and tail 8. At most one worker starts per call, and notify wakes one waiting worker.
    */
   public synchronized void execute(Runnable job) {
      int i;
      if (this.queuedCount == this.queue.length) {
         Runnable[] newQueue = new Runnable[this.queue.length * 2];

         for(i = 0; i < this.queuedCount; ++i) {
            newQueue[i] = this.queue[(this.headIndex + i) % this.queue.length];
         }

         this.queue = newQueue;
         this.headIndex = 0;
         this.tailIndex = this.queuedCount;
      }

      this.queue[this.tailIndex++] = job;
      if (this.tailIndex == this.queue.length) {
         this.tailIndex = 0;
      }

      ++this.queuedCount;
      if (this.queuedCount > this.idleCount && this.workerCount < this.maxWorkers) {
         this.startWorker();
      }

      this.notify();
   }

   @Override
   public void run() {
      System.currentTimeMillis();

      long workNum;
      synchronized(this) {
         workNum = ++this.submittedCount;
      }

      while(true) {
         long waitStart = System.currentTimeMillis();
         Runnable job;
         synchronized(this) {
            if (workNum <= this.completedCount) {
               --this.workerCount;
               break;
            }

            // idleCount counts workers waiting here, and execute weighs it against queuedCount
            // before starting a thread.
            ++this.idleCount;
            if (this.queuedCount == 0) {
               try {
                  this.wait(2500L);
               } catch (Throwable e) {
               }
            }

            --this.idleCount;
            // An early wake-up that finds the queue still empty loops back to wait again.
            if (this.queuedCount == 0) {
               // a worker that stayed idle for the whole wait ends
               if (System.currentTimeMillis() - waitStart >= 2500L) {
                  --this.workerCount;
                  break;
               }

               continue;
            }

            job = this.queue[this.headIndex];
            this.queue[this.headIndex++] = null;
            if (this.headIndex == this.queue.length) {
               this.headIndex = 0;
            }

            --this.queuedCount;
         }

         // A job's exception is caught so the worker keeps serving the queue.
         try {
            job.run();
         } catch (Throwable e) {
         }
      }

      if (this.queuedCount == 0 && this.workerCount == 0) {
         System.gc();
      }
   }
}
