package org.welvidex.fpack.widget;

import static org.junit.Assert.assertNotEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.welvidex.HeadlessGdx;

public class GradientLabelTest {

    @Test
    public void newTextIsDrawnWithTheGradientToo() {
        HeadlessGdx.start();
        // Textures need a GL; the headless backend leaves it unset, so every GL call answers 0.
        if (Gdx.gl == null) Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(),
            new Class[]{GL20.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0
                : method.getReturnType() == boolean.class ? false : null);
        // The glyph quads as the label hands them to the batch.
        float[][] drawn = new float[1][];
        Batch batch = (Batch) Proxy.newProxyInstance(Batch.class.getClassLoader(), new Class<?>[]{Batch.class},
            (proxy, method, args) -> {
                if (args != null && args.length == 4 && args[1] instanceof float[]) drawn[0] = ((float[]) args[1]).clone();
                return method.getReturnType() == float.class ? 0f : null;
            });
        Skin skin = new Skin();
        skin.add("title", new Label.LabelStyle(new BitmapFont(), Color.WHITE));
        GradientLabel title = new GradientLabel("Chess", skin, "title");
        title.setSize(200, 40);
        float plain = Color.WHITE.toFloatBits();
        title.draw(batch, 1);
        // The second corner of a glyph takes the gradient's end colour.
        assertNotEquals(plain, drawn[0][7], 0);
        title.setText("Reversi");
        title.draw(batch, 1);
        assertNotEquals(plain, drawn[0][7], 0);
    }
}
