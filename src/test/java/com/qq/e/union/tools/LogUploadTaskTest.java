/*
 * Checks FileUtil's string file helpers and the merge step of LogUploadTask.doInBackground, which
 * joins every cache file in the folder, oldest first, into one file and returns it, or null when
 * nothing is there.
 */
package com.qq.e.union.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileUtilAppendsAndReadsBackWithoutLineBreaks() throws Exception {
        File file = folder.newFile();
        FileUtil.writeStringToFile(file, "a\n", false);
        FileUtil.writeStringToFile(file, "b", true);
        // The trailing newline of the first write is gone, so reading joins lines without
        // separators.
        assertEquals("ab", FileUtil.readStringFromFile(file));
        FileUtil.writeStringToFile(file, "c", false);
        assertEquals("c", FileUtil.readStringFromFile(file));
        assertNull(FileUtil.readStringFromFile(new File(folder.getRoot(), "missing")));
    }

    @Test
    public void mergesTheOlderCacheFileFirst() {
        String prefix = folder.getRoot() + File.separator;
        File a = new File(prefix + "A");
        File b = new File(prefix + "B");
        FileUtil.writeStringToFile(a, "from-a;", false);
        FileUtil.writeStringToFile(b, "from-b;", false);
        // A is given the later modification time, so B's text comes first in the merged file.
        a.setLastModified(2000000000000L);
        b.setLastModified(1000000000000L);
        assertEquals("from-b;from-a;", FileUtil.readStringFromFile(new LogUploadTask().doInBackground(prefix)));

        a.setLastModified(500000000000L);
        b.delete();
        // Removes the merged file from the first run, the entry whose name starts with 20, so the
        // second merge reads A alone.
        new File(prefix).listFiles((dir, name) -> name.startsWith("20"))[0].delete();
        assertEquals("from-a;", FileUtil.readStringFromFile(new LogUploadTask().doInBackground(prefix)));
        a.delete();
        assertNull(new LogUploadTask().doInBackground(prefix));
    }
}
