package unnamed;

/**
 * Where BackgroundLoader reads the bytes of a request.
 */
interface DataSource {
   byte[] read();
}
