package unnamed;

public class Cutscene {
}
