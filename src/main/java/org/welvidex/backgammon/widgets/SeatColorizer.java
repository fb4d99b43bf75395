/*
 * Arranges the seats of a GameSetup and gives each player a color. assignColors is the central
 * pass: it recomputes the mirror and pairing flags, moves a selectable player to side 0, fixes
 * positions in two-player games, optionally applies opposite mode, sorts seats by angle, then
 * fills colors and writes them back into the game. Colors come from fixed defaults, custom colors
 * or the shared palette. Each setter reruns the pass; setPlayerAngle also needs game to be set
 * before it is called.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;

public class SeatColorizer
{
    public boolean mirrorX, mirrorY, paired;

    public GameSetup<?> game;
    private Color[] customColors;
    /**
     * Only the value 1 is checked, and nothing here sets it back to 0 once setOppositeMode has
     * run.
     */
    private int oppositeMode = 0;
    public int turnOrder = 0; //1 = reversed seat order
    /**
     * Scratch list, refilled from GameSetup.palette on each palette pass.
     */
    private Array<Color> unusedColors = new Array<>();
    /**
     * Resized to the player count on every pass; the Color objects already in it are overwritten
     * in place.
     */
    public Array<Color> colors = new Array<>();

    public final void setOppositeMode()
    {
        oppositeMode = 1;
        assignColors(game);
    }

    public final boolean hasAnyFlag()
    {
        return mirrorX || mirrorY || paired;
    }

    public final void setCustomColors(Color[] colors)
    {
        customColors = colors;
        assignColors(game);
    }

    public final void assignColors(GameSetup<?> newGame)
    {
        game = newGame;
        if (newGame == null)
        {
            return;
        }
        final int len = newGame.getPlayerCount();

        // Presence and config flags
        mirrorX = len > 2 && newGame.game.visible;
        // paired is true with two players and more than one free seat, and always with more than
        // two players.
        mirrorY = len > 1 && newGame.game.enabled;
        paired = len == 2 && newGame.countFreeSeats() > 1;
        paired |= len > 2;

        normalizeTurns();
        // With two players and exactly one free seat, the selectable player goes to angle 0 and
        // the other to 180.
        if (len == 2 && newGame.countFreeSeats() == 1)
        {
            for (int i = 0; i < 2; i++)
            {
                if (newGame.getPlayer(i).isSelectable())
                {
                    newGame.setPosition(i, 0);
                } else
                {
                    newGame.setPosition(i, 180);
                }
            }
        }
        if (oppositeMode == 1)
        {
            applyOpposite();
        }

        //Order seats
        sortByAngle();
        newGame.normalizePositions();
        // Truncating and then adding leaves exactly len entries and keeps reusing existing Color
        // objects.
        colors.truncate(len);
        while (colors.size < len)
            colors.add(new Color());

        //Assign default to fixed colors
        switch (newGame.game.index)
        {
            // Index 1 sets player 0 black and player 1 white, and index 2 the reverse; index 0 is
            // handled below, and any other index keeps the colors from the previous pass.
            case 1:
                colors.get(0).set(Color.BLACK);
                colors.get(1).set(Color.WHITE);
                break;
            case 2:
                colors.get(0).set(Color.WHITE);
                colors.get(1).set(Color.BLACK);
                break;
        }

        //Merge colors avoiding duplicates
        if (newGame.game.index == 0)
        {
            if (customColors != null) //Custom colors
            {
                for (int idx = 0; idx < len; idx++)
                {
                    // Players beyond the end of customColors keep their previous color.
                    if (idx < customColors.length)
                        colors.get(idx).set(customColors[idx]);
                }
            } else //Color palette
            {
                // colored is a bitmask of players already given a color.
                int colored = 0;
                unusedColors.clear();
                unusedColors.addAll(GameSetup.palette);
                // Two rounds: first every avatar player's color 0, then color 1, each taken only
                // if it is still in unusedColors, so no two players claim the same palette entry.
                // Example: players 0 and 1 both prefer red as color 0; player 0 gets red, and
                // player 1 gets its color 1 in the second round if that is still free.
                for (int m = 0; m < 2; m++)
                {
                    for (int i = 0; i < len; i++)
                    {
                        PlayerProfile p = newGame.getPlayer(i);
                        if (p.isAvatar())
                        {
                            int bit = 1 << i;
                            if ((colored & bit) == 0 && unusedColors.removeValue(p.getColor(m), false))
                            {
                                colored |= bit;
                                colors.get(i).set(p.getColor(m));
                            }
                        }
                    }
                }
                for (int i = 0; i < newGame.getPlayerCount(); i++)
                {
                    if ((colored & (1 << i)) == 0)
                    {
                        // A player still without a color takes the first remaining palette color;
                        // removeIndex throws if the palette is used up.
                        colors.get(i).set(unusedColors.removeIndex(0));
                    }
                }
            }
        }

        //Apply colors
        for (int i = 0; i < len; i++)
        {
            newGame.setColor(i, colors.get(i));
        }
    }

    public final void setPlayerAngle(int index, float angle)
    {
        game.setPosition(index, angle);
        if (oppositeMode == 1)
        {
            // The other player goes 180 degrees away; 1 - index only names the other seat when
            // index is 0 or 1.
            game.setPosition(1 - index, angle + 180f);
        }
        assignColors(game);
    }

    private void applyOpposite()
    {
        if (game.getPlayerCount() != 2)
        {
            throw new GdxRuntimeException("Opposite mode is only available for 2 player games");
        }
        if (game.countFreeSeats() == 1)
        {
            for (int i = 0; i < 2; i++)
            {
                game.setPosition(i, game.getPlayer(i).isSelectable() ? 0 : 180f);
            }
            return;
        }
        // Players not on side 0 or 2 go to angle 0 if side 0 is empty, otherwise to 180. Players
        // sharing side 0 or 2 with someone else move to side * 90 + 180, so side 0 gives 180 and
        // side 2 gives 360.
        for (int i = 0; i < 2; i++)
        {
            int side = game.getSide(i);
            if (side != 0 && side != 2)
            {
                game.setPosition(i, game.countOnSide(0) == 0 ? 0 : 180f);
            } else
            {
                if (game.countOnSide(side) > 1)
                {
                    game.setPosition(i, side * 90f + 180f);
                }
            }
        }
    }

    /**
     * Moves the first selectable player to position 0 unless a selectable player already sits on side 0.
     */
    private void normalizeTurns()
    {
        for (int i = 0; i < game.getPlayerCount(); i++)
        {
            if (game.getPlayer(i).isSelectable() && game.getSide(i) == 0)
            {
                return;
            }
        }
        for (int i = 0; i < game.getPlayerCount(); i++)
        {
            if (game.getPlayer(i).isSelectable())
            {
                game.setPosition(i, 0);
                break;
            }
        }
        game.normalizePositions();
    }

    /**
     * Bubble-sorts the seats by their angle relative to the first seat.
     */
    private void sortByAngle()
    {
        int i, j = 0;
        boolean swapped;
        // The reference angle is read once; swaps can change which seat is at index 0, but they do
        // not change the reference.
        float angle = game.getPosition(0);
        do
        {
            j++;
            swapped = false;
            for (i = 0; i < game.getPlayerCount() - j; i++)
            {
                float a = game.getPosition(i) - angle;
                float b = game.getPosition(i + 1) - angle;
                // Each difference is wrapped up into the range from 0 to 360. Example: reference
                // 90 and a seat at 30 give -60, then 300, so that seat sorts after one at 180
                // (difference 90).
                while (a < 0)
                {
                    a += 360f;
                }
                while (b < 0)
                {
                    b += 360f;
                }
                // Negating the angles reverses the order. A difference near 0 (the reference seat)
                // is first raised to 360, so it becomes -360 and still sorts first.
                if (turnOrder == 1)
                {
                    if (a < 1.0e-5)
                        a += 360f;
                    if (b < 1.0e-5)
                        b += 360f;
                    a = -a;
                    b = -b;
                }
                if (a > b)
                {
                    onSwap(i, i + 1);
                    game.swapSeats(i, i + 1);
                    swapped = true;
                }
            }
        } while (swapped);
    }

    /**
     * Called before each swap with the two seat indices; it does nothing here.
     */
    protected void onSwap(int i, int j)
    {
    }
}
