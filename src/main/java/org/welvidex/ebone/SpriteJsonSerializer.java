/*
 * Reads and writes a pack of sprites as JSON. load picks a gzip-compressed UBJSON parser for
 * "zbone" files or a plain JSON parser for "ebone" files, then reads through this serializer.
 * Writing emits each distinct ImageDef once under "regions", then the skins, then each sprite.
 * Within a sprite, parts are sorted so parents come first, and parents, images and render parts
 * are written as array indices. Fields equal to their default values are left out. Reading
 * rebuilds things in the same order, looking up skins by name and creating animators from their
 * class names. While a sprite is processed, the parts field holds its part array for animators
 * that handle their own serialization.
 */
package org.welvidex.ebone;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SerializationException;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.UBJsonReader;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.GZIPInputStream;

import org.welvidex.util2.ArrayUtils;

public class SpriteJsonSerializer implements Json.Serializer<SpritePack> {
   /**
    * Part array of the sprite being written or read, exposed through getProcessedParts.
    */
   private SpritePart[] parts;

   /**
    * Lets an animator write and read its own JSON, with access to this serializer and its current
    * parts.
    */
   public static interface Serializable {
      void write(Json json, SpriteJsonSerializer loader);

      void read(Json json, JsonValue jsonData, SpriteJsonSerializer loader);
   }

   public static SpritePack load(FileHandle fs, ImageResolver imgResolver) {
      JsonValue jsonData;
      if ("zbone".equals(fs.extension())) {
         final UBJsonReader br = new UBJsonReader();
         br.oldFormat = false;
         InputStream in = fs.read();
         try {
            jsonData = br.parse(new GZIPInputStream(in));
         } catch (Exception ex) {
            StreamUtils.closeQuietly(in);
            throw new SerializationException("Error parsing file: " + fs, ex);
         }
      } else if ("ebone".equals(fs.extension())) {
         jsonData = new JsonReader().parse(fs);
      } else throw new GdxRuntimeException("Unsupported SpritePack file extension '" + fs.extension() + "'");

      Json json = new Json();
      json.setSerializer(SpritePack.class, new SpriteJsonSerializer());
      SpritePack sp = json.readValue(SpritePack.class, null, jsonData);
      // Without a resolver, ImageDefs stay unresolved.
      if (imgResolver != null) sp.resolveImages(imgResolver);
      return sp;
   }

