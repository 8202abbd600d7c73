package unnamed;

public class TeamStats {
}
