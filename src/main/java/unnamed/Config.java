package unnamed;

/**
 * Table 15 of resource 62 (signed bytes), kept as loaded; no version-A code reads it yet.
 */
final class Config {
   static int[] signedByteTable;
}
