/*
 * Holds one sprite as a flat array of parts whose element 0 is the root, with parents placed
 * before children. A parallel render list pairs each drawn part with an index into that part's
 * images. Mutators build new arrays instead of resizing, so arrays returned by the getters are the
 * live fields at call time and go stale after an add or remove. newInstance copies parts, render
 * entries, images and animators, mapping old parts to new ones by position. The skins array is
 * shared with the copy. draw spreads dirty state over every part before drawing render entries in
 * order.
 */
package org.welvidex.ebone;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import org.welvidex.util2.ArrayUtils;

/**
 * {@link SpriteDef} is a logical part hierarchy (bone + image graphics).
 */

public class SpriteDef {

   /**
    * Shared empty arrays used as defaults, so a new or empty sprite allocates no arrays of its
    * own.
    */
   public static final int[] NO_INT = new int[0];
   public static final SpritePart[] NO_PART = new SpritePart[0];
   public static final Animator<?>[] NO_ANIMATOR = new Animator[0];
   public static final SkinDef[] NO_SKIN = new SkinDef[0];

   public String name = "Unnamed";
   /** list of parts in depth first order (parents first). first element is root */
   private SpritePart[] partList;
   /**
    * Draw order; always the same length as renderIdxList, and every method that changes one
    * rebuilds the other at the same position.
    */
   private SpritePart[] renderList;
   /**
    * For each element in renderList, index of the image to render (in the SpritePart images list)
    * 
    * This allows rendering the same part several times with different images.
    */
   private int[] renderIdxList;
   /** animators for this sprite */
   private Animator<?>[] animators;
   /** skins used by this sprite */
   private SkinDef[] skins;

   /**
    * Starts with a single part named Root and no render entries, animators or skins.
    */
   public SpriteDef() {
      partList = new SpritePart[1];
      partList[0] = new SpritePart("Root");
      renderList = NO_PART;
      renderIdxList = NO_INT;
      animators = NO_ANIMATOR;
      skins = NO_SKIN;
   }

   /**
    * Stores the given arrays without copying; the caller must pass a root at partList[0] and
    * render arrays of equal length.
    */
   public SpriteDef(String name, SpritePart[] partList, SpritePart[] renderList, int[] renderIdxList, Animator<?>[] animators,
      SkinDef[] skins) {
      this.name = name;
      this.partList = partList;
      this.renderList = renderList;
      this.renderIdxList = renderIdxList;
      this.animators = animators;
      this.skins = skins;
   }

   /**
    * Grows a rectangle that starts at (0,0) with size 0, so the box always contains the origin.
    * For one vertex at (5,3), neither x nor y is below 0, so width becomes 5 and height 3, giving
    * (0,0,5,3). ImageDef corners are moved into root coordinates; LiveImage vertices are used as
    * given.
    */
   public Rectangle computeAABB(ImageResolver imgResolver) {
      Rectangle r = new Rectangle();
      Vector2 v = new Vector2();
      for (int ip = 0, np = partList.length; ip < np; ip++) {
         SpritePart s = partList[ip];
         for (int ii = 0, ni = s.getImages().length; ii < ni; ii++) {
            ImagePart ip0 = s.getImages()[ii];
            float[] v0 = null;
            if (ClassReflection.isInstance(ImageDef.class, ip0)) {
               ImageDef id = (ImageDef) ip0;
               TextureRegion tr = imgResolver.resolve(id.name, id.index);
               // An unresolved texture adds nothing to the box.
               if (tr == null) continue;
               v0 = ImageDef.getVertices(tr);
            } else if (ClassReflection.isInstance(LiveImage.class, ip0)) {
               v0 = ((LiveImage) ip0).getVertices();
            }
            for (int i = 0; i < v0.length; i += 2) {
               float x = v0[i];
               float y = v0[i + 1];
               if (ClassReflection.isInstance(ImageDef.class, ip0)) {
                  s.localToRootCoordinates(v.set(x, y));
                  x = v.x;
                  y = v.y;
               }
               // Growing to the left widens the box by the same shift, so its right edge stays
               // put.
               if (x < r.x) {
                  r.width += r.x - x;
                  r.x = x;
               }
               if (y < r.y) {
                  r.height += r.y - y;
                  r.y = y;
               }
               if (x > r.x + r.width) {
                  r.width = x - r.x;
               }
               if (y > r.y + r.height) {
                  r.height = y - r.y;
               }
            }
         }
      }
      return r;
   }

