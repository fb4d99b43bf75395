/*
 * Renders a small subset of HTML and CSS into a scene2d widget. A Parser, driven by XmlReader
 * callbacks, builds a tree of Cell2 nodes whose styles are resolved at parse time and partly
 * inherited from parent cells. layout() walks that tree into Line objects that place text, image,
 * actor and group blocks, then renders those blocks into an HtmlRenderer that holds font caches,
 * backgrounds, link regions and placed actors. draw() paints backgrounds and caches relative to
 * the widget position, and a click listener maps hits on link regions back to the host. The root
 * cell exists only after setHtml parses markup that differs from the current source, so nothing is
 * laid out before that.
 */
package org.welvidex.html;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.NumberUtils;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

import org.welvidex.util2.StringUtils;

/**
 * Owns one Parser and one HtmlRenderer for its lifetime; the parsed cell tree survives across
 * layouts, while blocks, font cache contents, backgrounds, link regions and placed actors are
 * rebuilt on every layout() call.
 */
public class HtmlWidget extends WidgetGroup implements Disposable {

    /* Tags known to this HTML-subset parser.
     */
    enum Tag {
        HTML("html"),
        LINK("link"),
        STYLE("style"),
        DIV("div"),
        P("p"),
        BR("br"),
        A("a"),
        UL("ul"),
        LI("li"),
        IMG("img"),
        WIDGET("widget"),
        /**
         * Catch-all for unknown names; its null tagName makes applyStyles return before any style
         * lookup, though open() still creates a cell for it so close() stays balanced.
         */
        UNSUPPORTED(null);

        public final String tagName;

        Tag(final String tagName) {
            this.tagName = tagName;
        }

        /**
         * Linear, case-sensitive match against the listed names, so 'DIV' or 'Br' map to
         * UNSUPPORTED; a null name would throw from equals.
         */
        public static Tag fromName(final String name) {
            for (final Tag t : Tag.values())
                if (name.equals(t.tagName))
                    return t;
            return UNSUPPORTED;
        }
    }

    /**
     * Scratch layout used only to find where text wraps; being static it is shared by all widgets,
     * and it is reset before each use in Cell2.layout.
     */
    private final static GlyphLayout tmpLayout = new GlyphLayout();
    /**
     * Fallback font for cells without a font style; its line height also sets the root line
     * spacing in layout(), and Cell2.layout may fill it with a default BitmapFont when it is null.
     */
    public BitmapFont font;
    public HtmlRenderer renderer;
    /**
     * Latest HTML source code set via setHtml
     */
    public String source;
    private final WidgetHost host;
    /**
     * Set to null by dispose(), after which layout() returns early and setHtml() records the
     * source without parsing it.
     */
    private Parser parser;
    /**
     * Overall preferred height
     */
    private float prefHeight;
    /**
     * Fetched from the host under the id 'white' in the constructor and used as the underline
     * drawable for text-decoration: underline.
     */
    private Drawable whiteDrawable;


    /**
     * HtmlWidget host interface.
     * Allows HtmlWidget to retrieve resources and communicate with it's client
     * application.
     */
    public interface WidgetHost {

        /**
         * Called when a <widget> tag is closed, to obtain the actor to show.
         */
        Actor createWidget();

        /**
         * Called when a <widget> tag is opened.
         */
        void onWidgetOpened();

        /**
         * Called when a link is clicked.
         *
         * @param href The href of the link
         */
        void onWidget(String href);

        /**
         * Responsible for resolving resource id's to BitmapFont instances
         *
         * @param id The resource id
         * @return Resolved resource as BitmapFont
         */
        BitmapFont getFont(String id);

        /**
         * Responsible for resolving resource id's to Drawable instances
         *
         * @param id The resource id
         * @return Resolved resource as Drawable
         */
        Drawable getDrawable(String id);

        /**
         * Called for each attribute of a "widget" tag, and with the key
         * "content" for its text.
         *
         * @param key   The tag's attribute name
         * @param value The tag's attribute value
         */
        void setWidgetAttribute(String key, String value);

    }


    /**
     * Helper class for unit conversion
     */
    final static class Length {

        /**
         * 0 means pixels, 1 a fraction of the parent space, 2 auto; an expression matching no
         * branch, such as '3em', leaves both fields at their zero defaults, which reads as 0
         * pixels.
         */
        public int unit;
        public float value;

        /**
         * Checks in order: empty, trailing digit, 'px', 'pct', '%', 'auto'. For example '25%'
         * becomes unit 1 with value 0.25 and '12' becomes 12 pixels. A malformed number such as
         * 'xpx' makes Float.parseFloat throw NumberFormatException.
         */
        public Length(final String expression) {
            if (expression.length() == 0) {
                unit = 0; // 'px'
                value = 0;
            } else if (Character.isDigit(expression.charAt(expression.length() - 1))) {
                unit = 0;
                value = Float.parseFloat(expression);
            } else if (expression.endsWith("px")) {
                unit = 0;
                value = Float.parseFloat(expression.substring(0, expression.length() - 2));
            } else if (expression.endsWith("pct")) {
                unit = 1;
                value = Float.parseFloat(expression.substring(0, expression.length() - 3)) / 100f;
            } else if (expression.endsWith("%")) {
                unit = 1;
                value = Float.parseFloat(expression.substring(0, expression.length() - 1)) / 100f;
            } else if (expression.equals("auto")) {
                unit = 2;
                value = 0;
            }
        }

        /**
         * Pixels come back unchanged and fractions scale the given space, so '25%' against 400
         * gives 100; an 'auto' length throws here, so only px or percent lengths may reach a
         * resolve call.
         */
        public float resolve(final float parentSpace) {
            if (unit == 0)
                return value;
            if (unit == 1)
                return value * parentSpace;
            throw new GdxRuntimeException("Unsupported unit");
        }

    }

    /**
     * Simple containment rectangle for links in the HTML.
     */
    final static class LinkRegion {

        public String href;
        public Rectangle bounds;

        /**
         * Bounds are in the widget's local coordinates as built in layout(), which is the space
         * the click listener receives its x and y in.
         */
        public LinkRegion(final float x, final float y, final float width, final float height, final String href) {
            this.bounds = new Rectangle(x, y, width, height);
            this.href = href;
        }

    }

    final static class Background {

        /**
         * y stores the top edge; draw() paints from y - height up to y and shifts x and y when the
         * widget moves.
         */
        float x, y, width, height;
        Color color;
        Drawable drawable;

        public Background(final float x, final float y, final float width, final float height, final Color color, final Drawable drawable) {
            this.drawable = drawable;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }

    }

    /**
     * Holds the render data produced by layout: font caches, backgrounds,
     * link regions and actors.
     */
    public final static class HtmlRenderer implements Disposable {

