package unnamed;

public class Ui {
}
