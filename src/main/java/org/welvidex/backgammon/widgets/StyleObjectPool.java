/*
 * Pools libGDX Renderable objects. obtain resets each listed field of a recycled Renderable and of
 * its MeshPart before handing it out, so no mesh, material, shader or user data carries over from
 * a previous use.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.utils.Pool;

public final class StyleObjectPool extends Pool
{
    @Override
    public Object newObject()
    {
        return new com.badlogic.gdx.graphics.g3d.Renderable();
    }

    @Override
    public Object obtain()
    {
        com.badlogic.gdx.graphics.g3d.Renderable fontObj = (com.badlogic.gdx.graphics.g3d.Renderable) super.obtain();
        fontObj.environment = null;
        fontObj.material = null;
        // The MeshPart object itself is kept and cleared in place rather than replaced.
        com.badlogic.gdx.graphics.g3d.model.MeshPart tex = fontObj.meshPart;
        tex.id = "";
        tex.mesh = null;
        tex.offset = 0;
        tex.size = 0;
        tex.primitiveType = 0;
        tex.center.set(0, 0, 0);
        tex.halfExtents.set(0, 0, 0);
        tex.radius = -1;
        fontObj.shader = null;
        fontObj.userData = null;
        fontObj.bones = null;
        return fontObj;
    }
}