        /**
         * Scratch vector for pixel snapping in HtmlWidget.draw; being static, it is shared by
         * every renderer instance.
         */
        static final Vector2 tmpVector = new Vector2();
        final Group owner; // Parent for widget actors
        final WidgetHost host;
        /**
         * Reset to zero in layout() and set to the widget position in draw() whenever the widget
         * moves.
         */
        Matrix4 transform;
        Array<LinkRegion> links;
        Array<Background> backgrounds;
        /**
         * One list of caches per font; TextBlock.render appends to a cache in the list and starts
         * a new one when every existing cache is too full.
         */
        public ObjectMap<BitmapFont, Array<BitmapFontCache>> meshes;
        Array<Actor> actors;
        /**
         * Widget position at the last draw, used to move caches and backgrounds only when the
         * position changes; layout() zeroes it because it rebuilds everything at local
         * coordinates.
         */
        float lastX, lastY;
        /**
         * True only while layout() renders blocks; a second layout entering during that phase
         * throws.
         */
        boolean building;

        public HtmlRenderer(final WidgetHost host, final Group owner) {
            this.host = host;
            transform = new Matrix4();
            links = new Array<LinkRegion>();
            backgrounds = new Array<Background>();
            meshes = new ObjectMap<BitmapFont, Array<BitmapFontCache>>();
            actors = new Array<Actor>();
            this.owner = owner;
        }

        /**
         * Removes placed actors from their parent before forgetting them, then drops the font
         * cache lists entirely, whereas layout() keeps the caches and only empties them.
         */
        public void clear2() {
            for (Actor a : actors)
                a.remove();
            meshes.clear();
            backgrounds.clear();
            actors.clear();
            links.clear();
        }

        @Override
        public void dispose() {
            clear2();
        }

        public void addBackground(final float x, final float y, final float width, final float height, final Color color, final Drawable drawable) {
            backgrounds.add(new Background(x, y, width, height, color, drawable));
        }

    }

    /**
     * Base class for laid out elements
     */
    abstract static class Block {

        public float width, height;
        /**
         * fitMode takes the cell's visibility code (0 visible, 1 hidden, 2 portrait, 3 landscape);
         * verticalAlign uses Align bits and starts at top.
         */
        public int fitMode, verticalAlign;
        public String href;
        /**
         * x is the left edge and y the top edge in line coordinates, where y decreases as rows are
         * added downwards.
         */
        public float x, y;

        private Block() {
            verticalAlign = Align.top;
        }

        /**
         * Compares the block's own size, not the screen: a 100 by 40 block fails in portrait mode
         * (2) because its height is below its width, and passes in landscape mode (3). Unknown
         * modes fall through to visible.
         */
        protected boolean fits() {
            switch (fitMode) {
                case 0: // Always show
                    break;
                case 1: // Never show
                    return false;
                case 2: // Portrait mode
                    if (height < width)
                        return false;
                    break;
                case 3: // Landscape mode
                    if (height >= width)
                        return false;
                    break;
            }

            return true;
        }

        public abstract void render(HtmlRenderer renderer);

    }

    /**
     * Represents a run of text on one line. The glyphs are added to a font
     * cache shared by all text blocks using the same font.
     */
    final static class TextBlock extends Block {

        private Drawable background; // Inidicates underline
        private String text;
        private BitmapFont font;
        private Color color;
        private int start, end; // Part of text to render

        public TextBlock(final BitmapFont font, final Color color, final Drawable underline, final String text, final int start, final int end, final int fitMode, final String href) {
            super();
            this.fitMode = fitMode;
            this.href = href;
            this.font = font;
            this.color = color;
            background = underline;
            this.text = text;
            this.start = start;
            this.end = end;

            // Measures only the start..end slice so the width matches the rendered run, while the
            // height is the font's full line height whatever the characters.
            final GlyphLayout layout = new GlyphLayout();
            layout.setText(font, text.subSequence(start, end));
            this.width = layout.width;
            this.height = font.getData().lineHeight;
        }

        @Override
        public void render(final HtmlRenderer renderer) {
            if (!fits())
                return;

            final BitmapFontCache[] chunk = new BitmapFontCache[1];
            final BitmapFont font = this.font;
            final Color color = this.color;
            final CharSequence text = this.text;
            final float x = this.x;
            final float y = this.y;
            final int start = this.start;
            final int end = this.end;

            // Lazily creates the per-font cache list the first time this font is rendered since
            // clear2() last dropped the lists.
            Array<BitmapFontCache> meshes = renderer.meshes.get(font);
            if (meshes == null) {
                meshes = new Array<BitmapFontCache>();
                renderer.meshes.put(font, meshes);
            }

            // Takes the first cache whose page-0 vertex array length plus four entries per
            // character of the whole text stays below 2184; the full text length counts, not just
            // start..end. If no cache qualifies, a new one is created and appended.
            for (int i = 0; i < meshes.size && chunk[0] == null; i++) {
                chunk[0] = meshes.get(i);
                if (chunk[0].getVertices(0).length + text.length() * 4 >= 2184) // Skip caches that would grow too large
                    chunk[0] = null;
            }
            if (chunk[0] == null) {
                chunk[0] = new BitmapFontCache(font);
                meshes.add(chunk[0]);
            }

            // setColor before addText tints only the glyphs added now, since BitmapFontCache
            // applies its current color to newly added text; earlier runs in the same cache keep
            // their colors.
            chunk[0].setColor(color);
            chunk[0].addText(text.subSequence(start, end), x, y);

            // The underline is a 1-unit-high strip placed 2 units right of the text and 2 units
            // below the cap height, measured down from the top edge y.
            if (background != null) // Underline text
                renderer.addBackground(this.x + 2, this.y - font.getData().capHeight - 2, width, 1, color, background);

            // The link rectangle runs from y - height up to y because y is the top edge; it spans
            // exactly the measured width of this run.
            if (href != null) // Link
                renderer.links.add(new LinkRegion(this.x, this.y - this.height, width, this.height, href));
        }

    }

    /**
     * Represents a Scene2D actor placed within the layout.
     */
    final static class ActorBlock extends Block {

        Actor actor;

        /**
         * Starts from the actor's current size; Cell2.layout may replace the width from a width
         * style.
         */
        public ActorBlock(final Actor actor, final int fitMode, final String href) {
            super();
            this.fitMode = fitMode;
            this.href = href;
            this.actor = actor;
            this.width = actor.getWidth();
            this.height = actor.getHeight();
        }

        @Override
        public void render(final HtmlRenderer renderer) {
            if (!fits())
                return;
            // Converts the top-edge y into scene2d's bottom-left origin; validating a Layout actor
            // lets it arrange its own children at the new size before it joins the owner group.
            actor.setBounds(x, y - height, width, height);
            if (actor instanceof Layout)
                ((Layout) actor).validate();
            final Actor a = actor;
            // Tracking the actor in renderer.actors lets the next layout() or clear2() remove it
            // from the owner again.
            renderer.actors.add(a);
            renderer.owner.addActor(a);
        }

    }

