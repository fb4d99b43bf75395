/*
 * A RegionActor that draws a highlight region over its normal region on each frame and produces
 * enlarged, semi-transparent copies of itself. draw temporarily swaps the inherited region field
 * and the color, then restores both, so the highlight pass leaves no state behind.
 * createHighlightedCopy picks between a red-tinted copy and a plain actor showing the alt region.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

import org.welvidex.backgammon.model.SlotMap;

public class HighlightedActor extends RegionActor
{
    private Color tint = new Color();
    private com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion normalRegion, highlightRegion;
    private com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion altRegion;

    /**
     * Shares the source's region references; tint is not copied because draw only uses it as
     * scratch space.
     */
    private HighlightedActor(HighlightedActor src)
    {
        super(src);
        this.normalRegion = src.normalRegion;
        this.highlightRegion = src.highlightRegion;
        this.altRegion = src.altRegion;
    }

    public HighlightedActor(SlotMap.SlotNode slot, com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion normal,
            com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion highlight)
    {
        this(slot, normal, highlight, null);
    }

    public HighlightedActor(SlotMap.SlotNode slot, com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion normal,
            com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion highlight, com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion altHighlight)
    {
        super(slot, normal);
        this.normalRegion = normal;
        this.highlightRegion = highlight;
        this.altRegion = altHighlight;
    }

    @SuppressWarnings("unused")
    public final void setHighlight(com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion normal, com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion highlight)
    {
        normalRegion = normal;
        highlightRegion = highlight;
        // Shows the new normal region at once and drops the alt region, so createHighlightedCopy
        // falls back to the red-tinted copy.
        setRegion(normal);
        altRegion = null;
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        super.draw(batch, parentAlpha);
        if (highlightRegion != null)
        {
            // Saves the color, then draws the highlight untinted (white) with the same alpha.
            // Color and region are restored afterwards; without that, the next frame would start
            // tinted white and show the highlight region as its base.
            tint.set(getColor());
            getColor().set(1, 1, 1, tint.a);
            region = highlightRegion;
            super.draw(batch, parentAlpha);
            getColor().set(tint);
            region = normalRegion;
        }
    }

    @Override
    public final Actor newInstance()
    {
        // Copies share the regions but are 1.2 times larger and drawn at 0.8 alpha.
        HighlightedActor actor = new HighlightedActor(this);
        actor.getColor().a = 0.8f;
        actor.setScale(getScaleX() * 1.2f, getScaleY() * 1.2f);
        return actor;
    }

    @Override
    public final Actor createHighlightedCopy()
    {
        // setColor replaces alpha as well, which is why alpha is set back to 0.8 after tinting
        // red.
        if (altRegion == null) //Basic highlight
        {
            Actor actor = newInstance();
            actor.setColor(Color.RED);
            actor.getColor().a = 0.8f;
            return actor;
        }
        //Highlighted region
        RegionActor actor = new RegionActor(data, altRegion);
        actor.getColor().a = 0.8f;
        actor.setScale(getScaleX() * 1.2f, getScaleY() * 1.2f);
        return actor;
    }
}
