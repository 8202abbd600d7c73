package unnamed;

public class Media {
}
