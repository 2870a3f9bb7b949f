package com.aldetor.velneren.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The integrity client's native side (the stand-in library on java.library.path). */
public class NDKTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String value(NDK ndk, String clientSeed) {
        return new String(ndk.genClientValue("kr.co.talsalin.easyauth", "verifyKey", "/data/files", clientSeed, "token"));
    }

    private int hash(NDK ndk, String name, String content) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes());
        return ndk.initHash(f.getPath());
    }

    @Test
    public void hashOfTheGivenFileAndInputsMakeTheClientValue() throws Exception {
        NDK ndk = NDK.getInstance();
        ndk.setClientRes("package:/data/app/base.apk");
        assertEquals(0, hash(ndk, "a", "classes.dex v1"));
        String v = value(ndk, "seed1");
        assertTrue(v.length() >= 20);
        assertEquals(v, value(ndk, "seed1"));
        assertNotEquals(v, value(ndk, "seed2"));
        // the same content under another name gives the same hash, other content another
        assertEquals(0, hash(ndk, "b", "classes.dex v1"));
        assertEquals(v, value(ndk, "seed1"));
        assertEquals(0, hash(ndk, "c", "classes.dex v2"));
        assertNotEquals(v, value(ndk, "seed1"));
        // a file that cannot be read leaves no hash: a short value, and the error names the path
        String missing = tmp.getRoot() + "/none";
        assertEquals(-1, ndk.initHash(missing));
        assertTrue(new String(ndk.getError()).endsWith(missing));
        assertTrue(value(ndk, "seed1").length() < 20);
    }
}
