/*
 * Draws a backgammon board and wires it to the game model. The screen lays out checkers, dice, a
 * doubling cube and three popups (double offer, resign or accept, end-of-deal score) in one board
 * group that act() flips and rotates. It registers itself as a listener on the checker table, the
 * board values and the dice roller. Model changes arrive through onNodeAdded, onNodeChanged,
 * onValueChanged and onStateChanged, which move actors, fade widgets and show or hide popups.
 * Player input goes the other way: clicks and dialog buttons call start with an action id, and
 * dice rolls come back through onAllSettled as further start calls.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import java.util.Comparator;

import org.welvidex.games.BackgammonGame;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.CurlActor;
import org.welvidex.backgammon.widgets.DiceRoller;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSprite;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.NullPageEffect;
import org.welvidex.backgammon.widgets.PawnMover;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowDiceWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.ToggleActor;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;
import org.welvidex.dpifont.SnappingLabel;

/**
 * The backgammon board with its dice, doubling cube and dialogs.
 */
public final class BackgammonBoardScreen extends ShadowLayer<BackgammonGame.BackgammonSettings, BackgammonGame> implements SlotMap.SlotListener, IntValueArray.ValueListener, DiceRoller.DiceListener {
    /**
     * Maps board slots to pixel positions on a 1152-square board. Slots 0–23 are the points, 24
     * and 25 are the two bear-off trays at x 1024, and 26 and 27 stack on the bar at x 512 from
     * the middle outward.
     */
    static final class PointLayout extends HitTestBase {

        public PointLayout(BackgammonGame game) {
            this.game = game;
        }

        @Override
        public void getCellPosition(int slot, int index, Vector2 vec2) {
            // Checkers in a slot share 270 pixels once there are more than five of them. Up to
            // five get 54 apart; ten get 5/10·54 = 27. Adding a sixth checker therefore moves
            // every checker already in that slot.
            float pawnSpacing = 5f / Math.max(game.cardTable.getSlotCount(slot), 5f) * 54f;

            // Bottom row: slot 0 is at x 896 and slot 5 at 576. Slots 6–11 start at 448, leaving a
            // 128-pixel gap for the bar. Top row: slots 12–17 run from 128 to 448 and slots 18–23
            // from 576 to 896, stacking downward from y 708.
            if (slot < 6) {
                vec2.set((14 - slot) * 64, 64f - 4f + index * pawnSpacing);
            } else if (slot < 12) {
                vec2.set((13 - slot) * 64, 64f - 4f + index * pawnSpacing);
            } else if (slot < 18) {
                vec2.set((slot + 2 - 12) * 64, 768f - 60f - index * pawnSpacing);
            } else if (slot < 24) {
                vec2.set((slot + 3 - 12) * 64, 768f - 60f - index * pawnSpacing);
            } else if (slot == 24) {
                vec2.set(1024f, 768 - 60 - index * 16 + 18);
            } else if (slot == 25) {
                vec2.set(1024f, 64 - 4 + index * 16 - 18);
            } else if (slot == 26) {
                vec2.set(512f, 384f - 64f - index * pawnSpacing);
            } else if (slot == 27) {
                vec2.set(512f, 384f + 64f + index * pawnSpacing);
            }
            // The two subtractions shift every cell by (−96, −96) in total. For example, slot 0,
            // index 0 ends at (800, −36).
            vec2.sub(32, 32);
            vec2.sub(64, 64);
        }

        /**
         * The point (or bear-off tray) whose column, as its lit shadow shows it (CheckerPieceShadow),
         * holds the spot: 64 wide at its cell's x plus 96, from the board's edge to its middle at
         * y 416. A drop is taken by the point it lands on; -1 off every column.
         */
        @Override
        public int indexAt(float x, float y) {
            // The loop stops at 26, so the bar slots 26 and 27 are never returned as drop targets.
            for (int slot = 0; slot < 26; slot++) {
                getCellPosition(slot, 0, tmpPoint);
                boolean top = slot >= 12 && slot < 25;
                if (x >= tmpPoint.x + 96 && x < tmpPoint.x + 160 && (top ? y >= 416 && y < 768 : y >= 64 && y < 416))
                    return slot;
            }
            return -1;
        }

