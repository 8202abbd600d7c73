package unnamed;

public class HudDisplay {
}
