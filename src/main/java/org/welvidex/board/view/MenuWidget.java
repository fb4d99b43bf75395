/*
 * Shows a 3x3 board of cell actors, one for each of the first nine slots of model.cardTable,
 * inside a fixed 800-unit square. A click while the flag is set finds the slot index under the
 * point and scans the model history for a node whose rule target is that index; the first match is
 * started and plays a sound, and if none matches the selection is cleared. Without the flag, a
 * click detaches instead. The detail panel shows the active player's pawn art, and it is disposed
 * along with the pawn mover after the base class.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.games.TicTacToe;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PawnMover;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class MenuWidget extends ShadowLayer<TicTacToe.TicTacToeProfile, TicTacToe> {

	static final class CellActor extends RegionActor {

		private CellActor(CellActor clone)
		{
			super(clone);
		}

		public CellActor(SlotMap.SlotNode slot, com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion region)
		{
			super(slot, region);
		}

		@Override
		public final Actor hit(float x, float y, boolean touchable)
		{
			// A touchable hit test gives no result when the actor is not touch-enabled.
			if (touchable && this.getTouchable() != Touchable.enabled) {
				return null;
			}
			// The hit box grows 32 units on every side, so local x from -32 up to width+32
			// (exclusive) is accepted.
			x += 32;
			y += 32;
			if (x >= 0 && x < this.getWidth() + 64 && y >= 0 && y < this.getHeight() + 64) {
				return this;
			}
			return null;
		}

		@Override
		public final Actor newInstance()
		{
			CellActor actor = new CellActor(this);
			// Copies made through newInstance are drawn at 0.8 alpha.
			actor.getColor().a = 0.8f;
			return actor;
		}
	}

	static final class MenuLayout extends HitTestBase {

		@Override
		public final int indexAt(float x, float y)
		{
			return this.findHitIndex(x, y, 10, 256, 256);
		}

		@Override
		public final void getCellPosition(int index, int vertex, Vector2 pos)
		{
			if (!this.isOccupied(index))
				return;
			// A 3-wide grid of 256-unit cells from 64, by their corner. For example, index 5 maps
			// to (576, 320).
			pos.set((index % 3) * 256 + 64, (index / 3) * 256 + 64);
		}

		@Override
		public final int getVertexCount(int index)
		{
			// Each cell has one vertex, the corner given by getCellPosition.
			return 1;
		}

		@Override
		public final boolean isOccupied(int index)
		{
			// Player slots count as unoccupied, so getCellPosition leaves pos unchanged for them.
			return !TicTacToe.isPlayerSlot(index);
		}

		@Override
		public final Rectangle getBounds()
		{
			// These 800-unit bounds match what computeBounds reports.
			return new Rectangle(0, 0, 800, 800);
		}

		@Override
		public final Vector2 getExtraSize()
		{
			return new Vector2(800, 800);
		}
	}

	private final AssetDescriptor<com.badlogic.gdx.audio.Sound> iconSource;
	private final PawnMover hintTable;
	private final SeatWidget detailPanel;

	public MenuWidget(
			TicTacToe model, SoundManager manager,
			MeshData mesh,
			com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion p1CellDrawable,
			com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion p2CellDrawable,
			Label.LabelStyle dialogLabelStyle,
			com.badlogic.gdx.graphics.glutils.ShaderProgram dialogLabelShader,
			Drawable cellDrawable,
			Label.LabelStyle dialogLabelStyle2,
			AssetDescriptor<com.badlogic.gdx.audio.Sound> iconSource,
			AssetDescriptor<com.badlogic.gdx.audio.Sound> soundSource)
	{
		super(model, new MenuLayout(), manager, soundSource);

		this.iconSource = iconSource;
		this.hintTable = new PawnMover(model.cardTable, layout2);
		this.shadowMode = 3;

		Group container = new Group();
		container.setTransform(false);
		container.setPosition(-48, -48);
		container.addActor(new MarginActor(0).setPadding(56));

		MeshSpriteWidget meshWidget = new MeshSpriteWidget(mesh);
		container.setSize(meshWidget.getWidth(), meshWidget.getHeight());
		container.addActor(meshWidget);
		this.root.addActor(container);

		Group translatorBG = new Group();
		container.addActor(translatorBG);

		this.container = container;

		for (int i = 0; i < 9; i++) {
			SlotMap.SlotNode slot = model.cardTable.getElement(i);
			// Slots with index below 5 use the first player's region and the rest use the second.
			CellActor cell = new CellActor(slot, slot.getIndex() < 5 ? p1CellDrawable : p2CellDrawable);
			cell.setStateListener(this.stateHandler);
			// The payload links each slot to its actor, and the state handler reports the actor's
			// changes back to this widget.
			slot.setPayload(cell);
			translatorBG.addActor(cell);
		}

		this.addListener(new ClickListener() {
			@Override
			public final void clicked(InputEvent event, float x, float y)
			{
				if (!isFlagSet(model.getActiveMask())) {
					attach(null);
				} else {
					int slotIndex = findIndexAt(x, y);
					IntArray possibleMoves = model.getHistory();
					// Only the first history node the rules map to the clicked slot is started,
					// and the return skips the select(null) below.
					for (int i = 0, n = possibleMoves.size; i < n; i++) {
						int node = possibleMoves.get(i);
						if (model.rules.hasValue(node)) {
							if (model.rules.getTarget(node) == slotIndex) {
								start(node, true, false);
								return;
							}
						}
					}
					MenuWidget.this.select(null);
				}
			}
		});

		Drawable p1PawnDrawable = new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(p1CellDrawable);
		Drawable p2PawnDrawable = new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(p2CellDrawable);

		detailPanel = new SeatWidget(this, new Image(), new ShaderLabel(dialogLabelShader, "", dialogLabelStyle), cellDrawable, dialogLabelStyle2) {
			@Override
			public final void updateVisuals()
			{
				super.updateVisuals();
				// When activeMask is zero or negative there is no active player bit, so the chip
				// is left as the base class set it.
				if (this.activeMask <= 0)
					return;
				// Bit 0 of the mask means the first player and selects its pawn; any other lowest
				// bit selects the second.
				int active = Integer.numberOfTrailingZeros(this.activeMask);
				// The chip starts fully transparent at half scale, with its origin at the bottom
				// right.
				this.chip.setColor(1, 1, 1, 0);
				this.chip.setScale(0.5f);
				((Image)this.chip).setDrawable(active == 0 ? p1PawnDrawable : p2PawnDrawable);
				this.chip.setOrigin(Align.bottomRight);
			}
		};
		detailPanel.listener = new EdgeAligner(layout);
		this.addActor(detailPanel);

		this.addListener(new ClickListener() {
			@Override
			public final void clicked(InputEvent event, float x, float y)
			{
				// Like BoardWidget, this clears the selection only for clicks that no child
				// handled while the flag is set.
				if (isFlagSet(model.getActiveMask()) && !event.isHandled()) {
					MenuWidget.this.select(null);
				}
			}
		});

		// relayout runs last, once the container, cells and detail panel all exist.
		relayout();
	}

	@Override
	public final void dispose()
	{
		super.dispose();
		// The panel and the pawn mover are created here, so they are disposed here after the base
		// class.
		detailPanel.dispose();
		hintTable.dispose();
	}

	@Override
	public final void computeBounds(Rectangle outBounds)
	{
		// The square always matches MenuLayout's 800x800 bounds, whatever the orientation.
		outBounds.set(0, 0, 800, 800);
	}

	@Override
	public final void start(int node, boolean player, boolean autoroll)
	{
		super.start(node, player, autoroll);
		// The icon sound plays only after the base class has started the move.
		this.manager.playSound(iconSource);
	}

}
