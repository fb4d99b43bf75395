/*
 * Writes a 4 x 4 PNG and a gzip-compressed UBJSON mesh file into a temporary directory. It then
 * loads the mesh through an AssetManager with MeshLoader registered for ".spr" and checks the
 * size, the passes and the texture. The texture path in the file is relative and uses backslashes,
 * and it must resolve against the mesh file's own folder. A proxy stands in for GL when none is
 * set, because building the texture makes GL calls.
 */
package org.welvidex.backgammon.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.UBJsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.welvidex.HeadlessGdx;

public class MeshLoaderTest {

    @Test
    public void loadsMeshPassesAndTheTextureNamedRelativeToTheFile() throws Exception {
        // Started before the GL check, since Gdx.gl is read just after.
        HeadlessGdx.start();
        // Textures need a GL; the headless backend leaves it unset, so every GL call answers 0.
        if (Gdx.gl == null) Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(),
            new Class[]{GL20.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0
                : method.getReturnType() == boolean.class ? false : null);
        // The meshes and tex folders sit side by side, so "..\tex\board.png" from meshes reaches
        // tex.
        File dir = Files.createTempDirectory("mesh").toFile();
        new File(dir, "meshes").mkdirs();
        new File(dir, "tex").mkdirs();
        // Four pixels wide, so the width check at the end shows that this very file became the
        // texture.
        Pixmap pixmap = new Pixmap(4, 4, Pixmap.Format.RGBA8888);
        PixmapIO.writePNG(new FileHandle(new File(dir, "tex/board.png")), pixmap);
        pixmap.dispose();

        File mesh = new File(dir, "meshes/board.spr");
        UBJsonWriter w = new UBJsonWriter(new GZIPOutputStream(new FileOutputStream(mesh)));
        w.object().set("texture", "..\\tex\\board.png").set("width", 300f).set("height", 200f);
        w.array("passes");
        // Fifteen floats and three indices; the test checks the float count and the exact indices.
        w.object().set("name", "wood").set("vertices", new float[]{0, 0, 1, 0, 0, 10, 0, 1, 1, 0, 10, 10, 1, 1, 1})
            .set("indices", new short[]{0, 1, 2}).pop();
        // A pass with one vertex; only its name is checked.
        w.object().set("name", "lines").set("vertices", new float[]{0, 0, 1, 0, 0}).set("indices", new short[]{0, 0, 0}).pop();
        // The two pops close the passes array and then the root object, and close finishes the
        // gzip stream so the file is complete.
        w.pop().pop();
        w.close();

        // An absolute resolver is used in both the manager and the loader because the mesh path is
        // an absolute temp path.
        AssetManager assets = new AssetManager(new AbsoluteFileHandleResolver());
        assets.setLoader(MeshData.class, ".spr", new MeshLoader(new AbsoluteFileHandleResolver()));
        assets.load(mesh.getAbsolutePath(), MeshData.class);
        // Blocks until the mesh and whatever its loader queued are loaded.
        assets.finishLoading();

        MeshData data = assets.get(mesh.getAbsolutePath(), MeshData.class);
        assertEquals(300f, data.width, 0f);
        assertEquals(200f, data.height, 0f);
        assertEquals(2, data.passes.length);
        assertEquals("wood", data.passes[0].name);
        assertArrayEquals(new short[]{0, 1, 2}, data.passes[0].indices);
        assertEquals(15, data.passes[0].vertices.length);
        assertEquals("lines", data.passes[1].name);
        assertNotNull(data.mesh);
        // Matches the 4 x 4 pixmap written above.
        assertEquals(4, data.mesh.getWidth());
    }
}
