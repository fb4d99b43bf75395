/*
 * Shows one preset as a card: a 3D box model with a 2D icon and a localized title. The constructor
 * loads the box model and the preset's icon through the shared asset manager, blocking until they
 * are ready, and dispose unloads both. Before each frame a caller sets pitch and yaw with
 * setAngles. prepareTransform then maps the widget's 2D position into model space, culls the card
 * against the camera frustum, and builds the model and normal matrices. drawImage and drawTitle
 * draw the 2D parts outside the normal actor draw pass, tinted by the card's colour.
 */
package org.welvidex.fpack.card;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.widget.GradientLabel;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.util.AssetDescriptor;

public class Card extends WidgetGroup implements Disposable {
    public final Preset<?> item;
    public final ModelInstance modelInstance;
    /**
     * Inverse-transpose of the model transform, used for normals; it is recomputed only when
     * prepareTransform finds the card visible.
     */
    public final Matrix3 normalMatrix = new Matrix3();

    float pitch;
    private float yaw;
    private Image image;
    private Label titleLabel;
    private Group imageGroup;
    private Group titleGroup;
    private final AssetManager assetSource;
    /**
     * A value of 1 leaves the model at full size; any other value shrinks it and raises it by a
     * share of depthOffset.
     */
    float depthScale = 1;
    float depthOffset = 0.5f;
    /**
     * Scales the height used both by getPrefWidth and by the vertical mapping in prepareTransform.
     */
    float aspect = 1;

    public Card(AssetManager assetSource, Skin skin, I18NBundle i18n, Preset<?> item) {
        this.item = item;
        this.assetSource = assetSource;
        setTransform(false);

        GameAssets.gameboxModel.loadBlocking(assetSource);
        modelInstance = new ModelInstance(GameAssets.gameboxModel.get(assetSource));
        // Removing the blending attribute from the first material stops this instance from being
        // drawn with blending.
        modelInstance.materials.first().remove(com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute.Type);

        titleLabel = new GradientLabel(i18n.get(item.name), skin, "title");
        // Widths under 280 count as 280, so short titles are not blown up. For a title of 400 by
        // 50: min(1.836/400, 1.1/50) = min(0.00459, 0.022) = 0.00459.
        float scl = Math.min(1.836f / Math.max(280f, titleLabel.getPrefWidth()),
                             1.1f / titleLabel.getPrefHeight());
        float z = 2.58f;
        titleLabel.setAlignment(1);
        // Dividing by scl offsets the parent group's scale, so the label's centre (alignment 1)
        // ends up at height z.
        titleLabel.setPosition(0, z / scl, 1);
        titleGroup = new Group();
        titleGroup.setScale(scl);
        titleGroup.addActor(titleLabel);
        // Overriding draw keeps the title out of the actor tree's own rendering, so it appears
        // only through drawTitle.
        Group titleGroup0 = new Group() {
            @Override
            public final void draw(Batch batch, float parentAlpha) {
                // The title is drawn explicitly through drawTitle
            }
        };
        titleGroup0.addActor(titleGroup);
        addActor(titleGroup0);

        // imageGroup is never added as a child, so only drawImage draws it.
        imageGroup = new Group();
        imageGroup.setTransform(false);

        final AssetDescriptor<Texture> iconAsset = GameAssets.loadIconFor(item);
        iconAsset.loadBlocking(assetSource);
        image = new Image(iconAsset.get(assetSource));
        image.setScaling(Scaling.fit);
        image.setPosition(0, 1.0025f, 1);
        image.setOrigin(1);
        image.setScale(0.0076757814f);

        imageGroup.addActor(image);
    }

    @Override
    public void dispose() {
        // The icon descriptor is looked up again for the same preset, so the asset loaded in the
        // constructor is the one released.
        GameAssets.loadIconFor(item).unload(assetSource);
        GameAssets.gameboxModel.unload(assetSource);
    }

    @Override
    public float getPrefWidth() {
        // Keeps a 2:3 card shape scaled by aspect; a height of 238 with aspect 1 gives about
        // 158.7.
        return aspect * getHeight() * 2f / 3f;
    }

    final void setAngles(float pitch, float yaw) {
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public final boolean prepareTransform(Camera camera, float ox, float oy) {
        // x is given in half-widths and y in thirds of the aspect-scaled height. The card moves
        // back in z by twice its absolute pitch.
        float x = 2 * (getX() + ox) / getWidth();
        float y = 3 * (getY() + oy) / (aspect * getHeight());
        float z = -2f * Math.abs(pitch);
        // Cards with alpha below 0.1 count as hidden, whatever the frustum test says.
        boolean visible = this.getColor().a >= 0.1f && camera.frustum.sphereInFrustum(x, y, z, 1.5f);
        if (visible) {
            x -= 0.5f * (pitch);
            // y is recomputed without oy, so oy affects only culling, while x keeps ox and is
            // shifted by pitch.
            y = 3 * (getY()) / (aspect * getHeight());
            modelInstance.transform.idt();
            if (depthScale != 1) {
                // With depthScale 0.9 and depthOffset 0.5, y rises by 0.1 × 0.5 × 3 = 0.15.
                y += (1 - depthScale) * depthOffset * 3;
                modelInstance.transform.scl(depthScale, depthScale, 0.5f * depthScale);
            } else {
                modelInstance.transform.scl(1, 1, 0.5f);
            }
            modelInstance.transform.trn(x, y, z + 0.12f);
            // Yaw is in degrees and is clamped to [-90, 90].
            modelInstance.transform.rotate(Vector3.Y, MathUtils.clamp(yaw, -90, 90));
            normalMatrix.set(modelInstance.transform).inv().transpose();
        }
        return visible;
    }

    final void drawImage(Batch batch, float parentAlpha, boolean active) {
        Color color = getColor();
        // Alpha is folded into the RGB values and the drawn alpha stays 1. An active card is
        // dimmed to a quarter; for example, colour alpha 0.5 with parentAlpha 1 gives 0.125.
        float scl = (active ? 0.25f : 1) * getColor().a * parentAlpha;
        image.getColor().set(color.r * scl, color.g * scl, color.b * scl, 1);
        imageGroup.draw(batch, 1.0f);
    }

    final void drawTitle(Batch batch, float parentAlpha, boolean active) {
        Color color = getColor();
        float scl = (active ? 0.25f : 1) * getColor().a * parentAlpha;
        titleLabel.getColor().set(color.r * scl, color.g * scl, color.b * scl, 1);
        titleGroup.draw(batch, 1.0f);
    }
}
