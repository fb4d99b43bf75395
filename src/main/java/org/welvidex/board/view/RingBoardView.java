/*
 * Shows a two-color, 42-piece board inside a ring group that turns to match the model's
 * orientation. Pieces are RegionActors using texture1 for the first 21 nodes and texture2 for the
 * rest, layered between a margin, a background image and the mesh. A click maps x to a column 0-6
 * and starts the first history move whose target is that column; otherwise it clears the
 * selection. onStateChanged rotates the ring the short way after a delay, and computeBounds widens
 * or narrows the bounds to follow the current rotation.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.games.ConnectFourGame;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PawnMover;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class RingBoardView extends ShadowLayer<ConnectFourGame.ConnectFourVariant, ConnectFourGame>
{
	//Fields **************************************************************************************

	private Group ringGroup;
	/**
	 * Pawn mover over the slot table and layout2; dispose releases it.
	 */
	private final PawnMover layout3;

	/**
	 * Played by start on every move; the base class gets the other sound, colorLabels.
	 */
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound> colorSource;

	//Construction _ & _ Destruction ******************************************************************

	public RingBoardView(final ConnectFourGame model,
	                     final SoundManager manager,
	                     final MeshData mesh,
	                     final com.badlogic.gdx.scenes.scene2d.utils.Drawable background,
	                     final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion texture1,
	                     final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion texture2,
	                     final AssetDescriptor<com.badlogic.gdx.audio.Sound> colorSource,
	                     final AssetDescriptor<com.badlogic.gdx.audio.Sound> colorLabels)
	{
		super(model, new RingLayout(model), manager, colorLabels);
		this.colorSource = colorSource;
		// layout2 is already set here because the super call supplied the RingLayout first.
		layout3 = new PawnMover(model.cardTable, layout2);

		final MeshSpriteWidget mesher = new MeshSpriteWidget(mesh);
		final Image secondMesher = new Image(background);

		secondMesher.setPosition(64 - 22, 64 - 22);
		// Shrinks the background by 84 on each axis and moves it to (42, 42) so it sits inside the
		// mesh frame.
		secondMesher.setSize(mesher.getWidth() - (64 + 20), mesher.getHeight() - (64 + 20));

		final Group group = new Group();

		// Assumes the table holds at least 42 nodes; node index below 21 picks texture1.
		for (int i = 0; i < 42; i++)
		{
			final SlotMap.SlotNode node = model.cardTable.getElement(i);

			final EffectActor actor = new RegionActor(node, node.getIndex() < 21 ? texture1 : texture2);
			actor.setStateListener(stateHandler);
			node.setPayload(actor);

			group.addActor(actor);
		}

		ringGroup = new Group();
		ringGroup.addActor(new MarginActor(0).setPadding(3 * 16f));

		ringGroup.addActor(secondMesher);
		ringGroup.addActor(group);
		// Added last, so the mesh is drawn over the pieces and background.
		ringGroup.addActor(mesher);

		ringGroup.setSize(mesher.getWidth(), mesher.getHeight());
		// A centered origin makes the ring rotate about its middle.
		ringGroup.setOrigin(Align.center);
		ringGroup.setPosition(-16f * 2, -16f * 2);

		root.addActor(ringGroup);
		container = ringGroup;
		shadowMode = 2;

		/* Handle clicking */

		addListener(new ClickListener()
		{
			//Listeners ***************************************************************************

			@Override
			public void clicked(final InputEvent event, final float x, final float y)
			{
				// Outside this view's turn a click still plays the click sound, but does nothing
				// else.
				if (!isFlagSet(model.getActiveMask()))
				{
					manager.playClick();
					return;
				}

				// Index is the column under x, or -1 outside columns 0-6; the first history key
				// with a value whose target equals it is started with animation.
				int index = findIndexAt(x, y);
				IntArray matches = model.getHistory();

				for (int i = 0, s = matches.size; i < s; i++)
				{
					int key = matches.get(i);

					if (model.rules.hasValue(key))
					{
						if (model.rules.getTarget(key) == index)
						{
							start(key, true, false);
							return;
						}
					}
				}

				select(null);
			}

		});

		// Clears the selection when the click reached no handler that marked it handled.
		addListener(new ClickListener()
		{
			//Listeners ***************************************************************************

			@Override
			public void clicked(final InputEvent event, final float arg0, final float arg1)
			{
				if (!isFlagSet(model.getActiveMask())) return;
				if (!event.isHandled())
				{
					select(null);
				}
			}

		});

		relayout();
	}

	@Override
	public void dispose()
	{
		super.dispose();

		layout3.dispose();
	}

	@Override
	public void relayout()
	{
		super.relayout();
		// Sets rotation at once with no animation, unlike onStateChanged.
		ringGroup.setRotation(ActorFitUtils.computeRotation(model));
	}

	@Override
	public void onStateChanged()
	{
		super.onStateChanged();

		/* Rotate the ring */

		ringGroup.clearActions();

		float deg = ActorFitUtils.computeRotation(model);

		// Unwinds the current angle by whole turns until it is at most deg, so the turn below
		// never goes backwards past a full circle. From 400 toward 90 this gives 40.
		while (deg < ringGroup.getRotation())
		{
			ringGroup.setRotation(ringGroup.getRotation() - 360f);
		}

		float rotation = ringGroup.getRotation();
		if (deg != rotation)
		{
			// Going past 180 would be the long way round, so the target drops by 360: current 10
			// toward 270 aims at -90, a 100-degree turn that starts after 0.75 s and lasts 0.5 s.
			rotation = deg - ringGroup.getRotation() > 180f ? deg - 360f : deg;
			ringGroup.addAction(Actions.delay(0.75f, Actions.rotateTo(rotation, 0.5f, Interpolation.pow2Out)));
		}
	}

	@Override
	public boolean isMovable(final SlotMap.SlotNode node)
	{
		// Movability is judged on the previous linked node when there is one, otherwise on the
		// node itself.
		return super.isMovable(node.getPrev() != null ? node.getPrev() : node);
	}

	@Override
	public void computeBounds(final Rectangle rect)
	{
		float rotation = ringGroup.getRotation();

		while (rotation < 0) rotation += 360;

		// Folds the angle to 0 at 0 or 180 degrees and to 1 at 90 or 270. At 90 the rectangle is
		// (64, -64, 832, 960); at 0 it is (0, 0, 960, 832).
		float offsetX = rotation % 180f / 90f;
		if (offsetX > 1f)
			offsetX = 2f - offsetX;

		float r = offsetX * 2f;

		rect.set(offsetX * 64, -offsetX * 64, (15 - r) * 64, (r + 13) * 64);
	}

	@Override
	public void start(final int activeMask, final boolean animate, final boolean hard)
	{
		super.start(activeMask, animate, hard);
		manager.playSound(colorSource);
	}

	final static class RingLayout extends HitTestBase
	{
		//Fields **************************************************************************************

		private final ConnectFourGame game;

		//Construction _ & _ Destruction ******************************************************************

		public RingLayout(final ConnectFourGame game)
		{
			this.game = game;
		}

		/**
		 * Both branches place at u = 6, i.e. y = 832; a just-popped node uses its own key's slot,
		 * otherwise the slot of destinationIndex.
		 */
		@Override
		public void placePawn(final SlotMap.SlotNode node, final int destinationIndex, final Vector2 destinationPosition, final boolean justPopped)
		{
			if (justPopped)
			{
				getCellPosition(game.cardTable.slotOf(node.getKey()), 6, destinationPosition);
			}
			else
			{
				getCellPosition(game.cardTable.slotOf(destinationIndex), 6, destinationPosition);
			}
		}

		@Override
		public void getCellPosition(final int t, final int u, final Vector2 vec)
		{
			// Slots equal to either player's piece slot keep their x and move to y = 832.
			if (t == ConnectFourGame.playerPieces[0] || t == ConnectFourGame.playerPieces[1])
			{
				/* Keep horizontal position */
				vec.set(vec.x, 832f);
			}
			else
			{
				// Column t and row u on a 128-unit grid offset by 64: t = 3, u = 6 gives (448,
				// 832).
				vec.set(64 + t * (2 * 64), 64 + u * (2 * 64));
			}
		}

		@Override
		public int indexAt(final float x, final float y)
		{
			// Only x decides the column: x = 300 gives (300 - 64) / 128 = 1; columns above 6
			// return -1.
			if (x < 64) return -1;

			int test = ((int) x - 64) / (2 * 64);

			if (test <= 6)
			{
				return test;
			}

			return -1;
		}

		@Override
		public boolean isOccupied(final int key)
		{
			// Every key counts as occupied except a second player's piece.
			return !ConnectFourGame.isSecondPlayerPiece(key);
		}

		@Override
		public Rectangle getBounds()
		{
			return new Rectangle(0, -64, 960f, 960f);
		}

		@Override
		public Vector2 getExtraSize()
		{
			return new Vector2(832f, 832f);
		}
	}
}
