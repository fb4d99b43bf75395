package org.welvidex.board.view;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

final class CheckerPieceShadow extends Actor {

    CheckerPieceShadow(CheckerPiece piece, Actor checker) {
        this.piece = piece;
        this.checker = checker;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // The user object, when it is an Integer, is a slot index into the offset tables and must
        // be within 0 to 25.
        if (getUserObject() != null && getUserObject() instanceof Integer) {
            int index = (Integer) getUserObject();
            setPosition(xOffsets[index], yOffsets[index]);
        }
    }

    @Override
    public void draw(Batch batch, float alpha) {
        // As the copy a drag carries (its user object the checker, not a slot index) it is the
        // checker itself, not its point's column.
        if (!(getUserObject() instanceof Integer)) {
            checker.setPosition(getX(), getY());
            checker.draw(batch, alpha * getColor().a);
            return;
        }
        float x0 = getX(), y0 = getY();
        batch.setColor(1, 1, 1, alpha * getColor().a);
        // Drawn 2 units in from the left, at 60 by 350, inside the 64 by 352 actor.
        piece.shadow.draw(batch, x0 + 2, y0, 60, 350);
    }

    private final CheckerPiece piece;
    /** super's copy of the checker (ToggleActor.newInstance), drawn where a drag carries this copy. */
    private final Actor checker;
    /**
     * Slot order follows PointLayout: the bottom row is at y 64, the top row at y 416 (416 + 352 =
     * 768), and slots 24 and 25 are at x 1024.
     */
    private final float[] xOffsets = new float[]{
            896, 832, 768, 704, 640, 576,
            448, 384, 320, 256, 192, 128,
            128, 192, 256, 320, 384, 448,
            576, 640, 704, 768, 832, 896,
            1024, 1024
    };
    private final float[] yOffsets = new float[]{
            64, 64, 64, 64, 64, 64,
            64, 64, 64, 64, 64, 64,
            416, 416, 416, 416, 416, 416,
            416, 416, 416, 416, 416, 416,
            416, 64
    };
}