   /**
    * Runs animators in array order and skips null slots, which newInstance leaves wherever the
    * source slot was null.
    */
   public void act(float dt) {
      for (int i = 0, n = animators.length; i < n; i++)
         if (animators[i] != null) animators[i].act(this, dt);
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public SpritePart getRoot() {
      return partList[0];
   }

   public SpritePart[] getParts() {
      return partList;
   }

   public SpritePart[] getRenderParts() {
      return renderList;
   }

   public int[] getRenderIndices() {
      return renderIdxList;
   }

   public Animator<?>[] getAnimators() {
      return animators;
   }

   public SkinDef[] getSkins() {
      return skins;
   }

   /**
    * The type argument is not used at run time; a wrong type only fails when the caller assigns
    * the result.
    */
   public <T extends Animator<?>> T get(Class<T> type, int i) {
      return (T) animators[i];
   }

   /**
    * Returns the first matching animator, or null when none matches.
    */
   public <T extends Animator<?>> T get(Class<T> type) {
      for (int i = 0, n = animators.length; i < n; i++)
         if (ClassReflection.isInstance(type, animators[i])) return (T) animators[i];
      return null;
   }

   public void addPart(SpritePart part) {
      // A part with no parent is hung under the root. Appending keeps parents before children only
      // if the parent is already in the list.
      if (part.getParent() == null) part.setParent(getRoot());
      partList = SpritePart.add(partList, part, partList.length);
   }

   /**
    * Children of the removed part are moved to its parent. A part with no parent gets a new Root
    * inserted at index 0 to adopt them. Every render entry for the part and every copy of it in
    * partList are then removed.
    */
   public void removePart(SpritePart part) {
      SpritePart parent = part.getParent();
      if (parent == null) {
         parent = new SpritePart("Root");
         partList = SpritePart.add(partList, parent, 0);
      }
      for (int ip = 0; ip < partList.length; ++ip) {
         if (partList[ip].getParent() == part) {
            partList[ip].setParent(parent);
         }
      }
      for (int ip = 0; ip < renderList.length; ++ip) {
         if (renderList[ip] == part) {
            renderList = SpritePart.remove(renderList, ip);
            renderIdxList = remove(renderIdxList, ip);
            // Removal shifts the next element into ip, so ip is stepped back to check that slot
            // again.
            --ip;
         }
      }
      for (int ip = 0; ip < partList.length; ++ip) {
         if (partList[ip] == part) {
            partList = SpritePart.remove(partList, ip);
            --ip;
         }
      }
   }

   public SpritePart getPart(String name) {
      for (int ip = 0, np = partList.length; ip < np; ip++) {
         SpritePart s = partList[ip];
         if (s.name.equals(name)) return s;
      }
      return null;
   }

   /**
    * Appends a render entry; ii picks the image within the part's images array.
    */
   public void addToRenderList(SpritePart part, int ii) {
      int n = renderList.length;
      renderList = SpritePart.add(renderList, part, n);
      renderIdxList = add(renderIdxList, ii, n);
   }

   /**
    * Removes only entries matching both the part and the image index, so other images of the same
    * part stay in the render list.
    */
   public void removeFromRenderList(SpritePart part, int ii) {
      for (int i = 0; i < renderList.length; ++i)
         if (renderList[i] == part && renderIdxList[i] == ii) {
            renderList = SpritePart.remove(renderList, i);
            renderIdxList = remove(renderIdxList, i);
            --i;
         }
   }

   public void addSkin(SkinDef skin) {
      skins = ArrayUtils.append(skins, skin, new SkinDef[skins.length + 1]);
   }

   public void addAnimator(Animator<?> animator) {
      animators = ArrayUtils.append(animators, animator, new Animator[animators.length + 1]);
   }

   public void removeAnimator(Animator<?> animator) {
      animators = ArrayUtils.remove(animators, animator, new Animator[animators.length - 1]);
   }

   /**
    * Replaces images in place in each part's images array. A SolidImage is rebound to its owning
    * part. A DeformableImage is rebuilt with each influencer looked up in this sprite's partList.
    * An ImageDef becomes a posable instance only when a resolver is given; otherwise it is left as
    * is.
    */
   public void resolveImages(ImageResolver imgResolver) {
      for (int ip = 0, np = partList.length; ip < np; ip++) {
         ImagePart[] imgs = partList[ip].getImages();
         for (int ii = 0, ni = imgs.length; ii < ni; ++ii) {
            ImagePart img = imgs[ii];
            if (ClassReflection.isInstance(SolidImage.class, img)) {
               SolidImage si1 = (SolidImage) img;
               imgs[ii] = new SolidImage(si1, partList[ip]);
            } else if (ClassReflection.isInstance(DeformableImage.class, img)) {
               DeformableImage di1 = (DeformableImage) img;
               SpritePart[][] sp = new SpritePart[di1.influencers.length][];
               for (int i = 0, n = di1.influencers.length; i < n; i++) {
                  sp[i] = new SpritePart[di1.influencers[i].length];
                  for (int j = 0, m = sp[i].length; j < m; j++) {
                     int k = ArrayUtils.indexOf(partList, di1.influencers[i][j]);
                     sp[i][j] = partList[k];
                  }
               }
               imgs[ii] = new DeformableImage(di1, sp);
            } else if (ClassReflection.isInstance(ImageDef.class, img)) {
               if (null != imgResolver) {
                  ImageDef id = (ImageDef) img;
                  imgs[ii] = id.newPosableInstance(imgResolver.resolve(id.name, id.index), imgResolver.resolve(id.shader), this,
                     partList[ip]);
               }
            }
         }
      }
   }

   /**
    * Parts are created in partList order. Each one gets the source array, the array being filled
    * and its own index.
    */
   public SpriteDef newInstance() {
      SpritePart[] parts = new SpritePart[partList.length];
      for (int ip = 0; ip < partList.length; ip++) {
         parts[ip] = partList[ip].newInstance(partList, parts, ip);
      }
      int[] renderIdx = new int[renderList.length];
      SpritePart[] renderParts = new SpritePart[renderList.length];
      for (int i = 0; i < renderList.length; ++i) {
         // Each render part is mapped to its copy through its position in the source partList.
         renderParts[i] = parts[ArrayUtils.indexOf(partList, renderList[i])];
         renderIdx[i] = renderIdxList[i];
      }
      SpriteDef v = new SpriteDef(name, parts, renderParts, renderIdx, new Animator[animators.length], skins);
      for (int ip = 0, np = v.partList.length; ip < np; ip++) {
         ImagePart[] imgs = v.partList[ip].getImages();
         for (int ii = 0, ni = imgs.length; ii < ni; ++ii) {
            ImagePart img = imgs[ii];
            // Images are rebuilt against the new parts, after all parts exist.
            imgs[ii] = img.newInstance(partList, v.partList, ip);
         }
      }
      for (int i = 0, n = animators.length; i < n; i++) {
         // Each animator gets both the source and the copy so it can map its references.
         if (animators[i] != null) v.animators[i] = animators[i].newInstance(this, v);
      }
      return v;
   }

   /**
    * First every part inherits dirty state for flags 2 and 1, before anything is drawn. Then each
    * render entry is drawn with its image index and tint and marked clean upward, so a part listed
    * twice is drawn twice.
    */
   protected void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean flipY, ImageResolver imgResolver, float red, float green,
      float blue, float alpha) {
      for (int ip = 0, np = partList.length; ip < np; ip++) {
         partList[ip].inheritDirtyState(2);
         partList[ip].inheritDirtyState(1);
      }
      for (int i = 0, n = renderList.length; i < n; i++) {
         renderList[i].draw(batch, flipY, imgResolver, renderIdxList[i], red, green, blue, alpha);
         renderList[i].markCleanUpward(2);
         renderList[i].markCleanUpward(1);
      }
   }

