package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.utils.Pool;

/**
 * Sets every field of the object on obtain rather than on free, so new and reused objects leave
 * the pool in the same state.
 */
public final class StyleObjectPool extends Pool
{
    @Override
    public Object newObject()
    {
        return new com.badlogic.gdx.graphics.a.g();
    }

    @Override
    public Object obtain()
    {
        com.badlogic.gdx.graphics.a.g fontObj = (com.badlogic.gdx.graphics.a.g) super.obtain();
        fontObj.d = null;
        fontObj.c = null;
        com.badlogic.gdx.graphics.a.d.b_2 tex = fontObj.b;
        tex.a = "";
        tex.e = null;
        tex.c = 0;
        tex.d = 0;
        tex.b = 0;
        tex.f.set(0, 0, 0);
        tex.g.set(0, 0, 0);
        tex.h = -1;
        fontObj.f = null;
        return fontObj;
    }
}