    /**
     * Represents an image drawn from a Drawable.
     */
    final static class ImageBlock extends Block {

        private Drawable drawable;

        public ImageBlock(final Drawable drawable, final int fitMode, final String href) {
            super();
            this.fitMode = fitMode;
            this.href = href;
            this.drawable = drawable;
            // Starts from the drawable's minimum size; width and height styles replace these
            // independently of each other.
            width = drawable.getMinWidth();
            height = drawable.getMinHeight();
        }

        @Override
        public void render(final HtmlRenderer renderer) {
            if (!fits())
                return;
            // Images reuse the background list, tinted white so the drawable keeps its own colors,
            // with y as the top edge.
            renderer.addBackground(x, y, width, height, Color.WHITE, drawable);
        }

    }

    final static class GroupBlock extends Block {

        /**
         * Child row holding the inline-block content; its blocks keep x relative to the group,
         * while their y values were computed from the parent's cursor.
         */
        private Line line;

        public GroupBlock(final Line line) {
            super();
            this.line = line;
        }

        @Override
        public void render(final HtmlRenderer renderer) {
            if (!fits())
                return;
            // Adds the group's x to each child only for the render call and subtracts it again, so
            // the child positions stay relative and repeated renders do not accumulate offsets.
            // Only x is offset because y is already in the parent's frame.
            for (final Block b : line.blocks) {
                b.x += x;
                b.render(renderer);
                b.x -= x;
            }
        }

    }

    final static class Line {

        /**
         * Blocks in insertion order; blockStart marks the first block of the row still being
         * filled, and newLine only realigns blocks from there on.
         */
        Array<Block> blocks;
        /**
         * Cursor inside the current row; cursorY starts at height (the top) and moves down by each
         * finished row's height.
         */
        float cursorX, cursorY;
        float remainingWidth;
        float width, height;
        /**
         * Minimum row height: every new row starts its lineHeight here and grows to its tallest
         * block.
         */
        float spacing;
        int align;
        private int blockStart;
        private float lineHeight;

        /**
         * For the root line, width and height are the widget size and spacing the default font's
         * line height, so an empty forced row still advances by one text line.
         */
        public Line(final float width, final float height, final float spacing) {
            this.spacing = spacing;
            this.width = width;
            this.height = height;
            cursorX = 0;
            cursorY = height;
            remainingWidth = width;
            lineHeight = spacing;
            blocks = new Array<Block>();
            blockStart = 0;
            align = Align.left;
        }

        /**
         * Horizontal extent from the leftmost block edge to the rightmost; blocks at x 10 width 30
         * and x 50 width 20 give 70 - 10 = 60. Returns 0 for an empty line.
         */
        private float contentWidth() {
            if (blocks.size == 0)
                return 0;

            float left = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            for (int i = 0; i < blocks.size; i++) {
                final Block b = blocks.get(i);
                if (b.x < left)
                    left = b.x;
                if (b.x + b.width > right)
                    right = b.x + b.width;
            }

            return right - left;
        }

        /**
         * Height used so far: finished rows (height - cursorY) plus the open row if it has
         * content. With height 500, two finished 20-unit rows and an open row of 18 this gives 40
         * + 18 = 58. A line with no blocks gives 0 even after forced empty rows.
         */
        public float measure() {
            if (blocks.size == 0)
                return 0;
            return height - cursorY + (cursorX != 0 ? lineHeight : 0);
        }

        private void shift(final float dx, final float dy) {
            for (int i = 0; i < blocks.size; i++) {
                final Block b = blocks.get(i);
                b.x += dx;
                b.y += dy;
            }
        }

        /**
         * Places an absolutely positioned child line without moving this line's cursor. A right
         * offset takes priority over left: with width 400, content 100 and right 10 the blocks
         * shift by 290. Top moves them down by the resolved length.
         */
        public void insertLine(final Line l, final Length top, final Length left, final Length right) {
            if (right != null) // Use right
                l.shift(width - l.contentWidth() - right.resolve(width), 0);
            else if (left != null) // Use left
                l.shift(left.resolve(width), 0);

            if (top != null)
                l.shift(0, -top.resolve(height));

            // Inserting at blockStart and advancing it keeps the inserted blocks ahead of the open
            // row's range, so the next newLine neither realigns nor pads them.
            for (int i = 0; i < l.blocks.size; i++) {
                blocks.insert(blockStart, l.blocks.get(i));
                blockStart++;
            }
        }

        /**
         * Places the block at the cursor without wrapping; callers handle overflow, so
         * remainingWidth goes negative for an oversized block.
         */
        public void addBlock(final Block b) {
            b.x = cursorX;
            b.y = cursorY;
            cursorX += b.width;
            lineHeight = Math.max(lineHeight, b.height);
            remainingWidth -= b.width;
            blocks.add(b);
        }

        /**
         * Used for display: block children whose line started at this line's cursorY, so their y
         * values are already in this frame. Taking the child's cursorY continues below them, and
         * moving blockStart past them keeps the next newLine from touching them. If cursorX is
         * non-zero, every block already here first moves right by it.
         */
        public void append(final Line l) {
            if (cursorX != 0)
                for (final Block b : blocks)
                    b.x += cursorX;
            blocks.addAll(l.blocks);
            cursorY = l.cursorY;
            blockStart = blocks.size;
        }

        /**
         * Treats an inline-block child line as a single block: the cursor advances by the child's
         * content width and the row grows to the child's measured height.
         */
        public void addGroup(final Line l) {
            final GroupBlock b = new GroupBlock(l);
            b.x = cursorX;
            b.y = cursorY;
            final float width = l.contentWidth();
            final float height = l.measure();
            cursorX += width;
            lineHeight = Math.max(lineHeight, height);
            remainingWidth -= width;
            blocks.add(b);
        }

        /**
         * Closes the current row. Without force an empty row is ignored; with force an empty row
         * still moves cursorY down by spacing, which is how a line break takes effect.
         */
        public void newLine(final boolean force) {
            if (!force && cursorX == 0)
                return;

            // Pad according to alignment
            float pad = 0;
            // Horizontal alignment pads every block of the row by the unused width: with width 300
            // and 200 used, right alignment adds 100 and center adds 50.
            if ((align & Align.right) != 0)
                pad = remainingWidth;
            else if ((align & Align.center) != 0) pad = remainingWidth * 0.5f;

            // Align the blocks of the current row according to verticalAlign
            for (int i = blockStart; i < blocks.size; i++) {
                // Vertical placement inside the row: with lineHeight 30 and a 20-high block,
                // bottom alignment puts its top 10 below cursorY and center puts it 5 below.
                final Block b = blocks.get(i);
                if ((b.verticalAlign & Align.top) != 0)
                    b.y = cursorY;
                else if ((b.verticalAlign & Align.bottom) != 0)
                    b.y = cursorY - (lineHeight - b.height);
                else
                    b.y = cursorY - (lineHeight - b.height) * 0.5f; // Center
                b.x += pad;
            }

            // Resets row state so the next block starts at the left edge of a fresh row of minimum
            // height spacing.
            cursorY -= lineHeight;
            cursorX = 0;
            lineHeight = spacing;
            remainingWidth = width;
            blockStart = blocks.size;
        }

    }

