/*
 * Exercises the document methods of the settings channel end to end. Console starts MainActivity
 * over a temporary folder exposed as a document tree, each test sends call lines, and the printed
 * replies, invocations and started activities are compared as text. Before each test the folder is
 * rebuilt with a.txt, sub/inner.txt and the empty folder sub/deeper. Tests also inspect the files
 * on disk to see exactly what a call changed. Expected JSON is written with single quotes, which q
 * turns into double quotes, and two tests call static helpers of MainActivity directly.
 */
package dk.cylanix.stem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import app.wifi.FileTarget;
import common.DocumentFile;
import dart.Console;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * The last segment, storage, names the root folder made in setUp. Document ids are "storage"
     * followed by a relative path.
     */
    static final String TREE = "content://dk.cylanix.stem.test.storage/tree/storage";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File root;
    Console c;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("storage");
        // mkdirs also creates sub, which must exist before inner.txt is written into it.
        new File(root, "sub/deeper").mkdirs();
        write(new File(root, "a.txt"), "old content");
        write(new File(root, "sub/inner.txt"), "inner");
        c = Console.start(root, System.out);
    }

    static File write(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Returns null instead of throwing, so snapshot can include folders (reading a directory
     * fails) and a missing file can be asserted.
     */
    static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Every path under the root, sorted, each paired with its content (null for folders). Equal
     * snapshots before and after a call prove the call changed nothing on disk.
     */
    String snapshot() throws IOException {
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            return paths.sorted().map(p -> p + "=" + read(p.toFile())).collect(Collectors.joining(","));
        }
    }

    /**
     * Uri.encode escapes the slashes too, so doc("/sub/inner.txt") ends in
     * storage%2Fsub%2Finner.txt as one path segment, and doc("") ends in storage.
     */
    static String doc(String path) {
        return TREE + "/document/" + Uri.encode("storage" + path);
    }

    static String q(String text) {
        return text.replace('\'', '"');
    }

    /**
     * Returns only the lines this command printed, counted from the size of lines before exec,
     * joined with newlines.
     */
    String run(String line) throws Exception {
        int from = c.lines.size();
        c.exec(line);
        return String.join("\n", c.lines.subList(from, c.lines.size()));
    }

    String call(String method, String args) throws Exception {
        return run("call dk.cylanix.stem/settings " + method + " " + q(args));
    }

    /**
     * An error reply lists the code, the message and null details.
     */
    static String error(String method, String code, String message) {
        return q("reply " + method + " error ['" + code + "','" + message + "',null]");
    }

    /**
     * The expected result for the tree root: its tree URI, its document URI and the folder name.
     */
    String fields() {
        return q("{'treeUri':'" + TREE + "','documentUri':'" + doc("") + "','name':'storage'}");
    }

    @Test
    public void pickDirectory() throws Exception {
        String start = "start android.intent.action.OPEN_DOCUMENT_TREE for 23281";
        assertEquals(start, call("pickDirectory", ""));
        // Checks the exact flags on the picker intent that the activity started.
        assertEquals(195, shadowOf(c.activity).getNextStartedActivity().getFlags());
        // While a picker request is open, a second call is refused and no new activity is printed.
        assertEquals(error("pickDirectory", "pending_request", "Directory picker is already open."), call("pickDirectory", ""));
        // An ok result answers the waiting call with the root fields and ends the open request,
        // which is why the next pick starts a picker again.
        assertEquals("reply pickDirectory success " + fields(), run("activity-result 23281 ok " + TREE));
        assertEquals(start, call("pickDirectory", ""));
        // Cancelling is not an error: the call succeeds with null.
        assertEquals("reply pickDirectory success null", run("activity-result 23281 cancel"));
    }

    @Test
    public void resolveTree() throws Exception {
        assertEquals("reply resolveTree success " + fields(), call("resolveTree", "{'treeUri':'" + TREE + "'}"));
        // A treeUri of one space counts as missing.
        assertEquals(error("resolveTree", "invalid_args", "treeUri is required."), call("resolveTree", "{'treeUri':' '}"));
    }

    @Test
    public void listDirectory() throws Exception {
        String prefix = "reply listDirectory success ";
        String reply = call("listDirectory", "{'directoryUri':'" + TREE + "'}");
        assertTrue(reply.startsWith(prefix));
        // Each entry is decoded and re-encoded and then compared as a set, because the order of
        // listed entries is not fixed by the test.
        List<?> entries = (List<?>) c.codec.decode(reply.substring(prefix.length()).getBytes());
        // 11 is the byte length of "old content", and folders report a null size. Only direct
        // children are listed, so sub/deeper is absent.
        assertEquals(new HashSet<>(Arrays.asList(
                q("{'uri':'" + doc("/a.txt") + "','name':'a.txt','isDirectory':false,'size':11}"),
                q("{'uri':'" + doc("/sub") + "','name':'sub','isDirectory':true,'size':null}"))),
                entries.stream().map(c::json).collect(Collectors.toSet()));
        assertEquals(error("listDirectory", "invalid_directory", "Directory not accessible."),
                call("listDirectory", "{'directoryUri':'" + doc("/nope") + "'}"));
    }

    @Test
    public void deleteDocument() throws Exception {
        assertEquals("reply deleteDocument success true", call("deleteDocument", "{'documentUri':'" + doc("/sub/inner.txt") + "'}"));
        // Only the file is removed; sub and its empty folder deeper remain.
        assertArrayEquals(new String[]{"deeper"}, new File(root, "sub").list());
    }

    String writeFile(String relativePath, File source, String operationId) throws Exception {
        return call("writeFileToDirectory", "{'directoryUri':'" + TREE + "','relativePath':'" + relativePath
                + "','sourcePath':'" + source + "','operationId':'" + operationId + "'}");
    }

    @Test
    public void writeFileToDirectory() throws Exception {
        File source = write(tmp.newFile("source"), "hello");
        // The missing folders new and deep are created on the way. The output is progress
        // invocations followed by the reply.
        String[] lines = writeFile("new/deep/x.txt", source, "op").split("\n");
        String progress = "invoke dk.cylanix.stem/settings writeFileProgress {'operationId':'op','relativePath':'new/deep/x.txt','bytesWritten':";
        assertEquals(q(progress + "0,'totalBytes':5}"), lines[0]);
        // The last progress line before the reply reports all 5 bytes of "hello"; lines in between
        // are not asserted.
        assertEquals(q(progress + "5,'totalBytes':5}"), lines[lines.length - 2]);
        assertEquals("reply writeFileToDirectory success true", lines[lines.length - 1]);
        assertEquals("hello", read(new File(root, "new/deep/x.txt")));
        // The whole output is this single line, so a blank operationId is expected to produce no
        // progress invocations. The existing a.txt is overwritten.
        assertEquals("reply writeFileToDirectory success true", writeFile("a.txt", source, " "));
        assertEquals("hello", read(new File(root, "a.txt")));

        String before = snapshot();
        assertEquals(error("writeFileToDirectory", "source_missing", "Source file does not exist."),
                writeFile("b.txt", new File(tmp.getRoot(), "missing"), "op"));
        // In Java source \\' is a backslash and a quote, which q turns into an escaped double
        // quote inside the JSON string.
        assertEquals(error("writeFileToDirectory", "path_conflict", "A file named \\'inner.txt\\' is where a folder is needed (sub/inner.txt); nothing was changed."),
                writeFile("sub/inner.txt/x.txt", source, "op"));
        assertEquals(error("writeFileToDirectory", "path_conflict", "A folder named \\'deeper\\' is where the file should go (sub/deeper); nothing was changed."),
                writeFile("sub/deeper", source, "op"));
        // Both conflicts are detected before anything is created or written.
        assertEquals(before, snapshot());
    }

    @Test
    public void shareDocuments() throws Exception {
        String a = doc("/a.txt"), b = doc("/sub/inner.txt");
        // The blank URI is dropped. The reply comes before the chooser line because Console prints
        // started activities only after the call has answered.
        assertEquals("reply shareDocuments success true\nstart android.intent.action.CHOOSER -> android.intent.action.SEND_MULTIPLE ["
                + a + ", " + b + "]", call("shareDocuments", "{'documentUris':['" + a + "',' ','" + b + "']}"));
        // If every URI is blank or empty, the call fails instead of sharing nothing.
        assertEquals(error("shareDocuments", "invalid_args", "No valid document URIs provided."),
                call("shareDocuments", "{'documentUris':[' ','']}"));
    }

    @Test
    public void copyDocumentToFile() throws Exception {
        File target = new File(tmp.getRoot(), "copy");
        assertEquals("reply copyDocumentToFile success true",
                call("copyDocumentToFile", "{'documentUri':'" + doc("/sub/inner.txt") + "','destinationPath':'" + target + "'}"));
        assertEquals("inner", read(target));
        // A folder URI is refused as a copy source.
        assertEquals(error("copyDocumentToFile", "invalid_document", "Document is not an accessible file."),
                call("copyDocumentToFile", "{'documentUri':'" + doc("/sub") + "','destinationPath':'" + target + "'}"));
    }

    @Test
    public void findOrCreateTargetWalksThePath() throws Exception {
        DocumentFile tree = DocumentFile.fromUri(c.activity, Uri.parse(TREE));
        // Slashes and backslashes both split the path, and blank segments are skipped, so each of
        // these paths leaves no name and gives null.
        for (String empty : new String[]{"", "/", " \\ // "}) assertNull(MainActivity.findOrCreateTarget(tree, empty));

        // The path reduces to x, y and f.txt. The folders are created, f.txt is created empty, and
        // overwrite is false because the file did not exist.
        FileTarget made = MainActivity.findOrCreateTarget(tree, "\\x\\ \\y//f.txt");
        assertEquals(doc("/x/y"), made.parent.getUri().toString());
        assertEquals(doc("/x/y/f.txt"), made.file.getUri().toString());
        assertEquals("f.txt", made.name);
        assertFalse(made.overwrite);
        assertEquals("", read(new File(root, "x/y/f.txt")));

        // An existing file is found through the doubled slash, marked for overwrite, and left
        // unchanged until written.
        FileTarget existing = MainActivity.findOrCreateTarget(tree, "sub//inner.txt");
        assertEquals(doc("/sub/inner.txt"), existing.file.getUri().toString());
        assertTrue(existing.overwrite);
        assertEquals("inner", read(new File(root, "sub/inner.txt")));
    }

    @Test
    public void mimeTypeComesFromTheLastExtension() {
        // The extension is matched without regard to case, and only the part after the last dot
        // counts.
        assertEquals("text/plain", MainActivity.getMimeType("notes.TXT"));
        assertEquals("image/png", MainActivity.getMimeType("a.b.png"));
        // No dot, a trailing dot and an unknown extension all fall back to
        // application/octet-stream.
        for (String name : new String[]{"README", "trailing.", "odd.zzq"})
            assertEquals("application/octet-stream", MainActivity.getMimeType(name));
    }
}
