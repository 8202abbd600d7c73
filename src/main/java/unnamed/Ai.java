package unnamed;

public class Ai {
}