    /**
     * Inner, non-static class so text layout can read and fill the widget's default font. One node
     * exists per opened tag, text chunk, list dash or list break; styles resolved during parsing
     * live here until layout turns them into blocks.
     */
    final class Cell2 {

        public String id, cssClass;
        /**
         * position: 0 static, 1 fixed, 2 relative, 3 absolute; display: 0 inline, 1 block, 2
         * inline-block; visibility codes become Block.fitMode.
         */
        public int position, display, textAlign, visibility;
        public Cell2 parent;
        public BitmapFont font;
        public Color color;
        public String text, link;
        public Drawable image, underline;
        public boolean breakAfter;
        public Length top, bottom, left, right, width, height, marginLeft, marginRight, marginTop, marginBottom;
        public Actor actor;
        public Array<Cell2> children;

        /**
         * Copies link, font, color, underline and text alignment from the parent at construction,
         * so a parent's later changes do not reach children that already exist; display, position,
         * visibility and sizes are not inherited. The new node appends itself to the parent's
         * children.
         */
        public Cell2(final Cell2 parent) {
            this.parent = parent;
            position = 0; // Static
            display = 0; // Inline (tag-specific)
            textAlign = Align.left;
            visibility = 0; // Visible
            if (parent != null) {
                link = parent.link;
                font = parent.font;
                color = parent.color;
                underline = parent.underline;
                textAlign = parent.textAlign;
                if (parent.children == null)
                    parent.children = new Array<Cell2>();
                parent.children.add(this);
            }
        }

        @Override
        public String toString() {
            // Debug view of the subtree: text in quotes, BR for break cells, children indented two
            // spaces per level.
            String str = "[Cell";
            if (text != null)
                str = "[Cell '" + text + "'";

            if (breakAfter)
                str += " BR";

            if (children != null && children.size > 0)
                for (final Cell2 child : children)
                    str += "\n  " + child.toString().replaceAll("\n", "\n  ");

            return str + "]";
        }

        /**
         * Disposes host-supplied actors that implement Disposable, depth first across the whole
         * subtree.
         */
        public void disposeCell() {
            if (actor != null && actor instanceof Disposable)
                ((Disposable) actor).dispose();

            if (children != null)
                for (int i = 0, n = children.size; i < n; i++)
                    children.get(i).disposeCell();
        }

        /**
         * Evaluates the contents of a cell into a Line object.
         *
         * @param line The (parent) line to insert into.
         */
        public void layout(final Line line) {
            // childLine stays the parent line for inline cells, so their content flows into the
            // parent's current row and the cell's text-align becomes that shared row's alignment.
            Line childLine = line;

            // Absolute content gets a fresh line covering the parent's whole box from its top,
            // block content first closes the parent's open row and starts at its cursorY, and
            // inline-block content gets a line as wide as what is left of the current row.
            if (position == 3) { // Absolute
                childLine = new Line(line.width, line.height, line.spacing);
            } else if (display == 1) { // Block
                line.newLine(false);
                childLine = new Line(line.width, line.cursorY, line.spacing);
            } else if (display == 2) { // Inline-block
                childLine = new Line(line.width - line.cursorX, line.cursorY, line.spacing);
            }

            // Adjust text alignment
            childLine.align = textAlign;

            // Parse children
            if (children != null)
                for (int i = 0, n = children.size; i < n; i++)
                    children.get(i).layout(childLine);

            // Parse contents
            if (actor != null) { // Actor
                // Break cells carry no content, so an actor, image or text on a break cell is
                // rejected with an exception.
                if (breakAfter)
                    throw new GdxRuntimeException("Exclusive flag set");
                // The visibility code doubles as fitMode and the inherited link as href.
                final ActorBlock block = new ActorBlock(actor, visibility, link);
                // A width style resizes both the block and the actor; the actor keeps its height.
                if (width != null) {
                    block.width = width.resolve(childLine.width);
                    block.actor.setWidth(block.width);
                }
                childLine.addBlock(block);

            } else if (image != null) { // Image
                if (breakAfter)
                    throw new GdxRuntimeException("Exclusive flag set");
                // Width resolves against the child line's width and height against its height; in
                // a 200-unit-wide line, width 50% gives 100.
                final ImageBlock block = new ImageBlock(image, visibility, link);
                if (width != null)
                    block.width = width.resolve(childLine.width); // Aspect ratio is not kept
                if (height != null)
                    block.height = height.resolve(childLine.height); // Aspect ratio is not kept
                childLine.addBlock(block);

            } else if (text != null) { // Text
                if (breakAfter)
                    throw new GdxRuntimeException("Exclusive flag set");

                // Falls back to the widget font, creating a default BitmapFont only when that
                // classpath font file exists. If no font results, the loop below still advances
                // one character per pass but adds no blocks, so the text is dropped.
                BitmapFont font = this.font;
                if (font == null) {
                    if (HtmlWidget.this.font == null) {
                        if (Gdx.files.classpath("com/badlogic/gdx/utils/arial-15.fnt").exists())
                            HtmlWidget.this.font = new BitmapFont();
                    }
                    font = HtmlWidget.this.font;
                }

                // Add text-blocks
                final String str = text;
                int linePos = 0;
                final int finalPos = str.length();
                int nextLinePos;
                // Each pass emits one wrapped row. For 'hello world' when only 'hello wo' fits:
                // the first run ends at 8, the backward scan stops at the space at 5, the block is
                // 0..5 and the next pass starts at 5, skips the space and places 'world' (6..11)
                // on a new row.
                for (; linePos < finalPos; linePos = nextLinePos) {
                    // Skip leading whitespace
                    final float width = childLine.remainingWidth;
                    while (linePos < finalPos && StringUtils.isWhitespace(str.charAt(linePos)))
                        linePos++;

                    // The first run of the wrapped layout holds the glyphs that fit on the current
                    // row, so its glyph count gives the row's end index.
                    tmpLayout.reset();
                    if (font != null)
                        tmpLayout.setText(font, str, linePos, finalPos,
                                font.getColor(), width, Align.left, true, null);

                    final int lineCount = tmpLayout.runs.size;
                    int runEnd = linePos + (lineCount == 0 ? 0 : tmpLayout.runs.first().glyphs.size);
                    // blockEnd starts one past runEnd so that, when nothing wraps, nextLinePos
                    // lands past the end and the loop stops.
                    int blockEnd = runEnd + 1;

                    if (runEnd < finalPos) {
                        // Line-wrapping - find last whitespace
                        while (runEnd > linePos && !StringUtils.isWhitespace(str.charAt(runEnd)))
                            runEnd--;

                        // No space inside the run: the block takes the glyphs that fit but at
                        // least one character, so a word wider than the row is split and the loop
                        // always advances.
                        if (runEnd == linePos) {
                            // No whitespace found but must be at least one character
                            if (blockEnd > linePos + 1)
                                blockEnd--;

                            nextLinePos = blockEnd;
                        } else {
                            // Skip trailing whitespace
                            blockEnd = runEnd;
                            // Trailing whitespace is trimmed from the block, and the next pass
                            // starts at the space so its leading-whitespace skip consumes it.
                            while (blockEnd > linePos && StringUtils.isWhitespace(str.charAt(blockEnd - 1)))
                                blockEnd--;

                            nextLinePos = runEnd;
                        }
                    } else {
                        // The rest of the text fits: the block ends at the run end and the next
                        // position goes past it, ending the loop.
                        nextLinePos = blockEnd;
                        blockEnd = runEnd;
                    }

                    // Only non-empty slices become blocks; a new row is forced when text remains
                    // so the remainder starts at the left edge with the full width.
                    if (blockEnd > linePos && font != null) {
                        // Insert text block
                        childLine.addBlock(new TextBlock(font, 												// BitmapFont
                                color, 											// Color
                                underline, 										// Drawable
                                str, 											// Full text
                                linePos, blockEnd, 								// Substring (start, end)
                                visibility, link));

                        // Newline if text remains after this block
                        if (blockEnd < finalPos)
                            childLine.newLine(true);
                    }
                }
            } else if (breakAfter) // Generate line-break
                childLine.newLine(true);

            // Insert line
            if (position == 3) { // Absolute
                // The absolute child line's open row is closed first so its blocks are aligned
                // before insertLine offsets them.
                childLine.newLine(false);
                line.insertLine(childLine, top, left, right);
            } else if (display == 1) { // Block
                // Closing the child's last row before append makes its cursorY the point where the
                // parent continues below.
                childLine.newLine(false);
                line.append(childLine);
            } else if (display == 2) { // Inline-block
                // The child line is wrapped as it is; measure() still counts its open last row
                // through cursorX.
                line.addGroup(childLine);
            } // Inline (text)
        }

    }

