package unnamed;

public final class Sprite {
    static int[] offsets;
    private boolean visible;
    private Point position;
    private int color;
    private int direction;
    private int kind;

    public Sprite(int kind) {
        this.kind = 0;
        this.kind = kind;
        position = new Point();
        color = 255245;
        direction = 0;
        visible = false;
    }

    final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final void configure(int direction, int colorIndex, int x, int y) {
        this.direction = direction;
        // Stored as the top-left of a 10 by 10 box around (x, y). The drawRegion calls add the 5
        // and 3 back.
        position.x = x - 5;
        position.y = y - 3;
        // This colorIndex argument only picks the color: 0, 1, or anything else. The kind field is
        // not changed. The color serves both as a draw color and as the sheet row.
        if (colorIndex == 0) {
            color = 255245;
        } else if (colorIndex == 1) {
            color = 14214403;
        } else {
            color = 15274020;
        }
    }

    final void paint(GraphicsWrapper canvas) {
        if (!visible) {
            return;
        }
        int x;
        int y;
        int w;
        int h;
        // Mode 0 treats logoSprite as a 5 by 3 grid, with the column chosen by kind and the row by
        // color key. Other modes treat helpPromptSprite as 3 cells in one row, chosen by color key.
        if (!GameSettings.hasFlag(8)) {
            w = PlayScreen.logoSprite.image.getWidth() / 5;
            h = PlayScreen.logoSprite.image.getHeight() / 3;
            byte b = 0;
            switch (color) {
                case 255245:
                    b = 0;
                    break;
                case 14214403:
                    b = 1;
                    break;
                case 15274020:
                    b = 2;
                    break;
            }
            if (kind == 5) {
                canvas.setColor(0);
                canvas.fillRect(position.x + 1, position.y + 1, 9, 9);
                canvas.setColor(color);
                canvas.drawRect(position.x, position.y, 10, 10);
                // offsets holds x,y pairs, so direction n reads entries 2n and 2n+1.
                x = position.x + offsets[direction << 1];
                y = position.y + offsets[(direction << 1) + 1];
                canvas.graphics.fillArc(x, y, 5, 5, 0, 360);
                canvas.drawLine(position.x + 5, position.y + 2, position.x + 5, position.y + 6);
                canvas.drawLine(position.x + 5, position.y + 8, position.x + 5, position.y + 8);
            } else if (!PlayState.pickingReceiver) {
                // w << 2 selects column 4, the same cell for every kind.
                canvas.drawRegion(PlayScreen.logoSprite, w << 2, b * h, w, h, 0, position.x - -5, position.y - -3, 3);
            } else {
                canvas.drawRegion(PlayScreen.logoSprite, kind * w, b * h, w, h, 0, position.x - -5, position.y - -3, 3);
            }
        } else {
            w = PlayScreen.helpPromptSprite.image.getWidth() / 3;
            h = PlayScreen.helpPromptSprite.image.getHeight();
            byte b2 = 0;
            switch (color) {
                case 255245:
                    b2 = 0;
                    break;
                case 14214403:
                    b2 = 1;
                    break;
                case 15274020:
                    b2 = 2;
                    break;
            }
            // Kind 5 draws nothing in this mode.
            if (kind != 5) {
                canvas.drawRegion(PlayScreen.helpPromptSprite, b2 * w, 0, w, h, 0, position.x - -5, position.y - -3, 3);
            }
        }
    }


    static {
        offsets = new int[]{3, -5, 9, -3, 11, 3, 9, 9, 3, 11, -3, 9, -5, 3, -3, -3}; // dot just outside the box, toward direction 0..7
    }
}
