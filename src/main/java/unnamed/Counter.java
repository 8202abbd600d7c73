package unnamed;

/**
 * Holds three counts that all start at zero.
 */
public final class Counter {
   int hits;
   int misses;
   int total = 0;

   public Counter() {
      this.hits = this.misses = 0;
   }
}
