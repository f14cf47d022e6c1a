package model;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** A node of the file picker's tree: a folder or a file, with its parent. */
public class ImageFolder {
    private final ImageFolder parent;
    private final File file;
    private final String name;

    private ImageFolder(ImageFolder parent, File file, String name) {
        this.parent = parent;
        this.file = file;
        this.name = name;
    }

    /** Null when the path does not exist or cannot be read. */
    public static ImageFolder create(ImageFolder parent, String path, String name) {
        File file = new File(path);
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        return new ImageFolder(parent, file, name);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public ImageFolder getParent() {
        return parent;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** Folders first, then files, each by name; null for a file. */
    public List<ImageFolder> getChildren() {
        File[] files = file.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        List<ImageFolder> children = new ArrayList<ImageFolder>();
        for (File f : files) {
            ImageFolder child = create(this, f.getAbsolutePath(), f.getName());
            if (child != null) {
                children.add(child);
            }
        }
        return children;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageFolder && ((ImageFolder) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
