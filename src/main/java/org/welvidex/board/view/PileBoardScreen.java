/*
 * Sets up a pile board on CardBoard with seven pile nodes beside a flat deck and a depository. The
 * constructor adds one node per pile, keyed into card-table slots 2 to 8. createLayout registers
 * slot 0 as the deck, slot 1 as the depository and slots 2 to 8 as the piles, one per column.
 */
package org.welvidex.board.view;

import org.welvidex.games.GolfAi;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class PileBoardScreen extends CardBoard<GolfAi.GolfDefinition, GolfAi>
{
	public PileBoardScreen(GolfAi model,
						   SoundManager manager,
						   PageSkin skin,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> defaultIcon,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> highlightIcon,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> specialIcon)
	{
		super(model, manager, skin, defaultIcon, highlightIcon, specialIcon);

		layout.setMaxZoom(.9f);

		for (int i = 0; i < 7; ++i)
		{
			SlotMap.SlotNode pile = new SlotMap.SlotNode(CardUtils.withHighFlag(9), 1);
			// Pile i is keyed to position 0 of slot 2 + i, so i = 0 lands in slot 2, the first
			// pile slot registered in createLayout.
			pile.setKey(model.cardTable.encodeKey(2 + i, 0));
			addCard(pile);
		}
	}

	@Override
	public final PawnLayout<SlotMap.SlotNode> createLayout()
	{
		// The deck and depository slots pass 52 where each pile slot passes 5, and the piles take
		// their column from i.
		StackLayout l = new StackLayout((TableGame)model, boardGroup, skin);
		
		// Flat deck
		l.addSlot(0, 0, 52, false, 0, 2.5f, -2.5f, 1f, 0f);
		// Depository
		l.addSlot(1, 0, 52, false, 0, 3.5f, -2.5f, 1f, 0f);

		// Piles
		for (int i = 0; i < 7; ++i)
			l.addSlot(i + 2, 0, 5, false, 1, i, 0f, 1f, 0f);

		return l;
	}
}