    /**
     * HtmlWidget parser
     *
     * Simple parser for a subset of HTML. Supported tags: html, link (stylesheet via href), style, div, p, br,
     * a (href), ul, li, img (src, width, height) and widget. Attributes of a widget tag and its text are passed
     * to the host, which provides the actor when the tag is closed. Styles can be given through the 'style'
     * attribute or through style sheets, selected by tag name, class, id or tag and class.
     */
    final class Parser extends XmlReader {

        /**
         * Selector to declaration text, keyed by tag name, '.class', '#id' or 'tag.class'; reset()
         * restores the defaults.
         */
        private ObjectMap<String, String> styles;
        /**
         * currentCell follows element nesting: open() descends into a new child cell and close()
         * returns to its parent.
         */
        private Cell2 currentCell, rootCell;
        /**
         * Mirrors the open elements, unsupported ones included, so peek() gives the tag that
         * attributes and text belong to.
         */
        private Array<Tag> tagStack;

        private Parser() {
            styles = new ObjectMap<String, String>();
            tagStack = new Array<Tag>();
        }

        /**
         * Must run before each parse: it disposes actors of the previous tree, then restores the
         * default display rules for div, p, ul and li, which style sheets in the document may
         * replace.
         */
        public void reset() {
            if (rootCell != null) { // Dispose the current content first
                rootCell.disposeCell();
            }
            rootCell = null;
            currentCell = null;
            styles.clear();
            styles.put("div", "display: block;");
            styles.put("p", "display: block;");
            styles.put("ul", "display: block;");
            styles.put("li", "display: inline-block;");
            tagStack.clear();
        }

        @Override
        public void open(final String name) {
            final Tag tag = Tag.fromName(name);

            // Track open tags (also used by text)
            tagStack.add(tag);

            // Unsupported tags are only logged; they still get a cell below, so their text and
            // children lay out inline with inherited styles unless a style says otherwise.
            if (tag == Tag.UNSUPPORTED) {
                Gdx.app.debug("org.example.app", "Skipping unsupported Html Tag : '" + name + "'");
            } else if (tag == Tag.LI) {
                // Add dash before list item
                final Cell2 li = new Cell2(currentCell);
                // The dash is an inline-block sibling created before the item's own cell, so it
                // sits to the left of the item content.
                li.display = 2;
                li.text = "- ";
            }

            // Every tag, br and unsupported ones included, gets its own cell as a child of the
            // current one.
            currentCell = new Cell2(currentCell);

            // Tag-specific initialization
            if (tag == Tag.HTML) {
                // The html cell becomes the root; a null font makes text fall back to the widget
                // font, and white is the base text color.
                rootCell = currentCell;
                currentCell.color = Color.WHITE;
                currentCell.font = null;
                currentCell.visibility = 0;
            } else if (tag == Tag.BR) {
                // A br cell carries only breakAfter, which makes layout force a new row.
                currentCell.breakAfter = true;
            } else if (tag == Tag.WIDGET) {
                // The host hears about the widget before its attributes, which follow through
                // setWidgetAttribute.
                host.onWidgetOpened();
            }

            // Assume html is opened first
            if (rootCell == null && tag != Tag.HTML)
                throw new GdxRuntimeException("Content must begin with HTML tag");

            // Only the tag-name rule can match at this point; class and id rules apply when
            // attribute() sets those fields and runs applyStyles again. The check above aborts
            // parsing with an exception for any document whose first tag is not html.
            applyStyles();
        }

        /**
         * Applies matching rules in a fixed order, tag, .class, #id, then tag.class, each through
         * attribute('style', ...), so a later rule overwrites properties set by an earlier one.
         * Because it reruns every rule whenever id or class is set, properties from a style
         * attribute that came earlier in the same tag can be overwritten.
         */
        private void applyStyles() {
            final Tag tag = tagStack.peek();
            // UNSUPPORTED has no name and receives no styles.
            if (tag == null || tag.tagName == null)
                return;

            // Parse tag styles
            String css = styles.get(tag.tagName);
            if (css != null) // <tag style="?" />
                attribute("style", css);

            // Parse CSS classes
            css = styles.get("." + currentCell.cssClass);
            if (css != null) // <tag class="?" />
                attribute("style", css);

            // Parse CSS ids
            css = styles.get("#" + currentCell.id);
            if (css != null) // <tag id="?" />
                attribute("style", css);

            // Parse CSS combined
            css = styles.get(tag.tagName + "." + currentCell.cssClass);
            if (css != null) // <tag.?(class) />
                attribute("style", css);
        }