        @Override
        public Vector2 getExtraSize() {
            return new Vector2(864, 864);
        }

        @Override
        public Rectangle getBounds() {
            return new Rectangle(0, 0, 1152, 1152);
        }

        private BackgammonGame game;
    }

    public interface ButtonFactory {
        Actor createButton(boolean highlighted, String text);
    }


    public BackgammonBoardScreen(BackgammonGame game, SoundManager soundManager, MeshData boardMesh, MeshData buttonsMesh,
                                 com.badlogic.gdx.graphics.glutils.ShaderProgram shader, LabelStyle labelStyle,
                                 TextureAtlas atlas,
                                 Drawable dialogBackground, com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable line,
                                 LabelStyle dialogLabelStyle,
                                 Drawable background,
                                 ButtonFactory buttonFactory,
                                 Actor footer,
                                 AssetDescriptor<com.badlogic.gdx.audio.Sound> confirmSound, AssetDescriptor<com.badlogic.gdx.audio.Sound> diceSound,
                                 AssetDescriptor<com.badlogic.gdx.audio.Sound> rollSound, String resourceBundleName, Drawable cloudsImage,
                                 LabelStyle style, DiceSkin diceFactory) {
        super(game, new PointLayout(game), soundManager, diceSound);

        // also busy while the dice are rolling
        stateHandler = new CountedAction.Counter() {
            @Override
            public boolean isEnabled() {
                return super.isEnabled() || overlay.isRolling();
            }
        };
        sound = confirmSound;
        // The mover's isSpriteActive override makes a checker count as active only while the model
        // reports its slot as a bar point.
        this.pieceSync = new PawnMover(model.cardTable, layout2) {
            @Override
            public boolean isSpriteActive(ToggleActor pawn) {
                return BackgammonGame.isBarPoint(model.cardTable.slotOf(pawn.data.getKey()));
            }
        };
        checkerFactory = diceFactory;

        // Both registrations are undone in dispose; the board keeps a reference to this screen
        // until then.
        this.model.cardTable.addListener(this);
        this.model.board.addListener(this);

        // Draw order follows add order: edge margin, board image, container, checkers, overlay
        // image, then the bar layer above the overlay. Cube, double panel and dice are added later
        // and so draw on top.
        boardGroup = new Group();
        boardGroup.setTransform(true);
        MeshSpriteWidget boardImage = new MeshSpriteWidget(new MeshSprite(boardMesh, "Pikes"));
        boardImage.setTouchable(Touchable.disabled);
        MarginActor mt = new MarginActor(-49);
        mt.padLeft = 64;
        mt.padRight = 32;
        mt.padBottom = 0;
        mt.padTop = 64;
        boardGroup.addActor(mt);
        boardGroup.setSize(boardImage.getWidth(), boardImage.getHeight());
        boardGroup.addActor(boardImage);
        boardGroup.setOrigin(Align.center);
        root.addActor(boardGroup);

        barLayer = new Group();
        pointsLayer = new Group() {
            @Override
            public void drawChildren(Batch batch, float parentAlpha) {
                // The checkers are sorted on every draw so that later checkers in a stack paint
                // over earlier ones.
                getChildren().sort(depthComparator);
                super.drawChildren(batch, parentAlpha);
            }

            private final Comparator<Actor> depthComparator = new Comparator<Actor>() {
                @Override
                public int compare(Actor child1, Actor child2) {
                    // Every child of this layer must be an EffectActor. Any other actor would make
                    // the cast throw ClassCastException while drawing.
                    int key1 = ((EffectActor) child1).data.getKey();
                    int key2 = ((EffectActor) child2).data.getKey();

                    int point1 = model.cardTable.slotOf(key1);
                    int index1 = model.cardTable.indexInSlot(key1);
                    int point2 = model.cardTable.slotOf(key2);
                    int index2 = model.cardTable.indexInSlot(key2);

                    // Checkers sort by slot first. Within a slot they sort by stack index
                    // ascending, except in slot 24, where the order is reversed.
                    return (point1 != point2) ? point1 - point2 : point1 == 24 ? index2 - index1 : index1 - index2;
                }
            };
        };
        container = new Group();

        boardGroup.addActor(container);
        boardGroup.addActor(pointsLayer);

        MeshSpriteWidget overlayImage = new MeshSpriteWidget(new MeshSprite(boardMesh, "Overlay_2"));
        overlayImage.setTouchable(Touchable.disabled);
        boardGroup.addActor(overlayImage);
        boardGroup.addActor(barLayer);

        shadowMode = 2;

        final Array<AtlasRegion> pawnFrames = atlas.findRegions("pawn");
        final Color[] palette = new Color[]{ Color.WHITE, new Color(1, 0.3f, 0.2f, 1) };

        // One CheckerPiece is built per model element. It is stored as the node's payload, and
        // onNodeAdded and onNodeChanged fetch it from there. Its colour comes from the element's
        // row: row 0 gives white, row 1 gives the red tint.
        for (int i = 0; i < model.cardTable.getElementCount(); i++) {
            SlotMap.SlotNode slotNode = model.cardTable.getElement(i);
            final SlotNode pawnNode = slotNode;
            final CheckerPiece pawn = new CheckerPiece(this, pawnNode, pawnFrames.get(0), pawnFrames, line);
            pawn.setOriginalColor(palette[BackgammonGame.getPointRow(pawnNode.getIndex())]);
            pawn.setScale(.8f);
            pawn.setStateListener(stateHandler);
            pawnNode.setPayload(pawn);
            pawn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Shift binds tighter than &, so the second test is (1 << row) & mask. It
                    // rejects checkers whose row is not the side to move.
                    if (!isFlagSet(model.getActiveMask())) return;
                    if ((1 << BackgammonGame.getPointRow(pawnNode.getIndex()) & model.getActiveMask()) == 0) return;
                    // The click always acts on the last node reached through getNext, not on the
                    // checker actually tapped. It shows that node's shadows if it can move, or
                    // selects the tapped node otherwise.
                    SlotNode last = pawnNode;
                    while (last.getNext() != null) last = last.getNext();
                    getStage().cancelTouchFocusExcept(null, null);
                    clearShadows();
                    if (model.isPlayable(last)) showShadowsFor(last);
                    else select(pawnNode);
                }
            });
            pawn.setHandler(new ShadowDragSource(pawnNode));
            dragAndDrop.addSource(pawn.getHandler());
            pointsLayer.addActor(pawn);
        }

        doublingCube = new ToggleActor(new SlotMap.SlotNode(0), pawnFrames.get(0)) {
            @Override
            public AtlasRegion regionFor(float position) {
                // One sweep of position covers both faces. Below 0.5 it counts frames up in the
                // first colour; from 0.5 it counts down in the second. With 9 frames, positions
                // 0.25 and 0.75 both give frame 2, in different colours.
                if (position < 0.5f) {
                    setOriginalColor(palette[0]);
                    return pawnFrames.get((int) (position * (pawnFrames.size - 1)));
                } else {
                    setOriginalColor(palette[1]);
                    return pawnFrames.get((int) ((1f - position) * (pawnFrames.size - 1)));
                }
            }
        };
        doublingCube.setScale(0.5f);
        doublingCube.setPosition(-32, 288);
        boardGroup.addActor(doublingCube);


        MeshSpriteWidget buttonsImage = new MeshSpriteWidget(buttonsMesh);
        buttonsImage.setTouchable(Touchable.disabled);
        // the double counter

        doubleCounter = new ShaderLabel(shader, "1", labelStyle);
        doubleCounter.setFontScale(1.5f);
        doubleCounter.setSize(64, 64);
        doubleCounter.setPosition(64, 64);
        doubleCounter.setAlignment(Align.center);

        doublePanel = new Group();
        doublePanel.setTouchable(Touchable.childrenOnly);
        doublePanel.getColor().a = 0f;
        doublePanel.setTransform(true);
        doublePanel.setSize(buttonsImage.getWidth(), buttonsImage.getHeight());
        doublePanel.setOrigin(Align.center);
        doublePanel.setPosition(448, 320);
        doublePanel.addActor(buttonsImage);
        doublePanel.addActor(doubleCounter);
        boardGroup.addActor(doublePanel);

        addListener(new ClickListener() {
            final Vector2 point = new Vector2();

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The click is converted into the counter's own coordinates, so only a tap on the
                // counter label opens the offer.
                localToDescendantCoordinates(doubleCounter, point.set(x, y));
                // A tap while the dice roll is ignored without a sound. Later rejections still
                // play the click.
                if (overlay.isRolling() || doubleCounter.hit(point.x, point.y, false) != doubleCounter) return;
                manager.playClick();
                if (!isFlagSet(model.getActiveMask())) return;
                if (!model.anyMatch(model.cubeAction)) return;
                getStage().cancelTouchFocusExcept(null, null);
                // The offer shows the value the cube would take. For example, a cube at 2 shows 4.
                confirmLabel.setText(bundle.format("backgammon.double", model.getCubeValue() * 2));
                // The dialog is turned 90° per side of the active seat, so it faces whoever
                // offers. The seat comes from the lowest set bit of the active mask.
                confirmPanel.setRotation(model.getConfig().getSide(Integer.numberOfTrailingZeros(model.getActiveMask())) * 90);
                confirmPanel.showIn(BackgammonBoardScreen.this);
            }
        });

        for (int i = 0; i < 2; i++) {
            dice[i] = checkerFactory.createSkinShader();
            dice[i].getColor().a = 0f;
            // The two dice sit at y 320 and 448. They start transparent until onValueChanged fades
            // them in.
            dice[i].setPosition(64, (i * 2 + 5) * 64);
            dice[i].setSize(64, 64);
            boardGroup.addActor(dice[i]);
        }

        textures = new ShadowDiceWidget(new NullPageEffect());
        overlay = new DiceRoller(soundManager, textures, rollSound, resourceBundleName, cloudsImage, style);
        overlay.setFillParent(true);
        overlay.addDiceListener(this);
        overlay.setVisible(false);
        overlay.setLifted(true, false);
        addActor(overlay);

        confirmPanel = new Popup(dialogBackground);
        Table panel = new Table();
        panel.setBackground(background);
        panel.defaults().pad(3);
        confirmLabel = new SnappingLabel("", dialogLabelStyle);
        panel.add(confirmLabel).colspan(2).center().row();
        final Actor no = buttonFactory.createButton(false, bundle.get("no"));
        final Actor yes = buttonFactory.createButton(true, bundle.get("yes"));
        final ClickListener onCancel = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // This listener is on both the popup and the "no" button. Clicks bubbling up from
                // "yes" or the label reach the popup too, so only a click on the popup itself or
                // inside "no" cancels.
                if (event.getTarget() == confirmPanel || event.getTarget().isDescendantOf(no)) {
                    manager.playClick();
                    getStage().cancelTouchFocusExcept(null, null);
                    if (confirmPanel.getParent() != null) confirmPanel.hidePromotion();
                }
            }
        };
        confirmPanel.addListener(onCancel);
        no.addListener(onCancel);
        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                manager.playClick();
                getStage().cancelTouchFocusExcept(null, null);
                // Entry 0 of the cube actions is the double. It is applied only if it is still
                // pending when the button is pressed, because the state may have changed while the
                // dialog was open.
                int ap = model.cubeAction.getAt(0);
                if (isFlagSet(model.getActiveMask()) && model.containsPending(ap)) start(ap, true, false);
                if (confirmPanel.getParent() != null) confirmPanel.hidePromotion();
            }
        });
        panel.add(no).center();
        panel.add(yes).center();
        Table confirmDialog = new Table();
        confirmDialog.add(panel).expand().center().row();
        confirmDialog.setFillParent(true);
        confirmPanel.setTransform(true);
        confirmPanel.addActor(confirmDialog);


        resignPanel = new Popup(dialogBackground);
        Table panel2 = new Table();
        panel2.setBackground(background);
        panel2.defaults().pad(3);
        resignLabel = new SnappingLabel("", dialogLabelStyle);
        panel2.add(resignLabel).colspan(2).center().row();
        Actor resign = buttonFactory.createButton(false, bundle.get("backgammon.resign"));
        Actor accept = buttonFactory.createButton(true, bundle.get("backgammon.accept"));
        resign.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                manager.playClick();
                getStage().cancelTouchFocusExcept(null, null);
                // In the resign dialog, entry 2 of the cube actions is resign and entry 1 is
                // accept.
                int ap = model.cubeAction.getAt(2);
                if (isFlagSet(model.getActiveMask()) && model.containsPending(ap)) start(ap, true, false);
            }
        });
        accept.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                manager.playClick();
                getStage().cancelTouchFocusExcept(null, null);
                int ap = model.cubeAction.getAt(1);
                if (isFlagSet(model.getActiveMask()) && model.containsPending(ap)) start(ap, true, false);
            }
        });
        panel2.add(resign).center();
        panel2.add(accept).center();
        Table confirmDialog2 = new Table();
        confirmDialog2.add(panel2).expand().center().row();
        confirmDialog2.setFillParent(true);
        resignPanel.setTransform(true);
        resignPanel.addActor(confirmDialog2);


        scorePanel = new Popup(dialogBackground);
        panel = new Table();
        panel.setBackground(background);
        panel.defaults().pad(3);
        SnappingLabel dealOver = new SnappingLabel(bundle.get("backgammon.deal.end"), dialogLabelStyle);
        panel.add(dealOver).colspan(5).center().row();
        final Image line2 = new Image(line);
        panel.add(line2).colspan(5).minWidth(240).height(1).expandX().fill().row();

        // The score table has five columns: a label and an icon plus name per player. The empty
        // cell keeps the names over the value columns.
        panel.add();
        for (int i = 0; i < 2; i++) {
            PlayerProfile player = model.getConfig().getPlayer(i);
            Image image = new Image(player.getIcon(), Scaling.fit);
            SnappingLabel name = new SnappingLabel(player.getName(), dialogLabelStyle);
            panel.add(image).size(32, 32).padLeft(10);
            panel.add(name).padRight(10);
        }
        panel.row();
        String[] labels = new String[]{
                "backgammon.score.for.round",
                "backgammon.dice.sum",
                "backgammon.doubles",
                "backgammon.captures",
                "backgammon.blocks",
                "backgammon.overall.score"
        };
        scoreValues = new SnappingLabel[6 * 2];
        for (int i = 0; i < labels.length; i++) {
            panel.add(new SnappingLabel(bundle.get(labels[i]), dialogLabelStyle)).expandX().right();

            SnappingLabel texta = new SnappingLabel("xx", dialogLabelStyle);
            // Values are stored player-interleaved: player p's value for row r is at 2·r + p. For
            // example, captures (row 3) for player 1 is index 7, matching the i + 6 lookup in
            // onStateChanged.
            int index = 2 * i;
            scoreValues[index] = texta;
            panel.add(texta).colspan(2).expandX().center().padLeft(10);

            SnappingLabel textb = new SnappingLabel("xx", dialogLabelStyle);
            scoreValues[index + 1] = textb;
            panel.add(textb).colspan(2).expandX().center().padLeft(10);
            panel.row();
        }

        final Image line3 = new Image(line);
        panel.add(line3).colspan(6).height(1).expandX().fill().row();

        panel.setTouchable(Touchable.enabled);

        final SnappingLabel aim = new SnappingLabel(bundle.format("backgammon.aim", model.getMatchPoints()), dialogLabelStyle);
        panel.add(aim).colspan(6).center().row();
        Table confirmDialog3 = new Table();
        confirmDialog3.add(panel).expand(1, 1).bottom().row();
        confirmDialog3.add(footer).expand(1, 1).center().row();
        confirmDialog3.setFillParent(true);
        scorePanel.addActor(confirmDialog3);

        final ClickListener clickToDive = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                manager.playClick();
                // On the popup itself, a click inside the table (target not a Popup) is ignored,
                // so only the backdrop or the footer starts the next deal. The click sound still
                // plays first.
                if (event.getListenerActor() == scorePanel && !(event.getTarget() instanceof Popup)) return;
                // Starting the next deal hides the score panel. Without this check, a click when
                // no next deal is pending would do nothing and leave the panel open.
                if (!model.containsPending(model.nextDeal)) return;
                start(model.nextDeal, true, false);
                scorePanel.hidePromotion();
            }
        };

        footer.addListener(clickToDive);
        scorePanel.addListener(clickToDive);

        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!isFlagSet(model.getActiveMask())) return;
                // A click that no checker or dialog handled clears the selection.
                if (!event.isHandled()) select(null);
            }
        });


        // Runs one update with no specific index so the dice and cube reflect the model before the
        // first change arrives.
        relayout();
        onValueChanged(-1);
    }

    @Override
    public void dispose() {
        super.dispose();
        model.cardTable.removeListener(this);
        model.board.removeListener(this);
        overlay.dispose();
        // The board part is taken from the dice widget and disposed before the widget itself.
        textures.getBoardPart().dispose();
        textures.dispose();
        for (int i = 0; i < dice.length; i++) {
            dice[i].dispose();
        }
        pieceSync.dispose();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // The two options are re-read every frame. A change flips the board by a negative scale on
        // the next act without any rebuild.
        boolean jan = model.getConfig().getOptions().getBoolean("jan.on.right", true);
        boolean game = model.getConfig().getOptions().getBoolean("white.at.bottom", true);
        boardGroup.setScaleX(jan ? 1 : -1);
        boardGroup.setScaleY(game ? 1 : -1);

        // In landscape the offset depends on the flips: unflipped gives (−32, 16) and both flipped
        // gives (0, −48). In portrait the board is turned −90° and only the vertical flip shifts
        // x.
        if (getWidth() > getHeight()) {
            boardGroup.setRotation(0);
            boardGroup.setPosition(boardGroup.getScaleX() == 1 ? -32 : 0, boardGroup.getScaleY() == 1 ? 16 : -48);
        } else {
            boardGroup.setRotation(-90f);
            boardGroup.setPosition(boardGroup.getScaleY() == 1 ? -128 : -192, 128);
        }
    }

    @Override
    public void start(int actionPower, boolean interactive, boolean playSound) {
        // The confirm sound plays for any action found in the rules set, whatever branch follows.
        if (sound != null && model.rules.hasValue(actionPower)) {
            manager.playSound(sound);
        }
        if (playSound && actionPower == model.nextDeal && model.getConfig().hasAnyOpenSeat()) {
        } else if (playSound && model.dice.hasValue(actionPower)) {
            overlay.rollRandom();
        } else {
            super.start(actionPower, interactive, playSound);
        }
    }

    @Override
    public void onValueChanged(int index) {

        for (int i = 0; i < 2; i++) {
            // Pending fades are cleared first so repeated updates do not stack opposing fade
            // actions.
            dice[i].clearActions();
            if (model.getDie(i) <= 0) {
                dice[i].addAction(Actions.fadeOut(.4f, Interpolation.fade));
            } else {
                setDieCount(i, model.getDie(i));
            }
        }

        doublePanel.clearActions();
        // The doubling panel is shown only while doubling is allowed and nobody owns the cube.
        if (model.canDouble() && !model.isCubeOwned()) {
            doublePanel.addAction(Actions.fadeIn(.4f, Interpolation.fade));
        } else {
            doublePanel.addAction(Actions.fadeOut(.4f, Interpolation.fade));
        }
        int[] yoff = {5, 0, 10};
        int[] rotOff = {-90, 0, -180};
        // This picks the panel's place. With no owner, index 0 gives y 320 and −90°. An owner on
        // side 0 or 1 gives index 1 (y 0, 0°); side 2 or 3 gives index 2 (y 640, −180°).
        int index2 = model.getCubeOwner() == -1 ? 0 : 1 + model.getConfig().getSide(model.getCubeOwner()) / 2;
        doublePanel.addAction(Actions.moveTo(448, yoff[index2] * 64, .4f, Interpolation.pow2Out));
        doublePanel.addAction(Actions.rotateTo(rotOff[index2], .4f, Interpolation.pow2Out));

        doubleCounter.setText(Integer.toString(model.getCubeValue()));
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();
        int mask = model.getActiveMask();
        float delay = 0f;
        // toggle(0f) switches the cube's face at once: mask 1 turns it off and mask 2 turns it on.
        if (mask == 1 && doublingCube.isOn()) {
            doublingCube.toggle(0f);
        }
        if (model.getActiveMask() == 2 && doublingCube.isOff()) {
            doublingCube.toggle(0f);
        }
        if (model.anyMatch(model.dice)) {
            clearShadows();
            int count;
            // An owned cube means one die is thrown, otherwise two. Dice are added or removed
            // until the roller holds exactly that many.
            if (model.isCubeOwned()) {
                count = 1;
            } else {
                count = 2;
            }
            while (overlay.dice.size < count) {
                overlay.addDie(checkerFactory);
            }
            while (overlay.dice.size > count) {
                overlay.removeLastDie();
            }
            overlay.reset();
            // For seats played here (isFlagEnabled false) the dice are held for the throw: the
            // player's fling or the computer's roll. A remote seat's roller takes no throw.
            if (!isFlagEnabled(model.getActiveMask())) {
                overlay.setShown(false);
                overlay.rollAll();
            } else {
                overlay.setShown(true);
            }
            overlay.setTargetAngle(model.getConfig().getSide(Integer.numberOfTrailingZeros(model.getActiveMask())) * 90, false);
            if (!overlay.isVisible()) {
                overlay.getColor().a = 0f;
            }
            overlay.clearActions();
            // If other actions are still running, the roller appears after half a second;
            // otherwise it appears without delay.
            float wait = stateHandler.isEnabled() ? 0.5f : delay;
            overlay.addAction(Actions.sequence(Actions.delay(wait), Actions.visible(true), Actions.fadeIn(0.4f, Interpolation.fade)));
        } else {
            overlay.reset();
            overlay.clearActions();
            overlay.addAction(Actions.sequence(Actions.fadeOut(0.4f, Interpolation.fade), Actions.visible(false)));
        }
        // The score panel appears only when the single pending action is the next deal. The last
        // row adds this deal's points to the running score.
        if (model.getHistory().size == 1 && model.getHistory().first() == model.nextDeal) {
            for (int i = 0; i < 2; i++) {
                scoreValues[i + 0].setText(formatScore(model.getWinPoints(i), true));
                scoreValues[i + 2].setText(formatScore(model.getMoveFrom(i), false));
                scoreValues[i + 4].setText(formatScore(model.getMoveTo(i), false));
                scoreValues[i + 6].setText(formatScore(model.getMoveStart(i), false));
                scoreValues[i + 8].setText(formatScore(model.getMoveDelta(i), false));
                scoreValues[i + 10].setText(formatScore(model.scores.getSlotValue(i) + model.getWinPoints(i), false));
            }
            scorePanel.showIn(this);
        } else {
            scorePanel.hidePromotion();
        }
        // The resign-or-accept dialog is shown only to a human seat, when two actions are pending
        // and a cube action is among them.
        if (model.getHistory().size == 2 && model.anyMatch(model.cubeAction)
                && !model.getConfig().getPlayer(Integer.numberOfTrailingZeros(model.getActiveMask())).isAi()) {
            resignPanel.setRotation(model.getConfig().getSide(Integer.numberOfTrailingZeros(model.getActiveMask())) * 90);
            resignLabel.setText(bundle.format("backgammon.accept.resign", model.getCubeValue()));
            resignPanel.showIn(this);
        } else {
            resignPanel.hidePromotion();
        }
        // Any open double offer is closed on every state change.
        confirmPanel.hidePromotion();
    }

    private static String formatScore(int value, boolean plus) {
        // A zero shows as "-". With plus set, 3 shows as "+3".
        if (value == 0) return "-";
        else return plus ? "+" + Integer.toString(value) : Integer.toString(value);
    }

    @Override
    public void onNodeAdded(SlotNode slotNode) {
        super.onNodeAdded(slotNode);
        pieceSync.isReversed(slotNode);
        ToggleActor pawn = (ToggleActor) slotNode.getPayloadAs();
        // Slots 24 and above (trays and bar) go to the bar layer, which draws above the overlay.
        // Points go to the sorted points layer.
        Group parent = model.cardTable.slotOf(slotNode.getKey()) < 24 ? pointsLayer : barLayer;
        if (pawn.getParent() != parent) {
            pawn.remove();
            parent.addActor(pawn);
        }
    }

    private void setDieCount(int index, int count) {
        if (count <= 0) return;
        // The axis is zero-based, so a die of 6 shows face index 5. A used die is dimmed.
        dice[index].setAxis(count - 1);
        dice[index].addAction(Actions.fadeIn(0.4f, Interpolation.pow2Out));
        dice[index].dimmed = model.isDieUsed(index);
    }


    @Override
    public void onDieResult(int die, int value) {
        // With an owned cube only one die is thrown. Its result goes to the active seat's die:
        // mask 1 gives die 0 and mask 2 gives die 1.
        if (model.isCubeOwned()) die = Integer.numberOfTrailingZeros(model.getActiveMask());
        setDieCount(die, value);
    }

    @Override
    public void onDieTapped(int die) {
    }

    @Override
    public void onRollStart() {

    }

    @Override
    public void onAllSettled(boolean code) {
        // Only a settled roll for a seat played here is turned into moves. Each die's result is
        // mapped to its dice action and started in die order.
        if (code) {
            if (!isFlagEnabled(model.getActiveMask())) {
                if (model.isCubeOwned()) {
                    // only one die is rolled in this case
                    start(model.dice.getIndexed(0, overlay.getDieResult(0)), false, false);
                } else {
                    for (int i = 0; i < overlay.dice.size; i++) {
                        start(model.dice.getIndexed(i, overlay.getDieResult(i)), false, false);
                    }
                }
            }
        }
    }

    @Override
    public void onNodeChanged(SlotNode slotNode, int oldIndex, int newIndex, final Object payload) {
        Group parent = model.cardTable.slotOf(slotNode.getKey()) < 24 ? pointsLayer : barLayer;
        ToggleActor pawn = (ToggleActor) slotNode.getPayloadAs();
        if (pawn.getParent() != parent) {
            pawn.remove();
            parent.addActor(pawn);
        }

        // Because spacing depends on the slot's count, every checker left in the old slot and
        // every checker under the moved one is re-synced, not just the moved checker.
        SlotNode oldSlot = model.cardTable.getSlotHead(model.cardTable.slotOf(oldIndex));
        final SlotMap.SlotNode theSlot = slotNode;
        if (oldSlot != null && oldSlot != theSlot) {
            for (SlotNode t = oldSlot; t != null; t = t.getPrev()) {
                SlotNode nub = t;
                pieceSync.onNodeChanged(nub, nub.getKey(), nub.getValue(), null);
            }
        }
        for (SlotNode t = theSlot.getPrev(); t != null; t = t.getPrev()) {
            SlotNode nub = t;
            pieceSync.onNodeChanged(nub, nub.getKey(), nub.getValue(), null);
        }
    }

    @Override
    public void computeBounds(Rectangle bounds) {
        bounds.setPosition(0, 0);
        if (getWidth() > getHeight()) {
            // The logical size is 1152 by 864, swapped in portrait to match the −90° rotation in
            // act.
            bounds.setSize(1152, 864);
        } else {
            bounds.setSize(864, 1152);
        }
    }

    @Override
    public boolean canPick(int actionPower) {
        return true;
    }


    /**
     * Two die faces, one per player. They are indexed like model.getDie and driven by setDieCount.
     */
    private CurlActor[] dice = new CurlActor[2];
    /**
     * Loaded from the classpath when the screen is built. Its keys supply every dialog and score
     * label.
     */
    private final I18NBundle bundle = I18NBundle.createBundle(com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");

    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> sound;
    private final PawnMover pieceSync;
    private DiceSkin checkerFactory;

    private final ToggleActor doublingCube;
    private final Label doubleCounter;
    private final Group boardGroup;
    private final Group barLayer, pointsLayer, doublePanel;

    /**
     * The dice roller. It is public and, while rolling, also counts as busy in the state handler.
     */
    public final DiceRoller overlay;
    private final ShadowDiceWidget textures;

    private final Label confirmLabel;
    private final Label resignLabel;
    private final Popup confirmPanel;

    private final Popup resignPanel;
    private final Popup scorePanel;
    private final Label[] scoreValues;
}