   @Override
   public void write(Json json, SpritePack object, Class knownType) {
      json.writeObjectStart();
      // Regions are kept distinct by identity, so two ImageDef objects with equal content are both
      // written; first appearance fixes each one's index.
      Array<ImageDef> regions = new Array<ImageDef>();

      // Detect regions
      for (SpriteDef d : object.sprites) {
         for (SpritePart p : d.getParts()) {
            for (ImagePart img : p.getImages()) {
               if (ClassReflection.isInstance(ImageDef.class, img)) {
                  if (regions.contains((ImageDef) img, true)) continue;
                  regions.add((ImageDef) img);
               }
            }
         }
      }

      json.writeArrayStart("regions");
      for (ImageDef id : regions) {
         json.writeObjectStart();
         json.writeField(id, "name");
         // An index of -1 is left out, and read treats a missing index as -1.
         if (id.index != -1) json.writeField(id, "index");
         if (null != id.shader) json.writeField(id, "shader");
         if (id.vertices != null) {
            json.writeField(id, "triangles");
            json.writeField(id, "vertices");
         }
         // One inner array is written per deformer slot, and null slots are written empty so slot
         // i keeps its position. Read counts the outer arrays to pass i back to setDeformer.
         if (id.deformers != null) {
            json.writeArrayStart("deformers");
            for (int i = 0, n = id.deformers.length; i < n; i++) {
               json.writeArrayStart();
               if (id.deformers[i] != null) {
                  for (int j = 0; j < id.deformers[i].length; j++) {
                     if (id.deformers[i][j] != null) {
                        json.writeObjectStart();
                        json.writeValue("name", id.deformers[i][j]);
                        json.writeValue("weight", id.weights[i][j]);
                        json.writeObjectEnd();
                     }
                  }
               }
               json.writeArrayEnd();
            }
            json.writeArrayEnd();
         }
         json.writeObjectEnd();
      }
      json.writeArrayEnd();

      json.writeField(object, "skins");

      json.writeArrayStart("sprites");
      for (SpriteDef sprite : object.sprites) {
         json.writeObjectStart();
         json.writeField(sprite, "name");

         SpritePart[] parts = sprite.getParts();
         // Stored so Serializable animators can map parts to indices.
         this.parts = parts;
         // Sorts the sprite's own part array in place by depth, so the sprite itself keeps the new
         // order. Parents must precede children because read sets each parent from an earlier
         // entry. The object sort keeps the existing order among parts of equal depth.
         Arrays.sort(parts, new Comparator<SpritePart>() {
            @Override
            public int compare(SpritePart o1, SpritePart o2) {
               return depth(o1) - depth(o2);
            }
         });
         if (sprite.getSkins().length > 0) {
            json.writeArrayStart("skins");
            for (int i = 0, n = sprite.getSkins().length; i < n; i++)
               json.writeValue(sprite.getSkins()[i].name);
            json.writeArrayEnd();
         }

         json.writeArrayStart("parts");
         for (SpritePart part : parts) {
            json.writeObjectStart();
            // Values equal to name null, length 100, position and origin 0, scale 1, rotation 0 or
            // white color are left out. On read these fields keep whatever the SpritePart
            // constructor gives.
            if (part.name != null) json.writeField(part, "name");
            if (part.length != 100) json.writeField(part, "length");
            if (part.getX() != 0) json.writeField(part, "x");
            if (part.getY() != 0) json.writeField(part, "y");
            if (part.getOriginX() != 0) json.writeField(part, "originX");
            if (part.getOriginY() != 0) json.writeField(part, "originY");
            if (part.getScaleX() != 1) json.writeField(part, "scaleX");
            if (part.getScaleY() != 1) json.writeField(part, "scaleY");
            if (part.getRotation() != 0) json.writeField(part, "rotation");
            if (!Color.WHITE.equals(part.getColor())) json.writeField(part, "color");

            // Images are written as positions in the regions array.
            int[] regionIndices = new int[part.getImages().length];
            for (int i = 0; i < part.getImages().length; i++)
               regionIndices[i] = regions.indexOf((ImageDef) part.getImages()[i], true);
            json.writeValue("images", regionIndices);

            if (part.parent != null) {
               // getParts returns the array just sorted, so this index matches the position at
               // which the parent is written.
               json.writeValue("parent", ArrayUtils.indexOf(sprite.getParts(), part.parent));
            }
            json.writeObjectEnd();
         }
         json.writeArrayEnd();

         json.writeArrayStart("renderList");
         SpritePart[] renLst = sprite.getRenderParts();
         int[] renIdx = sprite.getRenderIndices();
         for (int i = 0, n = renLst.length; i < n; i++) {
            json.writeObjectStart();
            // The image index is left out when it is 0, which matches the zeroed array on read.
            json.writeValue("part", ArrayUtils.indexOf(parts, renLst[i]));
            if (renIdx[i] != 0) json.writeValue("image", renIdx[i]);
            json.writeObjectEnd();
         }
         json.writeArrayEnd();
         if (sprite.getAnimators().length > 0) {
            json.writeArrayStart("animators");
            for (int i = 0, n = sprite.getAnimators().length; i < n; i++) {
               // Read expects a "class" entry in every animator object, so Serializable animators
               // must write one themselves.
               if (ClassReflection.isInstance(Serializable.class, sprite.getAnimators()[i]))
                  ((Serializable) sprite.getAnimators()[i]).write(json, this);
               else {
                  json.writeValue(sprite.getAnimators()[i], Animator.class);
               }
            }
            json.writeArrayEnd();
         }
         json.writeObjectEnd();
      }
      json.writeArrayEnd();
      json.writeObjectEnd();
   }

   public SpritePart[] getProcessedParts() {
      return parts;
   }

   /**
    * Counts ancestors: the root is 0, its children are 1, and so on.
    */
   private static int depth(SpritePart p) {
      int d = 0;
      for (SpritePart q = p.parent; q != null; q = q.parent)
         d++;
      return d;
   }

