package unnamed;

public class PlayEntry {
}
