package unnamed;

public class StatsPanel {
}
