/*
 * Animates pawn actors when their nodes move in a SlotMap. The constructor registers with the map,
 * so dispose must be called to unhook it. Each change maps node keys to slots and asks the
 * BoardSpace for the target cell. The pawn then fades out, fades in or simply moves, after which
 * its toggle state and draw order are synced. isReversed snaps a pawn to its cell with no
 * animation.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Disposable;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotListener;
import org.welvidex.backgammon.model.SlotMap.SlotNode;

public class PawnMover implements Disposable, SlotListener {
	private final Vector2 tempPosition = new Vector2();

	private final SlotMap board;
	public final BoardSpace space;

	public float duration;

	public PawnMover(final SlotMap board, final BoardSpace space) {
		this.board = board;
		this.space = space;
		board.addListener(this);
	}

	@Override
	public void dispose() {
		board.removeListener(this);
	}

	@Override
	public final void onNodeChanged(final SlotNode node, final int oldKey, final int newKey, final Object data) {
		EffectActor pawn = node.getPayloadAs();
		if (pawn == null)
			return;

		int newPos = board.slotOf(node.getKey());
		int oldPos = board.slotOf(oldKey);
		boolean oldIsOccupied = space.isOccupied(oldPos);
		boolean newIsOccupied = space.isOccupied(newPos);

		// Seeded with the current coordinates, so any component getCellPosition does not write
		// keeps the pawn's place.
		tempPosition.set(pawn.getX(), pawn.getY());
		space.getCellPosition(newPos, board.indexInSlot(node.getKey()), tempPosition);

		boolean fadeDepth = true;
		float px, py;
		float pd;
		// Leaving an occupied slot for an unoccupied one: the fade-out is scheduled after the move
		// duration, and the target comes from placePawn rather than from the cell.
		if (oldIsOccupied && !newIsOccupied) {
			pawn.getTimeline().schedule(duration, 96,
				Actions.sequence(Actions.fadeOut(0.5f, Interpolation.fade), Actions.visible(false)));
			tempPosition.set(pawn.getX(), pawn.getY());
			space.placePawn(node, oldKey, tempPosition, false);
			pd = duration;
			px = tempPosition.x;
			py = tempPosition.y;
		} else if (!oldIsOccupied && newIsOccupied) {
			pawn.getTimeline().schedule(duration, 96, Actions.sequence(
				Actions.alpha(0f, 0f, null),
				Actions.color(pawn.originalColor, 0f, null),
				Actions.visible(true),
				Actions.fadeIn(0.3f, Interpolation.fade)
			));
			px = tempPosition.x;
			py = tempPosition.y;
			space.placePawn(node, oldKey, tempPosition, true);
			pawn.setPosition(tempPosition.x, tempPosition.y);
			pd = duration;
		} else {
			pd = duration;
			px = tempPosition.x;
			py = tempPosition.y;
			// A plain move fades depth only if the slot changed or the space recognises the change
			// data.
			fadeDepth = newPos != oldPos || space.contains2(data);
		}
		pawn.moveTo(pd, px, py, fadeDepth);

		if (pawn instanceof ToggleActor) {
			ToggleActor spr = (ToggleActor) node.getPayloadAs();
			// Toggles only when the sprite's on or off state disagrees with isSpriteActive.
			if (!spr.isOn() && isSpriteActive(spr))
				spr.toggle(duration);
			if (!spr.isOff() && !isSpriteActive(spr))
				spr.toggle(duration);
		}
		// Child order is re-sorted only when the key changed, since scene2d draws children in list
		// order.
		if (oldKey != node.getKey())
			pawn.getParent().getChildren().sort();
	}

	/**
	 * Puts the pawn straight onto its cell, with pending actions cleared and a zero-length move,
	 * then sets visibility and alpha from the slot's occupancy.
	 */
	public final void isReversed(final SlotNode node) {
		EffectActor pawn = node.getPayloadAs();
		if (pawn == null)
			return;

		int newPos = board.slotOf(node.getKey());
		int oldKey = board.indexInSlot(node.getKey());

		tempPosition.set(pawn.getX(), pawn.getY());
		space.getCellPosition(newPos, oldKey, tempPosition);
		pawn.clearActions();
		pawn.setPosition(tempPosition.x, tempPosition.y);
		pawn.moveTo(0, tempPosition.x, tempPosition.y, false);
		pawn.getParent().getChildren().sort();

		boolean spr = pawn instanceof ToggleActor;
		if (spr) {
			((ToggleActor) node.getPayloadAs()).setState(ToggleActor.isStateOn(node));
		}

		if (space.isOccupied(newPos)) {
			pawn.getColor().a = pawn.originalColor.a;
			pawn.setVisible(true);
		} else {
			pawn.getColor().a = 0;
			pawn.setVisible(false);
		}
		if (spr) {
			ToggleActor spac = (ToggleActor) node.getPayloadAs();
			spac.setState(isSpriteActive(spac));
		}
	}

	protected boolean isSpriteActive(final ToggleActor spr) {
		return ToggleActor.isStateOn(spr.data);
	}
}
