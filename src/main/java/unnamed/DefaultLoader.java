package unnamed;

/**
 * The loader instance, with BackgroundLoader's default behaviour.
 */
final class DefaultLoader extends BackgroundLoader {
}
