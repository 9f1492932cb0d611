package eu.obsavo.datahandler.mapreducehdfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HDFS side of the handler the plug-in calls by reflection, run on the local file system.
 */
class MRHDFSHandlerLowLevelTest {

    @TempDir
    Path root;

    private Path base;

    private MRHDFSHandlerLowLevel handler;

    @BeforeEach
    void handler() throws Exception {
        base = Files.createDirectories(root.resolve("user/analyst"));
        // Arguments in order: three jar names, root/user/, the base directory, root/tmp, a
        // configuration map, an empty string and an AtomicInteger of 5.
        handler = new MRHDFSHandlerLowLevel("obsavo-mr.jar", "obsavo-spark3.jar", "obsavo-common.jar",
                root + "/user/", base + "/", root.resolve("tmp").toString(), Map.of("fs.defaultFS", "file:///"), "",
                new AtomicInteger(5));
    }

    /**
     * The method is looked up from each argument's runtime class, so every argument must be
     * non-null and its class must equal the declared parameter type exactly; a boxed value would
     * not match a primitive parameter.
     */
    private Object invokeAs(String user, String method, Object... args) throws Throwable {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getClass();
        }
        return handler.invokeAs(MRHDFSHandlerLowLevel.class.getMethod(method, types), handler, user, args);
    }

    @Test
    void callsRunAsTheUserAndSurfaceTheMethodsOwnException() throws Throwable {
        Files.createDirectories(base.resolve("data/sub"));
        Files.writeString(base.resolve("data/part-0"), "x");

        // data/ resolves under the base, and only the file part-0 comes back, not the subdirectory
        // sub.
        assertArrayEquals(new String[] {base + "/data/part-0"},
                (String[]) invokeAs("analyst", "getFileListAsStringArray_invoke", "data/"));
        // without a user the method is called directly; either way the caller sees its exception
        assertThrows(FileNotFoundException.class, () -> invokeAs("", "getLength_invoke", base + "/none"));
        assertThrows(FileNotFoundException.class, () -> invokeAs("analyst", "getLength_invoke", base + "/none"));
    }

    @Test
    void cleanDirDeletesDirectoriesAndUnderscoreFilesAndSetsThePermissionOfTheRest() throws Exception {
        Files.createDirectories(base.resolve("job/out"));
        Files.writeString(base.resolve("_tmp_state"), "");
        Files.writeString(base.resolve("result"), "");

        // An empty path means the base directory itself: the nested job directory and the
        // underscore-prefixed file are removed, and result gets the permission, whose leading type
        // character does not appear in the stored bits.
        handler.cleanDir_invoke("", "-rw-------");

        try (var left = Files.list(base)) {
            // The stream from Files.list is closed by the try, and exactly one entry may remain.
            assertEquals(List.of(base.resolve("result")), left.toList());
        }
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(base.resolve("result"))));
    }

    @Test
    void moveTargetsCountUpFromTheLastTargetName() throws Exception {
        Path source = Files.createDirectories(root.resolve("src"));
        Path target = Files.createDirectories(root.resolve("dst"));
        Files.writeString(source.resolve("b"), "");
        Files.writeString(source.resolve("a"), "");
        Files.writeString(target.resolve("part-00000"), "");
        Files.writeString(target.resolve("part-y"), "");

        // Sources are taken in name order, a before b; counting up from the last target name
        // part-y gives part-z, then z rolls over to za, and the array alternates source path and
        // target path.
        String[] moves = handler.moveFiles_invoke(source.toUri().toString(), target.toUri().toString());

        assertEquals(4, moves.length);
        assertTrue(moves[0].endsWith("/src/a") && moves[1].endsWith("/dst/part-z"), moves[0] + " " + moves[1]);
        assertTrue(moves[2].endsWith("/src/b") && moves[3].endsWith("/dst/part-za"), moves[2] + " " + moves[3]);
    }

    @Test
    void jobPropertyIsReadFromWholePropertyLines() throws Exception {
        Path jobXml = root.resolve("job.xml");
        Files.write(jobXml, List.of("<configuration>",
                "<property><name>obsavo.operation.id.old</name><value>1</value></property>",
                "<property><name>obsavo.operation.id</name><value>a&amp;b</value><source>x</source></property>",
                "</configuration>"));
        // Only the property whose name is exactly obsavo.operation.id matches, not the one ending
        // in .old, and its value comes back raw with &amp; left as is; a name that is only a
        // prefix returns null.
        assertEquals("a&amp;b", handler.getJobProperty_invoke(jobXml.toString(), "obsavo.operation.id"));
        assertNull(handler.getJobProperty_invoke(jobXml.toString(), "obsavo.operation"));
    }

    @Test
    void readPermissionIsTestedOnTheFirstVisibleFile() throws Exception {
        Path out = Files.createDirectories(root.resolve("out"));
        Files.writeString(out.resolve("_SUCCESS"), "");
        Files.writeString(out.resolve(".part-0.crc"), "");
        // With only _SUCCESS and a .crc file the probe finds nothing to read and returns false;
        // the file inside _tmp then makes it true, and a missing path gives false rather than an
        // exception.
        assertFalse(handler.testReadPermission_invoke(out.toString()));
        Files.createDirectories(out.resolve("_tmp"));
        Files.writeString(out.resolve("_tmp/part-0"), "row");
        assertTrue(handler.testReadPermission_invoke(out.toString()));
        assertFalse(handler.testReadPermission_invoke(root.resolve("missing").toString()));
    }

    @Test
    void directoriesAndPermissionsRelativeToTheBaseDirectory() throws Exception {
        // The leading d marks a directory; the stored permission is the remaining nine characters.
        handler.mkdirs_invoke("shared", "drwxrwx---");
        Path shared = base.resolve("shared");
        assertEquals("rwxrwx---", PosixFilePermissions.toString(Files.getPosixFilePermissions(shared)));
        Files.writeString(shared.resolve("f"), "");

        // files in the directory get the permission, the directory keeps its own
        handler.setPermission_invoke("shared", "-r--------", true);
        assertEquals("r--------", PosixFilePermissions.toString(Files.getPosixFilePermissions(shared.resolve("f"))));
        assertEquals("rwxrwx---", PosixFilePermissions.toString(Files.getPosixFilePermissions(shared)));

        // an existing directory is not created again, but still gets the permission
        handler.mkdirsExternal_invoke(shared.toString(), "drwx------", true);
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(shared)));
        // A directory has no file size, so null comes back.
        assertNull(handler.getFileSize_invoke(shared.toString()));
        // The base-relative name removes the directory together with the file inside it.
        handler.deleteFile_invoke("shared");
        assertFalse(Files.exists(shared));
    }
}
