/*
 * A worker thread, started by its own constructor, drains a shared queue of two-int requests, each
 * {type, id}. A type 0 request, when cacheEnabled is set, calls prepare, onProgress, loadData and
 * onLoaded in that order, and any other type only calls onProgress with the id. loadData keeps
 * fetched bytes in two parallel vectors keyed by id and stores the decoded object for getResult.
 * Subclasses override the empty hooks, and getInstance returns one shared DefaultLoader built when
 * the class loads.
 */
package unnamed;

import java.util.Vector;

public class BackgroundLoader extends Thread {
   /**
    * Progress starts equal to this value, so a fresh loader reports 100 from getProgress.
    */
   private static int maxProgress = 100;
   private static final BackgroundLoader instance = new DefaultLoader();
   private Vector requests = new Vector();
   private int progress;
   protected boolean ready;
   protected int currentId;
   protected int state;
   private boolean cacheEnabled;
   protected Object result;
   /**
    * dataCache and keyCache are parallel: the bytes at index i of dataCache belong to the Integer
    * id at index i of keyCache.
    */
   private Vector dataCache;
   private Vector keyCache;

   public static final BackgroundLoader getInstance() {
      return instance;
   }

   public final int getProgress() {
      // Scales progress to a percentage with integer division, e.g. progress 37 of maxProgress 100
      // gives 37, and any fraction is dropped.
      return this.progress * 100 / maxProgress;
   }

   public void loadData(int id) {
      // A request for the id already marked current is ignored; currentId starts at -1 and is not
      // changed here.
      if(this.currentId == id) {
         return;
      }
      int key = id;
      BackgroundLoader loader = this;
      byte[] data;

      // Integer compares by value through equals, so contains and indexOf find an earlier entry
      // for the same id.
      if(loader.keyCache.contains(new Integer(key))) {
         data = (byte[])loader.dataCache.elementAt(loader.keyCache.indexOf(new Integer(key)));
      } else {
         byte[] loaded = ((DataSource)null).read();

         // Both vectors are appended together so their indices stay aligned.
         loader.dataCache.addElement(loaded);
         loader.keyCache.addElement(new Integer(key));

         data = loaded;
      }

      this.result = this.decode(data);
   }

   public final void queueLoad() {
      // Nothing is queued while currentId is still -1, its value from the constructor.
      if(this.currentId == -1) {
         return;
      }

      int id = this.currentId;
      BackgroundLoader loader = this;
      synchronized(loader.requests) {
         // Type 1 makes run pass the id to onProgress only, not to loadData.
         loader.requests.addElement(new int[]{1, id});
         // Wakes the worker thread blocked in requests.wait inside run.
         loader.requests.notify();
      }
   }

   protected BackgroundLoader() {
      this.progress = maxProgress;
      this.ready = false;
      this.currentId = -1;
      this.state = 1;
      this.cacheEnabled = true;
      new Vector();
      this.dataCache = new Vector();
      this.keyCache = new Vector();
      // The thread starts inside this constructor, so run may begin before a subclass constructor
      // has finished.
      this.start();
   }

   protected Object decode(byte[] data) {
      return null;
   }

   public void run() {
      while(true) {
         synchronized(this.requests) {
            while(!this.requests.isEmpty()) {
               int[] request;
               // Requests are handled oldest first: the head is read here and only removed after
               // it has been handled.
               if((request = (int[])this.requests.elementAt(0))[0] == 0) {
                  int id = request[1];
                  BackgroundLoader loader = this;
                  if(loader.cacheEnabled) {
                     loader.prepare();
                     // Receives currentId, not the id of the request being handled.
                     loader.onProgress(loader.currentId);
                     loader.loadData(id);
                     loader.onLoaded(id);
                  }
               } else {
                  this.onProgress(request[1]);
               }

               this.requests.removeElementAt(0);
            }

            try {
               // wait releases the queue lock so queueLoad can add requests; an interrupt is
               // ignored and the loop checks the queue again.
               this.requests.wait();
            } catch (InterruptedException e) {
            }
         }
      }
   }

   protected boolean prepare() {
      return false;
   }

   protected void onLoaded(int id) {
   }

   protected final Object getResult() {
      return this.result;
   }

   protected void onProgress(int id) {
   }
}
