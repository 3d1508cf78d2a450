package app.wifi;

import common.DocumentFile;

/** The file that a transfer writes: its folder, the file, its name, and whether it existed. */
public final class FileTarget {
    public final DocumentFile parent;
    public final DocumentFile file;
    public final String name;
    public final boolean overwrite;

    public FileTarget(DocumentFile parent, DocumentFile file, String name, boolean overwrite) {
        this.parent = parent;
        this.file = file;
        this.name = name;
        this.overwrite = overwrite;
    }
}
