package unnamed;

/**
 * Menu layout measures.
 */
final class Metrics {
    /**
     * Bottom margin of the menu list area. The menu layout starts 30 pixels below the content
     * area's top but is only 5 pixels shorter, so 25 pixels bring the list back to the content
     * area's bottom; rows are drawn one row up, which leaves a row's height for the scroll arrows.
     */
    static int bottomMargin = 25;
}