        /**
         * Parses supported/known attributes on the current cell. For supported styling, refer to the attribute
         * checks below.
         */
        @Override
        public void attribute(final String reference, final String value) {
            // Attributes apply to the innermost open tag; during a stylesheet load the pushed
            // STYLE entry is on top only inside text().
            final Tag tag = tagStack.peek();

            // ' id '
            if ("id".equals(reference)) {
                currentCell.id = value;
                applyStyles();
                return;
            }

            // ' class '
            if ("class".equals(reference)) {
                currentCell.cssClass = value;
                applyStyles();
                return;
            }

            // ' style '
            if ("style".equals(reference)) {
                // Declarations split on ';' and then ':', so a value containing ':' yields more
                // than two parts and is logged and skipped.
                final String[] split = value.split(";");
                for (final String s : split) {
                    // Typical 'key: value;' style definition
                    if (s.trim().length() == 0)
                        continue;

                    final String[] subSplit = s.split(":");
                    if (subSplit.length != 2) {
                        Gdx.app.debug("org.example.app", "Invalid style definition : '" + s + "'");
                        continue;
                    }

                    final String styleName = subSplit[0].trim();
                    final String styleValue = subSplit[1].trim();
                    // Recognized property/value pairs continue the loop; an unknown value for a
                    // known property falls through to the unsupported log at the end.
                    if ("display".equals(styleName)) {
                        if ("inline".equals(styleValue)) {
                            currentCell.display = 0;
                            continue;
                        }
                        if ("block".equals(styleValue)) {
                            currentCell.display = 1;
                            continue;
                        }
                        if ("inline-block".equals(styleValue)) {
                            currentCell.display = 2;
                            continue;
                        }
                    } else if ("position".equals(styleName)) {
                        if ("static".equals(styleValue)) {
                            currentCell.position = 0;
                            continue;
                        }
                        if ("fixed".equals(styleValue)) {
                            currentCell.position = 1;
                            continue;
                        }
                        if ("relative".equals(styleValue)) {
                            currentCell.position = 2;
                            continue;
                        }
                        if ("absolute".equals(styleValue)) {
                            currentCell.position = 3;
                            continue;
                        }
                    } else if ("color".equals(styleName)) {
                        // The first character, normally '#', is dropped; six hex digits get an
                        // opaque 'FF' alpha, so '#336699' becomes '336699FF', and any length other
                        // than 6 or 8 is logged and ignored.
                        String hex = styleValue.substring(1);
                        if (hex.length() == 6)
                            hex += "FF";
                        if (hex.length() != 8) {
                            Gdx.app.debug("org.example.app", "Invalid color : '" + styleValue + "'");
                            continue;
                        }
                        currentCell.color = Color.valueOf(hex);
                        continue;
                    } else if ("font".equals(styleName)) {
                        // An id the host cannot resolve leaves the inherited font in place.
                        final BitmapFont font = host.getFont(styleValue);
                        if (font != null)
                            currentCell.font = font;
                        continue;
                    } else if ("text-decoration".equals(styleName)) {
                        if ("underline".equals(styleValue)) {
                            // Underlining uses the host's 'white' drawable, tinted with the text
                            // color when drawn; if the host returned null, no underline is drawn.
                            currentCell.underline = whiteDrawable;
                            continue;
                        }
                        if ("none".equals(styleValue)) {
                            currentCell.underline = null;
                            continue;
                        }
                    } else if ("text-align".equals(styleName)) {
                        if ("center".equals(styleValue)) {
                            currentCell.textAlign = Align.center;
                            continue;
                        }
                        if ("left".equals(styleValue)) {
                            currentCell.textAlign = Align.left;
                            continue;
                        }
                        if ("right".equals(styleValue)) {
                            currentCell.textAlign = Align.right;
                            continue;
                        }
                    } else if ("margin-left".equals(styleName)) {
                        currentCell.marginLeft = new Length(styleValue);
                        continue;
                    } else if ("margin-right".equals(styleName)) {
                        currentCell.marginRight = new Length(styleValue);
                        continue;
                    } else if ("margin-top".equals(styleName)) {
                        currentCell.marginTop = new Length(styleValue);
                        continue;
                    } else if ("margin-bottom".equals(styleName)) {
                        currentCell.marginBottom = new Length(styleValue);
                        continue;
                    } else if ("margin".equals(styleName)) {
                        // Only the two-value and four-value forms are handled; one or three values
                        // fall through to the unsupported log. In the two-value form top and
                        // bottom share one Length object, as do left and right.
                        final String[] subsubSplit = styleValue.split(" ");
                        if (subsubSplit.length == 2) { // top/bottom left/right
                            currentCell.marginTop = new Length(subsubSplit[0]);
                            currentCell.marginBottom = currentCell.marginTop;
                            currentCell.marginLeft = new Length(subsubSplit[1]);
                            currentCell.marginRight = currentCell.marginLeft;
                            continue;
                        }
                        if (subsubSplit.length == 4) { // top right bottom left
                            currentCell.marginTop = new Length(subsubSplit[0]);
                            currentCell.marginRight = new Length(subsubSplit[1]);
                            currentCell.marginBottom = new Length(subsubSplit[2]);
                            currentCell.marginLeft = new Length(subsubSplit[3]);
                            continue;
                        }
                    } else if ("width".equals(styleName)) {
                        // Width and height size actors and images during layout.
                        currentCell.width = new Length(styleValue);
                        continue;
                    } else if ("height".equals(styleName)) {
                        currentCell.height = new Length(styleValue);
                        continue;
                    } else if ("left".equals(styleName)) {
                        // left, right and top feed Line.insertLine for cells with position:
                        // absolute.
                        currentCell.left = new Length(styleValue);
                        continue;
                    } else if ("right".equals(styleName)) {
                        currentCell.right = new Length(styleValue);
                        continue;
                    } else if ("top".equals(styleName)) {
                        currentCell.top = new Length(styleValue);
                        continue;
                    } else if ("bottom".equals(styleName)) {
                        currentCell.bottom = new Length(styleValue);
                        continue;
                    } else if ("visibility".equals(styleName)) {
                        // Visibility values map to Block.fitMode codes 0 to 3.
                        if ("visible".equals(styleValue)) {
                            currentCell.visibility = 0;
                            continue;
                        }
                        if ("hidden".equals(styleValue)) {
                            currentCell.visibility = 1;
                            continue;
                        }
                        if ("portrait".equals(styleValue)) {
                            currentCell.visibility = 2;
                            continue;
                        }
                        if ("landscape".equals(styleValue)) {
                            currentCell.visibility = 3;
                            continue;
                        }
                    }

                    // Unsupported style definition
                    Gdx.app.debug("org.example.app", "Skipping unsupported style definition : '" + s + "' / " + styleName + ":" + styleValue);
                }
                return;
            }

            // Tag-specific attributes
            switch (tag){
                // Any attribute other than id, class and style goes to the host unchanged.
                case WIDGET:
                    host.setWidgetAttribute(reference, value);
                    return;
                case IMG:
                    if ("src".equals(reference)) {
                        // A null drawable from the host leaves the cell without an image, so it
                        // lays out as an empty cell.
                        currentCell.image = host.getDrawable(value);
                        return;
                    }
                    if ("height".equals(reference)) {
                        currentCell.height = new Length(value);
                        return;
                    }
                    if ("width".equals(reference)) {
                        currentCell.width = new Length(value);
                        return;
                    }
                    break;
                case A:
                    if ("href".equals(reference)) {
                        // The link is copied into each child cell created afterwards, so text
                        // inside the anchor becomes a clickable link region.
                        currentCell.link = value;
                        return;
                    }
                    break;
                case LINK:
                    // rel='stylesheet' is accepted without logging; the href alone triggers
                    // loading.
                    if ("rel".equals(reference))
                        if ("stylesheet".equals(value))
                            return;
                    if ("href".equals(reference)) {
                        // The linked internal file is fed through text() with STYLE pushed
                        // temporarily so its rules land in the style map; they only affect tags
                        // opened after this one.
                        parser.tagStack.add(Tag.STYLE);
                        parser.text(Gdx.files.internal(value).readString());
                        parser.tagStack.pop();
                        return;
                    }
                    break;
                default:
            }

            // Invalid/Unsupported attribute - skip
            Gdx.app.debug("org.example.app", "Skipping unsupported attribute for " + tag + " : " + reference + "='" + value + "'");
        }

