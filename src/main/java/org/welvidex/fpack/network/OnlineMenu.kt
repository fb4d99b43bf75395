/*
 * Shows the online-play entry point as a container that holds exactly one child, swapped every
 * frame in act according to the play-services state: a LobbyPanel2 while hosting or joined,
 * otherwise an OnlineChoiceStack. The choice stack's callback checks for a usable avatar profile
 * (offering the player editor if none exists), then showModeSelect picks nearby play, internet
 * play or a popup offering both, based on which of context.network and context.session are
 * non-null. Internet play signs in first when needed and then calls showLobby. Nearby play opens a
 * host-or-join popup whose cards either replace the play-services state with a NetworkHost or open
 * a NearbySearchPanel. The context property must be assigned before the first act call.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import org.welvidex.backgammon.model.PlayerProfile
import org.welvidex.backgammon.widgets.Popup
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.leaderboard.signin.OnlineService
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.GameAssets
import org.welvidex.fpack.widget.Dialogs
import org.welvidex.fpack.widget.PlayerEditor
import org.welvidex.fpack.widget.PlayerSelect
import org.welvidex.fpack.widget.ProfileIcon
import org.welvidex.fpack.widget.WidgetFactory

class OnlineMenu : Container<Actor>(), Disposable {

    /**
     * Read on every frame by act, so it must be set before the container is first acted on;
     * reading a lateinit property before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var  context: FPackGame2

    /**
     * Read at the moment a LobbyPanel2 or NearbySearchPanel is constructed and passed to it.
     */
    var slot: Int = 0

    private val logTag = OnlineMenu::class.java.simpleName

    private val session: PlayerSelect<*>? = null

    /**
     * Answers only while the current child is a LobbyPanel2: it walks that panel's playerList
     * children, skips any that are not ProfileIcon, and returns the first whose player equals the
     * given profile; with the choice stack showing, no child, or no match, the result is null.
     */
    fun findEntry(profile: PlayerProfile): ProfileIcon? {
        val chat = actor
        if (chat is LobbyPanel2) {
            return chat.playerList.children
                .mapNotNull { it as? ProfileIcon }
                .firstOrNull { it.player == profile }
        }
        return null
    }

    /**
     * Runs once per frame and acts as a two-state switch; it never rebuilds a child of the right
     * type, so a lobby is created once per stretch of connected state, not once per frame.
     */
    override fun act(delta: Float) {
        super.act(delta)
        if (context.playServices.isHosting || context.playServices.isJoined) {
            // Dropping a child of the wrong type makes the null check below rebuild the right one
            // in the same frame.
            if (actor != null && actor !is LobbyPanel2) {
                actor = null
            }
            if (actor == null) {
                val lobby = LobbyPanel2(context, session, slot)
                this.actor = lobby
            }
        } else {
            if (actor != null && actor !is OnlineChoiceStack) {
                actor = null
            }
            if (actor == null) {
                // The lambda given here is the path into mode selection: with no qualifying
                // profile it offers to create one, otherwise it goes straight to showModeSelect.
                val choiceStack = OnlineChoiceStack(context) {
                    // Online play needs at least one inactive avatar profile
                    val availableProfiles = context.gameState.players.profiles.filter { !it.isActive && it.isAvatar }
                    // For example, if every avatar profile is already active, the filtered list is
                    // empty and the dialog appears instead of the mode select.
                    if (availableProfiles.isEmpty()) {
                        Dialogs.createDialog(
                            context,
                            context.bundle["online.need.avatar.title"],
                            context.bundle["online.need.avatar.info"],
                            Runnable {
                                PlayerEditor.show(
                                    context,
                                    stage,
                                    null,
                                    false,
                                    object : PlayerEditor.Callback {
                                        override fun accept(playerProfile: PlayerProfile?) {
                                            // A null profile from the editor ends the flow here,
                                            // leaving the choice stack on screen with no mode
                                            // select.
                                            if (playerProfile != null) {
                                                showModeSelect()
                                            }
                                        }
                                    })
                            })
                            .showOnStage(stage)
                    } else {
                        showModeSelect()
                    }
                }
                this.actor = choiceStack
            }
        }
    }

    /**
     * Logs the choice, resets play-services state, then shows the lobby either immediately when
     * already logged in or after a login-state change that ends logged in.
     */
    private fun connectOnline() {
        context.listener.logEventWithParams("online", "internet", "", 0L)

        context.playServices.resetState()

        if (!context.network.isLoggedIn) {
            // The listener removes itself on the first login-state change, so it runs once; if
            // that change leaves the user logged out, showLobby is not called and no listener
            // stays registered.
            context.network.addLoginListener(object : OnlineService.LoginListener {
                override fun onLoginStateChanged() {
                    Gdx.app.log(logTag, "Log state changed: " + context.network.isLoggedIn)
                    context.network.removeLoginListener(this)

                    if (context.network.isLoggedIn) {
                        showLobby()
                    }
                }
            })
            context.network.signIn()
        } else {
            showLobby()
        }
    }

    /**
     * Puts a dialog background from Dialogs.createBackground onto this container's stage.
     */
    private fun showLobby() {

        val background = Dialogs.createBackground(context)
        background.showOnStage(stage)

        object {}
    }

    /**
     * Builds and shows a popup with a title, a host card, a join card and a back button, laid out
     * for the current aspect ratio.
     */
    private fun showNearbyMenu() {
        context.listener.logEventWithParams("online", "nearby", "", 0L)

        val pgd = context.gameData

        // Turns online play on and saves state before any nearby UI is shown, so the enabled flag
        // is persisted even if the user backs out.
        if (pgd.isOnlinePlayDisabled) {
            pgd.enableOnlinePlay()
            context.saveState()
        }

        val skin = GameAssets.skin.get(context.file)
        val popup = Popup(skin.getDrawable("black"))
        popup.setModeTwo()

        val mnitl = SnappingLabel(context.bundle["online.nearby.host.or.join"], skin)
        mnitl.setAlignment(Align.center)


        val btnHost = Table()
        val mlabel1 = SnappingLabel(context.bundle["online.nearby.host"], skin, "small-11")
        mlabel1.setAlignment(Align.center)
        // Builds the host illustration: three phones (centre one higher, side ones tilted ±10
        // degrees), a plus icon and two lines of blinking dots, all placed with absolute
        // coordinates inside a 256x128 clipped area.
        run {
            val ass = context.file
            val bundle = context.bundle
            val skin = GameAssets.skin.get(ass)
            val iconGraphic = Table()
            iconGraphic.setBackground(skin.getDrawable("gray"))
            iconGraphic.setClip(true)
            val phCenter = Image(skin.getDrawable("icon-phone"))
            phCenter.setOrigin(Align.center)
            phCenter.setPosition(128f, 144f, Align.top)
            phCenter.setScale(0.5f)
            val phLeft = Image(skin.getDrawable("icon-phone"))
            phLeft.setOrigin(Align.center)
            phLeft.setPosition(48f, 96f, Align.top)
            phLeft.setScale(0.5f)
            phLeft.setRotation(10f)
            val phRight = Image(skin.getDrawable("icon-phone"))
            phRight.setOrigin(Align.center)
            phRight.setPosition(208f, 96f, Align.top)
            phRight.setScale(0.5f)
            phRight.setRotation(-10f)
            val iconPlus = Image(skin.getDrawable("icon-plus"))
            iconPlus.setOrigin(Align.center)
            iconPlus.setPosition(138f, 120f, Align.top)
            iconPlus.setScale(1f)
            val dot = skin.getDrawable("dot")
            // Two diagonal lines of blinking dots between the phones
            for (mj in 0..1) {
                for (mi in 0..5) {
                    val img = Image(dot)
                    img.setOrigin(Align.center)
                    img.setScale(0.5f)
                    if (mj == 0) {
                        img.setPosition((64 + mi * 8).toFloat(), (16 + mi * 8).toFloat(), Align.center)
                    } else {
                        img.setPosition((192 - mi * 8).toFloat(), (16 + mi * 8).toFloat(), Align.center)
                    }
                    // Dots begin hidden and transparent so nothing shows before their start delay
                    // runs out.
                    img.color.a = 0f
                    img.isVisible = false
                    img.addAction(
                        Actions.delay(
                            mi * 0.05f + mj * 0.75f,
                            Actions.forever(
                                Actions.sequence(
                                    Actions.visible(true),
                                    Actions.alpha(1f, 0.05f, null),
                                    Actions.delay(0.1f),
                                    Actions.alpha(0f, 0.15f, null),
                                    Actions.visible(false),
                                    Actions.delay(1.5f)
                                )
                            )
                        )
                    )
                    iconGraphic.addActor(img)
                }
            }
            // The empty 256x128 cell is what gives the table its size; actors added with addActor
            // are not laid out by the table, and clipping hides any part of them drawn outside
            // that area.
            iconGraphic.add().size(256f, 128f)
            // Phones and the plus are added after the dots, so in scene2d draw order they are
            // painted over them.
            iconGraphic.addActor(phCenter)
            iconGraphic.addActor(iconPlus)
            iconGraphic.addActor(phLeft)
            iconGraphic.addActor(phRight)
            iconGraphic.pack()
            val mnbt13 = bundle["online.select.host.title"]
            btnHost.add(ModeSelectCards.wrapCard(ass, iconGraphic, mnbt13, false)).row()
            btnHost.add(mlabel1).fill()
        }
        // Clicks on the host card are always logged; the state swap happens only when not already
        // hosting, so repeated clicks do not create further NetworkHost instances.
        btnHost.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                context.listener.logEventWithParams("online", "nearby_host", "", 0L)
                val services = context.playServices
                // Replace the current nearby state with a hosting one
                if (!services.isHosting) {
                    // The current state's start is called before it is replaced by a NetworkHost
                    // built from the local address and the local endpoint name.
                    services.state.start()
                    services.state = NetworkHost(context, services.localAddress, context.session.localEndPoint.name)
                }
            }
        })



        val btnJoin = Table()
        val mlabel = SnappingLabel(context.bundle["online.nearby.join"], skin, "small-11")
        mlabel.setAlignment(Align.center)
        // Builds the join illustration: a raised centre phone and two side phones that start
        // transparent and repeatedly slide in and fade out, plus two lines of blinking dots.
        run {
            val ass = context.file
            val bundle = context.bundle
            val skin = GameAssets.skin.get(ass)
            val graphic = Table()
            graphic.setBackground(skin.getDrawable("gray"))
            graphic.setClip(true)
            val phone = Image(skin.getDrawable("icon-phone"))
            phone.setOrigin(Align.center)
            phone.setPosition(128f, 160f, Align.top)
            phone.setScale(0.5f)
            val phone2 = Image(skin.getDrawable("icon-phone"))
            phone2.setOrigin(Align.center)
            phone2.setPosition(48f, 96f, Align.top)
            phone2.setScale(0.5f)
            phone2.setRotation(10f)
            phone2.color.a = 0f
            val phone3 = Image(skin.getDrawable("icon-phone"))
            phone3.setOrigin(Align.center)
            phone3.setPosition(208f, 96f, Align.top)
            phone3.setScale(0.5f)
            phone3.setRotation(-10f)
            phone3.color.a = 0f
            // Side phones slide in and fade out repeatedly
            phone2.addAction(
                Actions.delay(
                    0f,
                    Actions.forever(
                        Actions.sequence(
                            Actions.moveBy(-50.0f, -50.0f, 0.0f, null),
                            Actions.alpha(1.0f, 0.0f, null),
                            Actions.moveBy(50.0f, 50.0f, 0.3f, Interpolation.pow2Out),
                            Actions.delay(1.7f),
                            Actions.alpha(0.0f, 0.2f, null),
                            Actions.delay(0.8f)
                        )
                    )
                )
            )
            // Both phone loops last 3.0 s (phone2: 0.3+1.7+0.2+0.8, phone3: 0.3+1.5+0.2+1.0), so
            // they stay in step with phone3 starting 0.5 s later; each jumps 50 px out diagonally,
            // becomes opaque instantly, then eases back over 0.3 s with pow2Out.
            phone3.addAction(
                Actions.delay(
                    0.5f,
                    Actions.forever(
                        Actions.sequence(
                            Actions.moveBy(50.0f, -50.0f, 0.0f, null),
                            Actions.alpha(1.0f, 0.0f, null),
                            Actions.moveBy(-50.0f, 50.0f, 0.3f, Interpolation.pow2Out),
                            Actions.delay(1.5f),
                            Actions.alpha(0.0f, 0.2f, null),
                            Actions.delay(1.0f)
                        )
                    )
                )
            )
            // Dot delays here are mi*0.05 + mj*0.5 + 0.9, so the lines start at 0.9 … 1.15 s and
            // 1.4 … 1.65 s, after the first phone has landed; the 0.05+0.1+0.15+2.7 = 3.0 s cycle
            // matches the phone loops so the animation keeps its phase.
            val dot = skin.getDrawable("dot")
            for (mj in 0..1) {
                for (mi in 0..5) {
                    val img = Image(dot)
                    img.setOrigin(Align.center)
                    img.setScale(0.5f)
                    if (mj == 0) {
                        img.setPosition((64 + mi * 8).toFloat(), (24 + mi * 8).toFloat(), Align.center)
                    } else {
                        img.setPosition((192 - mi * 8).toFloat(), (24 + mi * 8).toFloat(), Align.center)
                    }
                    img.color.a = 0f
                    img.isVisible = false
                    img.addAction(
                        Actions.delay(
                            mi * 0.05f + mj * 0.5f + 0.9f,
                            Actions.forever(
                                Actions.sequence(
                                    Actions.visible(true),
                                    Actions.alpha(1f, 0.05f, null),
                                    Actions.delay(0.1f),
                                    Actions.alpha(0f, 0.15f, null),
                                    Actions.visible(false),
                                    Actions.delay(2.7f)
                                )
                            )
                        )
                    )
                    graphic.addActor(img)
                }
            }
            graphic.add().size(256f, 128f)
            graphic.addActor(phone)
            graphic.addActor(phone2)
            graphic.addActor(phone3)
            graphic.pack()
            val mnbt13 = bundle["online.select.join.title"]
            btnJoin.add(ModeSelectCards.wrapCard(ass, graphic, mnbt13, false)).row()
            btnJoin.add(mlabel).fill()
        }
        // Opens the nearby search panel on the stage with the current slot.
        btnJoin.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                context.listener.logEventWithParams("online", "nearby_join", "", 0L)
                val playerListMenu = NearbySearchPanel(context, slot)
                playerListMenu.showOnStage(stage)
            }
        })


        val backButton = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-cancel", "cancel")
        // sizeChanged clears all cells and rebuilds them on each resize. Landscape gets four
        // columns, with empty expanding cells flanking the two cards and the title and button
        // spanning all four. Portrait stacks everything in one column. expand(1, 2) gives the
        // button row twice the vertical weight; in portrait the rows weigh 1,1,1,2, so the button
        // row receives 2/5 of the spare height.
        object : Table() {
            override fun sizeChanged() {
                reset()
                if (width > height) {
                    add(mnitl).colspan(4).expand().fill().row()
                    add().expand()
                    add(btnHost).expand()
                    add(btnJoin).expand()
                    add().expand()
                    row()
                    add(backButton).colspan(4).expand(1, 2).center().row()
                } else {
                    add(mnitl).expand(1, 1).fill().row()
                    add(btnHost).expand().row()
                    add(btnJoin).expand().row()
                    add(backButton).expand(1, 2).center().row()
                }
            }
        }.apply {
            // Filling the popup means each popup resize changes this table's size and triggers the
            // layout rebuild above.
            setFillParent(true)
        }.also { popup.addActor(it) }

        // scene2d input events bubble to ancestors, so unless a child stops the event, a click on
        // a card or the back button also reaches this listener, and any click inside the popup
        // hides it after the child's own handler has run.
        popup.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                context.transition.playClick()
                popup.hidePromotion()
            }
        })
        popup.showOnStage(stage)
    }

    /**
     * Branches on which services exist: only session gives the nearby menu, only network goes
     * straight to internet play, and both give a popup to choose; when both are null, nothing
     * happens.
     */
    private fun showModeSelect() {
        if (context.network == null && context.session != null) {
            showNearbyMenu()
        } else if (context.network != null && context.session == null) {
            connectOnline()
        } else if (context.network != null && context.session != null) {
            val skin = GameAssets.skin.get(context.file)
            val popup = Popup(skin.getDrawable("black"))
            popup.setModeTwo()

            val sni = SnappingLabel(context.bundle["online.select.mode"], skin)
            sni.setAlignment(Align.center)

            val nearbyBtnBase = Table()

            val nearbyLabel = SnappingLabel(context.bundle["online.select.nearby"], skin, "small-11")
            nearbyLabel.setAlignment(Align.center)

            val nearbyCard = ModeSelectCards.buildNearbyCard(context.file, context.bundle, false)
            nearbyBtnBase.add(nearbyCard).row()
            nearbyBtnBase.add(nearbyLabel).fill()
            // Opens the nearby menu; the click also bubbles to the popup listener below, so this
            // mode popup closes as the next one opens.
            nearbyBtnBase.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    context.transition.playClick()
                    showNearbyMenu()
                }
            })
            val onlineBtnBase = Table()

            val onlineLabel = SnappingLabel(context.bundle["online.select.online"], skin, "small-11")
            onlineLabel.setAlignment(Align.center)

            val onlineCard = ModeSelectCards.buildOnlineCard(context.file, context.bundle, false)
            onlineBtnBase.add(onlineCard).row()
            onlineBtnBase.add(onlineLabel).fill()
            // Starts the internet path, which may sign in before the lobby appears.
            onlineBtnBase.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    context.transition.playClick()
                    connectOnline()
                }
            })

            val cancelBtn = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-cancel", "cancel")
            object : Table() {
                override fun sizeChanged() {
                    reset()
                    if (width > height) {
                        add(sni).colspan(4).expand().fill().row()
                        add().expand()
                        add(nearbyBtnBase).expand()
                        add(onlineBtnBase).expand()
                        add().expand()
                        row()
                        add(cancelBtn).colspan(4).expand(1, 2).center().row()
                    } else {
                        add(sni).expand(1, 1).fill().row()
                        add(nearbyBtnBase).expand().row()
                        add(onlineBtnBase).expand().row()
                        add(cancelBtn).expand(1, 2).center().row()
                    }
                }
            }.apply {
                setFillParent(true)
            }.also { popup.addActor(it) }

            popup.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    context.transition.playClick()
                    popup.hidePromotion()
                }
            })
            popup.showOnStage(stage)
        }
    }

    override fun dispose() {
    }

}
