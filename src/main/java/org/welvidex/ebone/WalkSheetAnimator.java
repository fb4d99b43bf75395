/*
 * An animator whose act has no effect and whose newInstance returns null rather than a copy.
 */
package org.welvidex.ebone;

public class WalkSheetAnimator extends Animator<WalkSheetAnimator> {

    @Override
    public WalkSheetAnimator newInstance(SpriteDef oSprite, SpriteDef nSprite) {
        return null;
    }

    @Override
    public void act(SpriteDef sprite, float delta) {

    }
}