        @Override
        public void text(final String parsed) {
            final Tag tag = tagStack.peek();

            if (tag == Tag.STYLE) {
                // Splits the sheet on '{': the first piece is the first selector, and each later
                // piece splits on '}' into a body and the next selector, so 'p { color: #fff } .x
                // { font: big }' stores rules for 'p' and '.x'. Selectors are used literally, so
                // 'p, div' is one key, and a repeated selector replaces the earlier body.
                final String[] split = parsed.split("\\{");
                if (split.length == 0)
                    return;

                // A piece with no text after its closing brace ends the loop by setting prev to
                // null.
                String prev = split[0].trim();
                for (int i = 0; i < split.length - 1 && prev != null; i++) {
                    final String[] split2 = split[i + 1].split("\\}"); // Closing brace
                    styles.put(prev, split2[0].trim());
                    if (split2.length < 2) {
                        prev = null;
                        continue;
                    }
                    prev = split2[1].trim(); // Next selector
                }
                return;
            }

            if (tag == Tag.WIDGET) { // Widget - forward raw text
                // Widget text is forwarded raw under the key 'content' instead of becoming a text
                // cell.
                host.setWidgetAttribute("content", parsed);
                return;
            }

            // Regular text
            final Cell2 cell = new Cell2(currentCell);
            // Each text chunk becomes its own child cell, laid out in document order after the
            // siblings created before it.
            cell.text = parsed;
        }

        @Override
        public void close() {
            // Pops the tag opened last; the cell stack unwinds in step at the end of this method.
            final Tag tag = tagStack.pop();

            if (tag == Tag.WIDGET) { // Close tag for widget creation
                // The actor is requested only at close, after its attributes and content have
                // reached the host.
                currentCell.actor = host.createWidget();
            } else if (tag == Tag.LI) {
                // After a list item, a break cell is added as a sibling so the next item starts on
                // a new row.
                final Cell2 nlc = new Cell2(currentCell.parent);
                nlc.breakAfter = true;
            }

            currentCell = currentCell.parent;
        }

    }


