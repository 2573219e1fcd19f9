/**
 * Runs a background thread, started by the constructor, that waits on the owner's lock and, after
 * a one-millisecond pause, passes the owner's pending value to process. Each wake-up triggers one
 * pass; exceptions are printed and the loop continues.
 */
public class UpdateTimer implements Runnable {
   public Thread thread;

   public void run() {
      while(true) {
         try {
            synchronized(owner.lock) {
               owner.lock.wait();              
            }
            Thread.sleep(1);
            owner.process(owner.pending);     
         } catch(Exception ex) {
            System.err.println("Exception in wait() in PuTimer.run");
            } 
      }              
   }          

   public final InteractiveChart owner;

   public UpdateTimer(InteractiveChart owner0) {
      owner = owner0;
      thread = new Thread(this,"Timer thread");
      thread.setPriority(Thread.NORM_PRIORITY);
      thread.start();
   }                  
}
