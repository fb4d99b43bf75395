/*
 * Gathers the game's asset descriptors in one place: each static field pairs a file path with the
 * type it is to be loaded as, and some also carry loader parameters, while the class itself loads
 * nothing. A static block fills three shared parameter objects so that mipmapped, linearly
 * filtered textures either clamp at their edges or repeat for tiling. Two shader descriptors add a
 * compile hook that points the u_texture sampler at texture unit 0. Icon descriptors are built on
 * demand from a name, and several sprite sets come as arrays of alternative files.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.assets.loaders.ModelLoader.ModelParameters;
import com.badlogic.gdx.assets.loaders.TextureLoader.TextureParameter;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.ShaderLoader;

public final class GameAssets {
	/**
	 * One instance, passed to every single-image texture below (app icon, black cherry, dice,
	 * gamebox, puck), where coordinates outside the image must take its edge pixels instead of
	 * wrapping around.
	 */
	private static final TextureParameter clampEdgeParams = new TextureParameter();
	/**
	 * Same filtering as clampEdgeParams but with Repeat wrapping in both directions, so texture
	 * coordinates past the edge tile the image; passed to the wood, background and
	 * dice-roller-back textures.
	 */
	private static final TextureParameter repeatParams = new TextureParameter();
	/**
	 * Model loader parameters whose nested texture parameter gets only mipmap and filter settings,
	 * leaving its wrap mode at the default.
	 */
	private static final ModelParameters linearParams = new ModelParameters();
	static {
		// Static initialisers run in textual order, so this block fills the shared parameters
		// before the field initialisers below build descriptors with them. genMipMaps has to stay
		// true while minFilter is a mipmap filter, because MipMapLinearLinear samples mip levels
		// that exist only if they are generated.
		clampEdgeParams.genMipMaps = true;
		clampEdgeParams.wrapU = TextureWrap.ClampToEdge;
		clampEdgeParams.wrapV = TextureWrap.ClampToEdge;
		clampEdgeParams.magFilter = TextureFilter.Linear;
		// Linear magnification plus trilinear minification (blending between two mip levels) keeps
		// textures smooth when drawn smaller than their size.
		clampEdgeParams.minFilter = TextureFilter.MipMapLinearLinear;
		repeatParams.genMipMaps = true;
		repeatParams.wrapU = TextureWrap.Repeat;
		repeatParams.wrapV = TextureWrap.Repeat;
		repeatParams.magFilter = TextureFilter.Linear;
		repeatParams.minFilter = TextureFilter.MipMapLinearLinear;
		// The model's textures get mipmaps and the same trilinear filtering as the texture
		// parameters above, with no wrap mode set.
		linearParams.textureParameter.genMipMaps = true;
		linearParams.textureParameter.magFilter = TextureFilter.Linear;
		linearParams.textureParameter.minFilter = TextureFilter.MipMapLinearLinear;
	}

	/**
	 * Builds a texture descriptor for an icon file from a name, creating a new parameter object on
	 * each call whose settings match clampEdgeParams. A null name throws NullPointerException.
	 */
	@SuppressWarnings("nls")
	public static AssetDescriptor<Texture> loadIconByName(String name) {
		TextureParameter params = new TextureParameter();
		params.genMipMaps = true;
		params.wrapU = TextureWrap.ClampToEdge;
		params.wrapV = TextureWrap.ClampToEdge;
		params.magFilter = TextureFilter.Linear;
		params.minFilter = TextureFilter.MipMapLinearLinear;
		// replaceAll takes a regular expression, hence the escaped dot; every dot becomes a
		// hyphen, so "chess.classic" gives graphics/icon-chess-classic.png.
		return new AssetDescriptor<Texture>("graphics/icon-" + name.replaceAll("\\.", "-") + ".png", Texture.class, params);
	}

	/**
	 * Delegates with the preset's name, so a preset named "app" would give the same path as
	 * appIconTexture, though with its own parameter object; a null preset throws
	 * NullPointerException.
	 */
	public static AssetDescriptor<Texture> loadIconFor(Preset<?> preset) {
		return loadIconByName(preset.name);
	}

	// @off
	
	// ------------------------ TEXTURES ------------------------
	
	public static AssetDescriptor<Skin> 					skin 						= new AssetDescriptor<>("graphics/skin.json", 						Skin.class);
	/**
	 * Like the skin above, the atlases pass no parameters, so their loader's defaults decide how
	 * they are loaded.
	 */
	public static AssetDescriptor<TextureAtlas> 				uiAtlas 					= new AssetDescriptor<>("graphics/ui.atlas", 						TextureAtlas.class);
	public static AssetDescriptor<TextureAtlas> 				phoneAtlas 					= new AssetDescriptor<>("graphics/phone.atlas", 					TextureAtlas.class);
	public static AssetDescriptor<TextureAtlas> 				pawnAtlas 					= new AssetDescriptor<>("graphics/pawn.atlas", 						TextureAtlas.class);
	/**
	 * The same path that loadIconByName("app") would build, here with the shared clamp parameters.
	 */
	public static AssetDescriptor<Texture>					appIconTexture				= new AssetDescriptor<>("graphics/icon-app.png",					Texture.class, 		clampEdgeParams);
	
	/**
	 * Shader descriptors name a base path with no file extension; without a parameter they get no
	 * onCompiled hook.
	 */
	public static AssetDescriptor<ShaderProgram> 				grayscaleShader 			= new AssetDescriptor<>("shaders/grayscale", 						ShaderProgram.class);
	public static AssetDescriptor<ShaderProgram> 				highlightShader 			= new AssetDescriptor<>("shaders/highlight", 						ShaderProgram.class);
	public static AssetDescriptor<ShaderProgram> 				pressedShader 				= new AssetDescriptor<>("shaders/pressed", 							ShaderProgram.class);
	/**
	 * The hook binds the compiled program, sets the u_texture sampler to texture unit 0 and
	 * unbinds it; begin has to come first because a uniform is set on the currently bound program.
	 */
	public static AssetDescriptor<ShaderProgram> 				fontDistanceShader 			= new AssetDescriptor<>("shaders/font.distance", 					ShaderProgram.class, 		new ShaderLoader.ShaderLoaderParameter(){
		@Override
		public void onCompiled(ShaderProgram shader) {
			shader.begin();
			shader.setUniformi("u_texture", 0);
			shader.end();
		}
	});

	/**
	 * Clamped single image, unlike the tiled wood and background textures that follow.
	 */
	public static AssetDescriptor<Texture>					blackCherryTexture			= new AssetDescriptor<>("graphics/black_cherry.jpg",				Texture.class, 		clampEdgeParams);
	/**
	 * Wood and background textures take repeatParams so they can tile across surfaces larger than
	 * the image.
	 */
	public static AssetDescriptor<Texture> 					deskWoodTexture 			= new AssetDescriptor<>("graphics/desk-wood.jpg", 					Texture.class, 		repeatParams);
	public static AssetDescriptor<Texture> 					darkWoodTexture				= new AssetDescriptor<>("graphics/dark-wood.jpg", 					Texture.class, 		repeatParams);
	public static AssetDescriptor<Texture> 					swirlBackgroundTexture		= new AssetDescriptor<>("graphics/background-swirl.png", 			Texture.class, 		repeatParams);
	public static AssetDescriptor<Texture> 					carpetBackgroundTexture		= new AssetDescriptor<>("graphics/background-carpet.png", 			Texture.class, 		repeatParams);
	/**
	 * Background shaders, all without a compile hook.
	 */
	public static AssetDescriptor<ShaderProgram>			 		patternBackShader     		= new AssetDescriptor<>("shaders/back.pattern", 					ShaderProgram.class);
	public static AssetDescriptor<ShaderProgram>			 		patternDimShader     		= new AssetDescriptor<>("shaders/back.pattern.dim", 				ShaderProgram.class);
	public static AssetDescriptor<ShaderProgram>			 		imageDimShader     			= new AssetDescriptor<>("shaders/back.image.dim", 					ShaderProgram.class);

	// ------------------------ MODELS ------------------------

	public static AssetDescriptor<Model> 					dice6Model 					= new AssetDescriptor<>("models/dice-6.g3db", 						Model.class);
	/**
	 * The dice texture is a separate descriptor, clamped at its edges.
	 */
	public static AssetDescriptor<Texture>					diceTexture					= new AssetDescriptor<>("graphics/dice.png", 						Texture.class, 		clampEdgeParams);
	/**
	 * Like dice6Model, this model passes no parameters, so linearParams is not applied to it and
	 * the loader's defaults govern its textures.
	 */
	public static AssetDescriptor<Model> 					diceBoardModel 				= new AssetDescriptor<>("models/dice-board-1.g3db", 				Model.class);
	/**
	 * Tiled behind the dice roller, hence repeatParams.
	 */
	public static AssetDescriptor<Texture>					diceRollerBackTexture		= new AssetDescriptor<>("graphics/dice-roller-back.png", 			Texture.class,  		repeatParams);
	public static AssetDescriptor<TextureAtlas>				cardsAtlas					= new AssetDescriptor<>("graphics/cards.atlas",						TextureAtlas.class);
	/**
	 * Same hook as fontDistanceShader: u_texture is set to unit 0 once, right after compilation.
	 */
	public static AssetDescriptor<ShaderProgram>				cardShader					= new AssetDescriptor<>("shaders/card",								ShaderProgram.class, 		new ShaderLoader.ShaderLoaderParameter(){
		@Override
		public void onCompiled(ShaderProgram shader) {
			shader.begin();
			shader.setUniformi("u_texture", 0);
			shader.end();
		}
	});
	/**
	 * Tile atlases for mahjong and dominoes, loaded with default settings.
	 */
	public static AssetDescriptor<TextureAtlas>				mahjongAtlas				= new AssetDescriptor<>("graphics/mahjong.atlas",					TextureAtlas.class);
	public static AssetDescriptor<TextureAtlas>				dominoAtlas					= new AssetDescriptor<>("graphics/domino.atlas",					TextureAtlas.class);

	/**
	 * The gamebox combines a model, a clamped texture and three shaders, one for the box itself
	 * and, by their paths, two for its icon and title overlays.
	 */
	public static AssetDescriptor<Model>					gameboxModel				= new AssetDescriptor<>("models/gamebox.g3db",						Model.class);
	public static AssetDescriptor<Texture>					gameboxTexture				= new AssetDescriptor<>("graphics/gamebox.png",						Texture.class, 		clampEdgeParams);
	public static AssetDescriptor<ShaderProgram>				gameboxShader				= new AssetDescriptor<>("shaders/gamebox",							ShaderProgram.class);
	public static AssetDescriptor<ShaderProgram>				gameboxIconShader			= new AssetDescriptor<>("shaders/gamebox.overlay.icon",				ShaderProgram.class);
	public static AssetDescriptor<ShaderProgram>				gameboxTitleShader			= new AssetDescriptor<>("shaders/gamebox.overlay.title",			ShaderProgram.class);

	// ------------------------ AUDIO ------------------------
	
	public static AssetDescriptor<Sound>  					clickSound					= new AssetDescriptor<>("sounds/click.ogg", 						Sound.class);
	/**
	 * Each effect loads as a libGDX Sound, which is held fully in memory so it can be replayed and
	 * overlapped quickly.
	 */
	public static AssetDescriptor<Sound>  					flipCardSound				= new AssetDescriptor<>("sounds/flipcard.ogg", 						Sound.class);
	public static AssetDescriptor<Sound>  					moveCardSound				= new AssetDescriptor<>("sounds/movecard.ogg", 						Sound.class);
	public static AssetDescriptor<Sound>					bellSound					= new AssetDescriptor<>("sounds/bell.ogg", 							Sound.class);
	public static AssetDescriptor<Sound>					bassSound					= new AssetDescriptor<>("sounds/bass.ogg", 							Sound.class);
	public static AssetDescriptor<Sound>					success1Sound				= new AssetDescriptor<>("sounds/success-1.ogg", 					Sound.class);
	public static AssetDescriptor<Sound>					success2Sound				= new AssetDescriptor<>("sounds/success-2.ogg", 					Sound.class);
	public static AssetDescriptor<Sound>					swooshSound					= new AssetDescriptor<>("sounds/swosh.ogg", 						Sound.class);
	public static AssetDescriptor<Sound>					errorSound					= new AssetDescriptor<>("sounds/error.ogg", 						Sound.class);
	public static AssetDescriptor<Sound>					undoSound					= new AssetDescriptor<>("sounds/undo.ogg", 							Sound.class);
	public static AssetDescriptor<Sound>					redoSound					= new AssetDescriptor<>("sounds/redo.ogg", 							Sound.class);
	public static AssetDescriptor<Sound>					diceRollSound				= new AssetDescriptor<>("sounds/diceroll.ogg", 						Sound.class);
	public static AssetDescriptor<Sound>					explosionSound				= new AssetDescriptor<>("sounds/explosion.ogg", 					Sound.class);
	public static AssetDescriptor<Sound>					explosionWaterSound			= new AssetDescriptor<>("sounds/explosion-water.ogg", 				Sound.class);
	public static AssetDescriptor<Sound>					missileSound				= new AssetDescriptor<>("sounds/flying-missile.ogg", 				Sound.class);
	public static AssetDescriptor<Sound>					bonusSound					= new AssetDescriptor<>("sounds/bonus.ogg", 						Sound.class);
	public static AssetDescriptor<Sound>					malusSound					= new AssetDescriptor<>("sounds/malus.ogg", 						Sound.class);
	
	/**
	 * Package-private, unlike the other fields, so only code in this package sees it; loaded as
	 * Music, which libGDX streams rather than holding in memory, suiting one long track.
	 */
	static AssetDescriptor<Music>							musicTrack					= new AssetDescriptor<>("sounds/music.ogg", 						Music.class);

	// ------------------------ GAMES ------------------------

	// common sprites for preset
	public static AssetDescriptor<MeshData>[] 	miniSquareSprites		= new AssetDescriptor[]{
			new AssetDescriptor<MeshData>("sprites/squares-4x3-mini.spr", 						MeshData.class), 
			new AssetDescriptor<MeshData>("sprites/squares-4x3-small.spr", 						MeshData.class), 
			new AssetDescriptor<MeshData>("sprites/squares-4x3-medium.spr", 					MeshData.class),
			new AssetDescriptor<MeshData>("sprites/squares-4x3-large.spr", 						MeshData.class),
			new AssetDescriptor<MeshData>("sprites/squares-4x3-xlarge.spr", 					MeshData.class)
	};

	
	// air hockey
	public static AssetDescriptor<Texture>					puckTexture					= new AssetDescriptor<>("graphics/puck.png",						Texture.class,  		clampEdgeParams);

	
	/**
	 * Built as a raw AssetDescriptor[] because Java cannot create arrays of a parameterised type,
	 * so the assignment is unchecked; entries run 4x3, 16x10, 16x9 by file name, as
	 * miniSquareSprites runs from mini to xlarge.
	 */
	public static AssetDescriptor<MeshData>[] 		airHockeySprites	= new AssetDescriptor[]{
			new AssetDescriptor<MeshData>("sprites/air-hockey-4x3.spr",							MeshData.class), 
			new AssetDescriptor<MeshData>("sprites/air-hockey-16x10.spr", 						MeshData.class), 
			new AssetDescriptor<MeshData>("sprites/air-hockey-16x9.spr", 						MeshData.class)
	};
	
	//  passe-trappe sprites for preset
	public static AssetDescriptor<MeshData>[] passeTrappeSprites		= new AssetDescriptor[]{
			new AssetDescriptor<MeshData>("sprites/passe-trappe-4x3.spr", 						MeshData.class), 
			new AssetDescriptor<MeshData>("sprites/passe-trappe-16x10.spr", 					MeshData.class)
	};

	// chess sprites for preset
	public static AssetDescriptor<TextureAtlas>				chessPiecesAtlas			= new AssetDescriptor<>("graphics/chess.atlas",						TextureAtlas.class);
	/**
	 * The race games each get a single sprite file rather than an array.
	 */
	public static AssetDescriptor<MeshData> 	horsesSprites 			= new AssetDescriptor<MeshData>("sprites/horses.spr", 								MeshData.class);
	public static AssetDescriptor<MeshData> 	ludoSprites 			= new AssetDescriptor<MeshData>("sprites/ludo.spr", 								MeshData.class);
	public static AssetDescriptor<MeshData> 	menschSprites 			= new AssetDescriptor<MeshData>("sprites/mensch.spr", 								MeshData.class);
	public static AssetDescriptor<MeshData> 	pachisiSprites 			= new AssetDescriptor<MeshData>("sprites/pachisi.spr", 								MeshData.class);
	/**
	 * Names the same graphics/chess.atlas file as chessPiecesAtlas, so the two descriptors
	 * describe one file.
	 */
	public static AssetDescriptor<TextureAtlas> 	chessBoardAtlas 		= new AssetDescriptor<TextureAtlas>("graphics/chess.atlas", 					TextureAtlas.class);
	public static AssetDescriptor<MeshData> 	chessSprites 			= new AssetDescriptor<MeshData>("sprites/chess.spr", 								MeshData.class);
	
	/**
	 * Reversi pairs an atlas with a sprite file.
	 */
	public static AssetDescriptor<TextureAtlas> 	reversiAtlas 			= new AssetDescriptor<TextureAtlas>("graphics/reversi.atlas", 					TextureAtlas.class);
	public static AssetDescriptor<MeshData> 	reversiSprites 			= new AssetDescriptor<MeshData>("sprites/reversi.spr", 								MeshData.class);

	// draughts sprites for preset
	public static AssetDescriptor<TextureAtlas> 	draughtsAtlas 			= new AssetDescriptor<TextureAtlas>("graphics/draughts.atlas", 					TextureAtlas.class);
	/**
	 * Draughts, checkers and Chinese checkers each have their own sprite file, with draughtsAtlas
	 * the only atlas in this group.
	 */
	public static AssetDescriptor<MeshData> 	draughtsSprites 		= new AssetDescriptor<MeshData>("sprites/draughts.spr", 							MeshData.class);
	public static AssetDescriptor<MeshData> 	checkersSprites 		= new AssetDescriptor<MeshData>("sprites/checkers.spr", 							MeshData.class);
	public static AssetDescriptor<MeshData> 	chineseCheckersSprites 	= new AssetDescriptor<MeshData>("sprites/chinese-checkers.spr", 					MeshData.class);
	
	/**
	 * Sprite files without a matching atlas.
	 */
	public static AssetDescriptor<MeshData> 	ninesMorrisSprites 		= new AssetDescriptor<MeshData>("sprites/nine.mens.morris.spr", 					MeshData.class);
	public static AssetDescriptor<MeshData> 	mastermindSprites 		= new AssetDescriptor<MeshData>("sprites/mastermind.spr", 							MeshData.class);
	
	
	// connect four
	public static AssetDescriptor<TextureAtlas> 	connect4Atlas 			= new AssetDescriptor<TextureAtlas>("graphics/connect4.atlas", 					TextureAtlas.class);
	/**
	 * Connect four pairs an atlas with a sprite file, as tic-tac-toe does below.
	 */
	public static AssetDescriptor<MeshData> 	connectFourSprites 		= new AssetDescriptor<MeshData>("sprites/connect-four.spr", 						MeshData.class);

	// tic tac toe
	public static AssetDescriptor<TextureAtlas> 	ticTacToeAtlas 			= new AssetDescriptor<TextureAtlas>("graphics/tictactoe.atlas", 				TextureAtlas.class);
	public static AssetDescriptor<MeshData> 	ticTacToeSprites 		= new AssetDescriptor<MeshData>("sprites/tic-tac-toe.spr", 							MeshData.class);

	// 5x5 sprites for preset
	public static AssetDescriptor<MeshData> 	board5x5Sprites 		= new AssetDescriptor<MeshData>("sprites/board-5x5.spr", 							MeshData.class);
	// 7x7 sprites for preset
	public static AssetDescriptor<MeshData> 	board7x7Sprites 		= new AssetDescriptor<MeshData>("sprites/board-7x7.spr", 							MeshData.class);
	
	// solitaires sprites for preset
	public static AssetDescriptor<MeshData>[] solitaireSprites		= new AssetDescriptor[]{
		new AssetDescriptor<MeshData>("sprites/solitaire-0.spr", MeshData.class),
		new AssetDescriptor<MeshData>("sprites/solitaire-1.spr", MeshData.class),
		new AssetDescriptor<MeshData>("sprites/solitaire-2.spr", MeshData.class),
		new AssetDescriptor<MeshData>("sprites/solitaire-3.spr", MeshData.class),
		new AssetDescriptor<MeshData>("sprites/solitaire-4.spr", MeshData.class)
	};
	
	// Snakes & Ladders sprites for preset
	public static AssetDescriptor<MeshData>[] snakesLaddersSprites	= new AssetDescriptor[]{
	new AssetDescriptor<MeshData>("sprites/snakes.n.ladders.4.spr", 					MeshData.class),
	new AssetDescriptor<MeshData>("sprites/snakes.n.ladders.1.spr", 					MeshData.class),
	new AssetDescriptor<MeshData>("sprites/snakes.n.ladders.3.spr", 					MeshData.class), 
	new AssetDescriptor<MeshData>("sprites/snakes.n.ladders.2.spr", 					MeshData.class)
	}; 
	/**
	 * A single sprite file, whereas the Snakes & Ladders array above lists its files in the order
	 * 4, 1, 3, 2.
	 */
	public static AssetDescriptor<MeshData> 	gameOfGooseSprites 		= new AssetDescriptor<MeshData>("sprites/game.of.goose.spr", 						MeshData.class);
	
	// battleship
	public static AssetDescriptor<TextureAtlas> 	battleshipAtlas 		= new AssetDescriptor<TextureAtlas>("graphics/battleship.atlas", 					TextureAtlas.class);
	
	// sudoku
	public static AssetDescriptor<TextureAtlas> 	sudokuAtlas				= new AssetDescriptor<TextureAtlas>("graphics/sudoku.atlas", TextureAtlas.class);
	// minesweeper
	public static AssetDescriptor<TextureAtlas> 	minesweeperAtlas		= new AssetDescriptor<TextureAtlas>("graphics/minesweeper.atlas", TextureAtlas.class);
	
	/**
	 * The two box sizes, 9 and 12, are separate fields rather than an array.
	 */
	public static AssetDescriptor<MeshData> 	shutTheBox9Sprites		= new AssetDescriptor<MeshData>("sprites/shut.the.box.9.spr", 						MeshData.class);
	public static AssetDescriptor<MeshData> 	shutTheBox12Sprites		= new AssetDescriptor<MeshData>("sprites/shut.the.box.12.spr", 						MeshData.class);
	
	// backgammon sprites for preset
	public static AssetDescriptor<MeshData> 	backgammonSprites 		= new AssetDescriptor<MeshData>("sprites/backgammon.spr", 							MeshData.class);
	/**
	 * A variant board sprite file kept beside the standard backgammon one.
	 */
	public static AssetDescriptor<MeshData> 	backgammonVideauSprites = new AssetDescriptor<MeshData>("sprites/backgammon.videau.spr", 					MeshData.class);
	public static AssetDescriptor<MeshData> 	baghBandiSprites 		= new AssetDescriptor<MeshData>("sprites/bagh-bandi.spr", 							MeshData.class);
	
	// carrom
	public static AssetDescriptor<MeshData>	carromSprites			= new AssetDescriptor<MeshData>("sprites/carrom.spr",								MeshData.class);

	// alquerque
	public static AssetDescriptor<MeshData>	alquerqueBoard			= new AssetDescriptor<MeshData>("sprites/alquerque.spr",							MeshData.class);
}