    /**
     * Creates a new HtmlWidget. Host-implementations must implement the
     * HtmlWidget.WidgetHost interface.
     *
     * @param host Receive input from this widget and manage it.
     */
    public HtmlWidget(final WidgetHost host) {
        this.host = host;

        // Looked up once; every underline style reuses this drawable.
        whiteDrawable = host.getDrawable("white");

        // Parser and renderer live as long as the widget, and the renderer adds placed actors to
        // this widget. Until setHtml supplies markup different from the initial source, the parser
        // has no root cell and layout() produces nothing, so setHtml with '<html/>' does nothing
        // at first.
        parser = new Parser();
        renderer = new HtmlRenderer(host, this);

        // Clicks are tested against link regions in the widget's local coordinates; the first
        // region containing the point wins and its href goes to the host.
        this.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                // Forward clicks on link regions to the host
                final HtmlRenderer r = renderer;
                for (int i = 0, n = r.links.size; i < n; i++) {
                    final LinkRegion link = r.links.get(i);
                    if (link.bounds.contains(x, y)) {
                        r.host.onWidget(link.href);
                        return;
                    }
                }
            }
        });

        // Call setHtml(..) to set the content
        source = "<html/>";
    }

    /**
     * Disposes HtmlWidget
     */
    @Override
    public void dispose() {
        // A second dispose throws; after the first, parser is null so layout() and parsing in
        // setHtml are skipped.
        if (parser == null)
            throw new GdxRuntimeException("Widget already disposed");
        // reset() disposes host-supplied Disposable actors of the cell tree before the renderer
        // removes placed actors from the widget.
        parser.reset();
        renderer.dispose();
        parser = null;
    }

    /**
     * Sets the default font to be used when a style is not applied.
     */
    public void setFont(final BitmapFont font) {
        // invalidate() leads to a new layout, where this font serves cells without a font and sets
        // the root line spacing.
        this.font = font;
        invalidate();
    }

    /**
     * Returns the preferred height, validating the layout first.
     */
    public float getPrefHeight() {
        // validate() runs layout() when needed, which is where prefHeight is measured.
        validate();
        return prefHeight;
    }

    /**
     * Empty override: adding or removing child actors, which layout() itself does, does not
     * invalidate the widget hierarchy through this hook.
     */
    @Override
    public void childrenChanged() {
    }

    @Override
    public void draw(final Batch batch, final float parentAlpha) {
        // Draws the actors placed by ActorBlock first, so backgrounds and text paint over them.
        super.draw(batch, parentAlpha);

        // Move the cached content along with the widget
        final HtmlRenderer r = renderer;
        final float x = getX();
        final float y = getY();
        // Caches were filled at local coordinates with position 0, so setting their position to
        // the widget position places them; backgrounds hold absolute values and move by the delta
        // since the last draw, e.g. moving from x 10 to 25 adds 15.
        if (x != r.lastX || y != r.lastY) {
            r.transform.setToTranslation(x, y, 0);
            for (final Array<BitmapFontCache> caches : r.meshes.values())
                for (final BitmapFontCache cache : caches)
                    cache.setPosition(x, y);
            for (int i = 0, n = r.backgrounds.size; i < n; i++) {
                final Background bg = r.backgrounds.get(i);
                bg.x += x - r.lastX;
                bg.y += y - r.lastY;
            }
            r.lastX = x;
            r.lastY = y;
        }

        // Pixel snapping needs the stage viewport; without a stage only the child actors are
        // drawn.
        final Stage stage = getStage();
        if (stage == null)
            return;

        // Size of one screen pixel in world units
        final float pixelSize = stage.getViewport().getWorldHeight() / stage.getViewport().getScreenHeight();
        // World units per screen pixel; when one pixel covers less than 0.1 world units,
        // backgrounds and text are not drawn at all.
        if (pixelSize < 0.1f)
            return;

        for (int i = 0, n = r.backgrounds.size; i < n; i++) {
            final Background bg = r.backgrounds.get(i);
            // Background alpha is multiplied by parentAlpha so fades apply; the drawable's bottom
            // is y - height because y is stored as the top edge.
            batch.setColor(bg.color.r, bg.color.g, bg.color.b, bg.color.a * parentAlpha);
            bg.drawable.draw(batch, bg.x, bg.y - bg.height, bg.width, bg.height);
        }

        for (final Array<BitmapFontCache> caches : r.meshes.values()) {
            for (final BitmapFontCache cache : caches) {
                // Replace the alpha of all vertex colors by the parent alpha
                final int alphaBits = (int) (254f * parentAlpha) << 24;
                final int pages = cache.getFont().getRegions().size;
                float lastColor = 0;
                float newColor = 0;
                for (int page = 0; page < pages; page++) {
                    final float[] vertices = cache.getVertices(page);
                    final int count = cache.getVertexCount(page);
                    // Each glyph vertex holds 5 floats with the packed color at offset 2;
                    // consecutive equal colors reuse the last converted value, and v != 2 forces a
                    // fresh conversion at the start of each page.
                    for (int v = 2; v < count; v += 5) {
                        final float color = vertices[v];
                        if (color == lastColor && v != 2) {
                            vertices[v] = newColor;
                        } else {
                            // Keeps the low 24 color bits and substitutes the alpha byte; the
                            // result is written back into the cache, so each draw overwrites the
                            // previous frame's alpha.
                            newColor = NumberUtils.intToFloatColor(NumberUtils.floatToIntColor(color) & 0xffffff | alphaBits);
                            vertices[v] = newColor;
                            lastColor = color;
                        }
                    }
                }

                // Snap the text to whole screen pixels while drawing
                final float cacheX = cache.getX();
                final float cacheY = cache.getY();
                final Vector2 pos = HtmlRenderer.tmpVector;
                pos.set(cacheX, cacheY);
                // The position is rounded in stage space and converted back: with pixelSize 0.5, a
                // stage x of 10.3 becomes 20 whole pixels, i.e. 10.0. The cast truncates toward
                // zero.
                localToStageCoordinates(pos);
                pos.x = (int) (pos.x / pixelSize) * pixelSize;
                pos.y = (int) (pos.y / pixelSize) * pixelSize;
                stageToLocalCoordinates(pos);
                cache.setPosition(pos.x, pos.y);
                cache.draw(batch);
                // Restoring the unsnapped position keeps the movement check and later snapping
                // based on the true position.
                cache.setPosition(cacheX, cacheY);
            }
        }
    }

    @Override
    public void layout() {
        super.layout();

        // Nothing is laid out before a successful setHtml, after dispose, or while the widget has
        // no width; the previous render data then stays as it is.
        if (parser == null || parser.rootCell == null || getWidth() == 0) // Validate (super sizes)
            return;

        // Parse cells into blocks
        final Line root = new Line(getWidth(), getHeight(), font == null ? 0 : font.getData().lineHeight);
        parser.rootCell.layout(root);

        // Reset the render data
        final HtmlRenderer r = renderer;
        if (r.building)
            throw new GdxRuntimeException("Invalid use of begin/end");
        // The guard spans block rendering, during which ActorBlock validates actors and adds them
        // to this widget.
        r.building = true;
        // Zeroing lastX, lastY and the cache positions makes content build at local coordinates;
        // the next draw sees the change of position and moves everything to the widget's place.
        r.lastX = 0;
        r.lastY = 0;
        r.transform.setToTranslation(0, 0, 0);
        r.links.clear();
        for (int i = 0, n = r.actors.size; i < n; i++)
            r.actors.get(i).remove();
        r.actors.clear();
        r.backgrounds.clear();
        // Caches are emptied but kept for the TextBlock renders below; white color and zero
        // position return them to a neutral state.
        for (final Array<BitmapFontCache> caches : r.meshes.values()) {
            for (final BitmapFontCache cache : caches) {
                cache.clear();
                cache.setColor(Color.WHITE);
                cache.setPosition(0, 0);
            }
        }

        // Render to cache/draw list in block order
        for (int j = 0, m = root.blocks.size; j < m; j++) {
            // Blocks render in the root line's order; group blocks render their own children in
            // turn.
            final Block b = root.blocks.get(j);
            b.render(renderer);
        }
        renderer.building = false;

        // Adjust preferred height according to root line
        if (prefHeight != root.measure()) {
            // Invalidating the hierarchy only when the measured height changes lets the parent
            // re-layout with the new preferred height without looping when it stays equal.
            prefHeight = root.measure();
            invalidateHierarchy();
        }
    }

    /**
     * Sets the content of this HtmlWidget. Supported CSS properties:
     * 'display' (block, inline, inline-block), 'position', 'color', 'font',
     * 'text-decoration' (underline, none), 'text-align', 'margin-left', 'margin-right',
     * 'margin-top', 'margin-bottom', 'margin', 'width', 'height', 'left', 'right', 'top',
     * 'bottom' and 'visibility'. The 'class', 'id' and 'style' attributes are supported.
     */
    public void setHtml(final String html) {
        // Skip identical html
        if (html.equals(source))
            return;

        // Clear all dynamic text, cached parser data and widgets
        source = html;
        // Placed actors and all font caches are dropped before parsing, so the old content
        // disappears even if the new parse fails.
        renderer.clear2();

        // After dispose() the parser is null, so the new source is recorded but nothing is parsed.
        if (parser != null) {
            // reset() disposes the previous tree's Disposable actors and restores the default
            // style rules before parsing.
            parser.reset();
            try {
                parser.parse(html);
            } catch (final Exception e) {
                e.printStackTrace();
                clearChildren(); // Clear as much as possible (from Group), keeping the link listener
                // The failed parse may have left a partial tree and extra style rules, so the
                // parser is reset again before the fallback message, which is parsed without a
                // catch.
                parser.reset();
                parser.parse("<html>Failed to parse input (see log for details)</html>");
            }
        }

        // Forces a new layout so the parent picks up the new preferred height.
        invalidateHierarchy();
    }

}