   public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean flipY, ImageResolver imgResolver, Color color) {
      draw(batch, flipY, imgResolver, color.r, color.g, color.b, color.a);
   }

   /**
    * Alpha-only overloads tint with white; overloads without a resolver pass null.
    */
   public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean flipY, ImageResolver imgResolver, float alpha) {
      draw(batch, flipY, imgResolver, 1f, 1f, 1f, alpha);
   }

   public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean flipY, Color color) {
      draw(batch, flipY, null, color.r, color.g, color.b, color.a);
   }

   public void draw(PolygonSpriteBatch batch, boolean flipY, float alpha) {
      draw(batch, flipY, null, 1f, 1f, 1f, alpha);
   }

   /**
    * Returns a copy one longer with the value idx inserted at position i. For example {4,7} with
    * i=1 and idx=9 gives {4,9,7}. i must lie in 0..length.
    */
   private static int[] add(int[] arr, int idx, int i) {
      int n = arr.length;
      int[] out = new int[n + 1];
      if (i > 0) System.arraycopy(arr, 0, out, 0, i);
      if (i < n) System.arraycopy(arr, i, out, i + 1, n - i);
      out[i] = idx;
      return out;
   }

   /**
    * Returns a copy one shorter without position i. For example {4,9,7} with i=1 copies 4 and then
    * 7, giving {4,7}. i must be a valid index.
    */
   private static int[] remove(int[] arr, int i) {
      int n = arr.length - 1;
      int[] out = new int[n];
      if (i > 0) System.arraycopy(arr, 0, out, 0, i);
      if (i < n) System.arraycopy(arr, i + 1, out, i, n - i);
      return out;
   }

}