   @Override
   public SpritePack read(Json json, JsonValue jsonData, Class type) {
      SpritePack sp = new SpritePack();
      // Cleared so only the sprites from the data remain.
      sp.sprites.clear();

      JsonValue jsonRegions = jsonData.get("regions");
      ImageDef[] regions = new ImageDef[jsonRegions.size];
      int reg = 0;
      // Region order matches the indices parts refer to.
      for (JsonValue region = jsonRegions.child; region != null; region = region.next) {
         String name = json.readValue("name", String.class, region);
         int index = -1;
         if (region.has("index")) index = json.readValue("index", Integer.class, region);
         ImageDef id = new ImageDef(name, index);

         if (region.has("shader")) id.shader = json.readValue("shader", String.class, region);

         if (region.has("triangles")) {
            short[] t = region.get("triangles").asShortArray();
            // Vertices are read only when triangles are present, as write emits them together.
            id.setMesh(region.get("vertices").asFloatArray(), t);
         }
         if (region.has("deformers")) {
            int i = 0;
            for (JsonValue vs : region.get("deformers")) {
               for (JsonValue vi : vs)
                  id.setDeformer(i, vi.getString("name"), vi.getFloat("weight"));
               i++;
            }
         }
         regions[reg++] = id;
      }

      json.readField(sp, "skins", jsonData);

      for (JsonValue sprite : jsonData.get("sprites")) {
         // Parts
         JsonValue jsonParts = sprite.get("parts");
         SpritePart[] spriteParts = new SpritePart[jsonParts.size];
         // Set before the animators are read so Serializable animators see this sprite's parts.
         this.parts = spriteParts;
         int pt = 0;
         for (JsonValue part = jsonParts.child; part != null; part = part.next) {

            int[] regionIndices = json.readValue("images", int[].class, part);
            ImagePart[] imgs = new ImagePart[regionIndices.length];
            for (int i = 0; i < regionIndices.length; i++)
               imgs[i] = regions[regionIndices[i]];
            SpritePart sprPt = new SpritePart(imgs);
            // Cleared so a part written without a name comes back with a null name.
            sprPt.name = null;

            if (part.has("color")) json.readField(sprPt, "color", part);
            if (part.has("name")) json.readField(sprPt, "name", part);
            if (part.has("length")) json.readField(sprPt, "length", part);
            if (part.has("x")) json.readField(sprPt, "x", part);
            if (part.has("y")) json.readField(sprPt, "y", part);
            if (part.has("originX")) json.readField(sprPt, "originX", part);
            if (part.has("originY")) json.readField(sprPt, "originY", part);
            if (part.has("scaleX")) json.readField(sprPt, "scaleX", part);
            if (part.has("scaleY")) json.readField(sprPt, "scaleY", part);
            if (part.has("rotation")) json.readField(sprPt, "rotation", part);

            // The first part is the root and takes no parent. Any other part's parent index must
            // point to an earlier entry, since later ones are still null; for example, root 0, arm
            // with parent 0, hand with parent 1.
            if (pt > 0) sprPt.setParent(spriteParts[part.getInt("parent")]);
            spriteParts[pt++] = sprPt;
         }

         SpritePart[] renderParts;
         int[] renderIndices;
         JsonValue renderList = sprite.get("renderList");
         int rl = renderList.size;
         renderParts = new SpritePart[rl];
         renderIndices = new int[rl];
         pt = 0;
         for (JsonValue part = renderList.child; part != null; part = part.next) {
            renderParts[pt] = spriteParts[part.getInt("part")];
            // A missing image stays 0.
            if (part.has("image")) renderIndices[pt] = part.getInt("image");
            pt++;
         }

         SkinDef[] skins;
         JsonValue jsonSkinList = sprite.get("skins");
         if (jsonSkinList != null) {
            skins = new SkinDef[jsonSkinList.size];
            int ps = 0;
            for (JsonValue skin = jsonSkinList.child; skin != null; skin = skin.next) {
               // Names are looked up among the pack skins read above.
               skins[ps++] = sp.getSkin(skin.asString());
            }
         } else skins = new SkinDef[0];

         Animator<?>[] animators;
         JsonValue jsonAnimatorList = sprite.get("animators");
         if (jsonAnimatorList != null) {
            animators = new Animator[jsonAnimatorList.size];
            int pa = 0;
            for (JsonValue animator = jsonAnimatorList.child; animator != null; animator = animator.next) {
               String className = animator.getString("class", null);
               // The class entry is removed so readFields does not treat it as a field. The name
               // is tried as a Json class tag first and then as a full class name.
               animator.remove("class");
               Class animatorClass;
               animatorClass = json.getClass(className);
               if (animatorClass == null) try {
                  animatorClass = ClassReflection.forName(className);
               } catch (ReflectionException e) {
                  throw new SerializationException(e);
               }
               try {
                  animators[pa] = (Animator<?>) ClassReflection.newInstance(animatorClass);
               } catch (ReflectionException e) {
                  throw new SerializationException(e);
               }
               // Serializable animators read themselves; others get plain field reading.
               if (ClassReflection.isInstance(Serializable.class, animators[pa])) {
                  ((Serializable) animators[pa]).read(json, animator, this);
               } else {
                  json.readFields(animators[pa], animator);
               }
               pa++;
            }
         } else animators = new Animator[] {};

         sp.sprites.add(new SpriteDef(sprite.getString("name"), spriteParts, renderParts, renderIndices, animators, skins));
      }
      return sp;
   }
}
